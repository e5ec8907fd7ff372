/**
 * Main game screen: enemies, destructible turrets, bosses and the player.
 */
public final class GameScreen extends BaseCanvas {
    private static GameData gameData;
    public Actor[] actors;
    private String statusText;
    private static int bitmapCount;
    private int pendingSpawn = 0;
    private static int animTick;
    private static int spawnTriggerX;
    private static int frameCounter;
    private static int cameraX;
    private static int cameraY;
    public boolean deathSequence;
    public boolean terrainSpawned;
    private int[] suspendTimers;
    private int[] position = new int[2];
    private int[] wallHitState = new int[40];
    private int[] spriteDurations = new int[40];
    public boolean isPlayerHit;

    // ═══ Enemy slots (sprites 39 and up) ═══
    private int[] enemyState = new int[20];
    private static int[] enemyX;
    private int[] enemyY = new int[20];
    private static int[] enemyBoxX;
    private int[] enemyBoxY = new int[20];
    private int[] enemyBoxH = new int[20];
    private int[] enemyBoxW = new int[20];
    private int[] enemyDamage = new int[20];
    private short[] enemyHitBox = new short[10];
    private boolean[] enemyActive = new boolean[20];
    private static int lastEnemyIndex;

    // ═══ Bosses (sprites 160 and up) ═══
    private static short[] bossHitBox;
    private int[] bossX;
    private int[] bossSavedX;
    private int[] bossY;
    private int[] bossSavedY;
    private int[] bossHealth;
    private int[] bossSavedHealth;
    private int[] bossState;
    private int[] bossSavedState;

    // ═══ Turrets (sprites 130 and up) ═══
    private int lastTurretIndex = -1;
    private int[] turretState;
    private int[] turretCol;
    private static int[] turretRow;
    private static int[] turretX;
    private int[] turretY;
    private int[] turretDrop;
    private static int[] turretW;
    private int[] turretH;
    private byte[] turretCols;
    private byte[] turretRows;

    // ═══ Target (sprite 129) ═══
    private int[] targetSavedAnim = new int[1];
    private static int[] targetX;
    private int[] targetY = new int[1];
    private static int[] targetSavedX;
    private int[] targetSavedY = new int[1];

    // ═══ Player bullets (fixed-point positions) ═══
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletVelX;
    private static int[] bulletType;
    private static int[] bulletDamage;
    private static boolean[] bulletHit;
    private int lastBulletIndex = -1;
    private static int[] jumpVelocities;

    // ═══ Player ═══
    private static short[] playerBox;
    private int shipScreenX;
    private int shipScreenY;
    private static int bossPhase;
    private static int shipWidth;
    private int shipHeight;
    private int playerEnergy;
    private short[] spriteBox = new short[5];
    private boolean playerActive;
    private int shipOffsetX;
    private int currentAction = -1;

