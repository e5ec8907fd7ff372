import javax.microedition.lcdui.Graphics;

/**
 * The menu pages drawn over the game: a page is a list of entries in a panel that opens with
 * the animation of slot 0. Pages: 0 the main menu of the demo, 1 the main menu, 8 the level
 * choice, 23 help with its tips, 25 exit yes/no, 27 the demo's offer to buy the game (yes/no),
 * 29 the pause menu.
 */
public final class GameConfig {

    static final int T_PLAY = 3;
    static final int T_LEVELS = 4;
    static final int T_SOUND_ON = 5;
    static final int T_SOUND_OFF = 6;
    static final int T_HELP = 7;
    static final int T_ABOUT = 9;
    static final int T_EXIT = 10;
    static final int T_BUY = 11;
    static final int T_MORE = 12;
    static final int T_RESUME = 13;
    static final int T_QUIT = 14;
    static final int T_EXIT_ASK = 15;
    static final int T_BUY_ASK = 16;
    static final int T_LEVELS_TITLE = 17;
    static final int T_MENU_TITLE = 18;
    static final int T_PAUSED = 25;
    static final int T_CONTROLS = 26;
    static final int T_FIRST_TIP = 30;
    static final int LEVELS = 12;

    /**
     * The hide bits in flags follow these positions: BUY is bit 2 and MORE bit 6, so reordering
     * moves which entry each bit hides.
     */
    private static final int[] MAIN = {T_PLAY, T_LEVELS, T_BUY, T_SOUND_ON, T_HELP, T_ABOUT, T_MORE, T_EXIT};
    private static final int[] PAUSE = {T_RESUME, T_SOUND_ON, T_HELP, T_QUIT};
    /** The level names, and the help page: controls, then the tips' titles. */
    private static final int[] LEVEL_LIST = {54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65};
    private static final int[] HELP = {T_CONTROLS, 46, 47, 48, 49, 50, 51};
    /**
     * Pages 25 and 27 have no entries; handleHeld ignores them and choose handles them by page.
     */
    private static final int[] ASK = {};

    /** The page to show; the menu opens it when it differs from the page shown. */
    static int pendingScreen;
    /** Per page, the entries it hides (bit n hides entry n). */
    static int[] flags = new int[30];
    /** The panel's rectangle x, y, w, h: the body box of slot 0's frame. */
    static short[] frameTable = new short[5];
    /** How many entries the panel shows at once. */
    static int lives;
    /** 1: the demo offers the full game when the menu comes back. */
    static int phase;
    /** The offer (page 27) leads back to the main menu; otherwise the game ends after it. */
    static boolean resumeFlag;
    /** The menu's record must be written. */
    static boolean saveNeeded;
    /** Levels that the campaign passes over. */
    static int[] skipLevels = new int[0];
    /** On the level choice: the page number of the entry under the cursor (page + level - 1). */
    static int pageCount;
    private static boolean loaded;

    /** The page shown. */
    int page = -1;
    /** The panel has opened. */
    boolean finished;
    /** The game was resumed from the pause menu. */
    boolean resumeSet;

    private final GameScreen screen;
    private int shownPage = -1;
    private int cursor;
    private int first;
    private int tip = -1;

    public GameConfig(GameScreen screen) {
        this.screen = screen;
    }

