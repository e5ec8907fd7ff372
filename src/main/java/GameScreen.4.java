import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: draws the splash, menus, message pages, the world with its
 * object layers, the letterbox bars and the HUD, depending on the screen state.
 */
public final class GameScreen extends BaseCanvas {
    private static InfoBox infoBox;
    public ImagePart[] fontSprites;
    public ImagePart[] uiSprites;
    private int state;
    // text ids of the menu entries
    private static int[] menuTextIds = {23, 24, 20, 22, 21, 19};
    private static int menuSelection = 0;
    private String message;
    private int loadProgress = 0;
    public static int lineHeight;
    private static int lineSpacing;
    public int screenWidth = 240;
    private int screenHeight = 320;
    private static int centerX;
    public static int centerY;
    public static int screenState;
    private int splashFrame = 0;
    private static int frameTime;
    private TileMap tileMap;
    private static int cameraX;
    private static int cameraY;
    public ImagePart[] splashSprites;
    private int pendingItems = 0;
    private static boolean splashAnimated = false;
    private static boolean splashLoaded = false;
    // bar heights in 8.8 fixed point
    public int topBar;
    private int bottomBar;
    public boolean barsMoving;
    private boolean pausedOverlay;
    public int topBarTarget;
    private int bottomBarTarget;
    public boolean active;
    private boolean failOverlay;
    private boolean timeoutOverlay;
    public boolean clearOverlay;
    private boolean fullRedraw;
    private Image splashImage;
    private boolean splashUseSprites = true;
    private boolean showSplashProgress = true;
    private static ImagePart[] hudSprites;
    private boolean markerEnabled = false;
    private int markerMode;
    private ImagePart[] markerSprites;
    private int markerOffsetX;
    private int markerOffsetY;
    private boolean finished = false;
    private static int minBarHeight = 35;
    boolean hideMessage = false;
    private static int blinkTimer = 0;
    public boolean hudVisible;
    private static int healthBarY = 7;
    private static int chargeBarX;
    private static int chargeBarY;
    private static int chargeBarWidth;
    private int viewTop = 0;
    private int viewBottom = 0;
    private static int chargeTime;
    private int lifeIconWidth = -1;
    public static int currentLevel;
    public static int tipCount;
    public boolean showPrompt;
    private ImagePart[] effectSprites;
    private static int[] effectFrames;
    private int[] effectX = new int[15];
    private int[] effectY = new int[15];
    private int[] effectFlags = new int[15];
    private int lastEffect = -1;
    private ImagePart[] propSprites;
    private int[] propState = new int[20];
    private static int[] propX;
    private int[] propY = new int[20];
    private int[] propHalfHeight = new int[20];
    private int[] propHalfWidth = new int[20];
    private static int lastProp;
    private ImagePart[] decorSprites;
    private int[] decorState = new int[20];
    private static int[] decorX;
    private static int[] decorY;
    private int[] decorHalfHeight = new int[20];
    private int[] decorHalfWidth = new int[20];
    private static int lastDecor;
    private ImagePart[] frontSprites;
    private int[] frontState = new int[40];
    private int[] frontX = new int[40];
    private static int[] frontY;
    private int[] frontHalfHeight = new int[40];
    private int[] frontHalfWidth = new int[40];
    private static int lastFront;
    private ImagePart[] itemSprites;
    private int[] itemState = new int[15];
    private int[] itemX = new int[15];
    private static int[] itemY;
    private int[] itemHalfHeight = new int[15];
    private int[] itemHalfWidth = new int[15];
    private static int lastItem;
    // remaining time in milliseconds
    private int timeLeft;
    private boolean timed;
    private boolean bonusRound;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHealth;
    private int[] enemyMaxHealth;
    private int[] enemyType;
    private int[] enemyHalfWidth;
    private int[] enemyHalfHeight;
    private ImagePart[] enemySprites;
    private ImagePart[] blockSprites;
    private int lastBlock = -1;
    private int[] blockState;
    private static int[] blockX;
    private int[] blockY;
    private static int[] blockHalfWidth;
    private int[] blockHalfHeight;
    private ImagePart[] doorSprites;
    private static int[] doorX;
    private int[] doorY = new int[1];
    private int[] doorHalfWidth = new int[1];
    private int[] doorHalfHeight = new int[1];
    private int lastDoor = -1;
    private ImagePart[] commonSprites;
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotType;
    private static int[] shotFrame;
    private int lastShot = -1;
    private static int[] chargeDuration;
    private static int[] lifeCounts;
    private int heroIndex = 0;
    private boolean playerBehind;
    private int targetIndex = -1;
    private int playerX;
    private int playerY;
    private boolean charging;
    private int playerHeight;
    private int health;
    private int maxHealth = 1024;
    private short[] boundsBuffer = new short[5];
    private static boolean facingRight;
    private static int playerAction;
    private static int actionTarget;
    private boolean canSkip;

