public final class GameScreen extends BaseCanvas {
    private static GameConfig config;
    public Sprite[] sprites;
    private int levelIndex;
    private int levelWidth;
    private int levelHeight;
    private static int frameCounter = 0;
    private String message;
    private int score = 0;
    private static int lastKey;
    private int screenHeight = 320;
    public static int gameState;
    private static int frameTime;
    private static int tickCount;
    private static int cameraX;
    private static int cameraY;
    public boolean active;
    private int hitBoxCount;
    private int[] scratchValues;
    private int[] pointBuffer = new int[2];
    private boolean scrollOn = false;
    private int offsetX;
    private int offsetY;
    private static int defaultRow = 35;
    private int[] markerX = new int[40];
    private int[] markerY = new int[40];
    public boolean hudDirty;
    private static int[] attackAnim;
    private int[] attackX = new int[15];
    private int[] attackY = new int[15];
    private int[] attackDamage = new int[15];
    private int[] attackFlags = new int[15];
    private int lastAttack = -1;
    private int[] overlayAnim = new int[20];
    private static int[] overlayX;
    private static int[] overlayY;
    private int[] overlayHalfHeight = new int[20];
    private int[] overlayHalfWidth = new int[20];
    private static int lastOverlay;
    private int[] decorAnim = new int[40];
    private int[] decorX = new int[40];
    private static int[] decorY;
    private int[] decorHalfHeight = new int[40];
    private int[] decorHalfWidth = new int[40];
    private static int lastDecor;
    private int dialogStart;
    private int dialogLine;
    private int dialogEnd;
    private boolean unlockTimerOn;
    private int unlockTimer;
    private boolean[] unlocked;
    private int[] enemyType = new int[15];
    private static int[] enemyX;
    private int[] enemyY = new int[15];
    private short[] enemyWidth = new short[15];
    private short[] enemyHeight = new short[15];
    private boolean[] enemyHitFromRight = new boolean[15];
    private static int[] enemyHealth;
    private static short[] enemyDrop;
    private int lastEnemy;
    private int lastObject = -1;
    private static int[] objectX;
    private int[] objectY;
    private static int[] objectWidth;
    private int[] objectHeight;
    private Sprite[] itemSprites;
    private static int[] projX;
    private static int[] projY;
    private static int[] projPrevX;
    private static int[] projPrevY;
    private static int[] projVelX;
    private static int[] projVelY;
    private static int[] projType;
    private static int[] projTimer;
    private static int[] projValue;
    private int lastProjectile = -1;
    private static int[] projTypeOffset;
    private static int[] projRestVelY;
    private static boolean[] weaponOwned;
    private int currentWeapon = 0;
    private boolean invulnerable;
    private static short[] playerHitBox;
    private int weaponLevel = 2;
    private int suitLevel = 1;
    private int playerX;
    private int playerY;
    private boolean bonusCollected;
    private boolean healed;
    private boolean knockLeft;
    private boolean hurt;
    private int playerHeight;
    private int health;
    private int maxHealth = 1024;
    private int aimOffsetX;
    private int edgeX = 0;
    private int edgeY = 0;
    private int otherEdgeX = 0;
    private int otherEdgeY = 0;
    private static String[] dialogLines;

