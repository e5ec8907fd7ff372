/*
 * Plays the whole campaign through the phone's keys. everyLevelToItsEnd starts play at level 0
 * and, for each of the 12 levels, checks the loaded level id before handing control to playLevel.
 * playLevel is a bot that steers by reading the player's position and the map cells. The bot keeps
 * going until currentLevel changes or 3000 frames pass. At the end the test expects mode 80 and
 * level 11 unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** Every level loads and can be played to its end with the phone's keys, each leading to the next. */
public class CampaignTest {

    /**
     * Calls the private tileAt by reflection, so the bot reads the same cell values the game uses.
     */
    private static int tile(Phone phone, int col, int row) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("tileAt", int.class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(phone.screen, col, row);
    }

    private static int playerX(Phone phone) {
        return (Integer) Phone.get(phone.screen, "playerX");
    }

    /** Walks right; jumps pits and spikes; at a wall strikes or fires, jumps, climbs; reads the texts. */
    private static void playLevel(Phone phone, int level) throws Exception {
        int lastX = -1;
        int still = 0;
        int tries = 0;
        // The 3000-frame cap stops a level the bot cannot finish, so the assertion after it fails
        // instead of the test hanging.
        for (int f = 0; f < 3000 && GameScreen.currentLevel == level; f++) {
            int mode = GameScreen.gameMode;
            // In these modes the bot lets go of right, waits 6 frames and confirms with the left
            // soft key.
            if (mode == 101 || mode == 107 || mode == 108) {
                phone.screen.keyReleased(Phone.RIGHT);
                phone.frames(6);
                phone.press(Phone.SOFT_LEFT);
            } else if (mode == 100 || mode == 99 || mode == 105) {
                if (f % 40 == 5 && !(Boolean) Phone.get(phone.screen, "godMode")) {
                    phone.press('0');                       // the god mode cheat: the bot does not dodge
                }
                phone.screen.keyPressed(Phone.RIGHT);
                phone.frames(1);
                int x = playerX(phone);
                int row = (Integer) Phone.get(phone.screen, "playerY") / 22;
                // Cells are taken as 22 pixels wide: with x 100, the cell ahead is (100 + 24) / 22
                // = 5 and the player's own is 4.
                int ahead = (x + 24) / 22;
                boolean pit = (tile(phone, ahead, row) & 1) == 0 || (tile(phone, ahead, row - 1) & 64) != 0;
                // Jumps only while the player's own cell has bit 1 set.
                if (pit && (tile(phone, x / 22, row) & 1) != 0) {
                    phone.press(Phone.UP);
                    phone.frames(8);
                }
                still = x == lastX ? still + 1 : 0;
                lastX = x;
                // More than six frames at the same x count as blocked. The first of every five
                // tries (1, 6, 11...) fires six times, and the others press up twice, letting go
                // of right first on every fifth.
                if (still > 6) {
                    tries++;
                    if (tries % 5 == 1) {
                        phone.screen.keyReleased(Phone.RIGHT);
                        for (int k = 0; k < 6; k++) {
                            phone.press(Phone.FIRE);
                            phone.frames(4);
                        }
                    } else {
                        if (tries % 5 == 0) {
                            phone.screen.keyReleased(Phone.RIGHT);
                        }
                        phone.press(Phone.UP);
                        phone.frames(3);
                        phone.press(Phone.UP);
                    }
                    still = 0;
                }
                // Every seventh frame also fires, with right let go.
                if (f % 7 == 0) {
                    phone.screen.keyReleased(Phone.RIGHT);
                    phone.press(Phone.FIRE);
                }
            } else {
                phone.frames(1);
            }
        }
    }

    @Test
    public void everyLevelToItsEnd() throws Exception {
        Phone phone = Phone.start("ENABLECHEATS: 1");
        phone.toMainMenu();
        GameScreen.currentLevel = 0;
        phone.press(Phone.FIRE);                          // play: the campaign from the training level
        for (int level = 0; level < 12; level++) {
            assertTrue("level " + level + " loads", phone.until(1, 60) || GameScreen.gameMode == 100);
            assertEquals(GameScreen.resourceIds[level], phone.screen.levelId);
            playLevel(phone, level);
            // Mode 80 also counts as an end, as after the last level.
            assertTrue("level " + level + " ends", GameScreen.currentLevel != level || GameScreen.gameMode == 80);
        }
        assertTrue(phone.until(80, 100));
        assertEquals(11, GameScreen.unlockedLevel);
    }
}
