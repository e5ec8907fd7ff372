/*
 * Plays the docks level through in one test: loading and briefing, walking and jumping, pausing by
 * key and by the phone, failing and retrying, and reaching the closing hot-spot to go on to level
 * 2, then failing there and quitting to the menu. Frames are driven by hand through Phone, and
 * each wait must give the game enough frames to reach the next mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting a level, playing it, pausing it, ending it, failing it. */
public class LevelTest {

    /**
     * Reads an int field of the running screen by reflection; a wrong name fails with
     * IllegalArgumentException.
     */
    private static int i(Phone phone, String field) {
        return (Integer) Phone.get(phone.screen, field);
    }

    @Test
    public void loadBriefPlayPauseFailAndFinish() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        GameScreen.unlockedLevel = 1;                     // the docks were reached before
        GameScreen.currentLevel = 1;
        phone.press(Phone.FIRE);                          // play
        assertEquals(1, GameScreen.gameMode);
        assertTrue(phone.until(107, 100));                // loaded step by step, then the briefing
        assertEquals(11, i(phone, "loadStep"));
        assertEquals(20480, phone.screen.levelId);
        // mapWidth is static, so it is read with a null owner.
        assertEquals(40, Phone.get(null, "mapWidth"));
        phone.frames(5);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.until(100, 30));

        int x = i(phone, "playerX");                      // walk
        phone.hold(Phone.RIGHT, 6);
        assertTrue(i(phone, "playerX") > x);
        phone.frames(5);
        phone.press(Phone.UP);                            // jump
        phone.frames(2);
        assertTrue(i(phone, "playerY") < 308);
        phone.frames(20);

        phone.press(Phone.SOFT_RIGHT);                    // pause and resume
        assertEquals(102, GameScreen.gameMode);
        phone.frames(10);
        assertEquals(29, phone.menu().page);
        phone.press(Phone.FIRE);                          // resume
        assertEquals(100, GameScreen.gameMode);
        phone.frames(3);
        phone.midlet.pauseApp();                          // the phone hides the game
        assertEquals(102, GameScreen.gameMode);
        phone.midlet.startApp();
        // startApp restarts the game's own frame loop; stopping it and waiting, as Phone.start
        // does, leaves the test's frames as the only ones stepping the game.
        phone.screen.stop();                              // the test drives the frames again
        Thread.sleep(300);
        phone.frames(10);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(100, GameScreen.gameMode);

        // Health 0 brings mode 108 within 60 frames, and retrying restores health to maxHealth.
        Phone.set(phone.screen, "health", 0);             // fail: retry
        assertTrue(phone.until(108, 60));
        phone.frames(10);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.until(100, 60));
        assertEquals(i(phone, "maxHealth"), i(phone, "health"));

        Phone.set(phone.screen, "playerX", 35 * 22);      // the closing hot-spot ends the level
        // Up to 40 rounds of two frames walking right; screens in mode 101 or 107 that come on the
        // way are dismissed with the left soft key, and the loop ends once currentLevel changes.
        for (int k = 0; k < 40 && GameScreen.currentLevel == 1; k++) {
            phone.hold(Phone.RIGHT, 2);
            if (GameScreen.gameMode == 101 || GameScreen.gameMode == 107) {
                phone.frames(6);
                phone.press(Phone.SOFT_LEFT);
            }
        }
        assertEquals(2, GameScreen.currentLevel);
        assertEquals(2, GameScreen.unlockedLevel);
        assertTrue(phone.until(1, 10));
        assertEquals(20481, phone.screen.levelId);

        // Health set to 0 while level 2 loads does not stop the briefing, so the failure is forced
        // again during play.
        Phone.set(phone.screen, "health", 0);             // fail again: quit to the menu
        assertTrue(phone.until(107, 100));
        phone.frames(5);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.until(100, 30));
        Phone.set(phone.screen, "health", 0);
        assertTrue(phone.until(108, 60));
        phone.frames(20);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.until(80, 60));
        assertEquals(1, phone.menu().page);
    }
}
