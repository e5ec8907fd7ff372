import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    private static GameConfig config;
    public final Menu menu;
    public Sprite[] sprites;
    public Sprite[] sprites2;
    private int actionCode;
    private String title;
    public boolean needsRedraw = false;
    private int loadStep = 0;
    public boolean exitRequested = false;
    public static int lineHeight;
    private static int level;
    public static int centreX;
    public static int gameMode;
    public int nextMode;
    private static int frameDelta;
    private static int dirFlag;
    private static int cameraX;
    private static int cameraY;
    public Sprite[] enemies;
    private int deathTimer = 0;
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
    public boolean facingRight2;
    private int mapCol;
    private int mapRow;
    private boolean exiting;
    public boolean fadeOut;
    public boolean loadingDone;
    public boolean dead;
    private boolean goalReached;
    private boolean bonusPending;
    private boolean inDialog;
    private boolean inShop;
    private boolean inMenu;
    public boolean done;
    private int collisionFlags;
    private boolean needsInit;
    private Image backBuffer;
    private int itemCount = 0;
    private int enemyCount = 0;
    private int shakeLimit = 200;
    private int maxScrollX;
    private int maxScrollY;
    private int unitCount = -1;
    private int[] mapXs;
    private int[] mapYs;
    private boolean[] flipped;
    private boolean[] keyPressed;
    private int camXFixed;
    private int camYFixed;
    private int followX = -1;
    private int followY = -1;
    private int followTimer;
    private int[] introArgs = new int[2];
    private static byte[] introCodes = {11, 2, 2, 2, 2};
    private boolean exiting2 = false;
    private static int defaultRow = 35;
    private int[] timers = new int[40];
    private int[] durations = new int[40];
    private int elapsedX;
    private int elapsedY;
    private boolean bonusActive;
    boolean bossActive = false;
    boolean levelStarted = false;
    public boolean moved;
    public int bgTile = -1;
    public static final int[] tileIndexTable = {9216, 20480, 20481, 20482, 22528, 22529, 24576, 24577, 26624, 26625, 18435, 9217};
    public static int currentLevel;
    public static int maxLevel;
    public int demoLimit;
    public boolean campaignMode;
    private int activeSlot = -1;
    private int commandId;
    private int enemyStun;
    private int laserTimer;
    private boolean actedThisTurn;
    private int beamTimer;
    private int anchor;
    private byte moveDirX;
    private byte moveDirY;
    private int bodyCount = -1;
    private static int[] jumpBudgets;
    private static int[] jumpBudgetsMax;
    private int bonusTimer = 0;
    private boolean frozen;
    private int bombCount;
    private int bombReserve;
    private int hudX;
    private int hudY;
    private static int ceilingTimer;
    private boolean baseAlive;
    private static int damageAmount;
    private int ammo;
    private int bufferB;
    private int mapScale = 1024;
    private static boolean facingRight;
    private boolean flipHorizontal;
    private boolean inAir;
    private static int cameraMode;
    private static String[] dialogLines;
    private static int[] introFrames;
    private static int[] hardFrames;
    private static byte[] sprites3;
    private int extraF;
    private boolean canShoot;

    private void updateFrame() {
        if (cameraX2 >= targetX && cameraTargetX >= targetY && (gameMode == 105 || gameMode == 100)) {
            bonusActive = false;
        }
        if (cameraX2 == targetX && cameraTargetX == targetY && cameraY2 > 0) {
            cameraY2 -= frameDelta;
            if (cameraY2 < 0) {
                cameraY2 = 0;
                return;
            }
        } else {
            if (gameMode == 1) {
                if (cameraX2 == targetX && cameraTargetX == targetY && fireHeld2 && deathTimer <= 0) {
                    if (!goalReached) {
                        setTarget(centreX - (lineHeight << 1) - lineHeight, centreX - (lineHeight << 1) - lineHeight, 80, 80);
                        fireHeld2 = false;
                    } else {
                        setTarget(0, 0, 80, 80);
                        gameMode = 100;
                        needsInit = true;
                        loadStep = 0;
                        deathTimer = 0;
                        levelStarted = false;
                        goalReached = false;
                    }
                } else if (deathTimer > 0 && loadStep >= 10 && cameraX2 >= targetX && cameraTargetX >= targetY && fireHeld2) {
                    levelStarted = true;
                    int[] is;
                    (is = new int[3])[0] = -1;
                    is[1] = deathTimer;
                    is[2] = -1;
                    activeSlot = -1;
                    wrapText(is, introCodes, 12, defaultRow, 200, 320 - (defaultRow << 1), 30, 16711680, 0);
                    exiting2 = true;
                    setTarget(defaultRow, defaultRow, 80, 80);
                    extraF = 0;
                    gameMode = 107;
                } else if (deathTimer > 0 && loadStep > 10 && !fireHeld2 && cameraX2 == targetX && cameraTargetX == targetY) {
                    exiting2 = true;
                    levelStarted = true;
                    setTarget(centreX, centreX, 80, 80);
                    exitRequested = true;
                } else if (cameraX2 == targetX && cameraTargetX == targetY && !fireHeld2 && !exitRequested) {
                    fireHeld2 = false;
                    exitRequested = true;
                }
            } else if (gameMode == 101) {
                if (cameraX2 == targetX && cameraTargetX == targetY && fireHeld2 && exiting2) {
                    stopSpeech();
                    wrapText(introArgs, introCodes, 12, defaultRow, 200, 320 - (defaultRow << 1), 30, 16711680, 0);
                    if (dialogLines != null) {
                        dialogLines[0] = "";
                        dialogLines[2] = "";
                    }
                    setTarget(defaultRow, defaultRow, 80, 80);
                    gameMode = 107;
                    extraF = 0;
                }
            } else if (gameMode == 102) {
                if (cameraX2 == targetX && cameraTargetX == targetY && cameraX2 == centreX << 8 && fireHeld2) {
                    if (!loadingDone) {
                        resetState();
                        startSpeech(0, 0);
                        ((BaseCanvas) this).loadMap((DataInputStream) null);
                        saveSettings(1);
                        loadResources(true);
                        GameConfig.screenState = 1;
                        config.activeScreen = GameConfig.screenState;
                        if (!campaignMode) {
                            GameConfig.screenState = 1;
                            config.activeScreen = GameConfig.screenState;
                        } else {
                            GameConfig.screenState = 27;
                            config.activeScreen = GameConfig.screenState;
                            gameMode = 80;
                            GameConfig.phase = 1;
                            GameConfig.resumeFlag = true;
                            GameConfig.saveNeeded = true;
                        }
                        gameMode = 80;
                        startSpeech(0, 0);
                        setTarget(0, 0, 80, 80);
                    } else {
                        loadingDone = false;
                        ((BaseCanvas) this).reset();
                        (dialogLines = new String[3])[0] = "";
                        dialogLines[2] = "";
                        ((BaseCanvas) this).setSprites(sprites);
                        dialogLines[1] = ((BaseCanvas) this).getString(71);
                        showPage(introFrames, sprites3);
                        setTarget(defaultRow, defaultRow, 80, 80);
                        gameMode = 107;
                    }
                }
            } else if (gameMode == 80) {
                if (cameraX2 == targetX && cameraTargetX == targetY && fireHeld2 && loadingDone) {
                    loadingDone = false;
                    ((BaseCanvas) this).reset();
                    (dialogLines = new String[3])[0] = "";
                    dialogLines[2] = "";
                    ((BaseCanvas) this).setSprites(sprites);
                    if (fadeOut) {
                        dialogLines[1] = ((BaseCanvas) this).getString(72);
                        int indexOf;
                        // '%' in the text is replaced by the title
                        if ((indexOf = dialogLines[1].indexOf(37)) != -1) {
                            dialogLines[1] = new StringBuffer().append(dialogLines[1].substring(0, indexOf)).append(title)
                                    .append(dialogLines[1].substring(indexOf + 1, dialogLines[1].length())).toString();
                        }
                        showPage(hardFrames, sprites3);
                    } else {
                        dialogLines[1] = ((BaseCanvas) this).getString(71);
                        showPage(introFrames, sprites3);
                    }
                    setTarget(defaultRow, defaultRow, 80, 80);
                    gameMode = 107;
                }
            } else if (gameMode == 79) {
                if (cameraX2 == targetX && cameraTargetX == targetY && fireHeld2) {
                    setTarget(0, 0, 80, 80);
                    needsRedraw = true;
                    saveSettings(1);
                    gameMode = 80;
                    backBuffer = null;
                }
            } else if (gameMode == 107) {
                if (cameraX2 != targetX || cameraTargetX == targetY) {
                    ((BaseCanvas) this).reset();
                }
                if (cameraX2 == targetX && cameraTargetX == targetY && exiting) {
                    if (inDialog) {
                        inDialog = false;
                        currentLevel++;
                        for (int i = 0; i < GameConfig.skipLevels.length; i++) {
                            if (currentLevel == GameConfig.skipLevels[i]) {
                                currentLevel++;
                            }
                        }
                        if (currentLevel > maxLevel && currentLevel <= 11 && (demoLimit <= 0 || currentLevel <= demoLimit || !campaignMode)) {
                            maxLevel = currentLevel;
                        } else if (currentLevel > 11) {
                            currentLevel = maxLevel;
                        }
                        GameConfig.saveProgress();
                        saveSettings(1);
                    }
                    if (!done) {
                        gameMode = 80;
                        exiting = false;
                        if (!campaignMode) {
                            GameConfig.screenState = 1;
                            config.activeScreen = GameConfig.screenState;
                        } else if (GameConfig.phase == 0) {
                            GameConfig.screenState = 1;
                            config.activeScreen = GameConfig.screenState;
                        } else {
                            GameConfig.screenState = 27;
                            config.activeScreen = GameConfig.screenState;
                            GameConfig.phase = 1;
                            GameConfig.saveNeeded = true;
                            GameConfig.resumeFlag = true;
                        }
                        config.resumeSet = false;
                        ((BaseCanvas) this).playSound(0, 1025, 0);
                        startSpeech(0, 0);
                        setTarget(0, 0, 80, 80);
                    } else if (cameraX2 == centreX << 8) {
                        activeSlot = 0;
                        done = false;
                        exiting = false;
                        config.resetAll();
                        GameConfig.screenState = 29;
                        stopSpeech();
                        needsInit = true;
                        fireHeld2 = false;
                        setTarget(mapCol, mapRow, 80, 80);
                        if (commandId >= 0 && nextMode != 105) {
                            runScriptLine();
                        }
                        gameMode = 102;
                    }
                } else if (cameraX2 == targetX && cameraTargetX == targetY && bonusPending && deathTimer < 0) {
                    setTarget(centreX - (lineHeight << 1) - lineHeight, centreX - (lineHeight << 1) - lineHeight, 80, 80);
                    levelStarted = true;
                    bonusPending = false;
                    inDialog = false;
                    GameConfig.screenState++;
                    int i = 0;
                    currentLevel++;
                    for (int i1 = 0; i1 < GameConfig.skipLevels.length; i1++) {
                        if (currentLevel == GameConfig.skipLevels[i1]) {
                            currentLevel++;
                        }
                    }
                    if (currentLevel > maxLevel && currentLevel <= 11 && (demoLimit <= 0 || currentLevel <= demoLimit)) {
                        maxLevel = currentLevel;
                    } else if (currentLevel > 11) {
                        currentLevel = maxLevel;
                        i = 1;
                    }
                    if (currentLevel <= 11) {
                        bgTile = tileIndexTable[currentLevel];
                    }
                    GameConfig.saveProgress();
                    facingRight2 = true;
                    exitRequested = false;
                    resetState();
                    if (currentLevel <= 11 && i == 0 && (currentLevel <= demoLimit || demoLimit <= 0)) {
                        gameMode = 1;
                        saveSettings(1);
                    } else {
                        resetState();
                        startSpeech(0, 0);
                        loadResources(true);
                        ((BaseCanvas) this).loadMap((DataInputStream) null);
                        setTarget(0, 0, 80, 80);
                        if (!campaignMode) {
                            GameConfig.screenState = 1;
                            config.activeScreen = GameConfig.screenState;
                        } else {
                            GameConfig.screenState = 27;
                            config.activeScreen = GameConfig.screenState;
                        }
                        levelStarted = false;
                        gameMode = 80;
                        GameConfig.phase = 1;
                        GameConfig.saveNeeded = true;
                        GameConfig.resumeFlag = true;
                    }
                } else if (cameraX2 >= targetX && cameraTargetX >= targetY && deathTimer > 0 && goalReached) {
                    if (bgTile == 9216) {
                        gameMode = 99;
                        bonusTimer = 0;
                        beginAction(5);
                    } else {
                        gameMode = 100;
                    }
                    gameMode = 100;
                    startSpeech(0, 1);
                    needsInit = true;
                    levelStarted = false;
                    goalReached = false;
                    loadStep = 0;
                    deathTimer = 0;
                    setTarget(0, 0, 80, 80);
                }
            } else if (gameMode == 108 && cameraX2 == targetX && cameraTargetX == targetY && fireHeld2) {
                if (!inShop && !inMenu) {
                    activeSlot = -1;
                    setTarget(centreX - level - (lineHeight >> 2), centreX - level - (lineHeight >> 2), 80, 80);
                    exitRequested2 = true;
                } else if (!inMenu && inShop) {
                    inShop = false;
                    resetState();
                    startSpeech(0, 0);
                    loadResources(true);
                    ((BaseCanvas) this).loadMap((DataInputStream) null);
                    GameConfig.screenState = 0;
                    if (!campaignMode) {
                        GameConfig.screenState = 1;
                        config.activeScreen = GameConfig.screenState;
                    } else {
                        GameConfig.screenState = 27;
                        config.activeScreen = GameConfig.screenState;
                        GameConfig.phase = 1;
                        GameConfig.saveNeeded = true;
                        GameConfig.resumeFlag = true;
                    }
                    gameMode = 80;
                    setTarget(0, 0, 80, 80);
                    saveSettings(1);
                } else {
                    gameMode = 100;
                    needsInit = true;
                    setTarget(0, 0, 80, 80);
                    exitRequested2 = true;
                }
            }
            if (gameMode == 102 && exitRequested2 && cameraY2 < 0) {
                exitRequested2 = false;
                gameMode = nextMode;
                startSpeech(0, 1);
                moved = true;
                bonusActive = true;
            }
            if (cameraX2 > 115 && gameMode == 108 && cameraX2 == targetX && !fireHeld2) {
                if (actionCode != 8 && actionCode != 27) {
                    if (actionCode == 29) {
                        setTarget(centreX, centreX, 80, 80);
                        inShop = true;
                    }
                } else {
                    hudX = bombCount;
                    bodyCount = -1;
                    hudY = bombReserve;
                    ceilingTimer = -1;
                    for (int i = 0; i < jumpBudgets.length; i++) {
                        jumpBudgets[i] = jumpBudgetsMax[i];
                    }
                    ((BaseCanvas) this).playSound(156, 12289, 4);
                    if (bgTile == 22528) {
                        restoreBossState();
                    }
                    enemyStun = laserTimer;
                    for (int anchor = this.anchor; anchor >= 0; anchor--) {
                        resetSlot(anchor);
                    }
                    actedThisTurn = false;
                    facingRight = flipHorizontal;
                    cameraX = hudX - 120 - ((facingRight ? 1 : -1) * 240 >> 2);
                    cameraY = hudY - 201;
                    camXFixed = cameraX << 8;
                    camYFixed = cameraY << 8;
                    inAir = false;
                    beginAction(5);
                    ammo = mapScale;
                    bufferB = mapScale;
                    setTarget(centreX, centreX, 80, 80);
                    exitRequested2 = true;
                    needsInit = true;
                    inMenu = true;
                }
            }
            if (cameraX2 < targetX && facingLeft2 && (facingRight2 && cameraTargetX <= cameraTargetX || !facingRight2)) {
                moved = true;
                needsInit = true;
                cameraX2 += frameDelta * accelX;
                if (cameraX2 >= targetX) {
                    cameraX2 = targetX;
                    if (gameMode == 105) {
                        bonusActive = false;
                    }
                }
            }
            if (cameraTargetX < targetY && attacking2) {
                cameraTargetX += frameDelta * accelX;
                moved = true;
                needsInit = true;
                if (cameraTargetX > targetY) {
                    cameraTargetX = targetY;
                }
            }
            if (cameraX2 > targetX && !facingLeft2) {
                moved = true;
                needsInit = true;
                cameraX2 -= frameDelta * accelX;
                if (cameraX2 <= targetX) {
                    cameraX2 = targetX;
                }
                this.dead = true;
            }
            if (cameraTargetX > targetY && !attacking2) {
                moved = true;
                needsInit = true;
                cameraTargetX -= frameDelta * accelY;
                if (cameraTargetX < targetY) {
                    cameraTargetX = targetY;
                }
            }
        }
    }

    public final int readTextLine(int dx, int dy, int index, short[] buf, boolean compact, int limit) {
        collisionFlags = ((BaseCanvas) this).readLine(buf, index, compact ? 0 : 2, limit);
        if (collisionFlags < 1) {
            buf[2] = -1;
        }
        buf[0] += dx;
        buf[1] += dy;
        return collisionFlags;
    }

    public final void loadResources(boolean load) {
        config.resumeSet = false;
        if (load) {
            enemies = ((BaseCanvas) this).loadSprites(1030);
            needsRedraw = true;
            if (sprites2 == null) {
                sprites2 = ((BaseCanvas) this).loadSprites(1032);
                ((BaseCanvas) this).freeResource(1025);
            }
            config.resetAll();
            if (!menu.isActive(0)) {
                menu.add(0, 1048, -1, 0);
            }
            if (gameMode != 0) {
                ((BaseCanvas) this).loadMap((DataInputStream) null);
                return;
            }
        } else {
            ((BaseCanvas) this).playSound(151, 1027, 10);
            enemies = null;
        }
    }

    private void scrollCamera() {
        // camera positions are kept in 8-bit fixed point
        int i = frameDelta << 8;
        int i1;
        int i2;
        if (followX > 0) {
            i1 = followX;
            i2 = followY;
        } else {
            i1 = hudX;
            i2 = hudY;
        }
        int i3;
        if (!frozen) {
            if (ceilingTimer >= 0) {
                int i4 = 0;
                i3 = 120 - damageAmount;
            } else {
                i3 = 240 * (facingRight && followX < 0 ? 1 : -1) >> 2;
                if (cameraMode == 122) {
                    i3 = 0;
                }
            }
        } else {
            i3 = 0;
        }
        int i4 = i1 - 120 + i3;
        for (int i5 = unitCount - 1; i5 >= 0; i5--) {
            if (pointInRect(mapXs[i5], mapYs[i5], cameraX, cameraY, 240, 320)) {
                if (!keyPressed[i5]) {
                    if (flipped[i5] && (hudX < mapXs[i5] && hudX > mapXs[i5] - 240 || gameMode == 105)) {
                        int i6;
                        if ((i6 = mapXs[i5] - 240) < i4) {
                            i4 = i6;
                        }
                    } else {
                        int i6;
                        if (!flipped[i5] && (hudX > mapXs[i5] && hudX < mapXs[i5] + 240 || gameMode == 105)
                                && (i6 = mapXs[i5]) > i4) {
                            i4 = i6;
                        }
                    }
                } else if (flipped[i5] && (hudY < mapYs[i5] && hudY > mapYs[i5] - 320 + 5 || gameMode == 105)) {
                    int i6;
                    if ((i6 = mapYs[i5] - 320 + 5 + 201) < i2) {
                        i2 = i6;
                    }
                } else {
                    int i6;
                    if ((!flipped[i5] && hudY > mapYs[i5] && hudY < mapYs[i5] + 320 || gameMode == 105) && (i6 = mapYs[i5] + 201) > i2) {
                        i2 = i6;
                    }
                }
            }
        }
        if (followX > 0) {
            i2 = followY;
            i4 = followX - 120;
        }
        int i5 = i4;
        int i6 = i2 - 201;
        int i7 = (i5 - cameraX) * frameDelta;
        int i8 = (i6 - cameraY) * frameDelta;
        if (abs(i7) > i) {
            if (i7 > 0) {
                i7 = i;
            } else {
                i7 = -i;
            }
        }
        if (abs(i8) > i) {
            if (i8 > 0) {
                i8 = i;
            } else {
                i8 = -i;
            }
        }
        camXFixed += i7;
        camYFixed += i8;
        int i9 = camXFixed >> 8;
        int i10 = camYFixed >> 8;
        cameraX = i9;
        cameraY = i10;
        if (followX < 0) {
            if (itemCount != 0) {
                int i11 = enemyCount;
                int i12 = enemyCount;
                if (i11 + 0 >= shakeLimit) {
                    cameraY += itemCount;
                    cameraX += itemCount * ((dirFlag & 1) == 1 ? -1 : 1);
                    itemCount += itemCount < 0 ? 1 : -1;
                    itemCount = -itemCount;
                    enemyCount = 0;
                } else {
                    enemyCount += frameDelta;
                }
            } else {
                shakeLimit = 0;
            }
        } else if (i7 != 0 && followTimer <= 3500) {
            followTimer += frameDelta;
        } else {
            followX = -1;
            followY = -1;
            needsInit = true;
            followTimer = 0;
        }
        if (cameraX < 0) {
            cameraX = 0;
            camXFixed = 0;
        }
        if (cameraX >= maxScrollX) {
            cameraX = maxScrollX;
            camXFixed = maxScrollX << 8;
        }
        if (cameraY < 0) {
            cameraY = 0;
            camYFixed = 0;
        }
        if (cameraY >= maxScrollY) {
            cameraY = maxScrollY;
            camYFixed = maxScrollY << 8;
        }
    }

    private void runScriptLine() {
        canShoot = false;
        introArgs[0] = -1;
        introArgs[1] = commandId;
        (dialogLines = new String[3])[0] = "";
        dialogLines[1] = ((BaseCanvas) this).getString(introArgs[1]);
        ((BaseCanvas) this).setSprites(sprites);
        // '!' starts a scripted action, '^' selects a slot, '*' ends the dialogue
        if (dialogLines[1].charAt(0) == '!') {
            if (dialogLines[1].charAt(1) == '1') {
                facingRight = false;
            } else {
                facingRight = true;
            }
            gameMode = 105;
            bonusActive = true;
            if (baseAlive) {
                beginAction(timers[elapsedX]);
            } else {
                beginAction(89);
                elapsedX--;
            }
            if (beamTimer != -1 && (moveDirX >= 0 || moveDirY >= 0)) {
                updateAnim(durations[elapsedY], beamTimer);
                return;
            }
        } else {
            if (dialogLines[1].charAt(0) == '^') {
                activeSlot = BaseCanvas.parseSlot(dialogLines[1].substring(1, 2), 0);
            } else {
                activeSlot = -1;
            }
            dialogLines[1].charAt(0);
            if (dialogLines[1].charAt(0) == '*') {
                if (dialogLines[1].length() != 1) {
                    inDialog = true;
                    exiting2 = true;
                    setTarget(centreX, centreX, 80, 80);
                } else {
                    bossActive = true;
                }
                needsRedraw = true;
                return;
            }
            exiting2 = false;
            wrapText(introArgs, introCodes, 12, 0, 200, lineHeight * 5 + level, 30, 16711680, 0);
        }
    }
}
