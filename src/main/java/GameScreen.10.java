import java.util.Random;

public final class GameScreen extends BaseCanvas {
    private static final int SLOT_FIRST = 114;
    private static final int PERSON_COUNT = 15;
    private static final int S_CELL = 22;

    private static GameConfig resources;
    public Sprite[] sprites2;
    private int pageIndex;
    private String title;
    public static int gameMode;
    private static int frameDelta;
    private static int dirFlag;
    private static Random random;
    private static int cameraX, cameraY;
    public boolean dead;
    private int collisionFlags;
    private int[] costs;
    private int[] introArgs = new int[2];
    private static int defaultRow = 35;
    private int[] timers = new int[40];
    private int[] durations = new int[40];
    private int elapsedX;
    private int elapsedY;
    public boolean moved;
    private static int mapHeight;
    public int bgTile = -1;
    private int effectCount = -1;
    private int commandId;
    private int dialogY;
    private int dialogTextId;
    private static int[] frameTable;
    private boolean attacking;
    private boolean actedThisTurn;
    private int pendingDamage;
    private static int attackRange;
    private int cannonTimer;
    private static int[] cannonAngles;
    private int[] cannonX = new int[PERSON_COUNT];
    private int[] cannonY;
    private int[] cannonVx;
    private boolean[] blockDirty;
    private int beamTimer;
    private int[] aliveIds = new int[PERSON_COUNT];
    private byte[] beamType = new byte[PERSON_COUNT];
    private int[] animIds = new int[PERSON_COUNT];
    private byte[] animSteps = new byte[PERSON_COUNT];
    private static int[] beamLen;
    private int[] blockYs = new int[PERSON_COUNT];
    private static int[] blockTargetX;
    private static int[] blockTargetY;
    private static int[] gateTimer;
    private int[] blockCol = new int[PERSON_COUNT];
    private int[] blockRow = new int[PERSON_COUNT];
    private static byte[] ropeLen;
    private static byte[] blockStateA;
    private short[] blockWidths = new short[PERSON_COUNT];
    private short[] blockHeights = new short[PERSON_COUNT];
    private byte[] chestType = new byte[PERSON_COUNT];
    private boolean[] chestOpen = new boolean[PERSON_COUNT];
    private static int[] unitHealth;
    private short[] chestItem = new short[PERSON_COUNT];
    private static int[] unitMaxHealth;
    private int[] ladderX = new int[PERSON_COUNT];
    private int[] ladderY = new int[PERSON_COUNT];
    private int[] flags2 = new int[PERSON_COUNT];
    private static int[] respawnTimer;
    private static int[] coinY;
    private static int[] coinValue;
    private static int[] patrolRange;
    private static int[] blockFlags;
    private static short[] bonus;
    private static boolean[] frozen2;
    private static int[] bonusMultipliers;
    private static boolean isBonusLevel;
    private static short[] bossHitBox;
    private static boolean canMove;
    private boolean canMoveDown = true;
    private static boolean exitAllowed;
    private int anchor;
    private static int[] velX;
    private static int[] hudTimers;
    private static int[] hudColors;
    private static boolean[] hitAble;
    private int bodyCount = -1;
    private static int[] jumpVelocities;
    private static boolean[] cellBlocked;
    private boolean frozen;
    private static short[] playerBox;
    private boolean blocked;
    private int hudX, hudY;
    private boolean canRepair;
    private boolean canSpawn;
    private boolean facingLeft;
    private static boolean isAction;
    private boolean damaged;
    private boolean softKeysShown;
    private static boolean ignoreBlocks;
    private static boolean skipEyeOffset;
    private static int mapRows;
    private boolean baseAlive;
    private static int damageAmount;
    private int playerHeight;
    private int repeatCount;
    private int brightness;
    private int ammo;
    private short[] hit = new short[5];
    private static boolean facingRight;
    private boolean inAir;
    private int fireCooldown2;
    private int action = -1;
    private static int cameraMode;
    private boolean blocked2 = false;
    private int accumX;
    private int accumY;
    private static String[] dialogLines;

