/*
 * Starts the game with cheats on, checks that every level is unlocked, then plays level 1 past its
 * briefing and presses digit keys, reading and setting GameScreen's private health fields by
 * reflection to see what each key does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With ENABLECHEATS=1 every level is open and the cheat keys of play work. */
public class CheatsTest {

    @Test
    public void cheatKeys() throws Exception {
        Phone phone = Phone.start("ENABLECHEATS: 1");
        phone.toMainMenu();
        assertEquals(11, GameScreen.unlockedLevel);       // every level open
        assertTrue(phone.menu().playable(11));
        GameScreen.currentLevel = 1;
        phone.press(Phone.FIRE);
        assertTrue(phone.until(107, 100));
        phone.frames(5);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.until(100, 30));
        int max = (Integer) Phone.get(phone.screen, "maxHealth");
        // Health is lowered first so that key 9 has something to restore.
        Phone.set(phone.screen, "health", 100);
        phone.press('9');                                 // full health
        assertEquals(max, Phone.get(phone.screen, "health"));
        phone.press('0');                                 // god mode
        // With god mode on, a single frame brings lowered health back to the maximum.
        Phone.set(phone.screen, "health", 10);
        phone.frames(1);
        assertEquals(max, Phone.get(phone.screen, "health"));
        boolean sound = (Boolean) Phone.get(phone.screen, "soundCheat");
        phone.press('3');                                 // the sound cheat
        assertEquals(!sound, Phone.get(phone.screen, "soundCheat"));
    }
}
