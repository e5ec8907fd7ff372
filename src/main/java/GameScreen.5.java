import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    private static GameConfig config;
    public final Menu menu;
    public Sprite[] sprites;
    private String text;
    private int loadStep = 0;
    private Camera camera;
    private Image logoImage;
    private static int cameraX;
    private static int cameraY;
    private int[] coords = new int[4];
    private int deathTimer = 0;
    public boolean dead;
    public boolean done;
    private int maxScrollX;
    private int maxScrollY;
    private int flagCount = -1;
    private int[] mapXs;
    private int[] mapYs;
    private boolean[] flipped;
    private boolean[] keyPressed;
    private int[] fromXs;
    private int[] fromYs;
    private int[] widths;
    private int[] heights2;
    private int[] delays;
    private int[] costs;
    private int[] timers = new int[40];
    private int[] durations = new int[40];
    private static int bannerX;
    private static int bannerY;
    private static int bannerZ;
    private int store = 0;
    private int burnTimer = 0;
    private byte[] mapData;
    private short[] mapLayers;
    private static int mapWidth;
    private static int mapHeight;
    private static int friction;
    private static int pixelWidth;
    private static int pixelHeight;
    private int pendingCount;
    private int[] collisionMap;
    private int[] lineHeights;
    private int scrollLimitX;
    private int scrollLimitY;
    private int entryCount;
    private int indexWidth;
    private int ladderCount;
    private int bitsNeededA;
    public int bgTile = -1;
    private static int fadeAlpha;
    private static int jumpIdx;
    private static int frameIdx;
    private static int[] sfxIds;
    private static int[] frameTable;
    private byte[] data;
    private int readPos;
    private int bitBuf;
    private int bitCount;
    private static int[] tileImageIds;
    private Sprite[] effectSprites;
    private static int[] blockIndex;
    private Sprite[] doors;
    private int[] enemyState = new int[20];
    private static int[] bossTimers;
    private int[] enemyTimers = new int[20];
    private static int[] enemyHitX;
    private int[] enemyOffY = new int[20];
    private int[] animIndex = new int[20];
    private int[] animSpeed = new int[20];
    private int[] animTimer = new int[20];
    private boolean[] enemyAlive = new boolean[20];
    private static int enemyCountIdx;
    private Sprite[] enemies2;
    private int[] buildingTypes = new int[20];
    private static int[] buildingXs;
    private static int[] buildingYs;
    private int[] buildingWidths = new int[20];
    private int[] buildingHeights = new int[20];
    private static int buildingCountIdx;
    private Sprite[] bombs;
    private int[] enemyActive = new int[40];
    private int[] enemyX = new int[40];
    private static int[] enemyY;
    private int[] enemyW = new int[40];
    private int[] enemyH = new int[40];
    private static int ladderCountIdx;
    private Sprite[] soldierSprites;
    private int[] soldierTypes = new int[15];
    private int[] enemyXs = new int[15];
    private static int[] enemyYs;
    private int[] enemyWidths = new int[15];
    private int[] enemyHeights = new int[15];
    private static int buildCount;
    private int[] checkpointX;
    private static int[] checkpointY;
    private int[] itemIds;
    private int[] itemDurations;
    private int[] itemWidths;
    private int[] itemHeights;
    private static int hotspotCount;
    private int[] laserX;
    private int[] laserY;
    private int[] laserLen;
    private int[] stompWidths;
    private int[] stompScores;
    private static int[] altIds;
    private static int[] frameIds;
    private boolean attacking;
    private boolean actedThisTurn;
    private Sprite[] menu2;
    private static Sprite[] altSprites;
    private int[] markerXs;
    private int[] markerYs;
    private boolean[] markerFlags;
    private int flaggedUnit;
    private int[] aliveIds = new int[15];
    private byte[] beamType = new byte[15];
    private int[] animIds = new int[15];
    private static int[] unitX;
    private int[] unitY = new int[15];
    private static int[] homeX;
    private static int[] homeY;
    private static int[] blockFlags;
    private byte[] chestType = new byte[15];
    private int[] blockCol = new int[15];
    private int[] blockRow = new int[15];
    private static byte[] ropeLen;
    private static byte[] blockStateA;
    private static byte[] blockStateB;
    private short[] blockWidths = new short[15];
    private short[] blockHeights = new short[15];
    private byte[] heightTiles = new byte[15];
    private boolean[] chestOpen = new boolean[15];
    private static int[] health;
    private short[] chestItem = new short[15];
    private static int[] maxHealth;
    private int[] ladderY = new int[15];
    private int[] propertyBits = new int[15];
    private static int[] coinTotal;
    private static boolean[] blockActive;
    private int[] backupX = new int[15];
    private static int[] blockOriginX;
    private static int[] coinValue;
    private static int[] coinTimer;
    private static int[] flags2;
    private static short[] bonus;
    private static boolean[] frozen2;
    private int anchor;
    private byte moveDirX;
    private byte moveDirY;
    private int[] buildTileXs;
    private int[] buildTileYs;
    private int[] gateXs;
    private int[] gateYs;
    private boolean[] gateOpen;
    private int[] blockTargetX0;
    private int[] blockTargetX;
    private int[] blockTargetY0;
    private int[] blockTargetY;
    private int[] blockValue0;
    private int[] blockValue;
    private int[] blockFrame0;
    private int[] blockFrame;
    private int[] blockSpriteWidth;
    private int[] blockSpriteHeight;
    private Sprite[] buildingSprites;
    private Sprite[] bullets2;
    private int[] labelX;
    private int[] labelY;
    private int[] labelAlpha;
    private static byte[] charWidths;
    private Sprite[] frameSet;
    private int bulletCount = -1;
    private int[] optionX;
    private int[] kinds;
    private static int[] healthArr;
    private static int[] bulletX;
    private int[] bulletY;
    private int[] angles;
    private static int[] bulletW;
    private Sprite[] decor;
    private int hudX;
    private int hudY;
    private static boolean facingRight;

    private void drawUnits(Graphics graphics) {
        for (int index = this.anchor; index >= 0; index--) {
            if (aliveIds[index] >= 0) {
                int x = unitX[index];
                int y = unitY[index];
                int screenX = x - cameraX;
                int screenY = y - cameraY;
                // only draw units that overlap the 240x320 screen
                if (screenX + blockWidths[index] >= 0 && screenY + blockHeights[index] >= 0
                        && screenX - blockWidths[index] <= 240 && screenY - blockHeights[index] <= 320) {
                    boolean facing = chestOpen[index];
                    if ((actedThisTurn && attacking || (flags2[index] & 1) != 0) && bgTile != 9216) {
                        graphics.setColor(255, 0, 0);
                        int barWidth;
                        if ((barWidth = (health[index] << 8) / maxHealth[index] * 24 >> 8) <= 0 && health[index] >= 0) {
                            barWidth = 1;
                        }
                        graphics.fillRect(unitX[index] - (barWidth >> 1), unitY[index] - blockHeights[index] - 7,
                                barWidth, 2);
                    }
                    drawSpriteSet(graphics, beamType[index] == moveDirX ? menu2 : altSprites,
                            index + 114, unitX[index], unitY[index], facing ? 0 : 2);
                }
            }
        }
    }

    private void drawHud(Graphics graphics) {
        drawSpriteSet(graphics, decor, 157, hudX, hudY, facingRight ? 0 : 2);
    }

    // Loads the level in steps; each call runs one step and advances loadStep.
    private void loadLevel(byte[] bytes, boolean flag) {
        switch (loadStep) {
            case 0:
                {
                    camera = null;
                    mapLayers = null;
                    mapData = null;
                    for (int i = 0; i < 15; i++) {
                        blockIndex[i] = -1;
                    }
                    byte[] source = bytes;
                    GameScreen game = this;
                    data = source;
                    game.readPos = 0;
                    game.bitBuf = 0;
                    game.bitCount = 0;
                    readBits(1);
                    readBits(10);
                    int i = 0;
                    GameScreen game1 = this;
                    if (i == 0) {
                        game1.deathTimer = game1.readBits(10);
                        facingRight = game1.readBits(1) != 1;
                        game1.flipHorizontal = facingRight;
                        game1.moveDirX = (byte) (game1.readBits(3) - 1);
                        game1.moveDirY = (byte) (game1.readBits(3) - 1);
                        game1.attacking = game1.readBits(1) == 1;
                        cellBlocked[0] = game1.readBits(1) == 1;
                        cellBlocked[1] = game1.readBits(1) == 1;
                        cellBlocked[2] = game1.readBits(1) == 1;
                        cellBlocked[3] = game1.readBits(1) == 1;
                        cellBlocked[4] = game1.readBits(1) == 1;
                        game1.beamTimer = game1.readBits(3);
                    }
                    readBits(1);
                    this.entryCount = readBits(16);
                    indexWidth = readBits(4);
                    int[] is = new int[this.entryCount];
                    for (int i1 = 0; i1 < this.entryCount; i1++) {
                        is[i1] = readBits(indexWidth);
                    }
                    ladderCount = bitsNeeded(this.entryCount);
                    mapWidth = readBits(16);
                    mapHeight = readBits(16);
                    scrollLimitX = 22 * mapWidth;
                    scrollLimitY = 22 * mapHeight;
                    maxScrollX = scrollLimitX - 240;
                    maxScrollY = scrollLimitY - 320;
                    friction = mapWidth * mapHeight;
                    mapLayers = new short[friction];
                    mapData = new byte[friction];
                    for (int i2 = 0; i2 < mapData.length; i2++) {
                        mapData[i2] = (byte) readBits(ladderCount);
                    }
                    int bgIndex = readBits(8);
                    int entries = this.entryCount;
                    int i2 = 0;
                    int i3 = entries;
                    int i4 = bgIndex;
                    GameScreen game2 = this;
                    for (int i5 = 0; i5 < i3; i5++) {
                        for (int i6 = 0; i6 < 1; i6++) {
                            if (game2.readBits(1) == 1 && i2 == 0) {
                                game2.mapLayers[i5] |= 1 << i6;
                            }
                        }
                    }
                    if (i2 == 0) {
                        game2.logoImage = game2.loadImage(tileImageIds[i4], null);
                    }
                    camera = Camera.create(240, 320 - store - burnTimer);
                    camera.init(mapWidth, mapHeight, logoImage, 22, 22);
                    int i5 = 0;
                    for (int i6 = 0; i6 < mapHeight; i6++) {
                        for (int i7 = 0; i7 < mapWidth; i7++) {
                            camera.setCell(i7, i6, 1 + is[mapData[i5] & 0xff]);
                            i5++;
                        }
                    }
                    mapData = null;
                    this.entryCount = readBits(10);
                    pixelWidth = mapWidth * 22;
                    pixelHeight = mapHeight * 22;
                    bitsNeededA = bitsNeeded(pixelWidth * pixelHeight + 1);
                    pixelWidth = mapWidth * 22;
                    pixelHeight = mapHeight * 22;
                    break;
                }
            case 2:
                if (bgTile == 22528) {
                    hud = loadSprites(6147, null);
                    selectBank(6145);
                }
                frameSet = loadSprites(3075, null);
                break;
            case 3:
                {
                    decor = loadSprites(28673, null);
                    short[] ss = new short[5];
                    readShorts(ss, 12289, 7, 0, 1);
                    bannerX = ss[0] + 120;
                    bannerY = ss[1] + 320;
                    bannerZ = ss[2];
                    break;
                }
            case 4:
                if (bgTile == 22528) {
                    buildingSprites = loadSprites(6146, null);
                }
                selectBank(6144);
                break;
            case 5:
                if (moveDirX >= 0) {
                    if (bgTile == 9216) {
                        this.menu2 = loadSprites(1033, null);
                        selectBank(1026);
                    } else {
                        this.menu2 = loadSprites(altIds[moveDirX], null);
                        selectBank(frameIds[moveDirX]);
                    }
                }
                if (moveDirY >= 0) {
                    altSprites = loadSprites(altIds[moveDirY], null);
                    selectBank(frameIds[moveDirY]);
                }
                break;
            case 6:
                doors = loadSprites(5123, null);
                break;
            case 7:
                soldierSprites = loadSprites(5122, null);
                break;
            case 8:
                if (attacking) {
                    menu.setItem(1, 15360, -1, 0);
                } else {
                    menu.setItem(1, 17408, -1, 0);
                }
                menu.setItem(2, 17409, 1, 0);
                break;
            case 9:
                enemies2 = loadSprites(3077, null);
                bombs = loadSprites(3076, null);
                effectSprites = loadSprites(7169, null);
                break;
            default:
                break;
        }
        if (loadStep == 10) {
            pendingCount = 0;
            camera.setDelay(100);
            bufferPos = 0;
            // each record: object type, count, then delta-packed positions
            while (this.entryCount-- > 0) {
                int type = readBits(10);
                int count = readBits(16);
                int running = 0;
                collisionMap = new int[count];
                lineHeights = new int[count];
                int row = 0;
                for (int i2 = 0; i2 < count; i2++) {
                    running += readBits(bitsNeededA);
                    while (running >= pixelWidth) {
                        running -= pixelWidth;
                        row++;
                    }
                    collisionMap[i2] = running;
                    lineHeights[i2] = row;
                }
                int i2 = count;
                int i3 = type;
                GameScreen game = this;
                switch (i3) {
                    case 0:
                        game.markerFlags = new boolean[i2];
                        game.markerXs = new int[i2];
                        game.markerYs = new int[i2];
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.markerXs[i4] = game.collisionMap[i4];
                            game.markerYs[i4] = game.lineHeights[i4];
                        }
                        continue;
                    case 4:
                        game.blockTargetX0 = new int[i2];
                        game.blockTargetY0 = new int[i2];
                        game.blockFrame0 = new int[i2];
                        game.blockSpriteWidth = new int[i2];
                        game.blockSpriteHeight = new int[i2];
                        game.blockValue0 = new int[i2];
                        game.blockValue = new int[i2];
                        game.blockTargetX = new int[i2];
                        game.blockTargetY = new int[i2];
                        game.blockFrame = new int[i2];
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.blockTargetX0[i4] = game.collisionMap[i4];
                            game.blockTargetY0[i4] = game.lineHeights[i4];
                            game.blockFrame0[i4] = game.readBits(3) << 1;
                            game.blockValue0[i4] = game.readBits(16);
                            game.setSpriteFrame(i4 + 160, 6144, game.blockFrame0[i4]);
                            game.readSpriteBounds(game.buildingSprites, i4 + 160, 0, 0, 0, game.coords);
                            game.blockSpriteWidth[i4] = game.coords[2];
                            game.blockSpriteHeight[i4] = game.coords[3];
                            game.blockTargetX[i4] = game.blockTargetX0[i4];
                            game.blockTargetY[i4] = game.blockTargetY0[i4];
                            game.blockValue[i4] = game.blockValue0[i4];
                            game.blockFrame[i4] = game.blockFrame0[i4];
                        }
                        continue;
                    case 5:
                        game.fromXs = new int[i2];
                        game.fromYs = new int[i2];
                        game.widths = new int[i2];
                        game.heights2 = new int[i2];
                        game.delays = new int[i2];
                        game.costs = new int[i2];
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.fromXs[i4] = game.collisionMap[i4];
                            game.fromYs[i4] = game.lineHeights[i4];
                            game.widths[i4] = game.readBits(10) * 22;
                            game.heights2[i4] = game.readBits(10) * 22;
                            game.delays[i4] = game.readBits(10) * 22;
                            game.costs[i4] = game.readBits(10) * 22;
                        }
                        continue;
                    case 6:
                        game.flagCount = i2;
                        game.keyPressed = new boolean[i2];
                        game.flipped = new boolean[i2];
                        game.mapXs = new int[i2];
                        game.mapYs = new int[i2];
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.mapXs[i4] = game.collisionMap[i4];
                            game.mapYs[i4] = game.lineHeights[i4];
                            game.keyPressed[i4] = game.readBits(1) == 1;
                            game.flipped[i4] = game.readBits(1) == 1;
                        }
                        continue;
                    case 9:
                        for (int i4 = 0; i4 < 40; i4++) {
                            game.timers[i4] = game.readBits(10);
                        }
                        for (int i4 = 0; i4 < 40; i4++) {
                            game.durations[i4] = game.readBits(10);
                        }
                        continue;
                    case 10:
                        game.optionX = new int[i2];
                        game.kinds = new int[i2];
                        healthArr = new int[i2];
                        bulletX = new int[i2];
                        game.bulletY = new int[i2];
                        bulletW = new int[i2];
                        game.bulletH2 = new int[i2];
                        game.charWidths0 = new byte[i2];
                        game.blockStateA0 = new byte[i2];
                        enemyDirtyTmp = new boolean[i2];
                        enemyDirtyFlag = new boolean[i2];
                        game.angles = new int[i2];
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.bulletCount = i4;
                            game.optionX[i4] = game.readBits(3) << 1;
                            enemyDirtyTmp[i4] = game.readBits(1) == 1;
                            enemyDirtyFlag[i4] = game.readBits(1) == 1;
                            game.angles[i4] = game.readBits(10) - 1;
                            game.setSpriteFrame(i4 + 130, 3072, game.optionX[i4]);
                            game.readSpriteBounds(game.frameSet, i4 + 130, 0, 0, 0, game.coords);
                            bulletX[i4] = game.collisionMap[i4];
                            game.bulletY[i4] = game.lineHeights[i4];
                            game.kinds[i4] = game.collisionMap[i4] / 22;
                            healthArr[i4] = game.lineHeights[i4] / 22;
                            bulletW[i4] = game.coords[2];
                            game.bulletH2[i4] = game.coords[3];
                            game.charWidths0[i4] = (byte) (bulletW[i4] / 22);
                            game.blockStateA0[i4] = (byte) (game.bulletH2[i4] / 22);
                            int tileX = game.kinds[i4];
                            int tileY = healthArr[i4];
                            if (!game.isFlagSet(i4 + 130, 1)) {
                                game.drawTiles(i4, 2);
                                game.moveSlot(i4);
                            } else {
                                for (int i7 = 0; i7 < game.charWidths0[i4]; i7++) {
                                    for (int i8 = 1; i8 <= game.blockStateA0[i4]; i8++) {
                                        game.setTileBits(tileX + i7, tileY - i8, 1);
                                    }
                                }
                            }
                        }
                        continue;
                    case 11:
                        game.checkpointX = new int[i2];
                        checkpointY = new int[i2];
                        game.itemIds = new int[i2];
                        game.itemDurations = new int[i2];
                        game.itemWidths = new int[i2];
                        game.itemHeights = new int[i2];
                        hotspotCount = i2 - 1;
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.checkpointX[i4] = game.collisionMap[i4] / 22;
                            checkpointY[i4] = game.lineHeights[i4] / 22;
                            game.itemIds[i4] = game.readBits(10);
                            game.itemDurations[i4] = game.readBits(3);
                            game.itemWidths[i4] = game.readBits(10);
                            game.itemHeights[i4] = game.readBits(10);
                            for (int i5 = 0; i5 <= game.itemWidths[i4]; i5++) {
                                for (int i6 = 0; i6 <= game.itemHeights[i4]; i6++) {
                                    game.setTileBits(game.checkpointX[i4] + i5, checkpointY[i4] + i6, 128);
                                }
                            }
                        }
                        continue;
                    case 13:
                        for (int i4 = 0; i4 < i2; i4++) {
                            int length = game.readBits(10);
                            int i5 = game.collisionMap[i4] / 22;
                            int i6 = game.lineHeights[i4] / 22;
                            for (int i7 = 0; i7 <= length; i7++) {
                                game.setTileBits(i5 + i7, i6, 64);
                            }
                        }
                        continue;
                    case 14:
                    case 15:
                    case 16:
                        {
                            Sprite[] spriteSet;
                            int bank;
                            if (i3 == 14) {
                                if (game.bgTile == 9216) {
                                    spriteSet = game.menu2;
                                    bank = 1026;
                                } else {
                                    spriteSet = game.menu2;
                                    bank = frameIds[game.moveDirX];
                                }
                            } else {
                                spriteSet = altSprites;
                                bank = frameIds[game.moveDirY];
                            }
                            if (game.anchor < 0) {
                                game.anchor = 0;
                            }
                            for (int unit = game.anchor; unit < game.anchor + i2; unit++) {
                                game.aliveIds[unit] = unit;
                                unitX[unit] = game.collisionMap[unit - game.anchor];
                                game.unitY[unit] = game.lineHeights[unit - game.anchor];
                                game.blockCol[unit] = unitX[unit] / 22;
                                game.blockRow[unit] = (game.unitY[unit] - 1) / 22;
                                game.setTileBits(game.blockCol[unit], game.blockRow[unit] - 1, 2);
                                game.animIds[unit] = 2;
                                game.aliveIds[unit] = unit;
                                if (i3 == 14) {
                                    game.beamType[unit] = game.moveDirX;
                                } else {
                                    game.beamType[unit] = game.moveDirY;
                                }
                                blockOriginX[unit] = 0;
                                homeX[unit] = unitX[unit];
                                homeY[unit] = game.unitY[unit];
                                game.ladderY[unit] = game.unitY[unit] - game.blockRow[unit] * 22 << 8;
                                blockStateA[unit] = (byte) game.readBits(3);
                                flags2[unit] = 0;
                                blockStateB[unit] = blockStateA[unit];
                                game.backupX[unit] = game.readBits(10) * 1000;
                                game.flaggedUnit = game.readBits(1) == 1 ? unit : 0;
                                coinTotal[unit] = game.backupX[unit];
                                maxHealth[unit] = game.readBits(16);
                                health[unit] = maxHealth[unit];
                                game.chestItem[unit] = (short) game.readBits(10);
                                game.chestType[unit] = (byte) game.readBits(10);
                                game.chestOpen[unit] = game.readBits(1) != 1;
                                blockActive[unit] = game.chestOpen[unit];
                                byte b1 = (byte) game.readBits(10);
                                bonus[unit] = 0;
                                if (b1 != 0) {
                                    bonus[unit] = (short) (b1 + 1);
                                }
                                short s1;
                                if ((s1 = (short) ((byte) game.readBits(10) - 1 << 8)) != 0) {
                                    bonus[unit] |= (short) (s1 + 256);
                                }
                                coinValue[unit] = (byte) game.readBits(4) * 22;
                                coinTimer[unit] = (byte) game.readBits(4) * 22;
                                game.propertyBits[unit] = 0;
                                for (int i6 = 0; i6 <= 31; i6++) {
                                    int i7 = game.readBits(1) << i6;
                                    game.propertyBits[unit] |= i7;
                                }
                                blockFlags[unit] = game.readBits(3);
                                if (coinValue[unit] == 0 && coinTimer[unit] == 0) {
                                    frozen2[unit] = false;
                                } else {
                                    frozen2[unit] = true;
                                }
                                game.updateAnim(2, unit);
                                game.readSpriteBounds(spriteSet, unit + 114, 0, 0, 0, game.coords);
                                game.blockWidths[unit] = (short) game.coords[2];
                                ropeLen[unit] = (byte) (game.blockWidths[unit] / 22 >> 1);
                                if (ropeLen[unit] == 0) {
                                    ropeLen[unit] = 1;
                                }
                                game.blockHeights[unit] = (short) game.coords[3];
                                game.heightTiles[unit] = (byte) (game.blockHeights[unit] / 22);
                                if (game.bgTile == 20482 && bank == 16384) {
                                    game.updateAnim(60, unit);
                                }
                            }
                            game.anchor += i2;
                            continue;
                        }
                    case 17:
                        game.buildTileXs = new int[i2];
                        game.buildTileYs = new int[i2];
                        game.gateXs = new int[i2 * 15];
                        game.gateYs = new int[i2 * 15];
                        game.gateOpen = new boolean[i2 * 15];
                        for (int i4 = 0; i4 < i2; i4++) {
                            int length = game.readBits(10);
                            game.buildTileXs[i4] = game.collisionMap[i4] / 22;
                            game.buildTileYs[i4] = game.lineHeights[i4] / 22;
                            for (int i5 = 0; i5 < 15; i5++) {
                                if (i5 < 15) {
                                    game.gateXs[i5 + i4 * 15] = game.readBits(10);
                                    game.gateYs[i5 + i4 * 15] = game.readBits(10);
                                    game.gateOpen[i5 + i4 * 15] = game.readBits(1) != 1;
                                } else {
                                    game.readBits(10);
                                    game.readBits(10);
                                    game.readBits(1);
                                }
                            }
                            for (int i5 = 0; i5 < length; i5++) {
                                game.setTileBits(game.buildTileXs[i4], game.buildTileYs[i4] + i5, 4);
                            }
                        }
                        continue;
                    case 20:
                        ladderCountIdx = i2 - 1;
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.enemyActive[i4] = game.readBits(5);
                            game.enemyX[i4] = game.collisionMap[i4];
                            enemyY[i4] = game.lineHeights[i4];
                            game.setSpriteFrame(i4 + 59, 3073, game.enemyActive[i4]);
                            game.readSpriteBounds(game.bombs, i4 + 59, 0, 0, 0, game.coords);
                            game.enemyH[i4] = game.coords[2];
                            game.enemyW[i4] = game.coords[3];
                        }
                        continue;
                    case 21:
                        for (int i4 = 0; i4 < i2; i4++) {
                            int length = game.readBits(10);
                            int i5 = game.collisionMap[i4] / 22;
                            int i6 = game.lineHeights[i4] / 22;
                            for (int i7 = 0; i7 <= length; i7++) {
                                game.setTileBits(i5 + i7, i6, 16);
                            }
                        }
                        continue;
                    case 22:
                        for (int i4 = 0; i4 < i2; i4++) {
                            if (game.readBits(1) != 0) {
                                game.setTileBits(game.collisionMap[i4] / 22, game.lineHeights[i4] / 22, 8192);
                            } else {
                                game.setTileBits(game.collisionMap[i4] / 22, game.lineHeights[i4] / 22, 16384);
                            }
                        }
                        continue;
                    case 23:
                        for (int i4 = 0; i4 < i2; i4++) {
                            if (game.readBits(1) != 0) {
                                game.setTileBits(game.collisionMap[i4] / 22, game.lineHeights[i4] / 22, 2048);
                            } else {
                                game.setTileBits(game.collisionMap[i4] / 22, game.lineHeights[i4] / 22, 4096);
                            }
                        }
                        continue;
                    case 25:
                        game.trapLast = i2 - 1;
                        trapX = new int[i2];
                        game.trapY = new int[i2];
                        trapHomeX = new int[i2];
                        game.trapHomeY = new int[i2];
                        game.trapTypes = new int[i2];
                        game.trapWidths = new int[i2];
                        game.trapHeights = new int[i2];
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.trapTypes[i4] = game.readBits(3);
                            trapHomeX[i4] = trapX[i4] = game.collisionMap[i4];
                            game.trapHomeY[i4] = game.trapY[i4] = game.lineHeights[i4];
                            game.setSpriteFrame(i4 + 129, 6145, game.trapTypes[i4]);
                            game.readSpriteBounds(game.hud, i4 + 129, 0, 0, 0, game.coords);
                            game.trapWidths[i4] = game.coords[2];
                            game.trapHeights[i4] = game.coords[3] << 1;
                        }
                        continue;
                    case 27:
                        for (int i4 = 0; i4 < i2; i4++) {
                            int i5 = 0;
                            for (int i6 = 0; i6 < 1; i6++) {
                                if (game.readBits(1) == 1) {
                                    i5 |= 1 << i6;
                                }
                            }
                            int i6 = game.collisionMap[i4] / 22;
                            int i7 = game.lineHeights[i4] / 22;
                            int width = game.readBits(10);
                            int widthB = game.readBits(10);
                            int widthC = game.readBits(10);
                            int widthD = game.readBits(10);
                            for (int i8 = 0; i8 <= width; i8++) {
                                game.setTileBits(i6, i7 - i8, i5);
                            }
                            for (int i8 = 0; i8 <= widthB; i8++) {
                                game.setTileBits(i6, i7 + i8, i5);
                            }
                            for (int i8 = 0; i8 <= widthC; i8++) {
                                game.setTileBits(i6 - i8, i7, i5);
                            }
                            for (int i8 = 0; i8 <= widthD; i8++) {
                                game.setTileBits(i6 + i8, i7, i5);
                            }
                        }
                        continue;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        {
                            int i4 = 0;
                            if (i3 == 28) {
                                fadeAlpha = 0;
                                i4 = 6;
                            } else if (i3 == 29) {
                                fadeAlpha = 1;
                                i4 = 7;
                            } else if (i3 == 30) {
                                fadeAlpha = 2;
                                i4 = 7;
                            } else if (i3 == 31) {
                                fadeAlpha = 3;
                                i4 = 7;
                            } else if (i3 == 32) {
                                fadeAlpha = 4;
                                i4 = 2;
                            } else if (i3 == 33) {
                                fadeAlpha = 5;
                                i4 = 6;
                            }
                            game.labelX = new int[i2];
                            game.labelY = new int[i2];
                            game.labelAlpha = new int[i2];
                            charWidths = new byte[i2];
                            game.pendingCount = i2;
                            for (int i5 = i2 - 1; i5 >= 0; i5--) {
                                game.labelX[i5] = game.readBits(i4);
                                game.labelY[i5] = game.collisionMap[i2 - i5 - 1];
                                game.labelAlpha[i5] = game.lineHeights[i2 - i5 - 1];
                                charWidths[i5] = (byte) game.readBits(3);
                            }
                            continue;
                        }
                    case 35:
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.setTileBits(game.collisionMap[i4] / 22, game.lineHeights[i4] / 22, 1024);
                        }
                        continue;
                    case 36:
                        game.startX = game.collisionMap[0];
                        game.startY = game.lineHeights[0];
                        game.respawnX = game.startX;
                        game.respawnY = game.startY;
                        game.drawSprites = false;
                        game.savedScrollY = 0;
                        game.ammo = game.mapScale;
                        for (int i4 = 4; i4 >= 0; i4--) {
                            jumpBudgets[i4] = jumpBudgetsMax[i4];
                        }
                        game.inAir = false;
                        ceilingTimer = -1;
                        game.hudX = game.startX;
                        game.hudY = game.startY;
                        continue;
                    case 39:
                        buildCount = i2 - 1;
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.soldierTypes[i4] = game.readBits(2);
                            game.enemyXs[i4] = game.collisionMap[i4];
                            enemyYs[i4] = game.lineHeights[i4];
                            game.setSpriteFrame(i4 + 99, 5120, game.soldierTypes[i4]);
                            game.readSpriteBounds(game.soldierSprites, i4 + 99, 0, 0, 0, game.coords);
                            game.enemyHeights[i4] = game.coords[2];
                            game.enemyWidths[i4] = game.coords[3];
                        }
                        continue;
                    case 42:
                        for (int i4 = 0; i4 < i2; i4++) {
                            int i5 = 0;
                            for (int i6 = 0; i6 < 1; i6++) {
                                if (game.readBits(1) == 1) {
                                    i5 |= 1 << i6;
                                }
                            }
                            game.setTileBits(game.collisionMap[i4] / 22, game.lineHeights[i4] / 22, i5);
                        }
                        continue;
                    case 43:
                        game.laserX = new int[i2];
                        game.laserY = new int[i2];
                        game.laserLen = new int[i2];
                        game.stompWidths = new int[i2];
                        game.stompScores = new int[i2];
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.laserX[i4] = game.collisionMap[i4];
                            game.laserY[i4] = game.lineHeights[i4];
                            game.laserLen[i4] = game.readBits(10) * 22;
                            game.stompWidths[i4] = game.readBits(10) * 22;
                            game.stompScores[i4] = game.readBits(10) * 1000;
                        }
                        continue;
                    case 44:
                        enemyCountIdx = i2 - 1;
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.enemyState[i4] = game.readBits(6) << 1;
                            bossTimers[i4] = game.collisionMap[i4];
                            game.enemyTimers[i4] = game.lineHeights[i4];
                            game.enemyAlive[i4] = game.readBits(1) == 1;
                            game.setSpriteFrame(i4 + 39, 5121, game.enemyState[i4]);
                            game.readSpriteBoundsShort(game.hit, i4 + 39, 0, 0);
                            enemyHitX[i4] = game.hit[0] + bossTimers[i4];
                            game.enemyOffY[i4] = game.hit[1] + game.enemyTimers[i4];
                            game.animSpeed[i4] = game.hit[2];
                            game.animIndex[i4] = game.hit[3];
                            game.animTimer[i4] = game.readBits(10);
                        }
                        continue;
                    case 47:
                        buildingCountIdx = i2 - 1;
                        for (int i4 = 0; i4 < i2; i4++) {
                            game.buildingTypes[i4] = game.readBits(4);
                            buildingXs[i4] = game.collisionMap[i4];
                            buildingYs[i4] = game.lineHeights[i4];
                            game.setSpriteFrame(i4 + 19, 3074, game.buildingTypes[i4]);
                            game.readSpriteBounds(game.enemies2, i4 + 19, 0, 0, 0, game.coords);
                            game.buildingHeights[i4] = game.coords[2];
                            game.buildingWidths[i4] = game.coords[3];
                        }
                        continue;
                    default:
                        continue;
                }
            }
            data = null;
            jumpIdx = frameTable[fadeAlpha];
            frameIdx = sfxIds[fadeAlpha];
            bullets2 = loadSprites(frameIdx, null);
            selectBank(jumpIdx);
            GameScreen game = this;
            short[] ss = new short[256];
            int i = 0;
            for (int i1 = 0; i1 < buildCount; i1++) {
                game.setSpriteFrame(158, 5120, game.soldierTypes[i1]);
                i += game.readSpriteData(ss, 158, 0);
            }
            for (int i1 = 0; i1 < game.pendingCount; i1++) {
                game.setSpriteFrame(158, jumpIdx, game.labelX[i1]);
                i += game.readSpriteData(ss, 158, 0);
            }
            game.camera.setLayers(game.pendingCount + i, mapWidth <= mapHeight);
            // place decoration pieces layer by layer (0..7)
            for (int i1 = 0; i1 <= 7; i1++) {
                for (int i2 = game.pendingCount - 1; i2 >= 0; i2--) {
                    if (charWidths[i2] == i1) {
                        game.setSpriteFrame(158, jumpIdx, game.labelX[i2]);
                        int count2 = game.readSpriteData(ss, 158, 0);
                        for (int i3 = 0; i3 < count2; i3++) {
                            game.camera.drawCell(game.bullets2[ss[i3 << 2]], game.labelY[i2] + ss[(i3 << 2) + 1],
                                    game.labelAlpha[i2] + ss[(i3 << 2) + 2], ss[(i3 << 2) + 3]);
                        }
                    }
                }
            }
            game.labelY = null;
            game.labelAlpha = null;
            game.labelX = null;
            charWidths = null;
            stopSpeech();
            closeStream((DataInputStream) null);
        }
        loadStep++;
    }
}
