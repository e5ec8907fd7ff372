import java.io.File;
import java.io.FileOutputStream;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BOND22MIDlet in MicroEmulator (headless, in this JVM) with the JAD properties given,
 * stops its frame loop and drives it frame by frame with the phone's keys, as the emulator does.
 */
final class Phone {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';

    final BOND22MIDlet midlet;
    final GameScreen screen;

    private Phone(BOND22MIDlet midlet) {
        this.midlet = midlet;
        this.screen = midlet.getScreen();
    }

    /** Starts the MIDlet; properties are "Key: value" lines of the JAD. */
    static Phone start(String... properties) throws Exception {
        File jad = File.createTempFile("bond22", ".jad");
        jad.deleteOnExit();
        // A JAD header naming BOND22MIDlet as its one MIDlet.
        StringBuilder sb = new StringBuilder("MIDlet-1: BOND22,,BOND22MIDlet\nMIDlet-Name: BOND22\n"
                + "MIDlet-Vendor: BOND22\nMIDlet-Version: 1.0.0\n");
        boolean cheats = false;
        for (String p : properties) {
            cheats |= p.startsWith("ENABLECHEATS");
            sb.append(p).append('\n');
        }
        // Cheats stay off unless a test asks for them.
        if (!cheats) {
            sb.append("ENABLECHEATS: 0\n");
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(sb.toString().getBytes("UTF-8"));
        }
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "BOND22MIDlet"});
        // Waits at most 200 × 50 ms = 10 s for the MIDlet and its screen to exist.
        for (int i = 0; i < 200; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof BOND22MIDlet && ((BOND22MIDlet) m).getScreen() != null) {
                Phone phone = new Phone((BOND22MIDlet) m);
                // Stops the game's own frame loop, and the 300 ms pause lets a running frame end.
                // From here on only the test calls step.
                phone.screen.stop();
                Thread.sleep(300);
                return phone;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    /** A field of the game, private ones too. */
    static Object get(Object owner, String name) {
        try {
            // Only fields declared in GameScreen itself are found, not inherited ones; a null
            // owner reads a static field.
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Sets a field of the game. */
    static void set(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** The menu pages. */
    GameConfig menu() {
        return (GameConfig) get(null, "config");
    }

    /** Runs frames of 100 ms. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each step advances game time by 100 ms, however much real time passes.
            screen.step(100);
        }
    }

    /** Presses and releases a key, a frame each. */
    void press(int keyCode) {
        // The release comes one frame after the press, so the game sees the key down in at least
        // one frame.
        screen.keyPressed(keyCode);
        frames(1);
        screen.keyReleased(keyCode);
        frames(1);
    }

    /** Holds a key down for some frames. */
    void hold(int keyCode, int n) {
        screen.keyPressed(keyCode);
        frames(n);
        screen.keyReleased(keyCode);
    }

    /** Runs frames until the game reaches a mode; false if it does not within max frames (the splash waits 2 s of real time). */
    boolean until(int mode, int max) throws InterruptedException {
        for (int i = 0; i < max && GameScreen.gameMode != mode; i++) {
            frames(1);
            // The real-time sleep matters where the game waits on the clock, as the splash does.
            Thread.sleep(10);
        }
        return GameScreen.gameMode == mode;
    }

    /** From the language list to the main menu: English, sound off. */
    void toMainMenu() throws InterruptedException {
        // Mode 78 is the language list, where the left soft key takes English. Mode 8 is the sound
        // question, where the right soft key says no. Mode 80 is the main menu, reached within 400
        // frames.
        until(78, 20);
        frames(3);
        press(SOFT_LEFT);
        until(8, 20);
        frames(2);
        press(SOFT_RIGHT);
        until(80, 400);
        frames(10);
    }
}
