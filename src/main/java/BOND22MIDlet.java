import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: builds GameScreen once, shows it and runs its frame loop. */
public final class BOND22MIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every pauseApp; only the first call builds the screen, and
        // later calls resume it.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.resume();
        }
        screen.start();
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.pause();
            // stop() ends the loop's thread; the next startApp's start() makes a new one.
            screen.stop();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }

    /** The game screen, once started. */
    GameScreen getScreen() {
        return screen;
    }

    /** Leaves the game. */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Opens a link in the phone's browser. */
    boolean openUrl(String url) {
        try {
            return !platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }
}