    public final void render(Graphics graphics) {
        switch (screenState) {
            case 0:
                if (splashFrame > 0) {
                    if (!splashUseSprites) {
                        drawBackdrop(graphics);
                        graphics.drawImage(splashImage, 120, 160, 3);
                    } else {
                        drawBackdrop(graphics);
                        if (!splashAnimated) {
                            splashSprites[0].draw(graphics, 120, 0, 0);
                        } else {
                            drawFrame(graphics, splashSprites, 0, 120, centerY, 0);
                        }
                    }
                    if (!splashLoaded && splashFrame <= 14 && showSplashProgress) {
                        drawProgress(graphics, splashFrame, 14);
                        return;
                    }
                }
                break;
            case 1:
            case 80:
            case 109:
                if (!hideMessage && screenState != 1) {
                    infoBox.paint(graphics);
                }
                drawBars(graphics);
                if (screenState == 109 && topBar == topBarTarget && bottomBar == bottomBarTarget && !barsMoving) {
                    drawSoftKeys(graphics, 28, 29);
                }
                if (showPrompt && screenState == 80) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 28);
                    // blinking prompt line
                    if (blinkTimer % 10 > 5) {
                        drawText(graphics, getText(8), centerX, 5, 5);
                    }
                    if (++blinkTimer > 2000) {
                        blinkTimer = 0;
                        return;
                    }
                }
                break;
            case 8:
                drawBackdrop(graphics);
                graphics.translate(0, 20);
                drawPanel(graphics, false);
                graphics.translate(0, -20);
                drawBars(graphics);
                fullRedraw = true;
                drawSoftKeys(graphics, 28, 29);
                return;
            case 78:
                drawBackdrop(graphics);
                if (splashFrame != 0 && splashFrame != 1) {
                    if (splashFrame == 2) {
                        for (int i = 0; i < menuTextIds.length; i++) {
                            drawText(graphics, getText(menuTextIds[i]), screenWidth >> 1,
                                    (301 - 4 * menuTextIds.length * lineSpacing >> 1) + lineSpacing * (4 * (i + 1) - 3), 17);
                            if (menuSelection == i) {
                                commonSprites[4].draw(graphics, (screenWidth >> 1) - 59,
                                        (301 - 4 * menuTextIds.length * lineSpacing >> 1) + lineSpacing * (4 * (i + 1) - 3) + 20, 0);
                            }
                        }
                        drawSoftKeys(graphics, 27, -1);
                        return;
                    }
                    break;
                }
                graphics.setColor(16777215);
                graphics.drawString("...", (screenWidth >> 1) - 6, (screenHeight >> 1) - 6, 0);
                return;
            case 79:
                return;
            case 99:
            case 100:
            case 101:
            case 102:
            case 105:
            case 108:
                {
                    if (screenState == 100 && topBar <= 0 && !fullRedraw && !hudVisible) {
                        clearArea(graphics, 0, viewTop, 240, 320 - viewTop - viewBottom);
                    } else {
                        fullRedraw = true;
                        hudVisible = true;
                        fillBackground(graphics);
                    }
                    graphics.translate(0, viewTop);
                    tileMap.paint(graphics);
                    graphics.translate(0, -viewTop);
                    // world coordinates from here on
                    graphics.translate(-cameraX, -(cameraY - viewTop));
                    for (int index = lastDecor; index >= 0; index--) {
                        if (decorState[index] >= 0) {
                            int worldX = decorX[index];
                            int worldY = decorY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + decorHalfWidth[index] >= 0 && screenY + decorHalfHeight[index] >= 0
                                    && screenX - decorHalfWidth[index] <= 240
                                    && screenY - decorHalfHeight[index] <= 320) {
                                drawFrame(graphics, decorSprites, index + 19, worldX, worldY, 0);
                            }
                        }
                    }
                    for (int index = lastItem; index >= 0; index--) {
                        if (itemState[index] >= 0) {
                            int worldX = itemX[index];
                            int worldY = itemY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + itemHalfWidth[index] >= 0 && screenY + itemHalfHeight[index] >= 0
                                    && screenX - itemHalfWidth[index] <= 240
                                    && screenY - itemHalfHeight[index] <= 320) {
                                drawFrame(graphics, itemSprites, index + 99, worldX, worldY, 0);
                            }
                        }
                    }
                    for (int index = lastProp; index >= 0; index--) {
                        if (propState[index] >= 0) {
                            int worldX = propX[index];
                            int worldY = propY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + propHalfWidth[index] >= 0 && screenY + propHalfHeight[index] >= 0
                                    && screenX - propHalfWidth[index] <= 240
                                    && screenY - propHalfHeight[index] <= 320) {
                                drawFrame(graphics, propSprites, index + 39, worldX, worldY, 0);
                            }
                        }
                    }
                    for (int index = lastBlock; index >= 0; index--) {
                        if (blockState[index] >= 0) {
                            int worldX = blockX[index];
                            int worldY = blockY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + (blockHalfWidth[index] << 1) >= 0 && screenY + blockHalfHeight[index] >= 0
                                    && screenX - blockHalfWidth[index] <= 240
                                    && screenY - blockHalfHeight[index] <= 320) {
                                drawFrame(graphics, blockSprites, index + 130, worldX, worldY, 0);
                            }
                        }
                    }
                    if (enemyType != null) {
                        for (int index = enemyType.length - 1; index >= 0; index--) {
                            int worldX = enemyX[index];
                            int worldY = enemyY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + enemyHalfWidth[index] >= 0 && screenY + enemyHalfHeight[index] >= 0
                                    && screenX - enemyHalfWidth[index] <= 240
                                    && screenY - enemyHalfHeight[index] <= 320) {
                                drawFrame(graphics, enemySprites, index + 160, worldX, worldY, 0);
                                // health bar above the enemy, 24 pixels at full health
                                graphics.setColor(255, 0, 0);
                                computeBounds(worldX, worldY, index + 160, boundsBuffer, true, 0);
                                int barWidth = (enemyHealth[index] << 8) / enemyMaxHealth[index] * 24 >> 8;
                                graphics.fillRect(boundsBuffer[0] + (boundsBuffer[2] >> 1) - (barWidth >> 1),
                                        boundsBuffer[1] - 7, barWidth, 2);
                            }
                        }
                    }
                    for (int index = lastDoor; index >= 0; index--) {
                        int worldX = doorX[index];
                        int worldY = doorY[index];
                        int screenX = worldX - cameraX;
                        int screenY = worldY - cameraY;
                        if (screenX + doorHalfWidth[index] >= 0 && screenY + doorHalfHeight[index] >= 0
                                && screenX - doorHalfWidth[index] <= 240 && screenY - doorHalfHeight[index] <= 320) {
                            drawFrame(graphics, doorSprites, index + 129, worldX, worldY, 0);
                        }
                    }
                    if (!playerBehind && playerAction != 52 && playerAction != 51) {
                        drawPlayerLayer(graphics);
                        drawEnemyLayer(graphics);
                    } else {
                        drawEnemyLayer(graphics);
                        drawPlayerLayer(graphics);
                    }
                    for (int index = lastShot; index >= 0; index--) {
                        // shot positions are 8.8 fixed point
                        int worldX = shotX[index] >> 8;
                        int worldY = shotY[index] >> 8;
                        int screenX = worldX - cameraX;
                        int screenY = worldY - cameraY;
                        if (screenX + commonSprites[shotType[index]].width >= 0
                                && screenY + commonSprites[shotType[index]].height >= 0
                                && screenX - commonSprites[shotType[index]].width <= 240
                                && screenY - commonSprites[shotType[index]].height <= 320) {
                            switch (shotType[index]) {
                                case 1:
                                    commonSprites[10].draw(graphics, worldX, worldY, 0);
                                    break;
                                case 2:
                                    commonSprites[9].draw(graphics, worldX, worldY, 0);
                                    break;
                                case 3:
                                case 4:
                                    commonSprites[12].draw(graphics, worldX, worldY, 0);
                                    break;
                                case 5:
                                    commonSprites[shotFrame[index]].draw(graphics, worldX, worldY, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    for (int index = lastEffect; index >= 0; index--) {
                        if (effectFrames[index] >= 0) {
                            drawFrame(graphics, effectSprites, effectFrames[index] + 4, effectX[index], effectY[index],
                                    effectFlags[index]);
                        }
                    }
                    for (int index = lastFront; index >= 0; index--) {
                        if (frontState[index] >= 0) {
                            int worldX = frontX[index];
                            int worldY = frontY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + frontHalfWidth[index] >= 0 && screenY + frontHalfHeight[index] >= 0
                                    && screenX - frontHalfWidth[index] <= 240
                                    && screenY - frontHalfHeight[index] <= 320) {
                                drawFrame(graphics, frontSprites, index + 59, worldX, worldY, 0);
                            }
                        }
                    }
                    graphics.translate(cameraX, cameraY - viewTop);
                    if (screenState == 100 || screenState == 99) {
                        if (markerEnabled && (markerMode == 1 && facingRight || markerMode == 2 && !facingRight || markerMode == 0)
                                && isVisible(playerX, playerY, cameraX, cameraY, screenWidth, screenHeight)
                                || targetIndex >= 0 && !playerBehind || actionTarget >= 0 && playerAction == 80) {
                            graphics.translate(-cameraX, -(cameraY - viewTop));
                            drawFrame(graphics, markerSprites, 150, playerX + markerOffsetX,
                                    playerY - playerHeight - (playerHeight >> 2) + markerOffsetY, 0);
                            graphics.translate(cameraX, cameraY - viewTop);
                        }
                        if (timed) {
                            int seconds;
                            int minutes = (seconds = timeLeft / 1000) / 60;
                            int restSeconds = seconds % 60;
                            drawFrame(graphics, hudSprites, 156, 120, 0, 0);
                            if (timeLeft < 5000) {
                                advanceAnimation(156, frameTime);
                            }
                            short[] bounds = new short[8];
                            getFrameBounds(bounds, 156, 0, 0);
                            drawText(graphics,
                                    new StringBuffer().append(minutes).append(":")
                                    .append(restSeconds < 10 ? new StringBuffer().append("0").append(restSeconds).toString()
                                    : new StringBuffer().append("").append(restSeconds).toString()).toString(),
                                    bounds[0] + 120, bounds[1], 1);
                        }
                    }
                    if (screenState != 101) {
                        drawHud(graphics);
                    }
                    drawBars(graphics);
                    if (screenState == 101 && topBar >= topBarTarget && !finished) {
                        drawPanel(graphics, false);
                    }
                    switch (screenState) {
                        case 99:
                        case 100:
                            fullRedraw = false;
                            return;
                        case 101:
                            if (canSkip) {
                                drawSoftKeys(graphics, 87, 94);
                                return;
                            }
                            drawSoftKeys(graphics, -1, -1);
                            return;
                        case 102:
                            if (topBar == topBarTarget && !barsMoving) {
                                infoBox.paint(graphics);
                                if (infoBox.visible) {
                                    if (infoBox.page != 25) {
                                        drawSoftKeys(graphics, 0, 96);
                                        return;
                                    }
                                    drawSoftKeys(graphics, 28, 29);
                                    return;
                                }
                            }
                            return;
                        case 105:
                            drawSoftKeys(graphics, -1, 94);
                            return;
                        default:
                            return;
                    }
                }
            case 107:
                if (super.fadingIn) {
                    if (topBar <= minBarHeight << 8) {
                        super.fadingIn = false;
                    }
                    drawBackdrop(graphics);
                } else if (needsRedraw()) {
                    drawBackdrop(graphics);
                    drawPanel(graphics, true);
                }
                drawBars(graphics);
                if (screenState == 107 && topBar <= minBarHeight << 8) {
                    if (!finished) {
                        drawSoftKeys(graphics, -1, 2);
                        return;
                    }
                    if (pendingItems > 0) {
                        drawSoftKeys(graphics, 87, -1);
                        return;
                    }
                    drawSoftKeys(graphics, 87, 45);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawBars(Graphics graphics) {
        int top = topBar >> 8;
        int bottom = bottomBar >> 8;
        if (top > 0) {
            if ((!barsMoving || pausedOverlay || failOverlay || clearOverlay || timeoutOverlay)
                    && (screenState == 108 || screenState == 1 || screenState == 109)) {
                graphics.setColor(0);
                graphics.fillRect(0, top + 1, 240, 320 - (bottom << 1) - 1);
                if (screenState == 108) {
                    if (bonusRound) {
                        drawText(graphics, getText(80), centerX, centerY + lineSpacing + (lineHeight >> 3), 33);
                    } else if (timed) {
                        drawText(graphics, getText(104), centerX, centerY + lineSpacing + (lineHeight >> 3), 33);
                    } else if (health <= 0) {
                        drawText(graphics, getText(86), centerX, centerY + lineSpacing + (lineHeight >> 3), 33);
                    }
                } else if (screenState == 1) {
                    setFont(fontSprites);
                    drawText(graphics, getText(54 + currentLevel), centerX, centerY - lineSpacing, 33);
                    drawText(graphics, getText(39), centerX, centerY + lineSpacing, 33);
                    drawProgress(graphics, loadProgress, 11);
                }
            }
            graphics.setColor(855564);
            graphics.fillRect(0, 0, 240, top);
            graphics.setColor(11185580);
            graphics.drawLine(0, top - 1, 240, top - 1);
            graphics.setColor(5002839);
            graphics.drawLine(0, top, 240, top);
            graphics.drawLine(0, top - 1, 240, top - 1);
            graphics.setColor(855564);
            graphics.fillRect(0, 320 - bottom, 240, bottom);
            graphics.setColor(11185580);
            graphics.drawLine(0, 320 - bottom, 240, 320 - bottom);
            graphics.setColor(5002839);
            graphics.drawLine(0, 320 - bottom + 1, 240, 320 - bottom + 1);
            if (!barsMoving && screenState == 108) {
                drawSoftKeys(graphics, 95, 45);
            }
        }
        if (screenState == 80) {
            switch (infoBox.page) {
                case 0:
                case 1:
                    if (!barsMoving) {
                        drawSoftKeys(graphics, 0, 1);
                        return;
                    }
                    break;
                case 8:
                    if (tipCount >= InfoBox.pageCount - infoBox.page + 1) {
                        drawSoftKeys(graphics, 93, 2);
                        return;
                    }
                    drawSoftKeys(graphics, 73, 2);
                    return;
                case 25:
                    drawSoftKeys(graphics, 28, 29);
                    return;
                case 27:
                    drawSoftKeys(graphics, 28, 29);
                    return;
                default:
                    drawSoftKeys(graphics, 0, 2);
                    break;
            }
        }
    }

    private void drawHud(Graphics graphics) {
        if (hudVisible) {
            fillBackground(graphics);
            // bottom frame: left and right corners, tiled middle
            drawFramePart(graphics, hudSprites, 12289, 4, 0, 320, 0);
            drawFramePart(graphics, hudSprites, 12289, 5, 240, 320, 0);
            int[] rect = new int[4];
            getFramePartBounds(hudSprites, 12289, 4, 0, rect);
            int leftWidth = rect[2];
            getFramePartBounds(hudSprites, 12289, 6, 0, rect);
            int middleWidth = rect[2];
            getFramePartBounds(hudSprites, 12289, 5, 0, rect);
            int rightStart = 240 - rect[2];
            for (int x = leftWidth; x < rightStart; x += middleWidth) {
                drawFramePart(graphics, hudSprites, 12289, 6, x, 320, 0);
            }
            drawFramePart(graphics, hudSprites, 12289, 5, 240, 320, 0);
            // top frame
            getFramePartBounds(hudSprites, 12289, 0, 0, rect);
            int topTileWidth = rect[2];
            for (int x = 0; x < 240; x += topTileWidth) {
                drawFramePart(graphics, hudSprites, 12289, 0, x, 0, 0);
            }
            getFramePartBounds(hudSprites, 12289, 1, 0, rect);
            int barStart = rect[0] + rect[2];
            drawFramePart(graphics, hudSprites, 12289, 1, 0, 0, 0);
            getFramePartBounds(hudSprites, 12289, 2, 0, rect);
            int barTileWidth = rect[2];
            int barEnd;
            for (barEnd = barStart; barEnd < 240 - barTileWidth; barEnd += barTileWidth) {
                drawFramePart(graphics, hudSprites, 12289, 2, barEnd, 0, 0);
            }
            drawFramePart(graphics, hudSprites, 12289, 3, barEnd, 0, 0);
            // health bar, fading from red to green
            int barLength = barEnd - barStart;
            int green = health * 50 >> 8;
            int healthWidth = (health << 8) / maxHealth * barLength >> 8;
            graphics.setColor(255 - green, green, 0);
            graphics.fillRect(barStart, healthBarY, healthWidth, 2);
            drawFramePart(graphics, hudSprites, 12289, 7, 120, 320, 0);
            if (lifeIconWidth <= 0) {
                getFramePartBounds(hudSprites, 12289, 7, 0, rect);
                lifeIconWidth = rect[2];
            }
            if (charging) {
                drawFrame(graphics, hudSprites, 155, 320, 0, 0);
            } else {
                for (int life = 0; life < lifeCounts[heroIndex]; life += 2) {
                    hudSprites[7].draw(graphics, 120 - (lifeIconWidth >> 1) + life * hudSprites[7].width, 320, 0);
                }
                for (int life = 1; life < lifeCounts[heroIndex]; life += 2) {
                    hudSprites[7].draw(graphics, 120 - (lifeIconWidth >> 1) + life * hudSprites[7].width, 319, 0);
                }
            }
            hudSprites[2 + heroIndex].draw(graphics, 0, 320, 0);
            hudSprites[1].draw(graphics, 240, 320, 0);
            if (charging) {
                if (screenState != 102) {
                    chargeTime += frameTime;
                    advanceAnimation(155, frameTime);
                }
                drawFrame(graphics, hudSprites, 155, 120, 320, 0);
                int chargeWidth = (chargeTime << 8) / chargeDuration[heroIndex] * chargeBarWidth >> 8;
                graphics.setColor(255, 10, 15);
                graphics.fillRect(chargeBarX, chargeBarY, chargeWidth, 2);
                return;
            }
            chargeTime = 0;
        }
    }
}
