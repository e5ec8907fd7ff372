import java.util.Random;

public final class GameScreen extends BaseCanvas {

    // ============================================================
    // Game config / screen info
    // ============================================================
    private static GameConfig gameConfig;
    public Sprite[] sprites2;
    private String levelName;
    public static int gameMode;
    private static int delta;
    private static Random rng;
    private static int cx;                      // camera position
    private static int cy;
    public boolean isDead;
    private int[] playerArmor;
    private int[] controlColors = new int[2];
    private boolean padVisible = false;
    private static int safeAreaPad = 35;
    private int[] padTouchIds = new int[40];
    public boolean joystickActive;
    private static int lastTouchX;
    private short[] terrain;
    private static int mapWidth;                // map dimensions in tiles
    private static int mapHeight;
    public int levelId = -1;

    // Bitstream read buffers
    private byte[] data;
    private int readPos;
    private int bit_buf;        // bitstream read buffer
    private int bit_cnt;        // bits in buffer
    private int currentState;
    private int charY;
    private int dialogState;

    // ============================================================
    // Animated slots
    // ============================================================
    private static int[] frameTable;
    private boolean hasFired;
    private byte[] beamState = new byte[15];
    private int[] currentAnim = new int[15];
    private byte[] animSteps = new byte[15];
    private int[] slotFlags = new int[15];
    private static int[] stateFlags;
    private static boolean touchHeld;
    private int lastSlot = -1;
    private int[] slotSprite;
    private int[] slotX;
    private static int[] slotY;
    private static int[] slotWidth;
    private int[] slotHeight;
    private int[] slotTimer;
    private static int[] slotFrame;
    private int[] slotValue;
    private byte[] slotType;
    private byte[] slotDir;
    private static boolean[] slotVisible;
    private static boolean[] slotMirrored;

    // ============================================================
    // Draggable objects
    // ============================================================
    private static int[] objectX;
    private int[] objectY = new int[1];
    private int[] objectHalfW = new int[1];
    private int[] objectHalfH = new int[1];
    private int lastObject = -1;

    // ============================================================
    // Projectiles (positions in 8.8 fixed point)
    // ============================================================
    private static int[] projX;
    private static int[] projY;
    private static int[] projStartX;
    private static int[] projStartY;
    private static int[] projVX;
    private static int[] projVY;
    private static int[] projType;
    private static int[] projLife;
    private static int[] projParam;
    private static boolean[] projEnemy;
    private int lastProjectile = -1;
    private static int[] fireCooldown;
    private static int[] projSpeed;
    private static int[] projSpeedY;
    private static int[] projLifetime;
    private static int[] ammo;
    private static int fireTimer;
    private int weaponIndex = 0;

    // ============================================================
    // Player state
    // ============================================================
    private boolean shootBlock;
    private boolean facingWall;
    private int grabX;
    private int grabY;
    private static int actionTick;
    private boolean outOfAmmo;
    private boolean bossFlash;
    private static int grabbedObject;
    private static boolean specialAction;
    private static boolean chainAction;
    private static boolean hasArrow;
    private boolean altPose;
    private boolean isIdle;
    private boolean arrowReady;
    private boolean isDashing;
    private int playerTileX;
    private static int playerTileY;
    private boolean grabbing;
    private int moveSpeed;
    private int walkSpeed;
    private int carrySpeed;
    private boolean comboQueued;
    private int dashCount;
    private int grabEnergy;
    private short[] hitBox = new short[5];
    private static boolean facingRight;
    private boolean isCarrying;
    private int action = -1;
    private static int lastAction;
    private static boolean busy;
    private static String[] textLines;

    // Number of bits needed to hold values below n
    private static int numBits(int n){int i=-1; while(((n-1) >> ++i) > 0); return i;}

    // -- Bitstream

