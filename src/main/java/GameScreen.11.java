import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
{
    private static final int
        NOT_FOUND        = -1,
        MAX_SCRIPT_LINES = 40,
        MAX_EFFECTS      = 15,
        SCRIPT_STEP      = 2,
        LINE_BUFFER_MAX  = 100,
        SCRIPT_LEFT      = 17,
        BAR_ARROW_Y      = 95,
        BAR_HEIGHT       = 19,
        BLOCK_RECOVER_PUSH = 1500,
        FRAME_TRANSFORM_MASK = 14336;

    public static final int TILE_W = 22;

    public static final int TILE_H = 22;

    private static GameConfig config;
    public final Menu menu;

    public Sprite[] sprites;

    public Sprite[] sprites2;

    private String title;

    public boolean needsRedraw = false;

    public static int lineHeight;

    private static int level;

    private boolean cheatsEnabled;

    private static int barX;

    public static int centreX;

    public static int gameMode;

    private Camera camera;

    private Image logoImage;

    private static int cameraX;

    private Sprite[] bullets;

    public int cameraX2;

    private int cameraTargetX;

    public int targetX;

    private int targetY;

    private boolean needsInit;

    private int pendingIndex = -1;

    private static Sprite[] icons;

    private int followX = -1;
    private int followY = -1;
    private int followTimer;

    private int[] fromXs, fromYs, widths, heights2, delays, costs;

    private boolean exiting = false;

    private static int defaultRow = 35;

    private int[] timers    = new int[MAX_SCRIPT_LINES];
    private int[] durations = new int[MAX_SCRIPT_LINES];
    private int elapsedX, elapsedY;

    private int charLimit;

    boolean bossActive = false;

    private static Sprite[] arrows;

    public boolean moved;

    private static int mapWidth, mapHeight;

    public int bgTile = -1;

    public static int currentLevel, maxLevel;

    public int demoLimit;

    public boolean campaignMode;

    private static int[] effectIds;
    private int[] effectX              = new int[MAX_EFFECTS];
    private int[] effectY              = new int[MAX_EFFECTS];
    private int[] effectWidth          = new int[MAX_EFFECTS];
    private int[] effectDuration       = new int[MAX_EFFECTS];
    private int effectCount = NOT_FOUND;

    private Sprite[] frames;

    private static int animStep;

    private Sprite[] buildingSprites;

    private static int buildingCount;

    private Sprite[] doors;
    private static int enemyCount2;

    private static int checkpointIndex;

    private int activeSlot = NOT_FOUND;

    private int commandId;

    private int dialogY;

    private int dialogTextId;

    private int enemyStun;

    private int[] laserX;
    private int[] laserY;

    private int[] laserLen;

    private int[] stompWidths;
    private int[] stompScores;

    private static int[] typeAnims;

    private boolean stageFlag;

    private Sprite[] bombs;

    private static Sprite[] altSprites;

    private byte[] types = new byte[15];
    private int[] states = new int[15];
    private static int[] posX;
    private int[] posY = new int[15];
    private static int[] startX;
    private static int[] startY;
    private int[] tileX = new int[15];
    private int[] tileY = new int[15];
    private short[] slotWidths = new short[15];
    private short[] slotHeights = new short[15];
    private boolean[] directions = new boolean[15];
    private static int[] speeds;
    private static int[] startSpeeds;
    private int[] flags = new int[15];
    private static int[] speedX;
    private static boolean[] startDirections;
    private int[] baseSpeedX = new int[15];
    private static int[] recoverTimers;
    private static int[] contactFlags;
    private static short[] dropData;
    private static boolean[] frozen;

    private static boolean canMove;
    private boolean canMoveDown = true;
    private static boolean exitAllowed;

    private int anchor;

    private int[] bossX, bossHealth, bossY, bossState;

    private int[] hpBarSrcX, hpBarSrcY;

    private Sprite[] enemies2;

    private Sprite[] bullets2;

    private Sprite[] frameSet;

    private int bulletCount = NOT_FOUND;
    private static int[] bulletX;
    private int[] bulletY;

    private Sprite[] hud;
    private int count = NOT_FOUND;
    private int bodyCount = NOT_FOUND;

    private Sprite[] decor;

    private int leftAnim = 2;

    private int difficulty2 = 1;

    private int mapScale = 1024;

    private boolean hitWall = false;
    private boolean blocked2 = false;

    private int accumX, accumY;

    private short[] bufferShorts = new short[ 256 ];
    private int bufferPos = 0;
    private int bufferEnd;

    private boolean bufferFull;

    // text box: left, top, width and height
    private static int rngSeed, rngState, rngA, rngB;

    private static String[] lineTexts;

    private static String[] dialogLines;

    private static byte[] lineSpeakers;

    // number of wrapped lines, first visible line, first text id
    private static int codeA, codeB, codeC;

    private static boolean atEnd;

    private int extraA;

    private static int[] placeholderIds;

    private int extraB, extraC, extraD, extraE;

    private int charsShown;

    private boolean canShoot;

    private static byte[] extraData;

    public static int lastFire;

    public static int bottomAction;

    private void resetSlot(int slot)
    {
        // Restore the slot's values to their start values
        speedX[slot] = baseSpeedX[slot];
        contactFlags[slot] = 0;

        posX[slot]  = startX[slot];
        directions[slot]  = startDirections[slot];
        posY[slot]           = startY[slot];
        speeds[slot]         = startSpeeds[slot];

        if (typeAnims[types[slot]] == FRAME_TRANSFORM_MASK)
        {
            flags[slot] |= 0x400000;
            flags[slot] |= 0x100;
        }

        clearTileFlag(tileX[slot],  tileY[slot] - 1, 2);

        tileX[slot] = (posX[slot] / TILE_W);
        tileY[slot] = (posY[slot] / TILE_H);

        if ((frozen[slot]) || (states[slot] != 60))
        {
            setState(2, slot);
        }

        setTileFlag(tileX[slot],  tileY[slot] - 1, 2);
    }

    private void advanceTurn()
    {
        elapsedX += SCRIPT_STEP;
        elapsedY += SCRIPT_STEP;
        commandId++;

        if(commandId < dialogTextId)
        {
            dialogY = commandId;
            runScriptLine();

            if (!bossActive)
            {
                gameMode = 101;
            }
        }
        else
        {
            setTarget(
                0,
                0,
                80,
                80 );
            gameMode   = 100;
            needsInit = true;

            exiting = false;
            dialogTextId = -1;
            commandId = -1;
            dialogY = -1;
        }
    }

    private void drawTiles(int index, int unused)
    {
        Sprite[] baseSprites = frameSet;

        int layoutId = index + 130;
        int cameraPosX = bulletX[index];
        int cameraPosY = bulletY[index];

        int n = readLayout( bufferShorts , layoutId , 0 );
        if((bufferPos + n) < LINE_BUFFER_MAX)
        {
            bufferPos += n;

            // each entry holds sprite, x, y and transform
            for(int i = 0; i < n; i++)
            {
                int arrayStart = i << 2;
                camera.addSprite( baseSprites[ bufferShorts[ arrayStart ] ] , cameraPosX + bufferShorts[ arrayStart + 1 ] , cameraPosY + bufferShorts[ arrayStart + 2 ]   , bufferShorts[ arrayStart + 3 ]  );
            }
        }
    }

    public final void resetState()
    {
        resetBase();

        commandId = NOT_FOUND;

        bossX = null;
        hpBarSrcX = null;
        hpBarSrcY = null;
        bossY = null;
        bossState = null;

        bossHealth = null;
        stageFlag = false;

        laserX = null;

        enemyStun = NOT_FOUND;

        laserY = null;
        laserLen = null;

        stompWidths = null;
        stompScores = null;
        anchor = NOT_FOUND;

        checkpointIndex  = NOT_FOUND;

        moved = true;
        extraE = 0;

        extraD = 0;
        bossActive = false;
        elapsedX = 0;

        elapsedY = 0;

        timers = new int[MAX_SCRIPT_LINES];
        durations = new int[MAX_SCRIPT_LINES];

        followX = NOT_FOUND;

        followTimer = 0;
        followY = NOT_FOUND;

        effectCount = NOT_FOUND;

        animStep = NOT_FOUND;

        enemyCount2 = NOT_FOUND;

        bulletCount = NOT_FOUND;
        bodyCount = NOT_FOUND;
        buildingCount = NOT_FOUND;
        count = NOT_FOUND;

        hud = null;
        frameSet = null;
        bullets2 = null;
        buildingSprites = null;
        doors = null;
        bombs = null;
        altSprites = null;
        enemies2 = null;

        fromXs = null;
        fromYs = null;
        widths = null;
        heights2 = null;
        delays = null;
        costs = null;

        frames = null;
        decor = null;

        exiting = false;
        pendingIndex = NOT_FOUND;

        camera  = null;
        logoImage  = null;
    }

    // Moves a slot from tile (x, y), resolving wall and floor collisions
    private void moveSprite(int x, int y, int slot)
    {
        short height = slotHeights[slot];
        boolean direction = directions[slot];
        boolean movingBack = direction && moveX > 0 || !direction && moveX < 0;
        int offset = 0;

        hitWall = false;
        blocked2 = false;

        // walk up through the slot's height
        for(int remaining = height; remaining > 0 && canMove; remaining -= TILE_H)
        {
            if(y < mapHeight)
            {
                if((y - offset) < 0 || (y - offset) >= mapHeight)
                {
                    break;
                }

                if(remaining > 0)
                {
                    if(canMove && x >= 0)
                    {
                        boolean wasFree = canMove = (tileAt( x, y - offset) & 1) == 0;

                        if( states[slot] == 0 || states[slot] == 35 || states[slot] == 1)
                        {
                            canMove &= (tileAt( x, y - offset) & 2) == 0
                                    || (contactFlags[slot] & 1) == 0
                                    || !exitAllowed || x == tileX[slot];
                        }

                        if (wasFree != canMove)
                        {
                            recoverTimers[slot] = BLOCK_RECOVER_PUSH;
                        }
                    }

                    if(!canMove)
                    {
                        blocked2 = true;
                        break;
                    }
                }

                if( x < 0 || x >= mapWidth )
                {
                    canMove = false;
                    direction = !direction;
                }

                if (moveY >= 0)
                {
                    offset++;
                }
                else
                {
                    offset--;
                }
            }
        }

        if( canMove && (states[slot] == 0 || states[slot] == 35 || states[slot] == 1 || states[slot] == 2 ) )
        {
            canMove = (tileAt( x, y + 1 ) & 1) == 1;
        }

        int sideStep;

        if(!canMove && moveX != 0)
        {
            sideStep = (movingBack ? -1 : 1);
        }
        else
        {
            sideStep = 0;
        }

        int row = y;

        if (moveY != 0)
        {
            for(int remaining = slotWidths[slot]; remaining > 0; remaining -= TILE_W)
            {
                if(x + sideStep >= 0 && x + sideStep < mapWidth)
                {
                    if(canMoveDown)
                    {
                        canMoveDown = (tileAt( x + sideStep , row ) & 1) == 0;
                    }

                    if(!canMoveDown && moveY > 0)
                    {
                        // landed on the floor
                        posY[slot] = y * TILE_H;

                        accumY = 0;

                        hitWall = true;
                        exitAllowed = true;

                        if (speeds[slot] < 0)
                        {
                            setState(33, slot);

                            if((dropData[slot] & 0xff) != 0)
                            {
                                spawnEntity(posX[slot], posY[slot] - (slotHeights[slot] >> 1), 5, false, (dropData[slot] & 0xff) - 2, false, 0);

                                dropData[slot] &= 0xFF00;
                            }
                        }
                        else if(states[slot] != 28)
                        {
                            setState(28, slot);
                        }
                    }
                }

                if (!canMoveDown)
                {
                    break;
                }

                if(row < 0 || row >= mapHeight)
                {
                    canMoveDown = false;
                }

                if (moveX == 0)
                {
                    break;
                }
            }
        }

        // blocked sideways: try to step back beside the wall
        if(!canMove && moveX != 0 && !hitWall)
        {
            if( direction && moveX > 0 || !direction && moveX < 0 )
            {
                blocked2 = true;

                int newX = x * TILE_W - (slotWidths[slot] >> 1) - 1;
                int edgeX = newX - (slotWidths[slot] >> 1);

                int startTile = newX / TILE_W;
                int endTile = edgeX / TILE_W;

                int dx = (startTile < endTile) ? 1 : -1;

                boolean canHit = true;

                int numTiles = abs(endTile - startTile);

                for(int k = 0; k <= numTiles; k++)
                {
                    canHit &= (tileAt( startTile + k * dx, y ) & 1) == 0;
                }

                if (canHit)
                {
                    posX[slot] = newX;
                }
            }
            else
            {
                blocked2 = true;

                int newX = (x + 1) * TILE_W + (slotWidths[slot] >> 1) + 1;
                int edgeX = newX + (slotWidths[slot] >> 1);

                int startTile = newX / TILE_W;
                int endTile = edgeX / TILE_W;

                int dx = (startTile < endTile) ? 1 : -1;

                boolean canHit = true;

                int numTiles = abs(endTile - startTile);

                for(int k = 0; k <= numTiles; k++)
                {
                    canHit &= (tileAt( startTile + k * dx, y ) & 1) == 0;
                }

                if (canHit)
                {
                    posX[slot] = newX;
                }
            }

            accumX = 0;
        }
    }

    private void addEffect(int x, int y, int t, int dir, int duration)
    {
        if(effectCount < 14)
        {
            effectCount++;

            if (effectIds[effectCount]  < 0)
            {
                effectDuration[effectCount] = duration;

                effectX[effectCount]  = x;
                effectY [effectCount] = y;

                effectWidth  [effectCount] = dir;

                effectIds[effectCount] = effectCount;

                playEffect(effectCount + 4, 7168, t);
            }
        }
    }

    private void showPage(int[] dialogTexts, byte[] dialogSpeakers)
    {
        bufferEnd = 220;

        setFont(sprites);
        wrapText( dialogTexts, dialogSpeakers, SCRIPT_LEFT , defaultRow + 7 , 200 , 320 - (defaultRow << 1) , bufferEnd , 0xFF0000 , 0 );
    }

    private static boolean pointInRect(int x, int y, int x2, int y2, int w, int h)
    {
        if( x >= x2 && x <= x2 + w && y >= y2 && y <= y2 + h )
        {
            return true;
        }

        return false;
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if(w1 == 0 || w2 == 0)
        {
            return false;
        }
        else
        {
            if(
                    x1 + w1 > x2 &&
                    x2 + w2 > x1 &&
                    y1 + h1 > y2 &&
                    y2 + h2 > y1
                    )
            {
                return true;
            }

            return false;
        }
    }

    public final void startSpeech (int i, int mode)
    {
        bufferFull = true;

        menu.open( mode );
    }

    public final void stopSpeech()
    {
        menu.close();
        bufferFull = false;
    }

    private void paintBackground(Graphics g)
    {
        resetClip( g );
        needsInit = true;

        g.setColor( 0 );
        needsRedraw = false;
        g.fillRect( 0 , 0 , 240 , 320 );
    }

    private void wrapText(int[] u, byte[] s, int a, int y, int b, int h, int u2, int col, int num)
    {
        lineTexts  = new String[u2];
        lineSpeakers  = new byte[u2];

        rngSeed = a;
        rngState = y;
        rngA = 200;
        rngB = h;

        codeC = u[0];

        int word = 0;

        prepareText();

        int lineIndex = 0;
        String newLine = "";
        extraA = 0;

        for( int r = 0; r < u.length ; r++ )
        {
            byte sp = s[r];
            int i;

            // get string from text and script buffer
            if((i = u[r]) >= 0)
            {
                if(i == 113 && campaignMode && bgTile == 9216 )
                {
                    newLine = getText(u[r]);
                }
                else if( campaignMode && currentLevel >= demoLimit && exiting )
                {
                    newLine = getText(u[r]);
                }
                else
                {
                    newLine = getText(u[r]);
                }
            }
            else if(i == -1)
            {// empty line
                lineTexts[lineIndex] = "";
                lineSpeakers[lineIndex++] = sp;

                newLine = "";
            }
            else if(i == -3)
            {// script dialog buffer
                newLine = dialogLines [word++];
            }

            // strip the style prefix
            if(!newLine.equals(""))
            {
                if(newLine.charAt( 0 ) == '&')
                {
                    newLine =  newLine.substring( 2,  newLine.length() );
                }
                else if(newLine.charAt( 0 ) == '^')
                {
                    newLine =  newLine.substring( 2,  newLine.length() );
                }
                else if(newLine.charAt( 0 ) == '*')
                {
                    newLine =  newLine.substring( 1,  newLine.length() );
                }
            }

            // replace $1..$8 with their texts
            for(int offset = 0; offset < 8; offset++)
            {
                String toFind =  "$" + (offset + 1);
                String toReplace =  getText(placeholderIds[offset]);

                int toReplaceIndex = newLine.indexOf( toFind );

                while(toReplaceIndex != -1)
                {
                    String temp2 = newLine.substring( 0 , toReplaceIndex );

                    temp2 =  temp2 +   toReplace;

                    temp2 =  temp2 +   newLine.substring( toReplaceIndex + toFind.length()   );

                    newLine = temp2;

                    toReplaceIndex = newLine.indexOf( toFind );
                }
            }

            int numWords = newLine.length();

            int numLines = 0;
            int j = 0;

            // break the text into lines
            while(numLines < numWords)
            {
                boolean newLineChar = false;

                for(int offset = 0; offset <= 194 && j < numWords; j++)
                {
                    char charAt = newLine.charAt( j );

                    if(charAt == '\n')
                    {
                        newLineChar = true;
                        break;
                    }

                    offset += charWidth( charAt );
                }

                if(r == 0 && codeC != -1)
                {
                    extraB = 0;
                    extraC = j;
                    j = numWords;
                }

                int end;

                if(newLineChar == true)
                {
                    end = j;
                }
                else if(j == numWords)
                {
                    end = numWords - 1;
                }
                else
                {
                    int end1 = newLine.lastIndexOf( ' ', j );
                    int end2 = newLine.lastIndexOf( '.' , j - 1 );

                    end = Math.max( end1 , end2 );

                    if(end == -1)
                    {
                        end = Math.min( (j - 1) , numWords - 1 );
                    }
                    else if(end < numLines)
                    {
                        end = j - 1;
                    }
                }

                if(end == newLine.length())
                {
                    end--;
                }

                lineTexts[lineIndex] = newLine.substring( numLines, ( end + 1 )  ).trim();
                lineSpeakers[lineIndex++] = sp;

                extraA += lineHeight;

                j = end + 1;
                numLines = j;
            }
        }

        codeA = lineIndex;
        codeB = 0;
        extraD = 0;
        atEnd = false;

        finishText();
    }

    private void scrollText(boolean up)
    {
        if(up)
        {
            if(codeB > 0)
            {
                codeB--;
                prepareText();
            }
        }
        else
        {
            if( codeB < codeA )
            {
                if ( !atEnd )
                {
                    codeB++;
                    prepareText();
                }
            }
        }
    }

    private void drawText(Graphics g, boolean showScrollBar)
    {
        setClip( g , 0 , rngState , 240 , rngB );

        int in2 = 0;
        canShoot = true;

        // indent the text when every line fits
        boolean allFit = (rngB / lineHeight) >= codeA;

        if(allFit)
        {
            in2 = 3;
        }

        int y = rngState;

        if(gameMode == 79)
        {
            y += defaultRow;
        }

        int xPos = rngSeed;
        int numLines = 0;
        int maxY = 0;
        int i = 0;

        if(gameMode == 101)
        {
            y -= fontHeight() >> 1;

            if( activeSlot >= 0 )
            {
                y += fontHeight();
            }
        }

        charsShown = 0;

        int u = (extraD > 0) ? extraD : codeB;
        while(u < codeA && y < rngState + rngB )
        {
            i = u;

            // the first drawn row always shows the first line
            if(numLines < 1)
            {
                i = numLines;
            }

            byte type = lineSpeakers[ i ];

            int align = (type & 2) != 0 ? 4 : 1;
            xPos = rngSeed + in2 + ( ( ( type & 2 ) != 0 ) ? 0 : ( ( rngA - 5 ) >> 1 ) ) + 1;
            String text = lineTexts[i];

            if(gameMode == 101)
            {
                // show only as many characters as revealed so far
                if(!text.equals(""))
                {
                    if(text.length() > charLimit - charsShown)
                    {
                        int width = charLimit  - charsShown ;
                        text = text.substring( 0, width );
                        charsShown += text.length();

                        canShoot = false;
                    }
                    else
                    {
                        charsShown += text.length();
                    }
                }
            }

            prepareText();

            if(u == codeB && codeC != -1 )
            {
                drawString( g, text.substring( 0, extraC ), xPos, y, align);
            }
            else
            {
                drawString( g, text, xPos, y, align );
            }

            y += lineHeight;

            if(gameMode != 101 || y + lineHeight < rngB || i >= codeA )
            {
                extraE = NOT_FOUND;

                if(numLines++ < 2)
                {
                    maxY = y;
                }

                u++;
                continue;
            }

            extraE = i;

            if( lineTexts[ i ].equals( "" ) || extraE + 1 == codeA)
            {
                extraE = NOT_FOUND;
            }

            break;
        }

        atEnd = (u == codeA);

        resetClip(g);

        needsInit = true;
        if(in2 == 0)
        {
            if(showScrollBar && cameraX2 == targetX)
            {
                // scrollbar

                g.setColor( 0x4C5657 );

                int height = rngB - ( maxY - defaultRow ) - 4;

                int s = maxY + ( (codeB * height) / codeA) - 3;
                int l = maxY + ( (u * height) / codeA) - 3;

                g.setColor( 0xAAADAC );

                if( ( l - s ) < height )
                {
                    g.drawRect( rngSeed + rngA + 10 - 1 , maxY - 4, 5 , height );
                    g.fillRect( rngSeed + rngA + 10 , s, 4, ( l - s ) - 1 );
                }
            }
        }

        if( activeSlot >= 0 )
        {
            short baseWidth = icons[0].width;

            for( int basex = 0 ; basex < 240 ; basex += baseWidth )
            {
                icons[0].draw( g , basex , 0 , 0 );
            }

            drawString( g , getText( 231 + activeSlot ) , xPos , fontHeight() , 36 );
        }

        if((i < codeA - 1 || commandId < dialogTextId - 1) && gameMode == 101)
        {
            // more text waiting arrow
            arrows[1].draw( g, barX , BAR_ARROW_Y - arrows[1].height - 2 , 0 );
        }
    }

    public final void saveSettings(int i)
    {
        extraData = new byte[12];

        int u = 0;

        u = writeInt( maxLevel , extraData , u);
        u = writeInt( leftAnim ,  extraData , u);
        writeInt( difficulty2 ,  extraData , u);

        BaseCanvas.saveRecord(2, extraData);

        GameConfig.flush();
    }

    public final void loadSettings(int i)
    {
        extraData = BaseCanvas.loadRecord(2);

        mapScale = 1024;

        if( extraData == null )
        {
            currentLevel = 0;
            maxLevel = 0;

            leftAnim = 2;
            difficulty2 = 1;
        }
        else
        {
            maxLevel = readInt( extraData, 0 );
            leftAnim = readInt( extraData, 4 );
            difficulty2 = readInt( extraData, 8 );

            currentLevel = maxLevel;

            if( difficulty2 < 1 )
            {
                difficulty2 = 1;
            }

            if( leftAnim < 2 )
            {
                leftAnim = 2;
            }
        }

        if( cheatsEnabled )
        {
            currentLevel = 11;
            maxLevel = 11;
        }

        GameConfig.flush();
    }

    // big-endian int into b at offset, returns the next offset
    private static int writeInt(int data, byte[] b, int offset)
    {
        b[offset++] = ( byte )( data >>> 24 );
        b[offset++] = ( byte )( data >> 16 );
        b[offset++] = ( byte )( data >> 8 );
        b[offset++] = ( byte )( data );

        return offset;
    }

    private static int readInt(byte[] b, int start)
    {
        return  ( (b[start + 0] & 255) << 24 ) +  ( (b[start + 1] & 255) << 16 ) + ( (b[start + 2] & 255) << 8 ) + (b[start + 3] & 255);
    }

    private void drawStatusBar(Graphics g, int left, int right)
    {
        bottomAction = right;
        lastFire = left;

        setFont( sprites );
        g.setColor( 0 );

        // box at the bottom
        g.fillRect( 0 , 301 , 240 , BAR_HEIGHT );

        g.setColor( 0xAAADAC );
        g.drawLine( 0 , 301 , 240 , 301 );
        g.setColor( 0x4C5657 );
        g.drawLine( 0 , 302 , 240 , 302 );

        // softkeys
        if(cameraX2 == targetX && cameraTargetX == targetY
            && (followX < 0 || gameMode == 102 || gameMode == 107 ))
        {
            if(left != -1)
            {
                drawSoftKey(g, 0, left, 2);
            }

            if(right != -1)
            {
                drawSoftKey(g, 240, right, 0);
            }

            if(gameMode != 100)
            {
                needsInit = true;
            }
        }

        needsInit = false;
    }

    private void drawSoftKey(Graphics g, int x, int textId, int side)
    {
        String text = getText(textId);

        int align = (side == 0) ? ( stringWidth(text) + 3 ) : -3;
        drawString( g, text, x - align, 301 + level - 5, 20 );
    }

    private void drawProgress(Graphics g, int curProgress, int maxProgress)
    {
        if(gameMode != 1)
        {
            maxProgress -= 2;
            curProgress -= 2;
        }

        int textY;

        if(gameMode == 1)
        {
            textY = centreX + lineHeight + (lineHeight >> 1);
        }
        else
        {
            textY = 312 - bullets[0].height;
        }

        // scale to cells
        int cells = ((curProgress << 8) / maxProgress) * bullets.length >> 8;

        int textWidth = 0;
        for( int i = 0 ; i < bullets.length ; i++ )
        {
            textWidth += bullets[i].width;
        }

        int ix = 120 - (textWidth >> 1);

        for(int i = 0; i < cells; i++)
        {
            bullets[i].draw( g, ix, textY, 0 );
            ix += bullets[i].width;
        }
    }

    public final void refresh()
    {
        requestRepaint( 3 );
    }

    // integer square root by Newton's method
    private static int isqrt(int d)
    {
        int a = 0;

        if( d <= 0 )
        {
            return 0;
        }

        int x = d;

        while(true)
        {
            int y = ( x + d / x ) >> 1;
            if(x == y)
            {
                return y;
            }

            x = y;
        }
    }

    private static int abs(int i)
    {
        return ((i < 0) ? -i : i);
    }
}
