/*
 * Follows a fresh start to the menu: the second language gives French texts, yes to sound unpauses
 * the player, and mode 79 comes before the menu's 80, with 400 frames allowed for the splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void languageSoundLoadingTitleMenu() throws Exception {
        Phone phone = Phone.start();
        assertTrue(phone.until(78, 20));
        phone.frames(3);
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(8, GameScreen.gameMode);
        assertEquals("Activer le son ?", phone.screen.getText(36));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, GameScreen.gameMode);
        assertTrue(!phone.screen.soundPlayer.isPaused());
        assertTrue(phone.until(79, 400));
        assertTrue(phone.until(80, 100));
    }
}