    /** Prepares the pages at start-up. */
    public final void init() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        // Plain assignment after clearing: page 1 hides Buy, page 0 shows it.
        flags[1] = 1 << index(MAIN, T_BUY);
        // Without an upsell link, More is hidden on both main menus.
        if (screen.upsellUrl == null || screen.upsellUrl.length() == 0) {
            flags[0] |= 1 << index(MAIN, T_MORE);
            flags[1] |= 1 << index(MAIN, T_MORE);
        }
        lives = 6;
        phase = screen.demoEnabled ? 1 : 0;
        pendingScreen = 0;
        page = 0;
        reset();
    }

    /** Closes the page shown: the next frame opens pendingScreen from the start. */
    public final void reset() {
        shownPage = -1;
        tip = -1;
        finished = false;
    }

    private static int index(int[] entries, int textId) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == textId) {
                return i;
            }
        }
        return -1;
    }

    private void open(int p) {
        page = p;
        pendingScreen = p;
        shownPage = p;
        tip = -1;
        first = 0;
        // The level choice opens on the current level, clamped to the last of the 12.
        cursor = p == 8 ? Math.min(GameScreen.currentLevel, LEVELS - 1) : 0;
        // Moves the cursor off a hidden entry; a page without entries gets 0.
        cursor = visible(cursor, 1);
        screen.startAnimation(0, 1025, 0);
        finished = false;
    }

    private void openIfChanged() {
        // Also reopens when pendingScreen was changed while the same page is shown.
        if (shownPage != page || page != pendingScreen) {
            open(pendingScreen);
        }
    }

    private int[] entries() {
        switch (page) {
            case 0:
            case 1:
                return MAIN;
            case 29:
                return PAUSE;
            case 8:
                return LEVEL_LIST;
            case 23:
                return HELP;
            default:
                return ASK;
        }
    }

    private int title() {
        switch (page) {
            case 8:
                return T_LEVELS_TITLE;
            case 23:
                return T_HELP;
            case 25:
                return T_EXIT_ASK;
            case 27:
                return T_BUY_ASK;
            case 29:
                return T_PAUSED;
            default:
                return T_MENU_TITLE;
        }
    }

    private boolean hidden(int entry) {
        // A page number past the flags table hides nothing.
        return page < flags.length && (flags[page] & 1 << entry) != 0;
    }

    /** The first entry from i on (going by step) that the page does not hide. */
    private int visible(int i, int step) {
        int n = entries().length;
        for (int k = 0; k < n; k++) {
            // The double modulo wraps negative indexes: i -1 with 8 entries gives 7, so going up
            // from the first entry reaches the last.
            int e = ((i + k * step) % n + n) % n;
            if (!hidden(e)) {
                return e;
            }
        }
        // If every entry is hidden, the cursor goes to entry 0.
        return 0;
    }

    /** A level can be played once reached, and in the demo only up to its limit. */
    final boolean playable(int level) {
        return level <= GameScreen.unlockedLevel
                && (!screen.demoEnabled || screen.demoGameLimit <= 0 || level <= screen.demoGameLimit);
    }

    /** Moves the cursor with up and down. */
    public final void handleHeld(int action) {
        openIfChanged();
        int n = entries().length;
        // While a tip is shown, the cursor does not move.
        if (n == 0 || tip >= 0) {
            return;
        }
        if (action == 1) {
            cursor = visible(cursor - 1, -1);
        } else if (action == 6) {
            cursor = visible(cursor + 1, 1);
        }
        // Scrolls the window of lives entries so the cursor stays in it: lives 6 and cursor 7 give
        // first 2.
        if (cursor < first) {
            first = cursor;
        } else if (cursor >= first + lives) {
            first = cursor - lives + 1;
        }
        // On page 8 with the cursor on level 3 this gives 10.
        pageCount = page + cursor - 1;
    }

    /** Chooses with fire or the left soft key, goes back with the right soft key. */
    public final void handlePressed(int action) {
        if (!finished) {
            return;
        }
        if (tip >= 0) {
            // While a tip is shown, every choose or back key only closes it.
            if (action == 8 || action == 27 || action == 29) {
                tip = -1;
                screen.needsRedraw = true;
            }
            return;
        }
        if (action == 8 || action == 27) {
            choose();
        } else if (action == 29) {
            back();
        }
    }

    private void back() {
        switch (page) {
            case 8:
            case 23:
            case 25:
                // Back from these pages returns to the main menu of the demo (0) or of the full
                // game (1).
                pendingScreen = screen.demoEnabled ? 0 : 1;
                break;
            case 27:
                answerOffer(false);
                break;
            default:
                // Back on a main menu asks whether to exit; back on the pause menu does nothing.
                if (page <= 1) {
                    pendingScreen = 25;
                }
                break;
        }
    }

    private void choose() {
        int[] e = entries();
        // -1 on pages without entries; those pages are all handled by the first switch.
        int entry = e.length > 0 ? e[cursor] : -1;
        switch (page) {
            case 8:
                // LEVEL_LIST holds one entry per level, so the cursor is the level's index.
                startLevel(cursor);
                return;
            case 23:
                if (cursor == 0) {
                    showInfoPage(false);
                } else {
                    // Help entry k from 1 on shows text T_FIRST_TIP + k - 1: entry 1 shows text
                    // 30.
                    tip = T_FIRST_TIP + cursor - 1;
                }
                return;
            case 25:
                leave();
                return;
            case 27:
                answerOffer(true);
                return;
            default:
                break;
        }
        switch (entry) {
            case T_PLAY:
                startLevel(GameScreen.currentLevel);
                break;
            case T_LEVELS:
                pendingScreen = 8;
                break;
            case T_BUY:
                // Set before opening the offer so that answering it returns to the main menu
                // instead of ending the game.
                resumeFlag = true;
                pendingScreen = 27;
                break;
            case T_SOUND_ON:
                // isPaused is true while sound is off, so on is the new state after the switch.
                boolean on = screen.soundPlayer.isPaused();
                screen.soundPlayer.setVisible(on);
                GameScreen.soundSetting = !on;
                // Music restarts only in mode 80, where paint draws the menu's background.
                if (on && GameScreen.gameMode == 80) {
                    screen.startMusic(0, 0);
                }
                break;
            case T_HELP:
                if (page == 29) {
                    // Set before showInfoPage, which leaves done unchanged on the pause page.
                    screen.done = true;
                    showInfoPage(false);
                } else {
                    pendingScreen = 23;
                }
                break;
            case T_ABOUT:
                showInfoPage(true);
                break;
            case T_MORE:
                screen.openUrl(screen.upsellUrl);
                break;
            case T_EXIT:
                pendingScreen = 25;
                break;
            case T_RESUME:
                resumeSet = true;
                GameScreen.gameMode = screen.resumeMode;
                screen.hudDirty = true;
                screen.startMusic(0, 1);
                break;
            case T_QUIT:
                screen.infoPageRequested = false;
                screen.setTarget(GameScreen.centreY, GameScreen.centreY, 80, 80);
                break;
            default:
                break;
        }
    }

    /** The help text (71) or the about text (72) on the game's text page. */
    private void showInfoPage(boolean about) {
        if (page != 29) {
            screen.done = false;
        }
        screen.showAboutPage = about;
        screen.infoPageRequested = true;
        screen.setTarget(GameScreen.centreY, GameScreen.centreY, 80, 80);
    }

    /** Starts a level that can be played; in the demo one past its limit brings the offer. */
    private void startLevel(int level) {
        if (!playable(level)) {
            // In the demo, a level that was reached but is past the limit opens the offer; a level
            // not yet reached does nothing.
            if (screen.demoEnabled && level <= GameScreen.unlockedLevel) {
                resumeFlag = true;
                pendingScreen = 27;
            }
            return;
        }
        GameScreen.currentLevel = level;
        // resourceIds is indexed by level and must hold an entry for each of the LEVELS levels.
        screen.levelId = GameScreen.resourceIds[level];
        screen.stopMusic();
        GameScreen.gameMode = 1;
        screen.setTarget(GameScreen.centreY, GameScreen.centreY, 80, 80);
    }

    private void answerOffer(boolean buy) {
        if (buy && screen.demoUrl != null && screen.demoUrl.length() > 0) {
            screen.openUrl(screen.demoUrl);
        }
        // Either answer switches the offer off for good and stores that.
        phase = 0;
        saveNeeded = true;
        // If the record has not been read yet, this call reads it instead; saveNeeded stays set
        // and the next flush writes it.
        flush();
        if (resumeFlag) {
            resumeFlag = false;
            pendingScreen = screen.demoEnabled ? 0 : 1;
        } else {
            leave();
        }
    }

    private void leave() {
        // The demo shows the offer once before leaving; resumeFlag false makes its answer end the
        // game, and the page check keeps the offer from opening itself again.
        if (screen.demoEnabled && phase == 1 && page != 27) {
            resumeFlag = false;
            pendingScreen = 27;
            return;
        }
        GameScreen.gameMode = 109;
        screen.exit();
    }

    /** Writes the menu's record: the level the campaign goes on with and the demo's offer. */
    static void saveProgress() {
        byte[] data = new byte[2];
        // The byte cast holds levels 0 to 11.
        data[0] = (byte) GameScreen.currentLevel;
        data[1] = (byte) phase;
        BaseCanvas.saveRecord(3, data);
        saveNeeded = false;
    }

    /** The first call reads the menu's record, later ones write it when it changed. */
    static void flush() {
        if (!loaded) {
            loaded = true;
            byte[] data = BaseCanvas.loadRecord(3);
            if (data != null && data.length >= 2) {
                // A stored level is taken only if it lies within the levels reached; otherwise the
                // current level stays.
                if (data[0] >= 0 && data[0] <= GameScreen.unlockedLevel) {
                    GameScreen.currentLevel = data[0];
                }
                // The minimum lets a stored 0 switch the offer off, but a record never switches it
                // back on.
                phase = Math.min(phase, data[1]);
            }
        } else if (saveNeeded) {
            saveProgress();
        }
    }

    /** Draws the page: in the main menu over its background, in the pause menu over the game. */
    public final void paint(Graphics g) {
        openIfChanged();
        if (GameScreen.gameMode == 80) {
            g.setColor(0);
            // Fixed 240 by 320 screen; the splash is centred at 120, 160.
            g.fillRect(0, 0, 240, 320);
            screen.drawFrame(g, screen.splashSprites, 1, 120, 160, 0);
        }
        int x = frameTable[0];
        int y = frameTable[1];
        int w = frameTable[2];
        int h = frameTable[3];
        // Until slot 0's frame has filled the table, a 200 by 200 panel at 20, 60 is used.
        if (w <= 0 || h <= 0) {
            x = 20;
            y = 60;
            w = 200;
            h = 200;
        }
        g.setColor(0x1A2630);
        g.fillRect(x, y, w, h);
        g.setColor(0xAAADAC);
        g.drawRect(x, y, w - 1, h - 1);
        // While the panel opens, only its box is drawn.
        if (!finished) {
            return;
        }
        int line = GameScreen.lineHeight + 4;
        int ty = y + 6;
        ty = drawWrapped(g, screen.getText(tip >= 0 ? tip : title()), x + 8, ty, w - 16, y + h);
        if (tip >= 0) {
            return;
        }
        ty += 4;
        int[] e = entries();
        // Hidden entries are skipped without counting toward the lives entries shown.
        for (int i = first, shown = 0; i < e.length && shown < lives; i++) {
            if (hidden(i)) {
                continue;
            }
            if (i == cursor) {
                g.setColor(0x4C5657);
                g.fillRect(x + 4, ty - 1, w - 8, line);
            }
            // The sound entry shows the off text while sound is off.
            String text = screen.getText(e[i] == T_SOUND_ON && screen.soundPlayer.isPaused() ? T_SOUND_OFF : e[i]);
            // On page 8 the entry index is the level, so levels that cannot be played are marked.
            if (page == 8 && !playable(i)) {
                text = text + " -";
            }
            screen.drawString(g, text, x + (w >> 1), ty + 1, Graphics.TOP | Graphics.HCENTER);
            ty += line;
            shown++;
        }
    }

    /** Draws text in lines no wider than width; returns the y below it. */
    private int drawWrapped(Graphics g, String text, int x, int y, int width, int bottom) {
        int start = 0;
        // Text that does not fit above bottom is not drawn.
        while (start < text.length() && y + GameScreen.lineHeight <= bottom) {
            int end = start;
            int fit = start;
            while (end <= text.length()) {
                if (end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == '\n') {
                    // The first break is always taken, even when too wide, so a single long word
                    // still gets a line of its own and the loop moves on.
                    if (screen.stringWidth(text.substring(start, end)) > width && fit > start) {
                        break;
                    }
                    fit = end;
                    if (end == text.length() || text.charAt(end) == '\n') {
                        break;
                    }
                }
                end++;
            }
            // fit equals start only when a break sits at start; a newline there instead draws an
            // empty line, so two newlines leave a blank line.
            if (fit == start && text.charAt(start) == ' ') {
                // a space where a line breaks: passed over, not drawn
                start++;
                continue;
            }
            screen.drawString(g, text.substring(start, fit), x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
            y += GameScreen.lineHeight;
            // The +1 passes over the space or newline at fit; at the end of the text it goes past
            // the length and ends the loop.
            start = fit + 1;
        }
        return y;
    }
}