    private void updateUnits() {
        if (anchor < 0) {
            return;
        }
        for (int si = anchor + SLOT_FIRST; si >= SLOT_FIRST; si--) {
            int slot = si - SLOT_FIRST;
            if (aliveIds[slot] >= 0) {
                int processedY = blockYs[slot];
                int processedX = beamLen[slot];
                int processedAnim = animIds[slot];

                clearTileBits(blockCol[slot], blockRow[slot] - 1, 2);
                ladderY[slot] = processedY - blockRow[slot] * S_CELL << 8;
                blockCol[slot] = beamLen[slot] / S_CELL;
                int moveTileX = blockCol[slot];
                int moveTileY = (ladderY[slot] >> 8) + 1 >= S_CELL ? blockRow[slot] + 1 : blockRow[slot];

                int distX = hudX - processedX;
                int distY = hudY - processedY;
                int absDistX = abs(distX);
                int absDistY = abs(distY);
                exitAllowed = (tileAt(moveTileX, moveTileY) & 1) != 0;

                if ((tileAt(moveTileX, moveTileY) & 0x40) != 0 && animSteps[slot] != 1 && beamLen[slot] > 0
                        && animIds[slot] != 25) {
                    unitHealth[slot] = -1;
                    if (animIds[slot] != 29) {
                        updateAnim(25, slot);
                    }
                }

                // Units off screen are only processed while scripted or in these animations
                boolean needProcess = overlapsBody(cameraX - 88, cameraY - 88, 416, 496,
                        beamLen[slot] - blockWidths[slot], blockYs[slot] - blockHeights[slot],
                        blockWidths[slot] << 1, blockHeights[slot])
                        || beamTimer == slot && gameMode == 105
                        || animIds[slot] == 29 || animIds[slot] == 31
                        || animIds[slot] == 25 || animIds[slot] == 27;

                if (beamLen[slot] > -10 && blockYs[slot] > -10 && needProcess) {
                    int[] sightHit = new int[2];
                    boolean inSight = !findBlockedCell(hudX, hudY - (!skipEyeOffset ? playerHeight : 0),
                            beamLen[slot], blockYs[slot] - blockHeights[slot], 1, sightHit)
                            && absDistX < attackRange;

                    boolean canDrop = isSolidAt(
                            blockCol[slot] + (chestOpen[slot] ? ropeLen[slot] + 1 : -(ropeLen[slot] + 1)),
                            blockRow[slot] - 1);

                    if (attacking && (blockFlags[slot] & 1) == 0) {
                        attackRange = 110;
                    } else {
                        attackRange = 198;
                    }

                    boolean justArrived = !((BaseCanvas) this).canStep(si, frameDelta);

                    if (animIds[slot] == 29) {
                        super.dy += cannonAngles[slot];
                        cannonX[slot] += frameDelta;
                        if (cannonX[slot] > 200) {
                            cannonX[slot] -= 200;
                            cannonAngles[slot] += cannonAngles[slot] >= 8 ? 0 : 4;
                        }
                    } else {
                        cannonX[slot] = 0;
                        cannonAngles[slot] = 0;
                    }

                    if (gameMode != 105) {
                        if (justArrived) {
                            if (gameMode != 105) {
                                if (animIds[slot] != 25 && animIds[slot] != 34) {
                                    if (animIds[slot] != 28 && animIds[slot] != 27 && animIds[slot] != 38
                                            || !exitAllowed) {
                                        if (animIds[slot] == 36) {
                                            if (!(chestOpen[slot] ^ hudX < beamLen[slot]) && hasFlag(4, slot)
                                                    || !inSight || frozen && cameraMode != 81
                                                    || absDistX >= attackRange || distY >= 176) {
                                                updateAnim(0, slot);
                                            } else {
                                                actedThisTurn = true;
                                                blockFlags[slot] |= 1;
                                                if (frozen) {
                                                    beginAction(82);
                                                }
                                                chestOpen[slot] = hudX > beamLen[slot];
                                                if (!hasFlag(256, slot) && !hasFlag(4194304, slot) || absDistY > 44) {
                                                    updateAnim(0, slot);
                                                } else if (!canRepair && !canSpawn || !hasFlag(2097152, slot)) {
                                                    if ((dirFlag & 3) == 3) {
                                                        updateAnim(8, slot);
                                                    } else {
                                                        updateAnim(7, slot);
                                                    }
                                                } else {
                                                    if (hasFlag(4194304, slot)
                                                            && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                            && absDistX < 154 && ammo > 0) {
                                                        flags2[slot] &= ~0x400000;
                                                        flags2[slot] &= ~0x100;
                                                        updateAnim(42, slot);
                                                    } else if (hasFlag(16777216, slot) && (dirFlag & 7) == 7) {
                                                        updateAnim(44, slot);
                                                    } else if ((canRepair || canSpawn) && hasFlag(2097152, slot)) {
                                                        updateAnim(41, slot);
                                                    }
                                                    dirFlag = random.nextInt();
                                                }
                                            }
                                        } else if (animIds[slot] != 4 && animIds[slot] != 49) {
                                            if (animIds[slot] != 32 && animIds[slot] != 33 || !exitAllowed) {
                                                if (animIds[slot] != 32 && animIds[slot] != 33 && animIds[slot] != 15
                                                        && exitAllowed && unitHealth[slot] < 0) {
                                                    updateAnim(34, slot);
                                                } else if (animIds[slot] == 45) {
                                                    updateAnim(51, slot);
                                                } else if (animIds[slot] == 30) {
                                                    beamLen[slot] = -1000;
                                                    blockYs[slot] = -1000;
                                                    blockFlags[slot] &= ~1;
                                                    if ((bonus[slot] & 0xff00) != 0) {
                                                        spawnEntity(processedX, processedY - (blockHeights[slot] >> 1), 5,
                                                                false, (bonus[slot] >> 8) - 1, false, 0);
                                                        bonus[slot] &= 0xff;
                                                    }
                                                } else if (animIds[slot] != 24 && animIds[slot] != 19
                                                        && animIds[slot] != 13 || !exitAllowed) {
                                                    if (!frozen && animIds[slot] != 1 && hasFlag(4, slot)
                                                            && absDistX < (damageAmount >> 2)
                                                            + (blockWidths[slot] >> 1 > 22 ? blockWidths[slot] >> 1 : blockWidths[slot])
                                                            && absDistY < 22 && animIds[slot] != 1) {
                                                        blockFlags[slot] |= 1;
                                                        boolean overlyEnable = abs(dirFlag & 3) == 3;
                                                        if (inAir && hasFlag(16, slot)) {
                                                            updateAnim(39, slot);
                                                        } else if (overlyEnable && hasFlag(32, slot) && cameraMode != 51
                                                                && ammo > 0) {
                                                            actedThisTurn = true;
                                                            updateAnim(40, slot);
                                                            beginAction(50);
                                                            chestOpen[slot] = hudX > beamLen[slot];
                                                            facingRight = !chestOpen[slot];
                                                            hudX = beamLen[slot];
                                                        } else if (overlyEnable && hasFlag(536870912, slot)
                                                                && cameraMode != 51 && ammo > 0
                                                                || frameTable[beamType[slot]] == 14336) {
                                                            actedThisTurn = true;
                                                            updateAnim(48, slot);
                                                        } else {
                                                            updateAnim(5, slot);
                                                        }
                                                        chestOpen[slot] = distX >= 0;
                                                    } else if (frozen && cameraMode != 81
                                                            || processedAnim == 2 && processedAnim != 4
                                                            || absDistY > 44
                                                            || (tileAt(blockCol[slot] + (distX > 0 ? ropeLen[slot] : -ropeLen[slot]),
                                                            blockRow[slot] - 1) & 3) != 0
                                                            || (tileAt(blockCol[slot]
                                                            + (distX > 0 ? ropeLen[slot] + 1 : -(ropeLen[slot] + 1)),
                                                            blockRow[slot] - 1) & 3) != 0
                                                            || (tileAt(blockCol[slot] + (distX > 0 ? ropeLen[slot] : -ropeLen[slot]),
                                                            blockRow[slot]) & 3) == 0
                                                            || absDistX >= attackRange
                                                            || !(chestOpen[slot] ^ hudX < beamLen[slot])) {
                                                        if (!frozen2[slot] && blockFlags[slot] != 1 || canDrop) {
                                                            if (canDrop && blockFlags[slot] == 1 && (inSight || blocked)
                                                                    && hasFlag(128, slot) && hasFlag(2, slot)) {
                                                                updateAnim(13, slot);
                                                            } else {
                                                                updateAnim(2, slot);
                                                            }
                                                        } else {
                                                            if (animIds[slot] == 59) {
                                                                chestOpen[slot] = false;
                                                            }
                                                            updateAnim(0, slot);
                                                        }
                                                    } else {
                                                        chestOpen[slot] = distX >= 0;
                                                        if (attacking && !actedThisTurn) {
                                                            updateAnim(36, slot);
                                                        } else if (coinY[slot] < 0) {
                                                            if (!hasFlag(256, slot) && !hasFlag(4194304, slot)) {
                                                                if (animIds[slot] != 12 && hasFlag(64, slot)) {
                                                                    updateAnim(1, slot);
                                                                } else {
                                                                    updateAnim(0, slot);
                                                                }
                                                            } else if (inAir && hasFlag(2, slot)) {
                                                                if (!inSight && !canDrop) {
                                                                    updateAnim(0, slot);
                                                                } else {
                                                                    updateAnim(13, slot);
                                                                }
                                                            } else {
                                                                blockFlags[slot] |= 1;
                                                                if (hasFlag(4194304, slot)
                                                                        && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                                        && absDistX < 154 && ammo > 0) {
                                                                    flags2[slot] &= ~0x400000;
                                                                    flags2[slot] &= ~0x100;
                                                                    updateAnim(42, slot);
                                                                } else if (hasFlag(16777216, slot) && (dirFlag & 7) == 7) {
                                                                    updateAnim(44, slot);
                                                                } else if (!canRepair && !canSpawn || !hasFlag(2097152, slot)) {
                                                                    if ((dirFlag & 3) == 3) {
                                                                        updateAnim(8, slot);
                                                                    } else {
                                                                        updateAnim(7, slot);
                                                                    }
                                                                } else {
                                                                    updateAnim(41, slot);
                                                                    dirFlag = random.nextInt();
                                                                }
                                                            }
                                                        } else {
                                                            updateAnim(2, slot);
                                                            coinY[slot] -= frameDelta;
                                                        }
                                                    }
                                                } else {
                                                    updateAnim(16, slot);
                                                    coinY[slot] = 500 * (dirFlag & 3);
                                                }
                                            } else {
                                                if (bgTile == 9216) {
                                                    commandId = 122;
                                                    dialogY = 122;
                                                    gameMode = 101;
                                                    setTarget(95, defaultRow, 80, 80);
                                                    dialogTextId = 124;
                                                    dialogLines = new String[2];
                                                    runScriptLine();
                                                }
                                                updateAnim(34, slot);
                                            }
                                        } else {
                                            chestOpen[slot] = !chestOpen[slot];
                                            updateAnim(0, slot);
                                        }
                                    } else if (unitHealth[slot] > 0) {
                                        updateAnim(26, slot);
                                    } else {
                                        updateAnim(25, slot);
                                    }
                                } else {
                                    if (bgTile == 24577 && frameTable[beamType[slot]] == 14337) {
                                        commandId = 167;
                                        dialogY = 167;
                                        gameMode = 101;
                                        setTarget(95, defaultRow, 80, 80);
                                        dialogTextId = 168;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    if (bgTile == 20481 && frameTable[beamType[slot]] == 16385) {
                                        commandId = 153;
                                        dialogY = 153;
                                        gameMode = 101;
                                        setTarget(95, defaultRow, 80, 80);
                                        dialogTextId = 160;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    if (bgTile == 20482 && frameTable[beamType[slot]] == 16384) {
                                        commandId = 159;
                                        dialogY = 159;
                                        gameMode = 101;
                                        setTarget(95, defaultRow, 80, 80);
                                        dialogTextId = 160;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    if (bgTile == 9217 && frameTable[beamType[slot]] == 14336) {
                                        commandId = 175;
                                        dialogY = 175;
                                        gameMode = 101;
                                        setTarget(95, defaultRow, 80, 80);
                                        dialogTextId = 351;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    beamLen[slot] = -1000;
                                    blockYs[slot] = -1000;
                                    blockFlags[slot] = 0;
                                    processedX = -1000;
                                    processedY = -1000;
                                    cannonTimer++;
                                    updateAnim(2, slot);
                                }
                            }
                        } else if (gameMode != 105) {
                            if (processedAnim != 0 && processedAnim != 1 && processedAnim != 35) {
                                if (frozen && cameraMode != 81 || processedAnim != 2 && processedAnim != 4
                                        || absDistY >= 44 || !inSight || absDistX >= attackRange
                                        || !(chestOpen[slot] ^ hudX < beamLen[slot])) {
                                    if (!frozen && animIds[slot] != 1 && hasFlag(4, slot) && animIds[slot] == 2
                                            && absDistX < (damageAmount >> 2)
                                            + (blockWidths[slot] >> 1 > 22 ? blockWidths[slot] >> 1 : blockWidths[slot])
                                            && absDistY < 22) {
                                        boolean overlyEnable = abs(dirFlag & 3) == 3;
                                        if (inAir && hasFlag(16, slot)) {
                                            updateAnim(39, slot);
                                        } else if (overlyEnable && hasFlag(32, slot) && cameraMode != 51 && ammo > 0) {
                                            actedThisTurn = true;
                                            updateAnim(40, slot);
                                            beginAction(50);
                                            chestOpen[slot] = hudX > beamLen[slot];
                                            facingRight = !chestOpen[slot];
                                            hudX = beamLen[slot];
                                        } else {
                                            blockFlags[slot] |= 1;
                                            if (frameTable[beamType[slot]] == 14336) {
                                                updateAnim(48, slot);
                                            } else {
                                                updateAnim(5, slot);
                                            }
                                        }
                                        chestOpen[slot] = distX >= 0;
                                    } else if (animIds[slot] == 2) {
                                        if (frozen2[slot]) {
                                            updateAnim(4, slot);
                                        }
                                    } else if (animIds[slot] == 16) {
                                        if (hasFlag(256, slot)) {
                                            chestOpen[slot] = distX >= 0;
                                            if (!inSight && canDrop && (!inAir || coinY[slot] < 0)) {
                                                updateAnim(24, slot);
                                                blockFlags[slot] |= 1;
                                                coinY[slot] = (dirFlag & 3) * 500;
                                            } else if (!canDrop && inSight) {
                                                if (hasFlag(4194304, slot)
                                                        && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                        && absDistX < 154 && ammo > 0) {
                                                    flags2[slot] &= ~0x400000;
                                                    flags2[slot] &= ~0x100;
                                                    updateAnim(42, slot);
                                                } else if (hasFlag(268435456, slot) && !inAir) {
                                                    updateAnim(47, slot);
                                                } else if (inSight) {
                                                    blockFlags[slot] |= 1;
                                                    updateAnim(19, slot);
                                                }
                                            } else if (!canDrop) {
                                                updateAnim(20, slot);
                                            } else {
                                                coinY[slot] -= frameDelta;
                                            }
                                        } else if (inSight && !canDrop) {
                                            updateAnim(20, slot);
                                        }
                                    }
                                } else {
                                    chestOpen[slot] = distX >= 0;
                                    if (coinY[slot] < 0) {
                                        if (!hasFlag(256, slot) && !hasFlag(4194304, slot)) {
                                            boolean wallAhead = (tileAt(blockCol[slot]
                                                    + (distX > 0 ? ropeLen[slot] + 1 : -(ropeLen[slot] + 1)),
                                                    blockRow[slot]) & 3) != 0;
                                            if (!canDrop && !ignoreBlocks && wallAhead) {
                                                updateAnim(0, slot);
                                            } else if (attacking && !actedThisTurn) {
                                                updateAnim(36, slot);
                                            } else if (hasFlag(2, slot) && wallAhead) {
                                                updateAnim(13, slot);
                                            } else if (animIds[slot] != 2) {
                                                updateAnim(2, slot);
                                            }
                                        } else if (attacking && !actedThisTurn) {
                                            updateAnim(36, slot);
                                        } else {
                                            blockFlags[slot] |= 1;
                                            if (hasFlag(4194304, slot)
                                                    && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                    && absDistX < 154 && ammo > 0) {
                                                flags2[slot] &= ~0x400000;
                                                flags2[slot] &= ~0x100;
                                                updateAnim(42, slot);
                                            } else if (hasFlag(16777216, slot) && (dirFlag & 7) == 7) {
                                                updateAnim(44, slot);
                                            } else if (!canRepair && !canSpawn || !hasFlag(2097152, slot)) {
                                                if ((dirFlag & 3) == 3) {
                                                    updateAnim(8, slot);
                                                } else {
                                                    updateAnim(7, slot);
                                                }
                                            } else {
                                                updateAnim(41, slot);
                                                dirFlag = random.nextInt();
                                            }
                                        }
                                    } else {
                                        coinY[slot] -= frameDelta;
                                    }
                                }
                            } else {
                                if (distX > 44 && !chestOpen[slot] && !frozen2[slot] && blockFlags[slot] == 1) {
                                    updateAnim(4, slot);
                                } else if (distX < -44 && chestOpen[slot] && !frozen2[slot] && blockFlags[slot] == 1) {
                                    updateAnim(4, slot);
                                }
                                if (frozen && cameraMode != 81 || !attacking || actedThisTurn
                                        || !(chestOpen[slot] ^ hudX < beamLen[slot]) || !inSight
                                        || absDistX >= attackRange || distY <= -88 || distY >= 44) {
                                    if (frozen && cameraMode != 81 || !hasFlag(256, slot) && !hasFlag(4194304, slot)
                                            || !(chestOpen[slot] ^ hudX < beamLen[slot]) || !inSight
                                            || absDistX >= attackRange || absDistY > 44) {
                                        if (!frozen && animIds[slot] != 1 && hasFlag(4, slot)
                                                && absDistX < (damageAmount >> 2)
                                                + (blockWidths[slot] >> 1 > 22 ? blockWidths[slot] >> 1 : blockWidths[slot])
                                                && absDistY < 22) {
                                            actedThisTurn = true;
                                            if (frameTable[beamType[slot]] == 14336) {
                                                updateAnim(48, slot);
                                            } else {
                                                updateAnim(5, slot);
                                            }
                                            blockFlags[slot] |= 1;
                                            chestOpen[slot] = distX >= 0;
                                        } else {
                                            int patrolOffset;
                                            // Turn around once the unit has walked past its patrol range
                                            if ((animIds[slot] == 0 || animIds[slot] == 35 || animIds[slot] == 1)
                                                    && frozen2[slot] && !inSight
                                                    && ((patrolOffset = beamLen[slot] - blockTargetX[slot]) > 0
                                                    && patrolOffset > patrolRange[slot] && chestOpen[slot]
                                                    || patrolOffset < 0 && patrolOffset < -coinValue[slot]
                                                    && !chestOpen[slot])) {
                                                updateAnim(4, slot);
                                            }
                                        }
                                    } else {
                                        chestOpen[slot] = distX >= 0;
                                        if (attacking && !actedThisTurn) {
                                            updateAnim(36, slot);
                                        } else {
                                            blockFlags[slot] |= 1;
                                            if (hasFlag(4194304, slot)
                                                    && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                    && absDistX < 154 && ammo > 0) {
                                                flags2[slot] &= ~0x400000;
                                                flags2[slot] &= ~0x100;
                                                updateAnim(42, slot);
                                            } else if (hasFlag(16777216, slot) && (dirFlag & 7) == 7) {
                                                updateAnim(44, slot);
                                            } else if (!canRepair && !canSpawn || !hasFlag(2097152, slot)) {
                                                if ((dirFlag & 3) == 3) {
                                                    updateAnim(8, slot);
                                                } else {
                                                    updateAnim(7, slot);
                                                }
                                            } else {
                                                updateAnim(41, slot);
                                                dirFlag = random.nextInt();
                                            }
                                        }
                                    }
                                } else {
                                    updateAnim(36, slot);
                                }
                            }
                        }
                    } else if (slot == beamTimer && justArrived) {
                        // Scripted unit: play the next queued animation
                        if (timers[elapsedX + 1] == 0 && durations[elapsedY] == 0) {
                            endScript();
                        } else if (durations[elapsedY + 1] == 0) {
                            updateAnim(durations[elapsedY], slot);
                        } else {
                            elapsedY++;
                            updateAnim(durations[elapsedY], slot);
                        }
                    }

                    // Move the unit by its velocity in sub-tile steps, stopping at blocking tiles
                    int startCol = blockCol[slot];
                    int startRow = blockRow[slot];
                    int newX = beamLen[slot];
                    int newY = blockYs[slot];
                    boolean facing = chestOpen[slot];
                    short height = blockHeights[slot];
                    int halfWidth = blockWidths[slot] >> 1;
                    int speedX = super.dx > 0 ? super.dx : -super.dx;
                    int speedY = super.dy > 0 ? super.dy : -super.dy;
                    int stepX = speedX << 8;
                    int stepY = speedY << 8;
                    int limitX = stepX;
                    int limitY = stepY;
                    if (super.dx != 0) {
                        newX += chestOpen[slot] && super.dx > 0 || !chestOpen[slot] && super.dx < 0 ? halfWidth - 1 : -halfWidth;
                    }
                    if (super.dy < 0) {
                        newY -= height;
                        blockYs[slot] -= height;
                    } else {
                        newY--;
                    }
                    int col = startCol;
                    int rowFromY = blockYs[slot] / S_CELL;
                    int row = rowFromY > mapHeight ? mapHeight : rowFromY;
                    ladderX[slot] = newX - startCol * S_CELL << 8;
                    if (ladderX[slot] < 0) {
                        col--;
                        ladderX[slot] += 5632;
                    } else if (ladderX[slot] > 5632) {
                        col++;
                        ladderX[slot] -= 5632;
                    }
                    ladderY[slot] = newY - row * S_CELL << 8;
                    if (super.dx != 0) {
                        newX -= facing && super.dx > 0 || !facing && super.dx < 0 ? halfWidth - 1 : -halfWidth;
                    }
                    if (super.dy < 0) {
                        newY += height;
                        blockYs[slot] += height;
                    } else {
                        newY++;
                    }
                    canMove = true;
                    canMoveDown = true;
                    if (stepX > stepY) {
                        if (stepX > 5632) {
                            stepY = (stepY * S_CELL << 8) / stepX;
                            stepX = 5632;
                        }
                    } else if (stepY > 5632) {
                        stepX = (stepX * S_CELL << 8) / stepY;
                        stepY = 5632;
                    }
                    int deltaX;
                    if (facing && super.dx > 0 || !facing && super.dx < 0) {
                        deltaX = stepX;
                    } else {
                        deltaX = -stepX;
                    }
                    int deltaY = super.dy > 0 ? stepY : -stepY;
                    int movedX = 0;
                    int movedY = 0;
                    accumX = 0;
                    accumY = 0;
                    if (super.dx != 0 && animSteps[slot] != 1) {
                        testTileMove(blockCol[slot], blockRow[slot] - 1 - (super.dy < 0 ? chestType[slot] : 0), slot);
                    }
                    while (movedX < limitX || movedY < limitY) {
                        ladderX[slot] += deltaX;
                        ladderY[slot] += deltaY;
                        if (ladderX[slot] >= 5632) {
                            ladderX[slot] -= 5632;
                            col++;
                        } else if (ladderX[slot] < 0) {
                            ladderX[slot] += 5632;
                            col--;
                        }
                        if (ladderY[slot] >= 5632) {
                            ladderY[slot] -= 5632;
                            row++;
                        } else if (ladderY[slot] < 0) {
                            ladderY[slot] += 5632;
                            row--;
                        }
                        blocked2 = false;
                        testTileMove(col, row, slot);
                        if (canMove) {
                            accumX += deltaX;
                            movedX += stepX;
                        } else {
                            ladderX[slot] -= deltaX;
                            limitX = movedX;
                            if ((tileAt(startCol, startRow) & 1) != 0 && !blocked2) {
                                accumX = 0;
                                blocked2 = true;
                                if (chestOpen[slot] && super.dx > 0 || !chestOpen[slot] && super.dx < 0) {
                                    beamLen[slot] = (startCol + 1) * S_CELL - (blockWidths[slot] >> 1);
                                } else {
                                    beamLen[slot] = startCol * S_CELL + (blockWidths[slot] >> 1);
                                }
                            }
                        }
                        if (canMoveDown) {
                            accumY += deltaY;
                            movedY += stepY;
                        } else {
                            ladderY[slot] -= deltaY;
                            limitY = movedY;
                        }
                    }
                    int finalX = newX + (accumX >> 8);
                    int finalY = newY + (accumY >> 8);
                    if (movedX > limitX) {
                        int overshoot = movedX - limitX >> 8;
                        finalX -= deltaX > 0 ? overshoot : -overshoot;
                    }
                    if (movedY > limitY) {
                        int overshoot = movedY - limitY >> 8;
                        finalY -= deltaY > 0 ? overshoot : -overshoot;
                    }
                    if (canMove && !blocked2) {
                        beamLen[slot] = finalX;
                    }
                    if (canMoveDown) {
                        blockRow[slot] = finalY / S_CELL;
                        blockYs[slot] = finalY;
                    }
                    setTileBits(blockCol[slot], blockRow[slot] - 1, 2);

                    if (!exitAllowed && animSteps[slot] != 1 && animIds[slot] != 29 && animIds[slot] != 28
                            && animIds[slot] != 31 && animIds[slot] != 27) {
                        updateAnim(29, slot);
                    }
                    if (!canMove && (animIds[slot] == 0 || animIds[slot] == 35 || animIds[slot] == 1)) {
                        if (blockFlags[slot] == 1 && hasFlag(128, slot) && hasFlag(2, slot) && canDrop) {
                            updateAnim(13, slot);
                        } else if (frozen2[slot]) {
                            updateAnim(4, slot);
                        } else {
                            updateAnim(2, slot);
                        }
                    }
                } else if (hasFlag(1, slot) && actedThisTurn && pendingDamage < 0 && attacking) {
                    // Re-place the unit at a free spawn point near the screen but outside the view
                    for (int sp = cannonY.length - 1; sp >= 0; sp--) {
                        if (blockDirty[sp] && pointInRect(cannonY[sp], cannonVx[sp], cameraX - 88, cameraY - 88, 592, 672)
                                && !pointInRect(cannonY[sp], cannonVx[sp], cameraX - blockWidths[slot],
                                cameraY - blockHeights[slot], 240 + (blockWidths[slot] << 1), 320 + blockHeights[slot] << 1)
                                && !pointInRect(beamLen[slot], beamLen[slot], cameraX - 88, cameraY - 88, 416, 496)
                                && ((tileAt(cannonY[sp] / S_CELL, cannonVx[sp] / S_CELL - 1) & 2) == 0
                                || (blockFlags[slot] & 1) == 0)) {
                            beamLen[slot] = cannonY[sp];
                            blockYs[slot] = cannonVx[sp];
                            unitHealth[slot] = unitMaxHealth[slot];
                            blockDirty[sp] = false;
                            chestOpen[slot] = hudX > beamLen[slot];
                            updateAnim(0, slot);
                            blockCol[slot] = beamLen[slot] / S_CELL;
                            blockRow[slot] = blockYs[slot] / S_CELL;
                            break;
                        }
                    }
                }

                if (gameMode != 105 && beamLen[slot] < 0 && blockStateA[slot] > 0) {
                    respawnTimer[slot] -= frameDelta;
                    if (respawnTimer[slot] <= 0 && effectCount < 14
                            && (abs(blockTargetX[slot] - hudX) > 44 || abs(blockTargetY[slot] - hudY) > 44)) {
                        if ((tileAt(blockTargetX[slot] / S_CELL, blockTargetY[slot] / S_CELL - 1) & 1) == 0
                                && (tileAt(blockTargetX[slot] / S_CELL, blockTargetY[slot] / S_CELL - 1) & 2) == 0) {
                            blockStateA[slot]--;
                            resetSlot(slot);
                        } else {
                            respawnTimer[slot] = 1500;
                        }
                    }
                }

                if (needProcess) {
                    collisionFlags = computeHitBox(processedX, processedY, slot + SLOT_FIRST, bossHitBox, chestOpen[slot], 2);
                    short boxX = bossHitBox[0];
                    short boxY = bossHitBox[1];
                    short boxW = bossHitBox[2];
                    short boxH = bossHitBox[3];
                    boolean wasHit = false;
                    for (int shot = bodyCount; shot >= 0; shot--) {
                        if (hudTimers[shot] != 3 && !hitAble[shot] && hudTimers[shot] != 4 && hudTimers[shot] != 5
                                && hitsProjectile(boxX, boxY, boxW, boxH, shot)) {
                            if (hasFlag(2048, slot)) {
                                unitHealth[slot] -= hudColors[shot] >> 1;
                            } else {
                                unitHealth[slot] -= hudColors[shot];
                            }
                            chestOpen[slot] = velX[shot] <= 0;
                            removeProjectile(shot);
                            wasHit = true;
                        }
                    }
                    if (wasHit) {
                        if (unitHealth[slot] > 0 && animSteps[slot] != 3) {
                            updateAnim(10, slot);
                        } else if (unitHealth[slot] < 0) {
                            updateAnim(32, slot);
                            if ((bonus[slot] & 0xff) != 0) {
                                spawnEntity(processedX, processedY - (blockHeights[slot] >> 1), 5, false,
                                        (bonus[slot] & 0xff) - 2, false, 0);
                                bonus[slot] &= 0xff00;
                            }
                        }
                    }

                    if (action == 33 && overlapsBody(hit[0], hit[1], hit[2], hit[3],
                            bossHitBox[0], bossHitBox[1], bossHitBox[2], bossHitBox[3])) {
                        actedThisTurn = true;
                        if (repeatCount == 2 && hasFlag(8, slot) && animSteps[slot] != 3 && animIds[slot] != 15
                                && absDistY < 22) {
                            updateAnim(6, slot);
                            beginAction(48);
                            hudX = beamLen[slot];
                            chestOpen[slot] = !facingRight;
                        } else if (repeatCount == 3 && (dirFlag & 1) == 1 && hasFlag(134217728, slot) && ammo > 0
                                && animSteps[slot] != 3 && animIds[slot] != 15 && absDistY < 22) {
                            updateAnim(46, slot);
                            chestOpen[slot] = hudX > beamLen[slot];
                        } else if (repeatCount == 4 && (dirFlag & 1) == 1 && hasFlag(8192, slot) && ammo > 0
                                && animSteps[slot] != 3 && animIds[slot] != 15 && absDistY < 22) {
                            updateAnim(49, slot);
                            chestOpen[slot] = hudX > beamLen[slot];
                        } else if (repeatCount - 1 == 3 && hasFlag(33554432, slot) && cameraMode != 52 && ammo > 0
                                && animSteps[slot] != 3 && animIds[slot] != 15 && absDistY < 22) {
                            updateAnim(45, slot);
                            chestOpen[slot] = hudX > beamLen[slot];
                        } else if (!isBonusLevel) {
                            isBonusLevel = true;
                            if (bgTile != 9216) {
                                chestOpen[slot] = hudX > beamLen[slot];
                            }
                            if (hasFlag(4096, slot)) {
                                unitHealth[slot] -= bonusMultipliers[repeatCount - 1] >> 1;
                            } else {
                                unitHealth[slot] -= bonusMultipliers[repeatCount - 1];
                            }
                            if (unitHealth[slot] < 0) {
                                updateAnim(32, slot);
                                if ((bonus[slot] & 0xff) != 0) {
                                    spawnEntity(processedX, processedY - (blockHeights[slot] >> 1), 5, false,
                                            (bonus[slot] & 0xff) - 2, false, 0);
                                    bonus[slot] &= 0xff00;
                                }
                            } else if (animSteps[slot] != 3) {
                                if (animIds[slot] == 15 && absDistY < 22) {
                                    if ((bonus[slot] & 0xff) != 0) {
                                        spawnEntity(processedX, processedY - (blockHeights[slot] >> 1), 5, false,
                                                (bonus[slot] & 0xff) - 2, false, 0);
                                        bonus[slot] &= 0xff00;
                                    }
                                    updateAnim(38, slot);
                                    beginAction(117);
                                    chestOpen[slot] = !facingRight;
                                    beamLen[slot] = hudX;
                                    blockYs[slot] = hudY;
                                    if (frameTable[beamType[slot]] != 14336) {
                                        unitHealth[slot] = -1;
                                    }
                                } else {
                                    updateAnim(9 + repeatCount - 1, slot);
                                }
                            }
                        }
                    }

                    collisionFlags = computeHitBox(processedX, processedY, slot + SLOT_FIRST, bossHitBox, chestOpen[slot], 3);
                    boolean canHurtPlayer = animIds[slot] != 7 && animIds[slot] != 8 && animIds[slot] != 41
                            && animIds[slot] != 19 && animIds[slot] != 24 && animIds[slot] != 47
                            && animIds[slot] != 46 && animIds[slot] != 44;
                    if (!frozen && collisionFlags > 0 && canHurtPlayer) {
                        if (overlapsBody(playerBox[0], playerBox[1], playerBox[2], playerBox[3],
                                bossHitBox[0], bossHitBox[1], bossHitBox[2], bossHitBox[3])) {
                            int damage = chestItem[slot];
                            if (animIds[slot] == 60) {
                                if (baseAlive) {
                                    commandId = 222;
                                    dialogY = 222;
                                    gameMode = 101;
                                    setTarget(95, defaultRow, 80, 80);
                                    dialogTextId = 225;
                                    dialogLines = new String[2];
                                    runScriptLine();
                                    hudX = beamLen[slot];
                                    hudY = blockYs[slot];
                                    beginAction(5);
                                    mapRows = hudY / S_CELL;
                                    baseAlive = true;
                                    brightness = hudY - mapRows * S_CELL << 8;
                                    cellBlocked[1] = false;
                                    syncPlayerState();
                                }
                            } else if (animIds[slot] != 6 && animIds[slot] != 39 && animIds[slot] != 48
                                    && animIds[slot] != 1 && animIds[slot] != 49) {
                                if (animIds[slot] == 45) {
                                    updateAnim(52, slot);
                                    beginAction(52);
                                    hudX = beamLen[slot];
                                    hudY = blockYs[slot];
                                    mapRows = hudY / S_CELL;
                                    facingRight = !chestOpen[slot];
                                }
                            } else {
                                if (animIds[slot] == 39 || animIds[slot] == 48 || animIds[slot] == 1) {
                                    damaged = true;
                                    if (animIds[slot] == 1) {
                                        updateAnim(12, slot);
                                    }
                                }
                                if (animIds[slot] == 49) {
                                    softKeysShown = true;
                                }
                                damage <<= 1;
                            }
                            if (animIds[slot] == 42) {
                                updateAnim(54, slot);
                                beginAction(51);
                                hudX = beamLen[slot];
                                hudY = blockYs[slot];
                                mapRows = hudY / S_CELL;
                                facingRight = !chestOpen[slot];
                            }
                            if (animIds[slot] != 60) {
                                moved = true;
                                ammo -= damage;
                                if (ammo < 0) {
                                    ammo = 0;
                                }
                            }
                            facingLeft = !chestOpen[slot];
                        } else if (animIds[slot] == 45) {
                            updateAnim(51, slot);
                        }
                        if (animIds[slot] == 42) {
                            updateAnim(53, slot);
                        }
                    } else if (collisionFlags > 0 && !canHurtPlayer) {
                        collisionFlags = computeHitBox(processedX, processedY, slot + SLOT_FIRST, bossHitBox, chestOpen[slot], 0);
                        if (collisionFlags > 0 && animIds[slot] != 44) {
                            spawnEffect(bossHitBox[0], bossHitBox[1], 16 + (dirFlag & 3), 0, chestOpen[slot] ? 0 : 2);
                        }
                        collisionFlags = computeHitBox(processedX, processedY, slot + SLOT_FIRST, bossHitBox, chestOpen[slot], 3);
                        if (animIds[slot] != 44) {
                            spawnEntity(bossHitBox[0], bossHitBox[1], 2, chestOpen[slot], 0, true,
                                    jumpVelocities[gateTimer[slot]]);
                        } else {
                            spawnEntity(bossHitBox[0], bossHitBox[1], 4, chestOpen[slot], 0, true, -jumpVelocities[3]);
                        }
                    }

                    collisionFlags = computeHitBox(processedX, processedY, slot + SLOT_FIRST, bossHitBox, chestOpen[slot], 1);
                    if (collisionFlags > 0 && cameraMode != 51 && cameraMode != 89 && cameraMode != 89
                            && cameraMode != 113 && cameraMode != 112 && cameraMode != 49 && cameraMode != 118
                            && ammo > 0 && !frozen && !isAction
                            && overlapsBody(hudX - fireCooldown2, hudY - playerHeight, damageAmount, playerHeight,
                            bossHitBox[0], bossHitBox[1], bossHitBox[2], bossHitBox[3])) {
                        if (cameraMode == 92) {
                            facingRight = !facingRight;
                        }
                        blockFlags[slot] |= 1;
                        actedThisTurn = true;
                        if (hasFlag(Integer.MIN_VALUE, slot) && baseAlive) {
                            beginAction(50);
                            updateAnim(40, slot);
                            chestOpen[slot] = hudX > beamLen[slot];
                            facingRight = !chestOpen[slot];
                            hudX = beamLen[slot];
                        } else if (hasFlag(1073741824, slot) && baseAlive) {
                            chestOpen[slot] = hudX > beamLen[slot];
                            facingRight = !chestOpen[slot];
                            beginAction(49);
                            updateAnim(50, slot);
                            hudX = beamLen[slot];
                            facingRight = !chestOpen[slot];
                        } else if (baseAlive) {
                            beginAction(118);
                            chestOpen[slot] = !facingRight;
                        } else if (cameraMode != 108 && cameraMode != 109) {
                            beginAction(89);
                        } else {
                            beginAction(113);
                        }
                    }
                }
            }
        }
    }
}
