import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    private static GameConfig resources;
    public static boolean paused = false;
    public final Menu menu;
    public Sprite[] sprites;
    public Sprite[] sprites2;
    private int actionCode;
    private int advanceSlot;
    private int keyState;
    private static int[] menuOrder = {23, 24, 20, 22, 21, 19};
    private static int menuIndex = 0;
    String playerName;
    private String title;
    public boolean needsRedraw = false;
    private int loadStep = 0;
    public boolean exitRequested = false;
    public static int lineHeight;
    private static int level;
    public int screenWidth = 240;
    private int screenHeight = 320;
    private static int barX;
    public static int centreX;
    public static int gameMode;
    public int nextMode;
    private int bossTimer = 0;
    private static int frameDelta;
    private static int bossSpawnCount;
    private static int randomSeed;
    private static Random random;
    private Camera camera;
    private static int cameraX;
    private static int cameraY;
    private int[] coords = new int[4];
    public Sprite[] enemies;
    private Sprite[] bullets;
    private int deathTimer = 0;
    private static boolean assetsQueued = false;
    private static boolean assetsBusy = false;
    private static byte[] levelBytes;
    public int cameraX2;
    private int cameraTargetX;
    private int cameraY2;
    public boolean fireHeld2;
    private boolean exitRequested2;
    private boolean facingLeft2;
    private boolean attacking2;
    public int targetX;
    private int targetY;
    private int accelX;
    private int accelY;
    private int mapCol;
    private int mapRow;
    private boolean actionReady;
    public boolean loadingDone;
    public boolean dead;
    private boolean goalReached;
    private boolean bonusPending;
    private boolean inShop;
    private boolean inMenu;
    public boolean done;
    private boolean needsInit;
    private Image backBuffer;
    private long lastTickMillis;
    private boolean firstFrame = true;
    private boolean loadReady = true;
    private static Sprite[] icons;
    private int camXFixed;
    private int camYFixed;
    private int[] costs;
    private int[] introArgs = new int[2];
    private boolean climbing = false;
    private Sprite[] levelTiles;
    private boolean exiting = false;
    private static int defaultRow = 35;
    private int[] timers = new int[40];
    private int[] durations = new int[40];
    private boolean bonusActive;
    private int charLimit;
    boolean bossActive = false;
    boolean levelStarted = false;
    private static Sprite[] arrows;
    public boolean moved;
    private static int bannerX;
    private static int bannerY;
    private static int bannerZ;
    private int fadeTop = 0;
    private int burnTimer = 0;
    private static int counter;
    private int[] collisionMap;
    public int bgTile = -1;
    public boolean campaignMode;
    private int commandId;
    private int dialogY;
    private int dialogTextId;
    private int enemyStun;
    private boolean fireHeld;
    private boolean actedThisTurn;
    private int[] animIds = new int[15];
    private int anchor;
    private Sprite[] hudIcons;
    private Sprite[] decor;
    private int bonusTimer = 0;
    private boolean frozen;
    private int startX;
    private int hudX;
    private int hudY;
    private boolean doorOpen;
    private boolean canRepair;
    private boolean canSpawn;
    private int lastTrap = -1;
    private boolean flagB;
    private int mapCols;
    private static int mapRows;
    private static int damageAmount;
    private int playerHeight;
    private int fontStyle;
    private int fontColor;
    private int rowSpan;
    private static int mapRowOffset;
    private int brightness;
    private int ammo;
    private int bufferB;
    private int mapScale = 1024;
    private static boolean facingRight;
    private boolean inAir;
    private int fireCooldown2;
    private int negHalfSpan;
    private static int cameraMode;
    private int bufferSize;
    private static String[] lineTexts;
    private static String[] dialogLines;
    private static byte[] lineSpeakers;
    private static int[] itemIds2;
    private static byte[] itemData;
    private int extraD;
    private int extraE;
    private boolean canShoot;
    public static int lastFire;
    public static int bottomAction;

    public final void update() {
        BaseCanvas.menuKeys = false;
        frameDelta = ((BaseCanvas) this).getFrameDelta();
        ((BaseCanvas) this).pollKeys();
        int pressed;
        // Map the held keys to an action code
        if ((this.keyState = ((BaseCanvas) this).getKeysHeld()) != 0) {
            if ((this.keyState & 0x200100) != 0) {
                this.actionCode = 8;
            } else if ((this.keyState & 0x400020) != 0) {
                this.actionCode = 5;
            } else if ((this.keyState & 0x100004) != 0) {
                this.actionCode = 2;
            } else if ((this.keyState & 0x40002) != 0) {
                this.actionCode = 1;
            } else if ((this.keyState & 0x1000040) != 0) {
                this.actionCode = 6;
            } else if ((this.keyState & 0x20000) != 0) {
                this.actionCode = 17;
            } else if ((this.keyState & 0x80000) != 0) {
                this.actionCode = 19;
            } else if ((this.keyState & 0x800000) != 0) {
                this.actionCode = 23;
            } else if ((this.keyState & 0x2000000) != 0) {
                this.actionCode = 25;
            } else if ((this.keyState & 0x10000) != 0) {
                this.actionCode = 16;
            } else if ((this.keyState & 0x400) != 0) {
                this.actionCode = 10;
            } else if ((this.keyState & 8) != 0) {
                this.actionCode = 3;
            } else if ((this.keyState & 0x8000000) != 0) {
                this.actionCode = 27;
            } else {
                this.actionCode = 0;
            }
            if ((this.keyState & 0x20008000) != 0) {
                this.actionCode = 29;
            }
        } else {
            this.actionCode = 0;
        }
        // Map the newly pressed keys to an action code
        if ((pressed = ((BaseCanvas) this).getKeysPressed()) != 0) {
            if ((pressed & 0x200100) != 0) {
                this.advanceSlot = 8;
            } else if ((pressed & 0x400020) != 0) {
                this.advanceSlot = 5;
            } else if ((pressed & 0x100004) != 0) {
                this.advanceSlot = 2;
            } else if ((pressed & 0x40002) != 0) {
                this.advanceSlot = 1;
            } else if ((pressed & 0x1000040) != 0) {
                this.advanceSlot = 6;
            } else if ((pressed & 0x20000) != 0) {
                this.advanceSlot = 17;
            } else if ((pressed & 0x80000) != 0) {
                this.advanceSlot = 19;
            } else if ((pressed & 0x800000) != 0) {
                this.advanceSlot = 23;
            } else if ((pressed & 0x2000000) != 0) {
                this.advanceSlot = 25;
            } else if ((pressed & 0x10000) != 0) {
                this.advanceSlot = 16;
            } else if ((pressed & 0x400) != 0) {
                this.advanceSlot = 10;
            } else if ((pressed & 8) != 0) {
                this.advanceSlot = 3;
            } else if ((pressed & 0x8000000) != 0) {
                this.advanceSlot = 27;
            } else if ((pressed & 0x20008000) != 0) {
                this.advanceSlot = 29;
            } else {
                this.advanceSlot = 0;
            }
        } else {
            this.advanceSlot = 0;
        }
        switch (gameMode) {
            case 0:
                break;
            case 1:
                this.updateFrame();
                if (this.exitRequested) {
                    lineTexts = null;
                    lineSpeakers = null;
                    dialogLines = null;
                    if (this.loadStep == 0) {
                        this.resetState();
                        this.loadResources(false);
                        levelBytes = ((BaseCanvas) this).loadLevelData(this.bgTile);
                        this.lastTrap = -1;
                    }
                    if (this.loadStep <= 10) {
                        this.loadLevel(levelBytes, false);
                        return;
                    }
                    ((BaseCanvas) this).finishLevelLoad();
                    levelBytes = null;
                    if (anchor >= 1) {
                        --anchor;
                    }
                    this.canSpawn = false;
                    this.flagB = false;
                    this.canRepair = false;
                    counter = 0;
                    this.frozen = false;
                    this.fireHeld = false;
                    this.enemyStun = -1;
                    this.doorOpen = false;
                    this.lastTrap = -1;
                    this.climbing = false;
                    this.actedThisTurn = false;
                    this.inAir = false;
                    this.mapCols = this.hudX / 22;
                    mapRows = this.hudY / 22;
                    this.ammo = this.mapScale;
                    this.bufferB = this.ammo;
                    cameraX = this.hudX - 120 - ((facingRight ? 1 : -1) * 240 >> 2);
                    cameraY = this.hudY - 201;
                    this.camXFixed = cameraX << 8;
                    this.camYFixed = cameraY << 8;
                    int bossTimer = this.bonusTimer;
                    this.bonusTimer = 0;
                    this.beginAction(5);
                    this.bonusTimer = bossTimer;
                    ((BaseCanvas) this).getFrameBounds(this.decor, 157, 0, 0, 0, this.coords);
                    this.brightness = this.hudY % 22;
                    mapRowOffset = this.hudX % 22;
                    damageAmount = this.coords[2];
                    this.playerHeight = this.coords[3];
                    this.fontStyle = this.playerHeight;
                    this.beginAction(54);
                    ((BaseCanvas) this).getFrameBounds(this.decor, 157, 0, 0, 0, this.coords);
                    this.fontColor = this.coords[3];
                    this.beginAction(5);
                    this.rowSpan = this.playerHeight / 22;
                    this.fireCooldown2 = damageAmount >> 1;
                    this.negHalfSpan = -(damageAmount >> 1);
                    int savedLoadStep = this.loadStep;
                    this.loadStep = 0;
                    this.loadStep = savedLoadStep;
                    exitRequested = false;
                    this.loadResources(false);
                    this.scrollCamera();
                    camera.moveTo(cameraX, cameraY);
                    this.setTarget(centreX, centreX, 80, 80);
                    this.levelStarted = true;
                    if (this.deathTimer <= 0) {
                        this.goalReached = true;
                    }
                    return;
                }
                return;
            case 8:
                BaseCanvas.menuKeys = true;
                if ((this.actionCode == 27 || this.actionCode == 29) && this.cameraX2 == 0 && (keyState & 0x8000) == 0) {
                    if (this.actionCode == 27) {
                        this.menu.open(true);
                    } else {
                        this.menu.open(false);
                    }
                    this.needsRedraw = true;
                    gameMode = 0;
                    return;
                }
                return;
            case 78:
                BaseCanvas.menuKeys = true;
                if (this.bossTimer == 0) {
                    this.bossTimer = 1;
                    return;
                }
                if (this.bossTimer == 1) {
                    ((BaseCanvas) this).loadTextPack(25600);
                    this.sprites = ((BaseCanvas) this).loadSprites(1028);
                    ((BaseCanvas) this).setFont(this.sprites);
                    lineHeight = ((BaseCanvas) this).getFontHeight();
                    ((BaseCanvas) this).initText();
                    level = lineHeight >> 1;
                    this.hudIcons = ((BaseCanvas) this).loadSprites(12292);
                    this.bossTimer = 2;
                    return;
                }
                switch (this.actionCode) {
                    case 1:
                    case 18: {
                        if (menuIndex == 0) {
                            menuIndex = menuOrder.length - 1;
                            break;
                        }
                        --menuIndex;
                        break;
                    }
                    case 6:
                    case 24: {
                        if (menuIndex == menuOrder.length - 1) {
                            menuIndex = 0;
                            break;
                        }
                        ++menuIndex;
                        break;
                    }
                    case 8:
                    case 27: {
                        this.bossTimer = 0;
                        switch (menuIndex) {
                            case 1: {
                                ((BaseCanvas) this).loadTextPack(25601);
                                break;
                            }
                            case 2: {
                                ((BaseCanvas) this).loadTextPack(25602);
                                break;
                            }
                            case 3: {
                                ((BaseCanvas) this).loadTextPack(25603);
                                break;
                            }
                            case 4: {
                                ((BaseCanvas) this).loadTextPack(25604);
                                break;
                            }
                            case 5: {
                                ((BaseCanvas) this).loadTextPack(25605);
                            }
                        }
                        gameMode = 8;
                        this.dialogLines = new String[3];
                        this.dialogLines[0] = ((BaseCanvas) this).getText(36);
                        this.dialogLines[1] = "";
                        this.dialogLines[2] = "";
                        this.showPage(itemIds2, itemData);
                    }
                }
                if (gameMode == 0) {
                    break;
                }
                return;
            case 79:
                this.updateFrame();
                if ((this.actionCode = 27) == 27 || this.actionCode == 29) {
                    if (this.cameraX2 == 0 && (keyState & 0x8000) == 0) {
                        paused = this.menu.isPaused();
                        this.startSpeech(0, 0);
                        if (this.targetX == centreX << 8) {
                            this.setTarget(0, 0, 80, 80);
                        } else {
                            this.setTarget(centreX, centreX, 80, 80);
                        }
                        this.needsRedraw = true;
                        return;
                    }
                    return;
                }
                return;
            case 80:
            case 102: {
                randomSeed = random.nextInt();
                ((BaseCanvas) this).updateAnimation(2, frameDelta);
                ((BaseCanvas) this).updateAnimation(3, frameDelta);
                if (!((BaseCanvas) this).updateAnimation(1, frameDelta)) {
                    ((BaseCanvas) this).startAnimation(1, 1025, 7);
                }
                if (this.cameraX2 == this.targetX && !this.fireHeld2) {
                    resources.finished = !((BaseCanvas) this).updateAnimation(0, frameDelta);
                    this.needsRedraw = true;
                    this.renderFrames(0, 0, 0, GameConfig.frameTable, true, 0);
                    if (GameConfig.lives <= 0) {
                        GameConfig.lives = 4;
                    }
                    resources.handleHeld(this.actionCode);
                    resources.handlePressed(this.actionCode);
                    if (gameMode == 102 && resources.finished && this.actionCode == 29) {
                        if (bottomAction != 29) {
                            gameMode = this.nextMode;
                            this.moved = true;
                            this.startSpeech(0, 1);
                        } else {
                            GameConfig.selectedItem = 29;
                        }
                    }
                }
                this.updateFrame();
                return;
            }
            case 99: {
                if (cameraMode != 119 && cameraMode != 124) {
                    this.hudX = this.startX;
                }
            }
            case 100: {
                this.bonusActive = false;
            }
            case 101:
            case 105:
            case 108: {
                randomSeed = random.nextInt();
                if (this.canRepair) {
                    this.moved = true;
                }
                if ((gameMode == 100 || gameMode == 105 || gameMode == 108 || gameMode == 99) && !this.bonusActive) {
                    this.updateLevelFrame();
                }
                if (gameMode == 105) {
                    this.advanceSlot = 0;
                    this.actionCode = 0;
                }
                if (gameMode == 101) {
                    if (this.cameraX2 >= this.targetX && this.cameraX2 < this.screenHeight << 8) {
                        this.charLimit += frameDelta >> 4 - (this.advanceSlot == 8 ? 3 : 0);
                    }
                    if (this.cameraX2 >= this.targetX && this.canShoot) {
                        switch (this.actionCode) {
                            case 5:
                            case 6:
                            case 8:
                            case 27: {
                                if (this.extraE > 0) {
                                    this.charLimit = 0;
                                    this.extraD = this.extraE;
                                    break;
                                }
                                this.charLimit = 0;
                                this.extraD = -1;
                                this.extraE = -1;
                                ++this.commandId;
                                if (this.commandId >= this.dialogTextId) {
                                    if (!this.bossActive) {
                                        if (this.bgTile != 9216) {
                                            gameMode = 100;
                                        } else {
                                            gameMode = 99;
                                            if (this.animIds[0] != 34) {
                                                ((BaseCanvas) this).startAnimation(150, 1027, 5);
                                                if (this.dialogTextId == 122) {
                                                    this.beginAction(119);
                                                    this.updateAnim(32, 0);
                                                }
                                            } else {
                                                this.beginAction(124);
                                            }
                                        }
                                        this.setTarget(0, 0, 80, 80);
                                        this.needsInit = true;
                                        this.exiting = false;
                                        this.dialogTextId = -1;
                                        this.commandId = -1;
                                        this.dialogY = -1;
                                        break;
                                    }
                                    break;
                                }
                                this.runScriptLine();
                                break;
                            }
                            case 29: {
                                if (this.cameraX2 == this.targetX) {
                                    this.mapCol = this.targetX >> 8;
                                    this.mapRow = this.targetY >> 8;
                                    this.nextMode = gameMode;
                                    resources.reset();
                                    gameMode = 102;
                                    GameConfig.selectedItem = 29;
                                    this.stopSpeech();
                                    this.fireHeld2 = false;
                                    break;
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                if (this.extraD >= 5) {
                                    this.charLimit = 0;
                                    this.extraD -= 5;
                                    break;
                                }
                                if (this.commandId <= this.dialogY) break;
                                --this.commandId;
                                this.charLimit = 0;
                                this.runScriptLine();
                            }
                        }
                    }
                } else {
                    this.charLimit = 0;
                }
                this.scrollCamera();
                camera.moveTo(cameraX, cameraY);
                this.updateFrame();
                return;
            }
            case 107: {
                if ((bossSpawnCount += frameDelta) >= 50) {
                    bossSpawnCount = 0;
                    if (this.advanceSlot == 1) {
                        this.scrollText(true);
                        ((BaseCanvas) this).flushScreen();
                    }
                    if (this.advanceSlot == 6) {
                        this.scrollText(false);
                        ((BaseCanvas) this).flushScreen();
                    }
                }
                if ((0 > (defaultRow << 1) + this.screenHeight - lineHeight || this.advanceSlot == 27 && this.cameraX2 == this.targetX && lastFire != -1) && gameMode == 107 && this.targetX < centreX << 8 && !this.done) {
                    this.setTarget(centreX, centreX, 80, 80);
                    if (this.deathTimer > 0) {
                        this.goalReached = true;
                    } else {
                        this.bonusPending = true;
                        this.deathTimer = -1;
                    }
                    this.exiting = false;
                } else if (this.actionCode == 29 && this.cameraX2 == this.targetX && this.deathTimer <= 0) {
                    this.actionReady = true;
                    if (this.deathTimer <= 0 && !this.done) {
                        this.resetState();
                        this.loadResources(true);
                    }
                    this.exiting = false;
                    this.setTarget(centreX, centreX, 80, 80);
                    this.needsRedraw = true;
                }
                this.updateFrame();
                return;
            }
            default:
                return;
        }
        // Start-up loading, one step per frame
        if (this.bossTimer <= 14) {
            bufferSize += frameDelta;
            switch (this.bossTimer) {
                case 0: {
                    this.firstFrame = true;
                    ((BaseCanvas) this).initScreen(160);
                    this.bullets = ((BaseCanvas) this).loadSprites(1029);
                    this.screenWidth = 240;
                    this.screenHeight = 320;
                    barX = this.screenWidth >> 1;
                    centreX = this.screenHeight >> 1;
                    random = new Random();
                    this.loadResources(true);
                    this.enemies = ((BaseCanvas) this).loadSprites(1031);
                    break;
                }
                case 1: {
                    this.sprites = ((BaseCanvas) this).loadSprites(1028);
                    ((BaseCanvas) this).setFont(this.sprites);
                    level = (lineHeight = ((BaseCanvas) this).getFontHeight()) >> 1;
                    ((BaseCanvas) this).prepareGlyphs("W");
                    this.hudIcons = ((BaseCanvas) this).loadSprites(12292);
                    break;
                }
                case 3: {
                    int[] arrn;
                    int n;
                    ((BaseCanvas) this).loadImage(12289);
                    ((BaseCanvas) this).cacheImage(12289, true);
                    icons = ((BaseCanvas) this).loadSprites(12293);
                    short[] arrs = new short[5];
                    ((BaseCanvas) this).readFrameData(arrs, 12289, 7, 0, 1);
                    bannerX = arrs[0] + 120;
                    bannerY = arrs[1] + 320;
                    bannerZ = arrs[2];
                    arrn = new int[4];
                    ((BaseCanvas) this).getFrameBounds(icons, 12289, 4, 0, 0, arrn);
                    this.burnTimer = arrn[3];
                    defaultRow = this.burnTimer;
                    ((BaseCanvas) this).getFrameBounds(icons, 12289, 0, 0, 0, arrn);
                    this.fadeTop = arrn[3];
                    ((BaseCanvas) this).loadImage(1027);
                    ((BaseCanvas) this).cacheImage(1027, true);
                    this.levelTiles = ((BaseCanvas) this).loadSprites(1034);
                    arrows = ((BaseCanvas) this).loadSprites(12291);
                    resources.init();
                    if (!this.campaignMode) {
                        n = 0;
                        n = GameConfig.flags[n];
                        GameConfig.flags[0] = n & 0xfcffffff;
                        GameConfig.selectedItem = 1;
                        resources.activeItem = GameConfig.selectedItem;
                    }
                    if (this.playerName != null && this.playerName.length() > 0) break;
                    arrn = new int[7];
                    n = 0;
                    while (n < 7) {
                        if (n < 2) {
                            arrn[n] = GameConfig.flags[n];
                        } else {
                            arrn[n] = GameConfig.flags[n + 1];
                        }
                        ++n;
                    }
                    n = 0;
                    while (n < 7) {
                        GameConfig.flags[n] = arrn[n];
                        ++n;
                    }
                    break;
                }
                case 5: {
                    ((BaseCanvas) this).loadImage(3072);
                    ((BaseCanvas) this).cacheImage(3072, true);
                    break;
                }
                case 7: {
                    ((BaseCanvas) this).loadImage(3074);
                    ((BaseCanvas) this).cacheImage(3074, true);
                    ((BaseCanvas) this).loadImage(3073);
                    ((BaseCanvas) this).cacheImage(3073, true);
                    ((BaseCanvas) this).loadImage(5120);
                    ((BaseCanvas) this).cacheImage(5120, true);
                    ((BaseCanvas) this).loadImage(5121);
                    ((BaseCanvas) this).cacheImage(5121, true);
                    break;
                }
                case 8: {
                    this.decor = ((BaseCanvas) this).loadSprites(28673);
                    ((BaseCanvas) this).loadImage(28672);
                    ((BaseCanvas) this).cacheImage(28672, true);
                    ((BaseCanvas) this).loadImage(7168);
                    ((BaseCanvas) this).cacheImage(7168, true);
                    break;
                }
                case 12: {
                    int n = 23;
                    GameConfig.flags[n] = GameConfig.flags[n] & 0xfcffffff;
                    if (bufferSize < 2500) {
                        --this.bossTimer;
                    }
                    break;
                }
                case 13: {
                    if (this.firstFrame) {
                        assetsBusy = true;
                        this.firstFrame = false;
                        try {
                            this.backBuffer = Image.createImage("/glu.png");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        this.lastTickMillis = System.currentTimeMillis();
                        break;
                    }
                    if (System.currentTimeMillis() - this.lastTickMillis <= 2000) break;
                    ++this.bossTimer;
                    assetsBusy = false;
                    this.loadReady = false;
                    break;
                }
                case 14: {
                    ((BaseCanvas) this).flushScreen();
                    if (!assetsBusy) {
                        this.firstFrame = true;
                        assetsQueued = true;
                        this.enemies = ((BaseCanvas) this).loadSprites(23553);
                        ((BaseCanvas) this).loadImage(23552);
                        ((BaseCanvas) this).startAnimation(0, 23552, 0);
                        assetsBusy = true;
                    } else if (!(assetsBusy = ((BaseCanvas) this).updateAnimation(0, ((BaseCanvas) this).getFrameDelta()))) {
                        bossSpawnCount = 0;
                        ++this.bossTimer;
                        assetsBusy = true;
                    }
                    ((BaseCanvas) this).flushScreen();
                }
            }
            if (!assetsBusy && this.bossTimer <= 14 && this.loadReady) {
                ++this.bossTimer;
            }
            return;
        }
        this.enemies = ((BaseCanvas) this).loadSprites(1030);
        ((BaseCanvas) this).loadSave((DataInputStream)null);
        this.needsRedraw = true;
        this.loadSettings(1);
        gameMode = 79;
        ((BaseCanvas) this).startGame();
        ((BaseCanvas) this).loadImage(1025);
        ((BaseCanvas) this).cacheImage(1025, true);
        resources.reset();
        this.bossTimer = 0;
    }

    public final void setTarget(int x, int y, int accelX, int accelY) {
        this.facingLeft2 = this.cameraX2 <= x << 8;
        this.attacking2 = this.cameraTargetX <= y << 8;
        this.fireHeld2 = this.attacking2 || this.facingLeft2;
        if (this.fireHeld2) {
            this.cameraY2 = 375;
        }
        this.targetX = x << 8;
        this.targetY = y << 8;
        this.accelX = 80;
        this.accelY = 80;
        this.exitRequested = false;
        this.inMenu = false;
        this.inShop = false;
        this.exitRequested2 = false;
    }

}
