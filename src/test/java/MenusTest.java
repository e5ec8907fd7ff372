/*
 * Walks the main menu by key presses and checks the page or mode after each: the level list with a
 * locked level, the sound toggle, help tips, the about text and the exit question. The DOWN and UP
 * counts follow the order of the menu's items, so reordering items breaks these steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {

    @Test
    public void mainMenuPagesOpenAndClose() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        GameConfig menu = phone.menu();
        assertEquals(1, menu.page);
        assertTrue(menu.finished);

        phone.press(Phone.DOWN);                 // choose level
        phone.press(Phone.SOFT_LEFT);
        phone.frames(5);
        assertEquals(8, menu.page);
        phone.press(Phone.DOWN);                 // level 2 is locked: not started
        phone.press(Phone.SOFT_LEFT);
        assertEquals(80, GameScreen.gameMode);
        phone.press(Phone.SOFT_RIGHT);
        phone.frames(5);
        assertEquals(1, menu.page);

        // toMainMenu chose sound off, so the first press unpauses the player and the second pauses
        // it again.
        phone.press(Phone.DOWN);                 // sound: off -> on
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.screen.soundPlayer.isPaused());
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.screen.soundPlayer.isPaused());

        phone.press(Phone.DOWN);                 // help: a tip, back, back
        phone.press(Phone.SOFT_LEFT);
        phone.frames(5);
        assertEquals(23, menu.page);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.frames(5);
        assertEquals(1, menu.page);

        phone.press(Phone.DOWN);                 // about: the text page and back
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        // The about text runs in mode 107, and the right soft key goes back to mode 80.
        assertTrue(phone.until(107, 60));
        phone.frames(10);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.until(80, 60));
        phone.frames(10);

        // Page 25 is the exit question; the right soft key answers no and returns to page 1.
        phone.press(Phone.UP);                   // exit: yes/no page, no
        phone.press(Phone.FIRE);
        phone.frames(5);
        assertEquals(25, menu.page);
        phone.press(Phone.SOFT_RIGHT);
        phone.frames(5);
        assertEquals(1, menu.page);
    }
}