    private void updateAttacks() {
        for (int slot = this.lastAttack; slot >= 0; slot--) {
            if (attackAnim[slot] >= 0) {
                if (!isVisible(attackAnim[slot] + 4)) {
                    // finished: move the last attack into this slot
                    int i = slot;
                    GameScreen screen = this;
                    moveAnimation(4 + screen.lastAttack, 4 + attackAnim[i]);
                    screen.attackFlags[i] = screen.attackFlags[screen.lastAttack];
                    screen.attackX[i] = screen.attackX[screen.lastAttack];
                    screen.attackY[i] = screen.attackY[screen.lastAttack];
                    screen.attackDamage[i] = screen.attackDamage[screen.lastAttack];
                    attackAnim[screen.lastAttack] = -1;
                    if (screen.lastAttack >= 0) {
                        screen.lastAttack--;
                    }
                } else {
                    int[] value = new int[2];
                    short[] hitBox = new short[5];
                    hitBoxCount = readTextLine(attackX[slot], attackY[slot], attackAnim[slot] + 4, hitBox, false, 0);
                    if (hitBoxCount > 0 && !invulnerable) {
                        if (rectsOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], playerHitBox[0], playerHitBox[1], playerHitBox[2], playerHitBox[3])
                                && !lineHitsBlock(hitBox[0], hitBox[1], playerX - aimOffsetX, playerY - (playerHeight >> 1), 1, value)) {
                            hudDirty = true;
                            if (attackDamage[slot] >= 0) {
                                if (attackDamage[slot] > 0) {
                                    health -= attackDamage[slot];
                                    hurt = true;
                                    knockLeft = playerX < hitBox[0] + (hitBox[2] >> 1);
                                }
                            } else {
                                // negative damage heals
                                health += attackDamage[slot];
                                healed = true;
                                beginAction(47);
                            }
                            if (health < 0) {
                                health = 0;
                            }
                        }
                        for (int obj = this.lastObject; obj >= 0; obj--) {
                            if (rectsOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], objectX[obj], objectY[obj] - objectHeight[obj], objectWidth[obj], objectHeight[obj])
                                    && !applyDamage(obj + 130, abs(attackDamage[slot]))) {
                                fireTurret(obj);
                            }
                        }
                        for (int enemy = this.lastEnemy; enemy >= 0; enemy--) {
                            if (enemyType[enemy] != 30 && enemyType[enemy] != 40 && enemyType[enemy] != 6 && enemyType[enemy] != 52 && enemyType[enemy] != 42
                                    && enemyType[enemy] != 54 && rectsOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], enemyX[enemy] - (enemyWidth[enemy] >> 1),
                                    enemyY[enemy] - enemyHeight[enemy], enemyWidth[enemy], enemyHeight[enemy])
                                    && !lineHitsBlock(attackX[slot], attackY[slot] - 11, enemyX[enemy], enemyY[enemy] - enemyHeight[enemy], 1, value) && enemyType[enemy] != 27) {
                                if (attackDamage[slot] > 0) {
                                    if (hasFlag(16384, enemy)) {
                                        enemyHealth[enemy] -= attackDamage[slot] >> 1;
                                    } else {
                                        enemyHealth[enemy] -= attackDamage[slot];
                                    }
                                    updateAnim(27, enemy);
                                    enemyHitFromRight[enemy] = enemyX[enemy] < attackX[slot];
                                } else {
                                    if (hasFlag(32768, enemy)) {
                                        enemyHealth[enemy] += attackDamage[slot] >> 1;
                                    } else {
                                        enemyHealth[enemy] += attackDamage[slot];
                                    }
                                    if (enemyHealth[enemy] >= 0) {
                                        updateAnim(15, enemy);
                                    } else {
                                        if ((enemyDrop[enemy] & 0xff) != 0) {
                                            spawnEntity(enemyX[enemy], enemyY[enemy] - (enemyHeight[enemy] >> 1), 5, false, (enemyDrop[enemy] & 0xff) - 2,
                                                    false, 0);
                                            enemyDrop[enemy] &= 0xff00;
                                        }
                                        updateAnim(32, enemy);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void selectNextWeapon() {
        currentWeapon++;
        hudDirty = true;
        if (currentWeapon >= 5) {
            currentWeapon = 0;
        }
        while (!weaponOwned[currentWeapon]) {
            currentWeapon++;
            if (currentWeapon >= 5) {
                currentWeapon = 0;
            }
        }
    }

    private void applyScrollAnimation() {
        int savedX = super.deltaX;
        int savedY = super.deltaY;
        isVisible(150);
        offsetX += super.deltaX;
        offsetY += super.deltaY;
        super.deltaX = savedX;
        super.deltaY = savedY;
    }

    private void updateProjectiles() {
        int[] value = new int[2];
        for (int slot = this.lastProjectile; slot >= 0; slot--) {
            int stepX = projVelX[slot] * frameTime;
            int stepY = projVelY[slot] * frameTime;
            projPrevX[slot] = projX[slot];
            projPrevY[slot] = projY[slot];
            projX[slot] += stepX;
            int moving;
            if ((moving = projType[slot] == 5 && projVelY[slot] < projRestVelY[5] ? 0 : 1) != 0) {
                projY[slot] += stepY;
            }
            if (projType[slot] == 3 || projType[slot] == 4 || projType[slot] == 5) {
                if (moving != 0) {
                    projVelY[slot] += 16 * frameTime >> 8;
                }
                projTimer[slot] -= frameTime;
                if (projTimer[slot] <= 0 && projType[slot] != 5) {
                    int power;
                    int effect;
                    if ((power = projValue[slot]) > 0) {
                        effect = 7;
                    } else {
                        effect = 4;
                    }
                    addEffect(projX[slot] >> 8, projY[slot] >> 8, effect, power, 0);
                    copySlot(slot);
                    return;
                }
            }
            if (!rectsOverlap(cameraX - 88, cameraY - 88, 416, 496, (projX[slot] >> 8) - projTypeOffset[projType[slot]], (projY[slot] >> 8) + projTypeOffset[projType[slot]], 1, 1)
                    && projType[slot] != 5) {
                copySlot(slot);
            } else if (!invulnerable && (projType[slot] == 2 || projType[slot] == 1 || projType[slot] == 5)
                    && overlapsBody(playerHitBox[0], playerHitBox[1], playerHitBox[2], playerHitBox[3], slot)) {
                if (projType[slot] == 5 && health > 0) {
                    // picked up an item
                    hudDirty = true;
                    switch (projValue[slot]) {
                        case 0:
                            health += maxHealth >> 2;
                            break;
                        case 1:
                            health += maxHealth >> 1;
                            break;
                        case 2:
                            health = maxHealth;
                            break;
                        case 3:
                            bonusCollected = true;
                            dialogStart = 133;
                            dialogLine = 133;
                            scrollOn = false;
                            gameState = 101;
                            setTarget(95, defaultRow, 80, 80);
                            dialogEnd = 135;
                            dialogLines = new String[2];
                            runScriptLine();
                            break;
                        case 4:
                            if (weaponLevel < 3 || !weaponOwned[1]) {
                                dialogStart = 216;
                                dialogLine = 216;
                                scrollOn = false;
                                gameState = 101;
                                setTarget(95, defaultRow, 80, 80);
                                dialogEnd = 217;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[1] = true;
                            currentWeapon = 1;
                            weaponLevel = 3;
                            break;
                        case 5:
                            if (!weaponOwned[2]) {
                                dialogStart = 217;
                                dialogLine = 217;
                                scrollOn = false;
                                gameState = 101;
                                setTarget(95, defaultRow, 80, 80);
                                dialogEnd = 218;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[2] = true;
                            currentWeapon = 2;
                            break;
                        case 6:
                            weaponOwned[2] = true;
                            currentWeapon = 2;
                            if (suitLevel < 2) {
                                dialogStart = 218;
                                dialogLine = 218;
                                scrollOn = false;
                                gameState = 101;
                                setTarget(95, defaultRow, 80, 80);
                                dialogEnd = 219;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            suitLevel = 2;
                            break;
                        case 7:
                            if (!weaponOwned[3]) {
                                dialogStart = 220;
                                dialogLine = 220;
                                scrollOn = false;
                                gameState = 101;
                                setTarget(95, defaultRow, 80, 80);
                                dialogEnd = 221;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[3] = true;
                            currentWeapon = 3;
                            break;
                        case 8:
                            if (!weaponOwned[4]) {
                                dialogStart = 219;
                                dialogLine = 219;
                                scrollOn = false;
                                gameState = 101;
                                setTarget(95, defaultRow, 80, 80);
                                dialogEnd = 220;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[4] = true;
                            currentWeapon = 4;
                            break;
                        default:
                            break;
                    }
                    if (health > maxHealth) {
                        health = maxHealth;
                    }
                } else {
                    health -= projValue[slot];
                    hudDirty = true;
                    knockLeft = projVelX[slot] < 0;
                    if (health < 0) {
                        health = 0;
                    }
                }
                copySlot(slot);
            } else if (lineHitsBlock(projX[slot] >> 8, projY[slot] >> 8, projPrevX[slot] >> 8, projPrevY[slot] >> 8, 1, value)) {
                switch (projType[slot]) {
                    case 1:
                    case 2:
                        addEffect(projX[slot] >> 8, projY[slot] >> 8, 10 + (tickCount & 3), 0, projVelX[slot] < 0 ? 2 : 0);
                        for (int obj = this.lastObject; obj >= 0; obj--) {
                            if (overlapsBody(objectX[obj], objectY[obj] - objectHeight[obj], objectWidth[obj], objectHeight[obj], slot) && !applyDamage(obj + 130, projValue[slot])) {
                                fireTurret(obj);
                            }
                        }
                        copySlot(slot);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        {
                            // bounce off the tile that was hit
                            int bounced = 0;
                            int[] verticalHit = new int[2];
                            int[] horizontalHit = new int[2];
                            int sideHit = 0;
                            int floorHit = 0;
                            if (projVelX[slot] < 0) {
                                edgeX = (value[0] + 1) * 22;
                                otherEdgeX = edgeX - 22;
                            } else {
                                edgeX = value[0] * 22;
                                otherEdgeX = edgeX + 22;
                            }
                            if (projVelY[slot] < 0) {
                                edgeY = (value[1] + 1) * 22;
                                otherEdgeY = edgeY - 22;
                            } else {
                                edgeY = value[1] * 22;
                                otherEdgeY = edgeY + 22;
                            }
                            computeLine(projX[slot] >> 8, projY[slot] >> 8, projPrevX[slot] >> 8, projPrevY[slot] >> 8, edgeX, edgeY, otherEdgeX, edgeY, horizontalHit);
                            computeLine(projX[slot] >> 8, projY[slot] >> 8, projPrevX[slot] >> 8, projPrevY[slot] >> 8, edgeX, edgeY, edgeX, otherEdgeY, verticalHit);
                            int dx1 = projPrevX[slot] - verticalHit[0];
                            int dy1 = projPrevY[slot] - verticalHit[1];
                            int distance = abs(isqrt(dx1 * dx1 + dy1 * dy1));
                            int dx2 = projPrevX[slot] - horizontalHit[0];
                            int dy2 = projPrevY[slot] - horizontalHit[1];
                            if (distance < abs(isqrt(dx2 * dx2 + dy2 * dy2)) || horizontalHit[1] < projPrevY[slot]) {
                                if (projVelX[slot] < 0) {
                                    if ((tileAt(value[0] + 1, value[1]) & 1) == 0) {
                                        sideHit = 1;
                                    }
                                } else if (projVelX[slot] > 0 && (tileAt(value[0] - 1, value[1]) & 1) == 0) {
                                    sideHit = 1;
                                }
                            }
                            if (sideHit == 0 && horizontalHit[0] != -10) {
                                if (projVelY[slot] < 0) {
                                    if ((tileAt(value[0], value[1] + 1) & 1) == 0) {
                                        floorHit = 1;
                                    }
                                } else if (projVelY[slot] >= 0 && (tileAt(value[0], value[1] - 1) & 1) == 0) {
                                    floorHit = 1;
                                }
                            }
                            if (projVelY[slot] < 0 && floorHit != 0) {
                                projVelY[slot] = -(projVelY[slot] >> 1);
                                bounced = 1;
                                projVelX[slot] = projVelX[slot] >> 2;
                                projY[slot] = value[1] * 22 + ((projY[slot] >> 8) - value[1] * 22) + 1 << 8;
                            } else if (projVelY[slot] > 0 && floorHit != 0) {
                                projVelY[slot] = -(projVelY[slot] >> 2);
                                projVelX[slot] = projVelX[slot] >> 1;
                                bounced = 1;
                                projY[slot] = value[1] * 22 - ((projY[slot] >> 8) - value[1] * 22) - 1 << 8;
                            }
                            if (projVelX[slot] < 0 && bounced == 0) {
                                projVelX[slot] = -(projVelX[slot] - (projVelX[slot] >> 2));
                                projX[slot] = (value[0] + 1) * 22 + ((value[0] + 1) * 22 - (projX[slot] >> 8)) + 1 << 8;
                            } else if (projVelX[slot] > 0 && bounced == 0) {
                                projVelX[slot] = -(projVelX[slot] - (projVelX[slot] >> 2));
                                projX[slot] = value[0] * 22 - ((projX[slot] >> 8) - value[0] * 22) - 1 << 8;
                            }
                            if (projType[slot] == 5) {
                                projVelX[slot] = 0;
                                projVelY[slot] = projRestVelY[5] - 1;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    // intersection of the line (i, i1)-(i2, i3) with the line (i4, i5)-(i6, i7), in 8.8 fixed point
    private void computeLine(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int[] result) {
        int slopeA = slope(i2, i3, i, i1);
        int slopeB = slope(i6, i7, i4, i5);
        int offsetA = (i1 << 8) - (i << 8) * slopeA;
        int offsetB = (i5 << 8) - (i4 << 8) * slopeB;
        if (slopeA - slopeB != 0) {
            result[0] = (offsetB - offsetA) / (slopeA - slopeB);
        } else {
            result[0] = offsetA - offsetB;
        }
        result[1] = slopeA * result[0] + offsetA;
    }

    private static int slope(int i, int i1, int i2, int i3) {
        if (i2 - i == 0) {
            return 1;
        }
        return ((i3 << 8) - (i1 << 8)) / (i2 - i);
    }

    // scans the 22-pixel tiles between both points; stores the first solid tile in cell
    private boolean lineHitsBlock(int i, int i1, int i2, int i3, int i4, int[] cell) {
        int startX = i / 22;
        int startY = i1 / 22;
        int endX = i2 / 22;
        int endY = i3 / 22;
        int stepX = startX < endX ? 1 : -1;
        int stepY = startY < endY ? 1 : -1;
        int stopX = endX + stepX;
        int stopY = endY + stepY;
        for (int x = startX; x != stopX; x += stepX) {
            for (int y = startY; y != stopY; y += stepY) {
                if ((tileAt(x, y) & 1) != 0) {
                    cell[0] = x;
                    cell[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean overlapsBody(int i, int i1, int i2, int i3, int index) {
        int width;
        int height;
        int left;
        int top;
        if (projType[index] == 5) {
            width = itemSprites[projValue[index]].width;
            height = itemSprites[projValue[index]].height;
            left = (projX[index] >> 8) - (width >> 1);
            top = (projY[index] >> 8) - height;
        } else {
            if (projVelX[index] < 0) {
                left = projX[index] >> 8;
                width = (projPrevX[index] >> 8) - (projX[index] >> 8);
            } else {
                left = projPrevX[index] >> 8;
                width = (projX[index] >> 8) - (projPrevX[index] >> 8);
            }
            if (projVelY[index] < 0) {
                top = projY[index] >> 8;
                height = (projPrevY[index] >> 8) - (projY[index] >> 8);
            } else {
                top = projPrevY[index] >> 8;
                height = (projY[index] >> 8) - (projPrevY[index] >> 8);
            }
        }
        if (rectsOverlap(i, i1, i2, i3, left, top, width, height)) {
            return true;
        }
        return false;
    }

    private void updateUnlockTimer() {
        if (unlocked == null) {
            return;
        }
        if (unlockTimerOn) {
            if (unlockTimer < 0) {
                unlockTimer = 2000;
            }
            unlockTimer -= frameTime;
            if (unlockTimer < 0) {
                for (int i = unlocked.length - 1; i >= 0; i--) {
                    unlocked[i] = true;
                }
            }
        }
    }

    private void updateOverlayEffects() {
        for (int i = lastOverlay + 19; i >= 19; i--) {
            int index = i - 19;
            if (overlayAnim[index] >= 0) {
                int screenX = overlayX[index] - cameraX;
                int screenY = overlayY[index] - cameraY;
                if (screenX + overlayHalfWidth[index] >= 0 && screenY + overlayHalfHeight[index] >= 0 && screenX - overlayHalfWidth[index] <= 240 && screenY - overlayHalfHeight[index] <= 320) {
                    if (!isVisible(i)) {
                        overlayAnim[index] = -1;
                    }
                    overlayX[index] += super.deltaX;
                    overlayY[index] += super.deltaY;
                }
            }
        }
    }

    private void updateDecorEffects() {
        for (int i = lastDecor + 59; i >= 59; i--) {
            int index = i - 59;
            if (decorAnim[index] >= 0) {
                int screenX = decorX[index] - cameraX;
                int screenY = decorY[index] - cameraY;
                if (screenX + decorHalfWidth[index] >= 0 && screenY + decorHalfHeight[index] >= 0 && screenX - decorHalfWidth[index] <= 240 && screenY - decorHalfHeight[index] <= 320) {
                    if (!isVisible(i)) {
                        decorAnim[index] = -1;
                    }
                    decorX[index] += super.deltaX;
                    decorY[index] += super.deltaY;
                }
            }
        }
    }
}
