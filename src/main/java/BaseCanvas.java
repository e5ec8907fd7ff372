import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine canvas under GameScreen: the frame loop, the logical 240 x 320 screen, the keys,
 * records, text packs and the resources by id, and the animation slots.
 *
 * Resources are files named by their id (see README, "Resource formats"): /{id}.txt text packs,
 * /{id}.spr sprite sets, /{id}.anm animation banks, /{id}.lvl level data, /{id}.png images.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** Key bits: the MIDP game action's number (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A..D 9..12),
     *  the digit keys 0-9 from bit 16 on, then star, left soft key, pound and right soft key. */
    static final int BIT_CLEAR = 1 << 15;
    static final int BIT_STAR = 1 << 26;
    static final int BIT_SOFT_LEFT = 1 << 27;
    static final int BIT_POUND = 1 << 28;
    static final int BIT_SOFT_RIGHT = 1 << 29;
    /**
     * The keys that repeat in menus: bits 1, 2, 5, 6 (UP, LEFT, RIGHT, DOWN) and bits 18, 20, 22,
     * 24 (digits 2, 4, 6, 8).
     */
    private static final int DIRECTION_KEYS = 0x01540066;

    static final int SLOTS = 180;

    /** In menus a held direction key repeats. */
    static boolean menuKeys;

    /** The step of the animation advanced last: how far its frames moved it. */
    int dx;
    int dy;

    /** The screen must be painted whole (the text page paints its background first). */
    boolean fullRepaint;

    private final BOND22MIDlet midlet;
    private int frameDelay = 100;
    private int border;
    private int screenWidth = 240;
    private int screenHeight = 320;
    private Image screen;
    private final Object lock = new Object();
    private Thread loop;
    private volatile boolean running;
    private boolean started;
    private boolean hidden;
    private long lastFrame;
    private int frameDelta;
    private int repaintsLeft;

    private int keysDown;
    private int keysLatched;
    private int keysPressed;
    private int keysHeld;
    private int repeatTime;

    private final Hashtable texts = new Hashtable();
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Sprite[] fontSet;
    private final byte[] glyphWidths = new byte[128];
    private boolean textDirty;

    private final Hashtable banks = new Hashtable();
    private final Hashtable keptBanks = new Hashtable();
    /**
     * -1 marks an empty slot: times() and frameData() give null for it, and inUse() never matches
     * it.
     */
    private final int[] slotBank = new int[SLOTS];
    private final int[] slotAnim = new int[SLOTS];
    private final int[] slotFrame = new int[SLOTS];
    private final int[] slotTime = new int[SLOTS];

    protected BaseCanvas(BOND22MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        for (int i = 0; i < SLOTS; i++) {
            slotBank[i] = -1;
        }
    }

    public abstract void update();

    public abstract void render(Graphics g);

    // ---------------------------------------------------------------- frame loop

    final void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    /** Grey level of the border around the logical screen where the display is larger. */
    final void setBorder(int grey) {
        // Packs one grey level into 0xRRGGBB, so grey must be 0 to 255: 0x40 gives 0x404040.
        border = grey << 16 | grey << 8 | grey;
    }

    /** The logical screen that the game draws on. */
    final void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Dropping the buffer makes the next draw() create one at the new size.
        screen = null;
    }

    /** Starts the frame loop. */
    final void start() {
        // A second call while the loop runs does nothing.
        if (loop == null) {
            running = true;
            lastFrame = System.currentTimeMillis();
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Ends the frame loop. */
    final void stop() {
        running = false;
        // Clearing loop also ends the old thread if start() runs before it wakes: it sees loop !=
        // self even with running true again.
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (running && loop == self) {
            long now = System.currentTimeMillis();
            // The clock may step back; step() clamps a negative time to 0.
            int ms = (int) (now - lastFrame);
            lastFrame = now;
            try {
                step(ms);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Sleeps for the rest of frameDelay, at least 5 ms: with 100 and a 30 ms step it
            // sleeps 70 ms, and an overrunning step still yields 5 ms to key and paint events.
            long left = frameDelay - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame: the game's update() with ms as the frame time, then the screen. */
    final void step(int ms) {
        // This is the lock the key handlers take, so the key bits do not change during update().
        synchronized (lock) {
            // Clamps the frame time to 0 to 4 x frameDelay: with 100, a 1000 ms stall counts as
            // 400, so the game never leaps far.
            frameDelta = ms < 0 ? 0 : ms > frameDelay << 2 ? frameDelay << 2 : ms;
            update();
            draw();
        }
        repaint();
        // serviceRepaints() waits until paint() has shown the buffer, so the next frame does not
        // draw into it meanwhile.
        serviceRepaints();
        if (repaintsLeft > 0) {
            repaintsLeft--;
        }
    }

    final int getFrameDelta() {
        return frameDelta;
    }

    /** The level is loaded: the time loading took is not a frame of play. */
    final void finishLevelLoad() {
        // Restarting the clock here keeps run() from handing the loading time to the next
        // update().
        lastFrame = System.currentTimeMillis();
        frameDelta = 0;
    }

    /** The start-up is over: from now on hiding the game pauses it. */
    final void startGame() {
        started = true;
    }

    /** Leaves the game. */
    final void exit() {
        stop();
        midlet.exit();
    }

    /** Opens a link in the phone's browser; false if the phone cannot. */
    final boolean openUrl(String url) {
        return midlet.openUrl(url);
    }

    /** 1: the game is hidden; 5: shown again; 2: the display changed; 3: sound was interrupted. */
    public void handleCommand(int command) {
        if (command == 1) {
            hidden = true;
        } else if (command == 5) {
            hidden = false;
            // The time spent hidden is not a frame either.
            lastFrame = System.currentTimeMillis();
        }
        if (command == 2 || command == 3 || command == 5) {
            requestRepaint(1);
        }
    }

    /** The phone hides the game: once the start-up is over, that pauses it. */
    final void pause() {
        // A hide during start-up is ignored, and a second hide sends command 1 only once.
        if (started && !hidden) {
            handleCommand(1);
        }
    }

    /** The game is shown again. */
    final void resume() {
        if (hidden) {
            // Only after a pause; on showing again, the sound is also reported as interrupted.
            handleCommand(5);
            handleCommand(3);
        }
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        resume();
    }

    protected void sizeChanged(int w, int h) {
        handleCommand(2);
    }

    // ---------------------------------------------------------------- screen

    /** Creates the screen buffer, filled with a grey level. */
    final void initScreen(int grey) {
        screen = Image.createImage(screenWidth, screenHeight);
        Graphics g = screen.getGraphics();
        g.setColor(grey << 16 | grey << 8 | grey);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Shows the screen as it is now, in the middle of a long step. */
    final void flushScreen() {
        draw();
        repaint();
    }

    /** The game draws the screen into its buffer. */
    private void draw() {
        // The buffer is null at first and after setSize(); it is then made black.
        if (screen == null) {
            initScreen(0);
        }
        render(screen.getGraphics());
    }

    /** Paints the whole screen for the next frames, even while the game does not update. */
    final void requestRepaint(int frames) {
        repaintsLeft = frames;
        repaint();
    }

    final void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    final void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Shows the screen buffer, in the middle of a larger display. */
    protected final void paint(Graphics g) {
        if (screen == null) {
            return;
        }
        // Subtraction binds before the shift: a 320 wide display gives x = 40, a 176 wide one -32.
        // A negative x or y puts the buffer's top left corner at 0.
        int x = getWidth() - screenWidth >> 1;
        int y = getHeight() - screenHeight >> 1;
        // The border is filled only where the display is larger than the buffer.
        if (x > 0 || y > 0) {
            g.setColor(border);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.drawImage(screen, x > 0 ? x : 0, y > 0 ? y : 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The logical screen as the game drew it last. */
    final Image getScreen() {
        return screen;
    }

    // ---------------------------------------------------------------- keys

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (lock) {
            keysDown |= bit;
            // Latched bits outlive the release, so a tap between two polls still counts as
            // pressed.
            keysLatched |= bit;
        }
    }

    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (lock) {
            keysDown &= ~bit;
        }
    }

    /** The bit of a phone key, as update() reads it. */
    final int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // The shift binds after the addition: KEY_NUM5 gives 1 << 21.
            return 1 << 16 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return BIT_STAR;
            case KEY_POUND:
                return BIT_POUND;
            // These codes are matched before getGameAction(), so they never count as a game action
            // as well.
            case -6:
            case -21:
                return BIT_SOFT_LEFT;
            case -7:
            case -22:
                return BIT_SOFT_RIGHT;
            case -8:
                return BIT_CLEAR;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        // FIRE (8) gives 1 << 8; a key without a game action gives 0.
        return action > 0 ? 1 << action : 0;
    }

    /** Takes the keys of this frame: those pressed since the last poll, and those held down. */
    final void pollKeys() {
        synchronized (lock) {
            keysPressed = keysLatched;
            keysLatched = 0;
            keysHeld = keysDown;
        }
        // A direction key held while no key is newly pressed fires again after 400 ms, then every
        // 150 ms. With 100 ms frames it repeats on the 4th frame, then on every 2nd.
        if (menuKeys && (keysHeld & DIRECTION_KEYS) != 0 && keysPressed == 0) {
            repeatTime += frameDelta;
            if (repeatTime >= 400) {
                keysPressed = keysHeld & DIRECTION_KEYS;
                repeatTime = 250;
            }
        } else {
            repeatTime = 0;
        }
    }

    final int getKeysPressed() {
        return keysPressed;
    }

    final int getKeysHeld() {
        return keysHeld;
    }

    /** Forgets the keys pressed so far, before a page that a late key must not skip. */
    final void reset() {
        synchronized (lock) {
            keysLatched = 0;
            keysPressed = 0;
        }
        repeatTime = 0;
    }

    // ---------------------------------------------------------------- records

    /** Writes record number id of the game's record store. */
    static final void saveRecord(int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("BOND22", true);
            // Record ids start at 1, so id must be 1 or more. Empty records fill the gap up to id
            // so that setRecord() finds it. Id 0 throws inside the try, and nothing is written.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** Reads record number id; null if it was never written. */
    static final byte[] loadRecord(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("BOND22", true);
            if (id < rs.getNextRecordID()) {
                byte[] data = rs.getRecord(id);
                // The empty filler records read as never written.
                return data != null && data.length > 0 ? data : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
        return null;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                // A failed close is ignored.
                rs.closeRecordStore();
            } catch (Exception e) {
                rs = null;
            }
        }
    }

    /** Reads a number from s; def if s holds none. */
    static final int parseInt(String s, int def) {
        try {
            // A null s also gives def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- resources

    private InputStream open(int id, String ext) {
        return getClass().getResourceAsStream("/" + id + ext);
    }

    /** The lines of a text resource, comments (#) and blank lines left out. */
    private Vector readLines(int id, String ext) {
        Vector lines = new Vector();
        InputStream in = open(id, ext);
        if (in == null) {
            System.out.println("missing resource " + id + ext);
            return lines;
        }
        try {
            Reader r = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = r.read();
                // A last line without a newline is kept too, because -1 ends it.
                if (c == '\n' || c == -1) {
                    String s = line.toString().trim();
                    if (s.length() > 0 && s.charAt(0) != '#') {
                        lines.addElement(s);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /** The numbers of a line, after its first word. */
    private static int[] numbers(String line) {
        int[] out = new int[8];
        int n = 0;
        // Skips the first word; a line without a space gives no numbers. "0x" marks hex, so "0x1F"
        // gives 31. A word that is not a number throws NumberFormatException to the caller.
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int end = line.indexOf(' ', i);
            if (end < 0) {
                end = line.length();
            }
            if (end > i) {
                // The array doubles when full: 8, 16, 32.
                if (n == out.length) {
                    int[] more = new int[n * 2];
                    System.arraycopy(out, 0, more, 0, n);
                    out = more;
                }
                String word = line.substring(i, end);
                out[n++] = word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
            }
            i = end;
        }
        int[] result = new int[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /** The bytes of a level. */
    final byte[] loadLevelData(int id) {
        InputStream in = open(id, ".lvl");
        if (in == null) {
            System.out.println("missing resource " + id + ".lvl");
            // 64 zero bytes stand in for a missing or unreadable level.
            return new byte[64];
        }
        try {
            byte[] buf = new byte[1024];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                // Growing when full keeps buf.length - n above 0; a read with no room would return
                // 0 and end the loop.
                if (n == buf.length) {
                    byte[] more = new byte[n * 2];
                    System.arraycopy(buf, 0, more, 0, n);
                    buf = more;
                }
            }
            in.close();
            // The result is 8 zero bytes longer than the file.
            byte[] data = new byte[n + 8];
            System.arraycopy(buf, 0, data, 0, n);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[64];
        }
    }

    /** An image; the art is missing where there is no /{id}.png: then the fallback. */
    final Image loadImage(int id, Image fallback) {
        try {
            InputStream in = open(id, ".png");
            if (in != null) {
                // The stream only tests that the file exists; createImage() opens it again.
                in.close();
                return Image.createImage("/" + id + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fallback;
    }

    /** A sprite set: lines "c RRGGBB" (its colour) and "n w h ox oy" (n sprites of w x h, origin ox, oy). */
    final Sprite[] loadSprites(int id) {
        Vector sprites = new Vector();
        int colour = 0x808080;
        Vector lines = readLines(id, ".spr");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // A "c" line sets the colour of the "s" lines after it. An "s" line reads "s n w h ox
            // oy": numbers() drops the "s", so v[0] is the count. w and h must be given; ox and oy
            // default to 0.
            if (line.charAt(0) == 'c') {
                colour = Integer.parseInt(line.substring(1).trim(), 16);
            } else if (line.charAt(0) == 's') {
                int[] v = numbers(line);
                for (int k = 0; k < v[0]; k++) {
                    sprites.addElement(new Sprite(v[1], v[2], v.length > 3 ? v[3] : 0, v.length > 4 ? v[4] : 0, colour));
                }
            }
        }
        Sprite[] set = new Sprite[sprites.size()];
        sprites.copyInto(set);
        return set;
    }

    /** A sprite set, or the given one where the set has no file. */
    final Sprite[] loadSprites(int id, Image unused) {
        // The Image is never used.
        return loadSprites(id);
    }

    // ---------------------------------------------------------------- text

    /** Loads a text pack: lines "id text", \n in a text is a line break. */
    final void loadTextPack(int id) {
        Vector lines = readLines(id, ".txt");
        // Clearing only when the new pack has lines keeps the old texts if the pack is missing or
        // empty.
        if (lines.size() > 0) {
            texts.clear();
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            if (space < 0) {
                space = line.length();
            }
            // A line whose first word is not a number is stored under -1; a later line with the
            // same id replaces an earlier one.
            int key = parseInt(line.substring(0, space), -1);
            String text = space < line.length() ? line.substring(space + 1) : "";
            StringBuffer sb = new StringBuffer();
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                // Only a backslash followed by n becomes a break; any other backslash stays.
                if (c == '\\' && k + 1 < text.length() && text.charAt(k + 1) == 'n') {
                    sb.append('\n');
                    k++;
                } else {
                    sb.append(c);
                }
            }
            texts.put(new Integer(key), sb.toString());
        }
    }

    /** The text of an id in the loaded pack; "" for an id the pack lacks. */
    final String getText(int id) {
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    /** Starts the text system with the phone's font and nothing to redraw. */
    final void initText() {
        textDirty = false;
        for (int i = 0; i < glyphWidths.length; i++) {
            glyphWidths[i] = 0;
        }
    }

    /** The font's art is missing: a font sprite set picks the phone font of its glyphs' height. */
    final void setFont(Sprite[] set) {
        // The same set again keeps the font and the cached widths.
        if (set == fontSet) {
            return;
        }
        fontSet = set;
        int h = set != null && set.length > 0 ? set[0].height : 0;
        // Glyphs 16 or more high pick the large font, 12 to 15 the medium, and anything lower, or
        // no set, the small.
        int size = h >= 16 ? Font.SIZE_LARGE : h >= 12 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        // Clears the cached widths, which were measured with the old font.
        initText();
    }

    final int getFontHeight() {
        return font.getHeight();
    }

    /** Measures the glyphs of s ahead of their first use. */
    final void prepareGlyphs(String s) {
        for (int i = 0; i < s.length(); i++) {
            charWidth(s.charAt(i));
        }
    }

    final int charWidth(char c) {
        // Only characters below 128 are cached. 0 means not measured, so a zero-width glyph is
        // measured on every call.
        if (c < glyphWidths.length) {
            if (glyphWidths[c] == 0) {
                glyphWidths[c] = (byte) font.charWidth(c);
            }
            return glyphWidths[c];
        }
        return font.charWidth(c);
    }

    final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Draws text in white; the anchor's bits place it as Graphics' anchors do. */
    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // The placement is worked out here and the text drawn at TOP | LEFT: a 50 wide string
            // centred at x 120 starts at 95.
            x -= font.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The text changed or is being drawn: it must be drawn again. */
    final void prepareText() {
        textDirty = true;
    }

    /** The text is laid out: show it. */
    final void finishText() {
        textDirty = true;
        requestRepaint(1);
    }

    /** True once after the text changed. */
    final boolean needsRedraw() {
        // Reading clears the flag, so only the first caller after a change sees true.
        boolean dirty = textDirty;
        textDirty = false;
        return dirty;
    }

    // ---------------------------------------------------------------- animation banks

    /**
     * An animation bank: animations of frames; a frame has a time, a step, parts (sprite, x, y,
     * transform) and boxes (type, x, y, w, h). File lines: "a n" or "a n-m" starts animation n
     * (n to m alike), "f ms dx dy" a frame, "p sprite x y transform" a part, "b type x y w h" a box.
     */
    private static final class Bank {
        /**
         * parts[anim][frame] holds four shorts per part and boxes[anim][frame] five per box;
         * frames[anim] holds ms, dx, dy for each frame.
         */
        short[][][] parts;
        short[][][] boxes;
        short[][] frames;
    }

    private Bank bank(int id) {
        Bank b = (Bank) banks.get(new Integer(id));
        if (b == null) {
            loadBank(id);
            b = (Bank) banks.get(new Integer(id));
        }
        return b;
    }

    /** Loads an animation bank, if it is not loaded yet. */
    final void loadBank(int id) {
        Integer key = new Integer(id);
        if (banks.get(key) != null) {
            return;
        }
        Vector lines = readLines(id, ".anm");
        // A first line "=n" loads the lines of bank n's file instead, kept under this id.
        if (lines.size() > 0 && ((String) lines.elementAt(0)).charAt(0) == '=') {
            lines = readLines(range((String) lines.elementAt(0))[0], ".anm");
        }
        // The first pass sizes the arrays to the highest animation number plus one, so "a 3-5"
        // needs 6.
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.charAt(0) == 'a') {
                int[] r = range(line);
                count = Math.max(count, r[1] + 1);
            }
        }
        Bank b = new Bank();
        b.frames = new short[count][];
        b.parts = new short[count][][];
        b.boxes = new short[count][][];
        Vector frames = new Vector();
        Vector parts = new Vector();
        Vector boxes = new Vector();
        int[] anims = null;
        // One pass past the end reads a bare "a", which closes the last frame and stores the last
        // animation.
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? (String) lines.elementAt(i) : "a";
            char kind = line.charAt(0);
            if (kind == 'f' || kind == 'a') {
                // && binds first: waiting parts or boxes close a frame at "f" or "a", and at "a" a
                // frame with no parts is closed too. A frame followed directly by another "f"
                // stays a plain short[].
                if (parts.size() > 0 || boxes.size() > 0 || frames.size() > 0 && kind == 'a') {
                    endFrame(frames, parts, boxes);
                }
            }
            if (kind == 'a') {
                if (anims != null) {
                    storeAnimation(b, anims, frames);
                }
                frames = new Vector();
                // A bare "a" stores nothing: the frames up to the next "a" are dropped.
                anims = line.length() > 1 ? range(line) : null;
            } else if (kind == 'f') {
                int[] v = numbers(line);
                // dx and dy default to 0; ms must be given.
                frames.addElement(new short[] {(short) v[0], (short) (v.length > 1 ? v[1] : 0), (short) (v.length > 2 ? v[2] : 0)});
            } else if (kind == 'p') {
                parts.addElement(toShorts(numbers(line), 4));
            } else if (kind == 'b') {
                boxes.addElement(toShorts(numbers(line), 5));
            }
        }
        banks.put(key, b);
    }

    private static int[] range(String line) {
        String s = line.substring(1).trim();
        // Searching from index 1 lets the first number be negative.
        int dash = s.indexOf('-', 1);
        int from = Integer.parseInt(dash < 0 ? s : s.substring(0, dash));
        int to = dash < 0 ? from : Integer.parseInt(s.substring(dash + 1));
        return new int[] {from, to};
    }

    private static short[] toShorts(int[] v, int n) {
        short[] s = new short[n];
        // Missing values stay 0; extra ones are dropped.
        for (int i = 0; i < n && i < v.length; i++) {
            s[i] = (short) v[i];
        }
        return s;
    }

    /** Closes the frame read so far: its parts and boxes go with its last "f" line. */
    private static void endFrame(Vector frames, Vector parts, Vector boxes) {
        if (frames.size() == 0) {
            // Parts before any "f" line get a frame of 100 ms with no step.
            frames.addElement(new short[] {100, 0, 0});
        }
        // The frame's entry becomes {times, parts, boxes}.
        Object[] f = new Object[] {frames.lastElement(), flatten(parts), flatten(boxes)};
        frames.setElementAt(f, frames.size() - 1);
        parts.removeAllElements();
        boxes.removeAllElements();
    }

    private static short[] flatten(Vector rows) {
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            n += ((short[]) rows.elementAt(i)).length;
        }
        short[] out = new short[n];
        n = 0;
        for (int i = 0; i < rows.size(); i++) {
            short[] row = (short[]) rows.elementAt(i);
            System.arraycopy(row, 0, out, n, row.length);
            n += row.length;
        }
        return out;
    }

    private static void storeAnimation(Bank b, int[] anims, Vector frames) {
        int n = frames.size();
        short[] times = new short[n * 3];
        short[][] parts = new short[n][];
        short[][] boxes = new short[n][];
        for (int i = 0; i < n; i++) {
            Object e = frames.elementAt(i);
            // A frame closed without parts is still a plain short[] and gets empty parts and
            // boxes.
            Object[] f = e instanceof Object[] ? (Object[]) e : new Object[] {e, new short[0], new short[0]};
            System.arraycopy((short[]) f[0], 0, times, i * 3, 3);
            parts[i] = (short[]) f[1];
            boxes[i] = (short[]) f[2];
        }
        // Every animation of a range shares the same arrays.
        for (int a = anims[0]; a <= anims[1]; a++) {
            b.frames[a] = times;
            b.parts[a] = parts;
            b.boxes[a] = boxes;
        }
    }

    /** Keeps a bank loaded when a loading phase ends, or lets it go. */
    final void keepBank(int id, boolean keep) {
        if (keep) {
            keptBanks.put(new Integer(id), Boolean.TRUE);
        } else {
            keptBanks.remove(new Integer(id));
        }
    }

    final void freeBank(int id) {
        keepBank(id, false);
        banks.remove(new Integer(id));
    }

    /** Closes a loading phase: its stream, if any, and the banks that are not kept. */
    final void closeStream(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Vector loose = new Vector();
        for (Enumeration e = banks.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // A bank stays if it is kept or a slot still plays it. The keys are collected first
            // and removed after the enumeration ends.
            if (keptBanks.get(key) == null && !inUse(((Integer) key).intValue())) {
                loose.addElement(key);
            }
        }
        for (int i = 0; i < loose.size(); i++) {
            banks.remove(loose.elementAt(i));
        }
    }

    private boolean inUse(int bankId) {
        for (int i = 0; i < SLOTS; i++) {
            if (slotBank[i] == bankId) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- animation slots

    /** Starts animation anim of a bank in a slot, at its first frame. */
    final void startAnimation(int slot, int bankId, int anim) {
        slotBank[slot] = bankId;
        slotAnim[slot] = anim;
        slotFrame[slot] = 0;
        slotTime[slot] = 0;
    }

    /** Copies the animation state of one slot into another. */
    final void copySprite(int from, int to) {
        slotBank[to] = slotBank[from];
        slotAnim[to] = slotAnim[from];
        slotFrame[to] = slotFrame[from];
        slotTime[to] = slotTime[from];
    }

    /**
     * Advances a slot by ms. dx and dy get the steps of the frames it finished.
     * True while the animation runs; false once its last frame is over (it stays on that frame).
     */
    final boolean advanceAnimation(int slot, int ms) {
        dx = 0;
        dy = 0;
        short[] times = times(slot);
        if (times == null || times.length == 0) {
            return false;
        }
        int frame = slotFrame[slot];
        int time = slotTime[slot] + ms;
        int last = times.length / 3 - 1;
        // Walks through every frame that ms finishes and sums their steps: with times 100, 100, a
        // slot at 0 and ms 250 finishes both, and the last frame ends the animation. A 0 ms frame
        // is passed at once.
        while (time >= times[frame * 3]) {
            dx += times[frame * 3 + 1];
            dy += times[frame * 3 + 2];
            if (frame == last) {
                slotFrame[slot] = frame;
                // The slot stays on its last frame with its full time, so each later call ends
                // again at once and returns false, with that frame's step in dx and dy.
                slotTime[slot] = times[frame * 3];
                return false;
            }
            time -= times[frame * 3];
            frame++;
        }
        slotFrame[slot] = frame;
        slotTime[slot] = time;
        return true;
    }

    private short[] times(int slot) {
        if (slotBank[slot] < 0) {
            return null;
        }
        Bank b = bank(slotBank[slot]);
        // An animation number beyond the bank gives null, and advanceAnimation() then returns
        // false.
        return b != null && slotAnim[slot] < b.frames.length ? b.frames[slotAnim[slot]] : null;
    }

    /** The parts (or boxes) of the current frame of a slot (id below SLOTS) or of the first frame of animation anim of bank id. */
    private short[] frameData(int id, int anim, boolean boxes) {
        Bank b;
        int a;
        int frame = 0;
        // Ids below SLOTS are slots and any other id is a bank, so banks read this way need ids of
        // 180 or more.
        if (id < SLOTS) {
            if (slotBank[id] < 0) {
                return null;
            }
            b = bank(slotBank[id]);
            a = slotAnim[id];
            frame = slotFrame[id];
        } else {
            b = bank(id);
            a = anim;
        }
        short[][][] data = b == null ? null : boxes ? b.boxes : b.parts;
        if (data == null || a >= data.length || data[a] == null || data[a].length == 0) {
            return null;
        }
        // A slot's frame past the animation's end reads its last frame.
        return data[a][Math.min(frame, data[a].length - 1)];
    }

    /** Draws the current frame of a slot with a sprite set at (x, y); transform 2 mirrors it. */
    final void drawFrame(Graphics g, Sprite[] set, int slot, int x, int y, int transform) {
        drawParts(g, set, frameData(slot, 0, false), x, y, transform);
    }

    /** Draws the first frame of animation anim of a bank at (x, y). */
    final void drawFramePart(Graphics g, Sprite[] set, int bankId, int anim, int x, int y, int transform) {
        drawParts(g, set, frameData(bankId, anim, false), x, y, transform);
    }

    private static void drawParts(Graphics g, Sprite[] set, short[] p, int x, int y, int transform) {
        if (p == null || set == null) {
            return;
        }
        boolean mirror = (transform & 2) != 0;
        for (int i = 0; i + 3 < p.length; i += 4) {
            if (p[i] >= 0 && p[i] < set.length) {
                // Mirroring negates the part's x offset and flips bit 2 of its transform. A sprite
                // number outside the set is skipped.
                set[p[i]].draw(g, mirror ? x - p[i + 1] : x + p[i + 1], y + p[i + 2], p[i + 3] ^ (mirror ? 2 : 0));
            }
        }
    }

    /** The rectangle x, y, w, h that the parts of a frame cover, drawn at (x, y) (see frameData()). */
    final void getFrameBounds(Sprite[] set, int id, int anim, int x, int y, int[] out) {
        short[] p = frameData(id, anim, false);
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; p != null && set != null && i + 3 < p.length; i += 4) {
            if (p[i] >= 0 && p[i] < set.length) {
                Sprite s = set[p[i]];
                int l = s.left(p[i + 1], p[i + 3]);
                int t = s.top(p[i + 2]);
                left = Math.min(left, l);
                top = Math.min(top, t);
                right = Math.max(right, l + s.width);
                bottom = Math.max(bottom, t + s.height);
            }
        }
        // A frame with no drawable part gives an empty rectangle at (x, y).
        if (left == Integer.MAX_VALUE) {
            left = 0;
            top = 0;
            right = 0;
            bottom = 0;
        }
        out[0] = x + left;
        out[1] = y + top;
        out[2] = right - left;
        out[3] = bottom - top;
    }

    /** The same for frame 0 of animation anim of a bank, drawn at (x, 0). */
    final void getFrameBounds(Sprite[] set, int id, int anim, int x, int[] out) {
        getFrameBounds(set, id, anim, x, 0, out);
    }

    /**
     * The box of a type (0 body, 1 attack, 2 launch point, 3 hurt, 5 effect point) of the current
     * frame of a slot into box: x, y, w, h relative to the slot's anchor, type. Transform 2 mirrors
     * it. Returns how many boxes of that type the frame has.
     */
    final int getHitBox(short[] box, int slot, int transform, int type) {
        short[] b = frameData(slot, 0, true);
        int count = 0;
        for (int i = 0; b != null && i + 4 < b.length; i += 5) {
            if (b[i] == type) {
                // Only the first box of the type is copied; the rest are only counted. Mirrored, a
                // box spans -x - w to -x: x 4, w 10 gives -14 to -4. A point only negates x.
                if (count == 0) {
                    // an effect point's w is its animation, not a width
                    box[0] = (short) ((transform & 2) == 0 ? b[i + 1] : type == 5 ? -b[i + 1] : -b[i + 1] - b[i + 3]);
                    box[1] = b[i + 2];
                    box[2] = b[i + 3];
                    box[3] = b[i + 4];
                    if (box.length > 4) {
                        box[4] = (short) type;
                    }
                }
                count++;
            }
        }
        return count;
    }

    /** Boxes box.. of frame 0 of animation anim of a bank into out, five values each: x, y, w, h, type. */
    final void readFrameData(short[] out, int bankId, int anim, int box, int count) {
        short[] b = frameData(bankId, anim, true);
        // Stops at the frame's last box, so out may be filled only in part.
        for (int i = 0; i < count && b != null && (box + i) * 5 + 4 < b.length; i++) {
            int k = (box + i) * 5;
            out[i * 5] = b[k + 1];
            out[i * 5 + 1] = b[k + 2];
            out[i * 5 + 2] = b[k + 3];
            out[i * 5 + 3] = b[k + 4];
            out[i * 5 + 4] = b[k];
        }
    }

    /** The parts of a frame (see frameData()) into out, four values each: sprite, x, y, transform; returns their number. */
    final int getLayout(short[] out, int id, int anim) {
        short[] p = frameData(id, anim, false);
        if (p == null) {
            return 0;
        }
        // Only whole parts that fit in out are copied: an out of 10 takes 2.
        int n = Math.min(p.length, out.length) / 4;
        System.arraycopy(p, 0, out, 0, n * 4);
        return n;
    }
}