    private int readBits(int n){
        int v = 0;
        int k;
        for (int rem = n; rem > 0; rem -= k){
            if (bit_cnt == 0){bit_buf = data[readPos++] & 0xFF; bit_cnt = 8;}
            k = Math.min(rem, bit_cnt);
            v |= ((bit_buf >> (8 - bit_cnt)) & (~(-1 << k))) << (n - rem);
            bit_cnt -= k;
        } return v;}

    private boolean hasFlag(int f, int i){if((slotFlags[i]&f)!=0)return true;return false;}

    // Moves the last slot into slot i and shrinks the list
    private void moveSlot(int i) {
          if(slotSprite[lastSlot]>=0)moveSprite(lastSlot+130,i+130);
          slotSprite[i]=slotSprite[lastSlot];slotWidth[i]=slotWidth[lastSlot];slotHeight[i]=slotHeight[lastSlot];
          slotX[i]=slotX[lastSlot];slotY[i]=slotY[lastSlot];slotType[i]=slotType[lastSlot];slotDir[i]=slotDir[lastSlot];
          slotVisible[i]=slotVisible[lastSlot];slotTimer[i]=slotTimer[lastSlot];slotMirrored[i]=slotMirrored[lastSlot];
          slotFrame[i]=slotFrame[lastSlot];slotValue[i]=slotValue[lastSlot];
          slotSprite[lastSlot]=-1;if(lastSlot>=0)lastSlot--;}

    // Moves the last projectile into slot i and shrinks the list
    private void removeProjectile(int i) {
      projX[i]=projX[lastProjectile];projY[i]=projY[lastProjectile];projStartX[i]=projStartX[lastProjectile];
      projStartY[i]=projStartY[lastProjectile];projVX[i]=projVX[lastProjectile];projVY[i]=projVY[lastProjectile];
      projParam[i]=projParam[lastProjectile];projLife[i]=projLife[lastProjectile];projType[i]=projType[lastProjectile];
      projEnemy[i]=projEnemy[lastProjectile];
      if(lastProjectile>=0)lastProjectile--;}