    private void updateEnemies() {
        for (int idx = lastEnemyIndex + 39; idx >= 39; idx--) {
            int bufIdx = idx - 39;
            // Skip empty slots
            if (enemyState[bufIdx] >= 0) {
                boolean offScreen = !isVisible(idx);

                // ═══ Reclaim slot by moving the last enemy into it ═══
                if (offScreen && enemyActive[bufIdx]) {
                    enemyState[bufIdx] = -1;
                    if (enemyState[lastEnemyIndex] >= 0) {
                        copySprite(lastEnemyIndex + 39, bufIdx + 39);
                    }
                    enemyState[bufIdx] = enemyState[lastEnemyIndex];
                    enemyX[bufIdx] = enemyX[lastEnemyIndex];
                    enemyY[bufIdx] = enemyY[lastEnemyIndex];
                    enemyBoxW[bufIdx] = enemyBoxW[lastEnemyIndex];
                    enemyBoxH[bufIdx] = enemyBoxH[lastEnemyIndex];
                    enemyBoxX[bufIdx] = enemyBoxX[lastEnemyIndex];
                    enemyBoxY[bufIdx] = enemyBoxY[lastEnemyIndex];
                    enemyDamage[bufIdx] = enemyDamage[lastEnemyIndex];
                    enemyActive[bufIdx] = enemyActive[lastEnemyIndex];

                    // Clear the donor slot
                    enemyState[lastEnemyIndex] = -1;

                    if (lastEnemyIndex > 0) {
                        lastEnemyIndex--;
                    }
                }
                // ═══ Advance to the next animation state ═══
                else if (offScreen && ((enemyState[bufIdx] >= 0 && enemyState[bufIdx] < 34)
                        || (enemyState[bufIdx] >= 36 && enemyState[bufIdx] <= 66))) {
                    enemyState[bufIdx]++;
                    setSpriteAnim(idx, 5121, enemyState[bufIdx]);

                    // Refresh the bounding box
                    getSpriteBox(spriteBox, idx, 0, 0);
                    enemyBoxX[bufIdx] = spriteBox[0] + enemyX[bufIdx];
                    enemyBoxY[bufIdx] = spriteBox[1] + enemyY[bufIdx];
                    enemyBoxW[bufIdx] = spriteBox[2];
                    enemyBoxH[bufIdx] = spriteBox[3];
                }
                // ═══ Even state touching the player: advance state ═══
                else if ((enemyState[bufIdx] & 1) == 0 && rectsOverlap(enemyBoxX[bufIdx], enemyBoxY[bufIdx], enemyBoxW[bufIdx],
                        enemyBoxH[bufIdx], shipScreenX - shipOffsetX, shipScreenY - shipHeight, shipWidth, shipHeight)) {
                    enemyState[bufIdx]++;
                    setSpriteAnim(idx, 5121, enemyState[bufIdx]);
                }

                // ═══ Effect box, only near the camera ═══
                getAnimationFrames(enemyX[bufIdx], enemyY[bufIdx], idx, enemyHitBox, true, 5);

                if (enemyHitBox[2] >= 0 && rectsOverlap(cameraX - 88, cameraY - 88, 416, 496,
                        enemyX[bufIdx] - enemyBoxW[bufIdx], enemyY[bufIdx] - enemyBoxH[bufIdx],
                        enemyBoxW[bufIdx], enemyBoxH[bufIdx])) {
                    addEffect(enemyHitBox[0], enemyHitBox[1], enemyHitBox[2], 0, 0);
                }

                // ═══ Attack box against the player ═══
                int collision = getAnimationFrames(enemyX[bufIdx], enemyY[bufIdx], idx, enemyHitBox, true, 1);

                if (collision > 0 && rectsOverlap(enemyHitBox[0], enemyHitBox[1], enemyHitBox[2], enemyHitBox[3],
                        playerBox[0], playerBox[1], playerBox[2], playerBox[3])) {
                    playerEnergy -= enemyDamage[bufIdx];
                    if (playerEnergy < 0) {
                        playerEnergy = 0;
                    }
                    isPlayerHit = true;
                }

                // ═══ Spawn box ═══
                int damageSource = getAnimationFrames(enemyX[bufIdx], enemyY[bufIdx], idx, enemyHitBox, true, 2);
                if (damageSource > 0) {
                    spawnEntity(enemyHitBox[0], enemyHitBox[1], 0x01, false, 0, true, jumpVelocities[jumpVelocities.length - 1]);
                }

                // Follow the scroll
                enemyX[bufIdx] += super.scrollDx;
                enemyY[bufIdx] += super.scrollDy;
            }
        }
    }

    private void updateTurrets() {
        for (int i = lastTurretIndex; i >= 0; i--) {

            // Skip turrets outside the screen
            int dx = turretX[i] - cameraX;
            int dy = turretY[i] - cameraY;

            boolean offScreen = (dx + turretW[i] < 0) || (dy + turretH[i] < 0)
                    || (dx - turretW[i] > 240) || (dy - turretH[i] > 320);

            if (offScreen) {
                continue;
            }

            if ((turretState[i] & 1) == 0) {
                // Intact turret: destroyed by the player's attack
                if (spriteBox[2] != 0 && currentAction == 33
                        && rectsOverlap(spriteBox[0], spriteBox[1], spriteBox[2], spriteBox[3], turretX[i], turretY[i] - turretH[i], turretW[i], turretH[i])) {
                    if (updateSprite(i + 130, 5)) {
                        // Still active — do nothing
                    } else {
                        fireTurret(i);
                    }
                }
            } else {
                updateSprite(i + 130, animTick);
            }
        }
    }

