public final class GameScreen extends BaseCanvas {

    private static GameConfig config;
    public Sprite[] sprites2;
    private int actionCode;
    private int advanceSlot;
    private int scrollCounter;
    private static int frameCounter = 0;
    private String title;
    private int loadStep = 0;
    private static int level;

    private boolean cheatsEnabled;

    private boolean hasFocus = false;
    private boolean soundOn = false;

    private int screenHeight = 320;

    private static int barX;
    public static int centreX;

    public static int gameMode;
    public int nextMode;

    private int bossTimer = 0;
    private static int frameDelta;
    private static int bossSpawnCount;
    private static int dirFlag;

    private static int cameraX;
    private static int cameraY;
    public int cameraX2;
    private int cameraTargetX;
    public boolean dialogActive;
    public int targetX;
    private int targetY;

    private int mapCol;
    private int mapRow;
    private int collisionFlags;

    private int itemCount = 0;
    private int followX = -1;
    private int followY = -1;

    private int[] fromXs, fromYs;
    private int[] widths, heights2, delays, costs;

    private int[] introArgs = new int[2];

    private boolean climbing = false;
    private int bossHp;
    private int ladderIndex = -1;

    private static int defaultRow = 35;

    private int[] timers = new int[40];
    private int[] durations = new int[40];

    private int elapsedX, elapsedY;

    private static int mapWidth, mapHeight;

    private int[] collisionMap;
    public int bgTile = -1;

    private int[] enemyXs = new int[15];
    private static int[] enemyYs;
    private int[] enemyWidths = new int[15], enemyHeights = new int[15];

    private static int checkpointIndex;
    private int[] checkpointX;
    private static int[] checkpointY;
    private int[] itemIds, itemDurations;
    private int[] itemWidths, itemHeights;
    private int commandId, dialogY, dialogTextId;
    private static int hotspotCount;
    private int enemyStun;
    private int laserTimer;
    private boolean fireHeld;

    private int[] laserX, laserY, laserLen;
    private int[] stompWidths, stompScores;

    private boolean attacking, actedThisTurn;
    private int beamTimer;

    private int[] animIds = new int[15];

    private static int[] beamLen;
    private int[] blockYs = new int[15];
    private static int[] blockTargetX, blockTargetY;
    private byte[] blockIndex = new byte[15];
    private int[] blockCol = new int[15], blockRow = new int[15];
    private static byte[] blockStateA, blockStateB;
    private short[] blockWidths = new short[15], blockHeights = new short[15];
    private static int[] blockOriginX, blockOriginY;
    private static boolean[] blockActive;
    private static int[] blockFlags;
    private int anchor;

    private int[] buildTileXs, buildTileYs;
    private int[] gateXs, gateYs;
    private boolean[] gateOpen;
    private int[] bossState;

    private static int[] jumpVelocities;
    private static int[] jumpBudgets;
    private static int[] jumpBudgetsMax;
    private int bonusTimer = 0;
    private boolean airborne;
    private boolean frozen;

    private static short[] playerBox;
    private int leftAnim = 2;
    private int difficulty2 = 1;
    private int hitEnemyIndex = -1;
    private int bombCount;
    private int bombReserve;
    private int hudX;
    private int hudY;
    private boolean doorOpen;
    private boolean exitOpen;
    private int savedScrollY;
    private static int fallTimer;
    private boolean canRepair;
    private boolean canSpawn;
    private int lastTrap = -1;
    private boolean facingLeft;

    private static int ceilingTimer;
    private static boolean isAction;
    private boolean flagB;
    private boolean damaged;

    private boolean softKeysShown;
    private static boolean ignoreBlocks;
    private static boolean backlight;
    private boolean canCrouch;
    private boolean drawText;

    private int mapCols;
    private static int mapRows;
    private boolean baseAlive;
    private boolean ceilingBlocked;
    private static boolean hasSpike;
    private static boolean hasWater;
    private static boolean hasFire;

    private static int damageAmount;
    private int playerHeight;

    private int fontStyle;
    private boolean fontShadow;
    private static int musicVolume;
    private int rowSpan;

    private static int mapRowOffset;
    private int brightness;

    private int ammo;
    private int bufferB;
    private int mapScale = 1024;
    private short[] hit = new short[5];

    private static boolean facingRight;
    private boolean flipHorizontal;
    private boolean inAir;

    private int fireCooldown2;
    private int negHalfSpan;

    private int action = -1;
    private static int cameraMode;

    private boolean hasPointer = true;
    private static boolean audioReady;
    private boolean hitWall = false;
    private boolean blocked2 = false;
    private int accumX;
    private int accumY;
    private int slideMomentum = 0;

    private int slideTicks = 0;
    private static boolean busy;
    private static int pendingBlockIndex;
    private static boolean crouchRequested;
    private static String[] dialogLines;