    private void spawnProjectile(int x, int y, int type, boolean right, int spreadMask, boolean free, int param) {
        if (type != 5) {
            hasFired = true;
        }
        switch (type) {
            case 1:
            case 2:
                {
                    fireTimer += delta;
                    if (ammo[weaponIndex] <= 0 && !free || lastProjectile >= 19) {
                        break;
                    }
                    lastProjectile++;
                    int roll = rng.nextInt();
                    projType[lastProjectile] = type;
                    if (!free) {
                        ammo[weaponIndex]--;
                        joystickActive = true;
                    }
                    fireTimer -= fireCooldown[type];
                    projVX[lastProjectile] = projSpeed[type] * (right ? 1 : -1);
                    int vy;
                    if (levelId == 22528 && free) {
                        vy = (roll & spreadMask) * ((rng.nextInt() & 1) == 1 ? -1 : 1);
                    } else {
                        vy = (roll & spreadMask) * ((rng.nextInt() & 1) == 1 ? -1 : 1);
                    }
                    projVY[lastProjectile] = vy;
                    projX[lastProjectile] = x << 8;
                    projY[lastProjectile] = y << 8;
                    projEnemy[lastProjectile] = free;
                    projStartX[lastProjectile] = projX[lastProjectile];
                    projStartY[lastProjectile] = projY[lastProjectile];
                    projParam[lastProjectile] = param;
                    return;
                }
            case 3:
            case 4:
                if (lastProjectile < 19 && (ammo[weaponIndex] > 0 || free)) {
                    lastProjectile++;
                    fireTimer = 0;
                    if (!free) {
                        ammo[weaponIndex]--;
                        joystickActive = true;
                    }
                    projType[lastProjectile] = type;
                    projVX[lastProjectile] = projSpeed[type] * (right ? 1 : -1);
                    projVY[lastProjectile] = projSpeedY[type];
                    projX[lastProjectile] = x << 8;
                    projY[lastProjectile] = y << 8;
                    projLife[lastProjectile] = projLifetime[type];
                    projParam[lastProjectile] = param;
                    return;
                }
                fireTimer += delta;
                break;
            case 5:
                if (lastProjectile < 19) {
                    lastProjectile++;
                    projType[lastProjectile] = type;
                    projX[lastProjectile] = x << 8;
                    projY[lastProjectile] = y << 8;
                    projVY[lastProjectile] = projSpeedY[5];
                    projVX[lastProjectile] = 0;
                    projLife[lastProjectile] = projLifetime[type];
                    projParam[lastProjectile] = spreadMask;
                    projStartX[lastProjectile] = projX[lastProjectile];
                    projStartY[lastProjectile] = projY[lastProjectile];
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Picks up and drags on-screen objects touched at (px, py)
    private void checkCollisions(int px, int py){
        for(int i=lastObject;i>=0;i--){
            int tid = 129 + i;
            int sx=objectX[i]-cx, sy=objectY[i]-cy;
            if(sx+objectHalfW[i]>=0&&sy+objectHalfH[i]>=0&&sx-objectHalfW[i]<=240&&sy-objectHalfH[i]<=320
                    &&(pointInRect(px,py,objectX[i],objectY[i],objectHalfW[i],objectHalfH[i])||grabbedObject>=0||grabEnergy<=0)){
                if(grabbedObject<0&&grabEnergy>0)beginAction(92);
                isVisible(tid);readTextLine(objectX[i],objectY[i],tid,hitBox,true,5);
                if(hitBox[2]>=0)addEffect(hitBox[0],hitBox[1],hitBox[2],0,0);
                int saved=i;grabbedObject=i;facingRight=true;grabbing=true;
                objectX[i]+=super.touchDx; objectY[i]+=super.touchDy;
                readTextLine(objectX[i],objectY[i],tid,hitBox,true,0);
                if(grabEnergy>0){grabX=hitBox[0];grabY=hitBox[1];}
                int t3;
                if((t3=readTextLine(objectX[i],objectY[i],tid,hitBox,true,1))>=0){for(int j=lastProjectile;j>=0;j--){
                    if(projType[j]!=3&&projEnemy[j]&&projType[j]!=4&&projType[j]!=5
                            &&overlapsBody(hitBox[0],hitBox[1],hitBox[2],hitBox[3],j))removeProjectile(i);}}
                grabbedObject=saved;}} isCarrying=grabbedObject>=0||isCarrying;
    }

    private int tileAt(int tx, int ty){
        if(tx<0||tx>=mapWidth||ty<0||ty>=mapHeight)return 65;
        return terrain[tx+ty*mapWidth];}

    private void setTileBits(int tx, int ty, int bits){
        if(tx<0||tx>=mapWidth||ty<0||ty>=mapHeight)return;
        terrain[tx+ty*mapWidth]|=bits;}
    private void clearTileBits(int tx, int ty, int bits){
        if(tx<0||tx>=mapWidth||ty<0||ty>=mapHeight)return;
        terrain[tx+ty*mapWidth]&=~bits;}

    // ============================================================
    // Update the animation of a slot

    private void updateAnim(int id, int i){
        if(levelId==9216 && id!=2 && id!=9 && id!=10 && id!=11 && id!=12 && id!=34 && id!=32)id=2;
        if(levelId==9216&&currentAnim[i]==12){
            currentState=121;charY=121;padVisible=false;gameMode=101;
            setTarget(95,safeAreaPad,80,80);dialogState=122;textLines=new String[2];
            runScriptLine();}
        if(id!=9&&id!=10&&id!=11&&id!=38&&id!=12&&id!=25&&id!=26&&id!=27&&id!=28&&id!=29&&id!=32&&id!=33&&id!=39&&id!=42&&id!=54&&id!=53&&id!=45&&id!=49&&id!=48){animSteps[i]=-1;}
        else{stateFlags[i]|=1;animSteps[i]=3;}
        if(id==13){stateFlags[i]|=2;}else if(id<16||id>24){stateFlags[i]&=~2;}
        if((id==2||id==13||id==2||id==16||id==22)&&hasFlag(256,i)){currentAnim[i]=id;id++;}else{currentAnim[i]=id;}
        if(hasFlag(256,i)&&!hasFlag(4,i)){if(id==13)id=14; else if(id==20)id=21;}
        if(id==0&&(hasFired||(stateFlags[i]&1)!=0)){id=35;}
        if(levelId==9216)setSprite(114+i, 1026, id);else setSprite(114+i, frameTable[beamState[i]], id);}

    // Starts a player action and picks the matching animation
    private void beginAction(int action){
        busy=true;touchHeld=false;actionTick=0;this.action=action;lastTouchX=0;outOfAmmo=false;
        if(!isCarrying)moveSpeed=walkSpeed;else if(moveSpeed==walkSpeed)moveSpeed=carrySpeed;
        if(action!=47)bossFlash=false;
        if(action!=82&&action!=81&&action!=80)shootBlock=false;else shootBlock=true;
        if(action==5||action==19){this.action=5;
                if(ammo[weaponIndex]<=0&&weaponIndex!=0){outOfAmmo=true;setSprite(155, 12289, 0+(weaponIndex-1));
                                if(!isCarrying)action=10+weaponIndex-1;else action=58+weaponIndex-1;}
            else{if(isCarrying) action=53+weaponIndex; else action=action+weaponIndex;}}
        if(action==98&&isCarrying){action=99;}
        if(action==19&&isCarrying){this.action=5;action=53+weaponIndex;}
        if(action==53||action==14||action==62||action==19){action=action+weaponIndex;}
        if(action==24){action=action+weaponIndex;}
        facingWall=isSolidAt(playerTileX + (facingRight?1:-1), playerTileY) || grabbedObject>=0;
        if(action==39&&facingWall&&isCarrying){action=74+weaponIndex-1;}else if(action==29){
            if(isCarrying){this.action=39;
                if(facingWall)action=74+weaponIndex-1;else action=70+weaponIndex-1;
            }else{action+= weaponIndex-1;}}
        if(action==39){if(isCarrying)action=70+weaponIndex-1;else action+= weaponIndex-1;}
        if(action==5){isDashing=false;}else if(action==33){isDashing=true;if(!chainAction){
                    if(isCarrying)action=67;
                    action+=dashCount;
                    if(isCarrying&&dashCount<2||!isCarrying&&dashCount<4)dashCount++;
                    else{if(isCarrying){action=67;dashCount=1;}else{action=33;dashCount=1;this.action=33;}
                        comboQueued=false;}
                }}else{comboQueued=false;isDashing=false;}
        specialAction=action==78||action==45||action==78||action==48||action==49||action==50||action==51||action==52;
        if(!isDashing)dashCount=0;
        if(action==45&&isCarrying)action=78;
        if(action==98&&isCarrying){action=99;}
        chainAction=action==103||action==105||action==106||action==104;
        if(action==0)isIdle=true;else isIdle=false;
        if(action!=108&&action!=113&&action!=109&&action!=110){hasArrow=false;arrowReady=false;}
        else hasArrow=true;
        altPose=action==85;
        lastAction=action;
        setSprite(157, 28672, action);}

    private boolean isVisible(int i){
        boolean hit = animateSprite(i, delta);return hit;}

    // Check if tx,ty and the tile above are solid with a free tile above them (tile & 1 = solid)
    private boolean isSolidAt(int tx, int ty){
        if((tileAt(tx,ty)&1)!=0 && (tileAt(tx,ty-1)&1)!=0 && (tileAt(tx,ty-2)&1)==0) return true;else return false;}

}