    /**
     * Destroys a turret: spawns an effect, clears its tiles, drops its item
     * and advances its state.
     */
    private void fireTurret(int turretIndex) {
        int animType;
        if (turretState[turretIndex] == 4 || turretState[turretIndex] == 8) {
            animType = 1;
        } else if (turretState[turretIndex] == 6) {
            animType = 0;
        } else if (turretState[turretIndex] == 0) {
            animType = 3;
        } else {
            animType = 2;
        }

        addEffect(turretX[turretIndex], turretY[turretIndex], animType, 0, 0);

        for (int row = 1; row <= turretRows[turretIndex]; row++) {
            for (int col = 0; col < turretCols[turretIndex]; col++) {
                // Clear collision bits for turret tiles
                clearTileBits(turretCol[turretIndex] + col, turretRow[turretIndex] - row, 1);
            }
        }

        turretState[turretIndex]++;
        if (turretDrop[turretIndex] > 0) {
            spawnEntity(turretX[turretIndex] + (turretW[turretIndex] >> 1),
                    turretY[turretIndex] - turretH[turretIndex], 0x05, false, turretDrop[turretIndex], false, 0);
        }

        setSpriteAnim(turretIndex + 130, 0x0C00, turretState[turretIndex]);

        drawTiles(turretIndex, 2);
        moveSlot(turretIndex);
    }

    /**
     * Restores the bosses and the target sprite from their saved state.
     */
    private void restoreBossState() {
        if (bossState != null) {
            for (int i = bossState.length - 1; i >= 0; i--) {
                bossX[i] = bossSavedX[i];
                bossY[i] = bossSavedY[i];
                bossHealth[i] = bossSavedHealth[i];
                bossState[i] = bossSavedState[i];

                setSpriteAnim(i + 160, 0x1800, bossState[i]);
            }
        }

        targetX[0] = targetSavedX[0];
        targetY[0] = targetSavedY[0];

        setSpriteAnim(129, 0x1801, targetSavedAnim[0]);
    }

    private void updateBoss() {
        for (int i = bossState.length - 1; i >= 0 && bossPhase >= 0; i--) {

            updateSprite(i + 160, animTick);

            // Follow the scroll
            bossX[i] += super.scrollDx;
            bossY[i] += super.scrollDy;

            // A. Effect box
            getAnimationFrames(bossX[i], bossY[i], i + 160, bossHitBox, true, 5);

            if (bossHitBox[2] >= 0) {
                addEffect(bossHitBox[0], bossHitBox[1], bossHitBox[2], 0, 0);
            }

            // B. Attack box
            int attack = getAnimationFrames(bossX[i], bossY[i], i + 160, bossHitBox, true, 0x01);

            if (attack > 0) {
                spawnEntity(bossHitBox[0], bossHitBox[1], 0x02, false, 0x07, true, jumpVelocities[5]);
            }

            // C. Vulnerable box against the player's bullets
            int vulnerable = getAnimationFrames(bossX[i], bossY[i], i + 160, bossHitBox, true, 0);

            if (vulnerable > 0) {
                for (int idx = lastBulletIndex; idx >= 0; idx--) {
                    if (bossX[i] - shipScreenX < 240 && bulletType[idx] != 3 && !bulletHit[idx] && bulletType[idx] != 4
                            && bulletType[idx] != 5 && overlapsBody(bossHitBox[0], bossHitBox[1], bossHitBox[2],
                            bossHitBox[3], idx)) {
                        bossHealth[i] -= bulletDamage[idx];

                        addEffect(bulletX[idx] >> 8, bulletY[idx] >> 8, 0x0A + (frameCounter & 0x03), 0,
                                bulletVelX[idx] < 0 ? 0x02 : 0x00);

                        copySlot(idx);

                        // Defeated: move to the odd state once
                        if ((bossHealth[i] <= 0) && ((bossState[i] & 0x01) != 0x01)) {
                            bossState[i]++;
                            setSpriteAnim(i + 160, 0x1800, bossState[i]);
                        }
                    }
                }
            }

            // D. Boss reaching the target ends the round
            getAnimationFrames(targetX[0], targetY[0], 129, spriteBox, true, 2);

            if (rectsOverlap(bossHitBox[0], bossHitBox[1], bossHitBox[2], bossHitBox[3], spriteBox[0], spriteBox[1],
                    spriteBox[2], spriteBox[3]) && (bossState[i] != 0x02)) {
                bossState[i] += 0x02;
                setSpriteAnim(i + 160, 0x1800, bossState[i]);
                setSpriteAnim(129, 0x1801, 1);

                beginAction(123);

                playerEnergy = 0;
                playerActive = false;
            }
        }
    }

}