    private void updateLevelFrame() {
        int tileCol = hudX / 22;
        int tileRow = (brightness >> 8) + 1 >= 22 ? mapRows + 1 : mapRows;
        crouchRequested = false;

        // ============ WALKABILITY PROBES ============
        baseAlive = ceilingTimer >= 0;
        if (!baseAlive) {
            baseAlive = (tileAt(tileCol, tileRow) & 1) != 0;
            ceilingBlocked = (tileAt(tileCol, tileRow - 1) & 0x800) != 0;
            hasSpike = (tileAt(tileCol, tileRow - 1) & 0x1000) != 0;
            hasFire = (tileAt(tileCol, tileRow - 1) & 0x2000) != 0;
            hasWater = (tileAt(tileCol, tileRow - 1) & 0x4000) != 0;
            if ((tileAt(tileCol, tileRow - 1) & 0x40) != 0) {
                ammo = 0;
            }
        }

        // ============ LASER HIT DETECTION ============
        if (laserX != null && gameMode != 108) {
            if (fireHeld) {
                enemyStun -= frameDelta;
            }
            for (int i = laserX.length - 1; i >= 0; i--) {
                if (laserLen[i] > 0 && pointInRect(hudX, hudY, laserX[i], laserY[i], laserLen[i], stompWidths[i])) {
                    playSound(156, 12289, 4);
                    fireHeld = true;
                    enemyStun = stompScores[i];
                    laserTimer = enemyStun;
                    if (enemyStun == 0) {
                        fireHeld = false;
                    }
                    laserLen[i] = -1;
                }
            }
        }

        if (fireHeld && enemyStun <= 0 && gameMode != 108) {
            setTarget(centreX, centreX, 80, 80);
            gameMode = 108;
            cameraX2 = 0;
            cameraTargetX = 0;
        }

        busy = checkKey(157, frameDelta);
        readTextLine(hudX, hudY, 157, playerBox, facingRight, 5);
        if (playerBox[2] >= 0) {
            addEffect(playerBox[0], playerBox[1], playerBox[2], 0, facingRight ? 0 : 2);
        }
        readTextLine(hudX, hudY, 157, playerBox, facingRight, 2);
        fallTimer += frameDelta;

        // ============ HOTSPOT TILES ============
        if ((tileAt(tileCol, tileRow) & 0x80) > 0) {
            for (int spot = hotspotCount; spot >= 0; spot--) {
                if (pointInRect(tileCol, tileRow, checkpointX[spot], checkpointY[spot], itemWidths[spot],
                        itemHeights[spot])) {
                    int entryMsg = itemIds[spot];
                    if (entryMsg == 140 && exitOpen && !doorOpen
                            || gameMode == 105 && commandId > entryMsg && commandId < dialogTextId) {
                        break;
                    }
                    commandId = entryMsg;
                    dialogY = itemIds[spot];
                    String entryText = getDialogLine(commandId);
                    if (!climbing && entryText.charAt(0) == '@') {
                        climbing = true;
                        bossHp = BaseCanvas.parseNumber(entryText.substring(2, 3), 0);
                        ladderIndex = BaseCanvas.parseNumber(entryText.substring(1, 2), 0);
                        playSound(150, 1027, ladderIndex);
                    } else if (climbing && bgTile != 9216) {
                        accumulateScroll();
                    } else {
                        // Trigger dialog screen
                        gameMode = 101;
                        setTarget(95, defaultRow, 80, 80);
                        if (gameMode != 105) {
                            dialogTextId = dialogY + itemDurations[spot];
                            if (commandId == 140 && doorOpen) {
                                commandId = 141;
                                dialogTextId = 148;
                            } else if (commandId == 140) {
                                exitOpen = true;
                            }
                            // Clear the hotspot bit on every tile of the matching entries
                            if (commandId != 140) {
                                for (int other = hotspotCount; other >= 0; other--) {
                                    if (itemIds[other] == commandId) {
                                        for (int ox = 0; ox <= itemWidths[spot]; ox++) {
                                            for (int oy = 0; oy <= itemHeights[spot]; oy++) {
                                                clearTileBits(checkpointX[other] + ox, checkpointY[other] + oy, 128);
                                            }
                                        }
                                    }
                                }
                            }
                            dialogLines = new String[2];
                            runScriptLine();
                        }
                    }
                }
            }
        } else if (bgTile == 9216 && cameraMode != 119 && animIds[0] != 12 && animIds[0] != 34) {
            climbing = true;
            bossHp = 0;
            accumulateScroll();
        } else {
            climbing = false;
        }

        // ============ ENEMY COLLISION ============
        int hadClimb = 0;
        if (hitEnemyIndex >= 0) {
            hadClimb = 1;
            accumulateScroll();
        }
        hitEnemyIndex = -1;
        if (!frozen) {
            for (int i = checkpointIndex; i >= 0 && (!actedThisTurn || !attacking); i--) {
                if (pointInRect(hudX, hudY - playerHeight, enemyXs[i], enemyYs[i], enemyHeights[i],
                        enemyWidths[i])) {
                    if (hadClimb == 0) {
                        playSound(150, 1027, 2);
                    }
                    hitEnemyIndex = i;
                    break;
                }
            }
        }

        // ============ BLOCK THROW COLLISION ============
        int hadBlock = 0;
        if (pendingBlockIndex >= 0) {
            hadBlock = 1;
            accumulateScroll();
        }
        pendingBlockIndex = -1;
        if (cameraMode == 80) {
            for (int i = anchor; i >= 0; i--) {
                if (rectsOverlap(hudX - (damageAmount >> 1), hudY, damageAmount, playerHeight,
                        beamLen[i] - (blockWidths[i] >> 1), blockYs[i], blockWidths[i], blockHeights[i])) {
                    if (hadBlock == 0) {
                        playSound(150, 1027, 5);
                    }
                    pendingBlockIndex = i;
                    break;
                }
            }
        }

        // ============ HIT-ITEM PICKUP ============
        if (fromXs != null) {
            for (int i = fromXs.length - 1; i >= 0; i--) {
                if (widths[i] > 0 && pointInRect(hudX, hudY, fromXs[i], fromYs[i], widths[i], heights2[i])) {
                    followX = delays[i];
                    followY = costs[i];
                    widths[i] = -1;
                }
            }
        }

        if (action != 98 && action != 96 && (action != 123 || busy)) {
            savedScrollY = dy;
            if (action == 89) {
                dy += slideMomentum;
                slideTicks += frameDelta;
                if (slideTicks > 200) {
                    slideTicks -= 200;
                    slideMomentum += slideMomentum >= 8 ? 0 : 4;
                }
            } else {
                slideTicks = 0;
                slideMomentum = 0;
            }
            if (dy < 0) {
                baseAlive = false;
            }

            if (gameMode != 105 && gameMode != 108 && gameMode != 101) {
                if (lastTrap < 0 && followX < 0) {
                    switch (advanceSlot) {
                        case 1:
                            if (gameMode != 99 && !canSpawn) {
                                if (action == 108) {
                                    beginAction(112);
                                }
                            }
                            break;
                        case 2:
                            if (gameMode != 99 && !canSpawn) {
                                if (!backlight && ceilingTimer < 0 && action != 112) {
                                    if (ignoreBlocks && !isAction && !drawText) {
                                        if (action != 105) {
                                            if (action == 106 && !facingRight) {
                                                beginAction(105);
                                            } else {
                                                beginAction(106);
                                            }
                                        }
                                        facingRight = false;
                                        break;
                                    }
                                    if (action == 5 || action == 19) {
                                        if ((tileAt(mapCols - 1, mapRows) & 1) == 0 && (tileAt(mapCols, mapRows) & 1) == 0
                                                && (tileAt(mapCols - 1, mapRows - 1) & 1) == 0
                                                && (tileAt(mapCols - 1, mapRows - 2) & 1) == 0) {
                                            if (cameraMode == 19 & facingRight) {
                                                beginAction(114);
                                            } else {
                                                inAir = false;
                                                beginAction(1);
                                            }
                                            inAir = false;
                                        } else if ((tileAt(mapCols - 1, mapRows) & 1) != 0
                                                || (tileAt(mapCols, mapRows) & 1) != 0
                                                || (tileAt(mapCols - 1, mapRows - 1) & 1) != 0
                                                || (tileAt(mapCols - 1, mapRows - 2) & 1) != 0) {
                                            hudX = (mapCols + ((tileAt(mapCols, mapRows) & 1) != 0 ? 1 : 0)) * 22
                                                    + (damageAmount >> 1);
                                        }
                                    }
                                    if (action != 0 && action != 1 && action != 5) {
                                        break;
                                    }
                                    facingRight = false;
                                }
                            }
                            break;
                        case 5:
                            if (gameMode != 99 && !canSpawn) {
                                if (!backlight && ceilingTimer < 0 && action != 112) {
                                    if (ignoreBlocks && !isAction && !drawText) {
                                        if (action != 105) {
                                            if (action != 105 && facingRight) {
                                                beginAction(105);
                                            } else {
                                                beginAction(106);
                                            }
                                        }
                                        facingRight = true;
                                        break;
                                    }
                                    if (action == 5 || action == 19) {
                                        if ((tileAt(mapCols + 1, mapRows - 1) & 1) == 0
                                                && (tileAt(mapCols + 1, mapRows) & 1) == 0
                                                && (tileAt(mapCols + 1, mapRows - 2) & 1) == 0) {
                                            if (cameraMode == 19 && !facingRight) {
                                                beginAction(114);
                                            } else {
                                                inAir = false;
                                                beginAction(1);
                                            }
                                            inAir = false;
                                        } else if ((tileAt(mapCols + 1, mapRows) & 1) != 0) {
                                            hudX = (mapCols + 1) * 22 - (damageAmount >> 1);
                                        }
                                    }
                                    if (action != 0 && action != 1 && action != 5) {
                                        break;
                                    }
                                    facingRight = true;
                                }
                            }
                            break;
                        case 6:
                            if (gameMode != 99 && !canSpawn) {
                                if (ignoreBlocks) {
                                    beginAction(89);
                                }
                            }
                            break;
                        case 8:
                            if (!canSpawn) {
                                if (action == 39) {
                                    crouchRequested = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (followX < 0) {
                    switch (actionCode) {
                        case 1:
                            if (gameMode != 99 && !canSpawn) {
                                if (lastTrap < 0 && !frozen && cameraMode != 48 && cameraMode != 49 && cameraMode != 50
                                        && cameraMode != 51 && cameraMode != 52) {
                                    if (!canCrouch && facingRight && ceilingBlocked && (cameraMode == 0 || cameraMode == 2)) {
                                        beginAction(85);
                                    } else if (!canCrouch && !facingRight && hasSpike
                                            && (cameraMode == 0 || cameraMode == 2)) {
                                        beginAction(85);
                                    } else if (!canCrouch && facingRight && hasFire
                                            && (action == 5 || cameraMode == 0 || cameraMode == 2)) {
                                        beginAction(83);
                                    } else if (!canCrouch && !facingRight && hasWater
                                            && (action == 5 || cameraMode == 0 || cameraMode == 2)) {
                                        beginAction(83);
                                    } else if (!ignoreBlocks && !backlight && baseAlive && lastTrap < 0 && !drawText
                                            && ceilingTimer < 0) {
                                        if (inAir) {
                                            inAir = false;
                                            beginAction(62);
                                        } else if (action != 84 && ceilingTimer < 0 && action != 85 && action != 83
                                                && action != 89 && action != 53 && action != 112 && action != 84) {
                                            int hurt = 0;
                                            if (hitEnemyIndex >= 0 && cameraMode != 79) {
                                                hudX = enemyXs[hitEnemyIndex] + (enemyHeights[hitEnemyIndex] >> 1);
                                                beginAction(79);
                                                hurt = 1;
                                            }
                                            if (hurt == 0 && cameraMode != 79) {
                                                beginAction(84);
                                            }
                                        }
                                    } else if (backlight) {
                                        beginAction(112);
                                    }
                                    inAir = false;
                                }
                            }
                            break;
                        case 2:
                            if (gameMode != 99 && !canSpawn) {
                                if (facingRight && drawText && lastTrap < 0) {
                                    if (musicVolume > 100) {
                                        fontShadow = true;
                                        airborne = false;
                                    }
                                    break;
                                }
                                if (backlight && !facingRight && cameraMode != 113) {
                                    beginAction(112);
                                }
                            }
                            break;
                        case 5:
                            if (gameMode != 99 && !canSpawn) {
                                if (!facingRight && drawText && lastTrap < 0) {
                                    if (musicVolume > 100) {
                                        fontShadow = true;
                                        airborne = true;
                                    }
                                    break;
                                }
                                if (backlight && facingRight && cameraMode != 113) {
                                    beginAction(112);
                                }
                            }
                            break;
                        case 6:
                            if (gameMode != 99 && !canSpawn) {
                                if (backlight) {
                                    beginAction(113);
                                    hudY++;
                                } else if (action != 5 && cameraMode == 80) {
                                    if (pendingBlockIndex >= 0) {
                                        beamLen[pendingBlockIndex] = hudX;
                                        beginAction(81);
                                        blockFlags[pendingBlockIndex] |= 1;
                                        updateAnim(30, pendingBlockIndex);
                                    } else {
                                        beginAction(82);
                                    }
                                }
                                if (!frozen && baseAlive && !inAir && !isAction && lastTrap < 0 && cameraMode != 84
                                        && action != 85 && action != 83 && action != 86 && action != 123
                                        && cameraMode != 84) {
                                    inAir = true;
                                    beginAction(14);
                                }
                            }
                            break;
                        case 8:
                            if (!canSpawn) {
                                if (cameraMode == 80) {
                                    if (pendingBlockIndex >= 0 && cameraMode == 80) {
                                        beamLen[pendingBlockIndex] = hudX;
                                        beginAction(81);
                                        updateAnim(30, pendingBlockIndex);
                                        blockFlags[pendingBlockIndex] |= 1;
                                        pendingBlockIndex = -1;
                                    }
                                    break;
                                }
                                if (baseAlive && lastTrap < 0 && !drawText && !canRepair) {
                                    if (action != 5 && action != 53 && cameraMode != 19) {
                                        if (action == 19 && jumpBudgets[bonusTimer] > 0) {
                                            beginAction(39);
                                        }
                                        break;
                                    }
                                    busy = true;
                                    if (bonusTimer != 1 && bonusTimer != 2 && bonusTimer != 3 && bonusTimer != 4) {
                                        beginAction(33);
                                        airborne = facingRight;
                                        break;
                                    }
                                    beginAction(29);
                                    break;
                                }
                                if (baseAlive && musicVolume > 100) {
                                    fontShadow = true;
                                    airborne = facingRight;
                                }
                            }
                            break;
                        case 10:
                        case 27:
                            if (!drawText) {
                                triggerAction();
                                if (action != 5 && action != 53 && action != 19) {
                                    break;
                                }
                                beginAction(5);
                            }
                            break;
                        default:
                            break;
                    }

                    // Cheat codes
                    if (cheatsEnabled) {
                        if (actionCode == 23) {
                            ammo = -1;
                        }
                        if (actionCode == 16) {
                            hasFocus = !hasFocus;
                        }
                        if (actionCode == 25) {
                            ammo = mapScale;
                        }
                        if (actionCode == 19) {
                            soundOn = !soundOn;
                        }
                    }
                }

                if (advanceSlot != 2 && advanceSlot != 5) {
                    if (action == 0) {
                        beginAction(2);
                    } else if (action == 105) {
                        beginAction(103);
                    }
                }

                if (!baseAlive && !ignoreBlocks && ceilingTimer < 0 && action != 89 && action != 95 && action != 50
                        && action != 51 && action != 52 && action != 86 && action != 123 && !canCrouch && busy) {
                    boolean prevBusy = busy;
                    if ((action == 84 || action == 85 || action == 83 || action == 112) && !prevBusy
                            || action != 84 && action != 85 && action != 83 && action != 50 && action != 52
                            && action != 113 && action != 112 && !backlight && !ignoreBlocks && !backlight) {
                        beginAction(89);
                        if (action == 104 && !prevBusy) {
                            beginAction(103);
                        } else if (baseAlive && action != 84 && action != 85 && action != 83 && action != 89) {
                            beginAction(5);
                        }
                    }
                } else if (!busy) {
                    // The current animation has finished: pick the follow-up action
                    if (action == 1) {
                        beginAction(0);
                    } else if (action != 123) {
                        if (action != 86 && action != 50 && action != 52 && action != 51) {
                            if (action == 92 && !inAir) {
                                if (advanceSlot != 2 && advanceSlot != 5) {
                                    beginAction(5);
                                } else {
                                    beginAction(1);
                                }
                            } else if (action == 92 && inAir) {
                                beginAction(5);
                            } else if (action != 79 && action != 81) {
                                if (action == 104) {
                                    beginAction(103);
                                } else if (action == 48) {
                                    itemCount += 6;
                                    beginAction(95);
                                } else if (action == 95) {
                                    beginAction(97);
                                } else if (inAir && action == 78) {
                                    beginAction(5);
                                } else if (action == 112) {
                                    beginAction(5);
                                } else if (action != 109 && action != 110) {
                                    if (action == 113) {
                                        beginAction(89);
                                    } else if (action == 104) {
                                        beginAction(103);
                                    } else if (action == 106) {
                                        beginAction(105);
                                    } else if (drawText && fontShadow) {
                                        if (facingRight != airborne) {
                                            beginAction(114);
                                        } else {
                                            facingRight = airborne;
                                            beginAction(33);
                                            musicVolume = 0;
                                            fontShadow = false;
                                        }
                                    } else if (action != 29 && action != 30 && action != 31 && !crouchRequested
                                            || jumpBudgets[bonusTimer] <= 0) {
                                        if (!drawText && action != 40 && action != 39 && action != 41) {
                                            if (!baseAlive && (cameraMode == 89 || cameraMode == 84)) {
                                                if (!baseAlive && !ignoreBlocks) {
                                                    beginAction(89);
                                                }
                                            } else if (action == 19) {
                                                beginAction(24);
                                            } else {
                                                if (cameraMode == 10 || cameraMode == 11 || cameraMode == 12
                                                        || cameraMode == 13 || cameraMode == 58 || cameraMode == 59
                                                        || cameraMode == 60 || cameraMode == 61) {
                                                    jumpBudgets[bonusTimer] = jumpBudgetsMax[bonusTimer];
                                                }
                                                if (action == 122) {
                                                    facingRight = true;
                                                }
                                                beginAction(5);
                                            }
                                        } else {
                                            beginAction(19);
                                        }
                                    } else {
                                        beginAction(39);
                                    }
                                } else {
                                    beginAction(108);
                                }
                            } else {
                                beginAction(80);
                            }
                        } else if (ammo > 0) {
                            beginAction(97);
                        } else {
                            beginAction(96);
                        }
                    }
                }

                if (ammo <= 0 && lastTrap < 0 && action != 86 && action != 123) {
                    if (!baseAlive && cameraMode != 89 && action != 50 && action != 52) {
                        beginAction(89);
                    } else if (baseAlive && action != 98 && action != 51 && action != 96) {
                        beginAction(98);
                        ammo = 0;
                    }
                }
            } else {
                boolean prevBusy = busy;
                if (gameMode == 105) {
                    if (!baseAlive && action != 84 && action != 126 && action != 85 && action != 83 && !ignoreBlocks
                            && ceilingTimer < 0) {
                        if (action == 108) {
                            beginAction(113);
                            hudY++;
                        } else if (cameraMode != 89) {
                            beginAction(89);
                        }
                    } else if (!prevBusy && action != 89) {
                        if (timers[elapsedX + 1] == 0 && (durations[elapsedY + 1] == 0 || beamTimer < 0)) {
                            advanceTurn();
                        } else if (timers[elapsedX + 1] == 0) {
                            beginAction(timers[elapsedX]);
                        } else {
                            elapsedX++;
                            beginAction(timers[elapsedX]);
                        }
                    }
                }
            }

            // ============ MOVEMENT ============
            if (dx != 0) {
                hudX += facingRight && dx > 0 || !facingRight && dx < 0 ? fireCooldown2 - 1 : negHalfSpan;
            }
            if (dy < 0) {
                hudY -= playerHeight;
            } else {
                hudY--;
            }
            int col = tileCol;
            int rawRow = hudY / 22;
            int row = rawRow > mapHeight ? mapHeight : rawRow;
            if ((mapRowOffset = hudX - col * 22 << 8) <= 0) {
                col--;
                mapRowOffset += 5632;
            } else if (mapRowOffset >= 5632) {
                col++;
                mapRowOffset -= 5632;
            }
            brightness = hudY - row * 22 << 8;
            if (dx != 0) {
                hudX -= facingRight && dx > 0 || !facingRight && dx < 0 ? fireCooldown2 - 1 : negHalfSpan;
            }
            if (dy < 0) {
                hudY += playerHeight;
            } else {
                hudY++;
            }

            int stepX = (dx > 0 ? dx : -dx) << 8;
            int stepY = (dy > 0 ? dy : -dy) << 8;
            int limitX = stepX;
            int limitY = stepY;
            hasPointer = true;
            audioReady = true;

            // Scale so the larger side is one tile (22 << 8)
            if (stepX > stepY) {
                if (stepX > 5632) {
                    stepY = (stepY * 22 << 8) / stepX;
                    stepX = 5632;
                }
            } else if (stepY > 5632) {
                stepX = (stepX * 22 << 8) / stepY;
                stepY = 5632;
            }
            int deltaX;
            if (facingRight && dx > 0 || !facingRight && dx < 0) {
                deltaX = stepX;
            } else {
                deltaX = -stepX;
            }
            int deltaY = dy > 0 ? stepY : -stepY;
            int movedX = 0;
            int movedY = 0;
            accumX = 0;
            accumY = 0;

            // Step through the movement one tile at a time
            while (movedX < limitX || movedY < limitY) {
                mapRowOffset += deltaX;
                brightness += deltaY;
                if (mapRowOffset >= 5632) {
                    mapRowOffset -= 5632;
                    col++;
                } else if (mapRowOffset < 0) {
                    mapRowOffset += 5632;
                    col--;
                }
                if (brightness >= 5632) {
                    brightness -= 5632;
                    row++;
                } else if (brightness < 0) {
                    brightness += 5632;
                    row--;
                }
                int probeRow = row;
                int probeCol = col;
                int forward = facingRight && dx > 0 || !facingRight && dx < 0 ? 1 : 0;
                if ((tileAt(probeCol, probeRow) & 0x400) != 0) {
                    bombCount = probeCol * 22;
                    bombReserve = probeRow * 22;
                    flipHorizontal = facingRight;
                }
                if ((tileAt(probeCol, probeRow) & 0x100) != 0) {
                    int top;
                    for (top = probeRow; (tileAt(probeCol, top) & 0x100) != 0; top--) {}
                    top++;
                    int k = 0;
                    while (k < ((Object[]) null).length) {
                        if (((int[]) null)[k] != probeCol || ((int[]) null)[k] != top) {
                            k++;
                            continue;
                        }
                        for (int j = 0; j < ((Object[]) null).length; j++) {
                            if (((int[]) null)[j] == ((byte[]) null)[k]) {
                                ((byte[]) null)[j] = ((byte[]) null)[j] == 0 ? (byte) 1 : (byte) 0;
                            }
                        }
                        break;
                    }
                    for (; (tileAt(probeCol, top) & 0x100) != 0; top++) {
                        clearTileBits(probeCol, top, 256);
                    }
                }
                if ((tileAt(probeCol, probeRow) & 4) != 0) {
                    // Switch column: clear it and move the blocks linked to it
                    int topRow = probeRow;
                    for (int k = 0; (tileAt(probeCol, probeRow - k) & 4) != 0; k++) {
                        topRow--;
                        clearTileBits(probeCol, probeRow - k, 4);
                    }
                    int k = 1;
                    topRow++;
                    for (; (tileAt(probeCol, probeRow + k) & 4) != 0; k++) {
                        clearTileBits(probeCol, probeRow + k, 4);
                    }
                    int gate = -1;
                    for (int j = 0; j < buildTileXs.length; j++) {
                        if (buildTileXs[j] == probeCol && buildTileYs[j] == topRow) {
                            gate = j;
                            break;
                        }
                    }
                    for (int j = 0; j <= anchor; j++) {
                        blockStateA[j] = blockStateB[j];
                        blockFlags[j] = 0;
                        if (gateXs[blockIndex[j] + gate * 15] != 0) {
                            blockTargetX[j] = gateXs[blockIndex[j] + gate * 15] * 22;
                            blockTargetY[j] = gateYs[blockIndex[j] + gate * 15] * 22;
                            blockActive[j] = gateOpen[blockIndex[j] + gate * 15];
                            if (!rectsOverlap(cameraX - 88, cameraY - 88, 416, 496, beamLen[j] - blockWidths[j],
                                    blockYs[j] - blockHeights[j], blockWidths[j] << 1, blockHeights[j])) {
                                blockOriginX[j] = blockOriginY[j];
                                beamLen[j] = blockTargetX[j];
                                blockYs[j] = blockTargetY[j];
                                clearTileBits(blockCol[j], blockRow[j] - 1, 2);
                                blockCol[j] = beamLen[j] / 22;
                                blockRow[j] = blockYs[j] / 22;
                                setTileBits(blockCol[j], blockRow[j] - 1, 2);
                                updateAnim(2, j);
                            }
                        }
                    }
                }
                int climbed = 0;
                hitWall = false;
                int remaining = playerHeight;
                while (true) {
                    probe: {
                        if (remaining > 0) {
                            if (probeRow >= mapHeight) {
                                remaining -= 22;
                                continue;
                            }
                            if (probeRow - climbed >= 0 && probeRow - climbed < mapHeight) {
                                if (remaining > 0) {
                                    if (hasPointer && probeCol >= 0) {
                                        hasPointer = (tileAt(probeCol, probeRow - climbed) & 1) == 0;
                                    } else {
                                        hasPointer = false;
                                    }
                                    if (!hasPointer) {
                                        break probe;
                                    }
                                }
                                if (probeCol < 0 || probeCol >= mapWidth) {
                                    hasPointer = false;
                                }
                                if (dy >= 0) {
                                    climbed++;
                                } else {
                                    climbed--;
                                }
                                if (ignoreBlocks && remaining - 22 <= 0 && dy == 0
                                        && (tileAt(probeCol, probeRow - climbed) & 0x10) == 0) {
                                    hasPointer = false;
                                    beginAction(89);
                                    hudY++;
                                }
                                remaining -= 22;
                                continue;
                            }
                            hasPointer = false;
                        }
                    }
                    int sideCol = probeCol;
                    if (dx == 0 && dy != 0) {
                        sideCol += facingRight ? 1 : -1;
                    }
                    int span;
                    if (dy >= 0) {
                        span = rowSpan;
                        if (brightness < 2816) {
                            span++;
                        }
                    } else {
                        span = 0;
                    }
                    int ledgeRow = probeRow - span;
                    int back = facingRight ? -1 : 1;
                    if (cameraMode == 89 && (tileAt(sideCol + (back << 1), ledgeRow - rowSpan) & 1) == 0
                            && (tileAt(sideCol + (back << 1), ledgeRow - rowSpan + 1) & 1) != 0
                            && (tileAt(sideCol + back, ledgeRow - rowSpan + 1) & 1) == 0 && bgTile != 22528) {
                        // Falling past a ledge behind the player: turn round and grab it
                        hudX = (sideCol + (back << 1)) * 22 + (facingRight ? (damageAmount >> 1) + 22 : -(damageAmount >> 1));
                        facingRight = !facingRight;
                        beginAction(109);
                        hudY = (ledgeRow - rowSpan + 1) * 22 + playerHeight;
                        accumX = 0;
                        accumY = 0;
                        audioReady = false;
                        hasPointer = false;
                    } else if (ammo > 0 && !drawText && (tileAt(sideCol, ledgeRow - 1) & 1) == 0
                            && (tileAt(sideCol, ledgeRow) & 1) != 0 && (tileAt(sideCol + back, ledgeRow) & 1) == 0
                            && (tileAt(sideCol + back, ledgeRow - 1) & 1) == 0
                            && (tileAt(sideCol + back, ledgeRow + rowSpan) & 1) == 0
                            && dy != 0 && !backlight && !baseAlive) {
                        // Ledge in front: hang from it
                        if (action != 113) {
                            if (cameraMode == 85) {
                                beginAction(110);
                            } else {
                                beginAction(109);
                            }
                            hudY = (probeRow - span) * 22 + playerHeight;
                            System.out.println(new StringBuffer().append("ledge_hang ").append(hudY).append(" ")
                                    .append(hudY % 22).append(" ").append(playerHeight).toString());
                        }
                        accumY = 0;
                        if (!facingRight) {
                            sideCol++;
                        }
                        hudX = sideCol * 22 + (facingRight ? -(damageAmount >> 1) : damageAmount >> 1);
                        blocked2 = true;
                        accumX = 0;
                        audioReady = false;
                        hasPointer = false;
                    } else {
                        int sideStep;
                        if (!hasPointer && dx != 0) {
                            if (forward != 0) {
                                sideStep = -1;
                            } else {
                                sideStep = 1;
                            }
                        } else {
                            sideStep = 0;
                        }
                        int footRow = probeRow;
                        int headRow;
                        if ((headRow = dy > 0 ? footRow - rowSpan : footRow + rowSpan) < 0) {
                            headRow = 0;
                        }
                        if (dy != 0) {
                            for (int width = damageAmount; width > 0; width -= 22) {
                                if (probeCol + sideStep >= 0 && probeCol + sideStep < mapWidth) {
                                    if (audioReady) {
                                        audioReady = (tileAt(probeCol + sideStep, footRow) & 1) == 0;
                                        if ((tileAt(probeCol + sideStep, headRow) & 0x10) != 0 && action != 112 && ammo > 0) {
                                            hudY = (headRow + 1) * 22 + fontStyle;
                                            audioReady = false;
                                            hitWall = true;
                                            accumY = 0;
                                            beginAction(104);
                                            inAir = false;
                                        }
                                    }
                                    // Landing
                                    if (!audioReady && dy > 0 && !ignoreBlocks && action != 112) {
                                        if ((tileAt(probeCol + sideStep, probeRow - 1) & 1) != 0) {
                                            probeRow--;
                                        }
                                        hudY = probeRow * 22;
                                        accumY = 0;
                                        hitWall = true;
                                        if (action != 50 && action != 52 && action != 86 && action != 123 && action != 48
                                                && action != 95 && action != 96 && action != 97) {
                                            beginAction(92);
                                        } else if (action != 123) {
                                            if (ammo <= 0) {
                                                beginAction(96);
                                            } else {
                                                beginAction(97);
                                            }
                                        }
                                        if (slideMomentum >= 4) {
                                            itemCount = slideMomentum;
                                        }
                                    }
                                    if (!audioReady && !ignoreBlocks && (cameraMode == 84 || action != 85 || cameraMode == 83)
                                            && dy < 0) {
                                        beginAction(88);
                                        break;
                                    }
                                    if (footRow < 0 || footRow >= mapHeight) {
                                        audioReady = false;
                                    }
                                    if (dx == 0) {
                                        break;
                                    }
                                }
                                if (forward != 0) {
                                    sideStep--;
                                } else {
                                    sideStep++;
                                }
                            }
                        }
                        if (!hasPointer && dx != 0 && !hitWall && action != 112) {
                            if (facingRight && dx > 0 && mapRowOffset << 8 > 22 - (damageAmount >> 1)
                                    || !facingRight && dx < 0 && mapRowOffset >> 8 < damageAmount >> 1) {
                                hudX = probeCol * 22 - fireCooldown2;
                                if (cameraMode == 118) {
                                    facingRight = !facingRight;
                                }
                                blocked2 = true;
                            } else if (!facingRight && dx > 0 && mapRowOffset << 8 > 22 - (damageAmount >> 1)
                                    || facingRight && dx < 0 && mapRowOffset >> 8 < damageAmount >> 1) {
                                hudX = (probeCol + 1) * 22 - negHalfSpan;
                                if (cameraMode == 118) {
                                    facingRight = !facingRight;
                                }
                                blocked2 = true;
                            }
                            accumX = 0;
                        }
                        if (!hasPointer && dx != 0 && action == 0) {
                            beginAction(2);
                        }
                    }
                    if (hasPointer) {
                        accumX += deltaX;
                        movedX += stepX;
                    } else {
                        mapRowOffset -= deltaX;
                        limitX = movedX;
                        if ((tileAt(tileCol, tileRow) & 1) != 0 && !blocked2) {
                            accumX = 0;
                            if (facingRight && dx > 0 || !facingRight && dx < 0) {
                                hudX = (tileCol + 1) * 22 - (damageAmount >> 1);
                            } else {
                                hudX = tileCol * 22 + (damageAmount >> 1);
                            }
                        }
                    }
                    if (audioReady) {
                        accumY += deltaY;
                        movedY += stepY;
                        break;
                    }
                    brightness -= deltaY;
                    limitY = movedY;
                    break;
                }
            }

            hudX += accumX >> 8;
            hudY += accumY >> 8;
            checkCollisions(hudX, hudY);
            if (movedX > limitX) {
                int over = movedX - limitX >> 8;
                hudX -= deltaX > 0 ? over : -over;
            }
            if (movedY > limitY) {
                int over = movedY - limitY >> 8;
                hudY -= deltaY > 0 ? over : -over;
            }
            if (!hasPointer) {
                if (mapRowOffset < 0) {
                    col--;
                } else if (mapRowOffset > 22) {
                    col++;
                }
            }
            mapCols = col;
            mapRows = row;
        } else if ((action == 98 || action == 96 || action == 123) && !busy && gameMode != 108) {
            setTarget(centreX, centreX, 80, 80);
            gameMode = 108;
            cameraX2 = 0;
            cameraTargetX = 0;
        }

        collisionFlags = readTextLine(hudX, hudY, 157, hit, facingRight, 0);
        if (drawText) {
            musicVolume += frameDelta;
        } else {
            musicVolume = 0;
        }

        // ============ FIRE ENTITY SPAWN ============
        if (collisionFlags > 0 && action != 33) {
            hit[2] = 0;
            if (cameraMode == 39 || cameraMode == 70 || cameraMode == 74) {
                collisionFlags = readTextLine(hudX, hudY, 157, hit, facingRight, 1);
                if (collisionFlags > 0) {
                    addEffect(hit[0], hit[1], !inAir ? 16 + (dirFlag & 3) : 20, 0, facingRight ? 0 : 2);
                }
                collisionFlags = readTextLine(hudX, hudY, 157, hit, facingRight, 0);
                spawnEntity(hit[0], hit[1], 1, facingRight, 0, false, jumpVelocities[leftAnim]);
            } else if (cameraMode == 40 || cameraMode == 71 || cameraMode == 75) {
                collisionFlags = readTextLine(hudX, hudY, 157, hit, facingRight, 1);
                if (collisionFlags > 0) {
                    addEffect(hit[0], hit[1], !inAir ? 16 + (dirFlag & 3) : 20, 0, facingRight ? 0 : 2);
                }
                collisionFlags = readTextLine(hudX, hudY, 157, hit, facingRight, 0);
                spawnEntity(hit[0], hit[1], 2, facingRight, 15, false, jumpVelocities[difficulty2]);
            } else if (cameraMode == 41 || cameraMode == 72 || cameraMode == 76) {
                spawnEntity(hit[0], hit[1], 3, facingRight, 0, false, jumpVelocities[5]);
            } else if (cameraMode == 42 || cameraMode == 73 || cameraMode == 77) {
                spawnEntity(hit[0], hit[1], 4, facingRight, 0, false, -jumpVelocities[3]);
            }
        }

        if (hasFocus) {
            ammo = mapScale;
        }

        // ============ DAMAGE REACTION ============
        if (ammo < bufferB && lastTrap < 0 && !isAction && !drawText && cameraMode != 117 && cameraMode != 95
                && ammo > 0 && (baseAlive || backlight) && !canSpawn) {
            flagB = false;
            if (cameraMode != 92 && cameraMode != 92 && cameraMode != 92) {
                if (damaged) {
                    if (backlight) {
                        beginAction(113);
                        hudY++;
                    } else {
                        facingRight = facingLeft;
                        beginAction(86);
                    }
                } else if (softKeysShown) {
                    beginAction(87);
                    softKeysShown = false;
                } else if (!inAir && !canRepair) {
                    if (!backlight) {
                        facingRight = facingLeft;
                        beginAction(45);
                    }
                } else if (!canRepair) {
                    facingRight = facingLeft;
                    flagB = false;
                    beginAction(78);
                }
            }
        }
        bufferB = ammo;
        damaged = false;

        // ============ UPDATE ALL ENTITIES ============
        updateUnits();
        updateDoors();
        updateSwitches();
        updateBlocks();
        updateTraps();
        updateLasers();
        updateEnemies();
        updateEffects(151);
        updateTurrets();
        if (bossState != null) {
            updateBoss();
        }

        // ============ LEVEL TRANSITION CHECK ============
        if (actionCode == 29 && gameMode != 108 && targetX == cameraX2) {
            mapCol = targetX >> 8;
            mapRow = targetY >> 8;
            nextMode = gameMode;
            config.saveState();
            if (gameMode == 105) {
                dialogActive = false;
            }
            gameMode = 102;
            GameConfig.screenId = 29;
            stopSpeech();
        }
    }
}
