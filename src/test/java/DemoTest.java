import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {

    @Test
    public void levelsPastTheLimitStayLockedAndTheOfferComes() throws Exception {
        Phone phone = Phone.start("ENABLECHEATS: 1", "Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 1",
                "Glu-Demo-URL: http://localhost/buy");
        phone.toMainMenu();
        GameConfig menu = phone.menu();
        assertTrue(phone.screen.demoEnabled);
        assertEquals(0, menu.page);              // the demo's main menu, with its offer
        assertEquals(11, GameScreen.unlockedLevel);
        assertTrue(menu.playable(1));
        // With a game limit of 1, only level 1 stays playable, though the cheats set unlockedLevel
        // to 11.
        assertFalse(menu.playable(2));           // the cheats do not pass the limit

        phone.press(Phone.DOWN);                 // choose level 2: the offer instead
        phone.press(Phone.FIRE);
        phone.frames(5);
        assertEquals(8, menu.page);
        // Moves the selection from the current level to level 2; the index wraps from 11 back to
        // 0.
        for (int i = GameScreen.currentLevel; i != 2; i = (i + 1) % 12) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.frames(5);
        // The game stays in menu mode: a level past the limit opens the offer page, not a game.
        assertEquals(80, GameScreen.gameMode);
        assertEquals(27, menu.page);
        phone.press(Phone.SOFT_RIGHT);           // no: back to the demo's main menu
        phone.frames(5);
        assertEquals(0, menu.page);
    }
}
