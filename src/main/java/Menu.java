import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's sound player: sounds are loaded into numbered slots, one slot plays at a time.
 * Sound is off until the player answers the sound question. The sound files are missing
 * art: the slots play the silent placeholders shipped as /{id}.wav.
 */
public final class Menu implements PlayerListener {

    private final BaseCanvas canvas;
    private final int[] soundIds;
    private final int[] loops;
    private final Player[] players;
    private boolean enabled = true;
    /**
     * Remembers the slot asked for even while sound is off; playing() hides it then.
     */
    private int playing = -1;

    public Menu(BaseCanvas canvas, int slots) {
        this.canvas = canvas;
        this.soundIds = new int[slots];
        this.loops = new int[slots];
        this.players = new Player[slots];
    }

    /** Switches the sound on or off; off stops what plays. */
    public final void setVisible(boolean on) {
        enabled = on;
        if (!on) {
            stopPlayer();
        }
    }

    /** The answer to the sound question: true turns sound on, false mutes it. */
    public final void open(boolean soundOn) {
        setVisible(soundOn);
    }

    /** Plays the sound of a slot, if sound is on and the slot holds one. */
    public final void open(int slot) {
        // Stops the previous slot before the new one is taken.
        stopPlayer();
        playing = slot;
        if (enabled && isActive(slot)) {
            start(slot);
        }
    }

    /** Stops what plays. */
    public final void close() {
        stopPlayer();
        playing = -1;
    }

    /** True while sound is off. */
    public final boolean isPaused() {
        return !enabled;
    }

    /** True if the slot holds a sound. */
    public final boolean isActive(int slot) {
        return soundIds[slot] != 0;
    }

    /** The slot that plays, -1 if none. */
    final int playing() {
        return enabled ? playing : -1;
    }

    /** Loads sound resource id into a slot; loops -1 repeats it until it is stopped. */
    public final void add(int slot, int id, int loops, int priority) {
        // The playing slot is stopped before its player is replaced.
        if (playing == slot) {
            stopPlayer();
        }
        if (players[slot] != null) {
            // The old player is released; the next start builds one for the new id.
            players[slot].close();
            players[slot] = null;
        }
        this.soundIds[slot] = id;
        this.loops[slot] = loops;
    }

    /** Starts the sound that should play again, after the phone interrupted it. */
    public final void refresh() {
        if (enabled && playing >= 0 && isActive(playing)) {
            Player p = players[playing];
            if (p == null || p.getState() != Player.STARTED) {
                start(playing);
            }
        }
        canvas.requestRepaint(1);
    }

    private void start(int slot) {
        try {
            if (players[slot] == null) {
                // A slot's player is made on its first start and reused afterwards.
                InputStream in = getClass().getResourceAsStream("/" + soundIds[slot] + ".wav");
                if (in == null) {
                    return;
                }
                players[slot] = Manager.createPlayer(in, "audio/x-wav");
                players[slot].addPlayerListener(this);
                players[slot].realize();
                // A loop count of 0 plays once; -1 repeats without end in the media API.
                players[slot].setLoopCount(loops[slot] == 0 ? 1 : loops[slot]);
            }
            players[slot].start();
        } catch (Throwable t) {
            // no sound device: the game goes on silent
            if (players[slot] != null) {
                players[slot].close();
            }
            players[slot] = null;
        }
    }

    /** A sound that is not looped has played to its end: nothing plays, refresh does not start it again. */
    public final void playerUpdate(Player p, String event, Object data) {
        // Looped sounds (-1) keep their slot, so refresh starts them again after an interruption.
        if (END_OF_MEDIA.equals(event) && playing >= 0 && p == players[playing] && loops[playing] >= 0) {
            playing = -1;
        }
    }

    private void stopPlayer() {
        if (playing >= 0 && players[playing] != null) {
            try {
                players[playing].stop();
            } catch (Throwable t) {
                players[playing].close();
                players[playing] = null;
            }
        }
    }
}
