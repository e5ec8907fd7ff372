import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The highest level reached and the settings survive a restart. */
public class ProgressTest {

    @Test
    public void progressSurvivesARestart() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        GameScreen.unlockedLevel = 4;
        GameScreen.currentLevel = 3;
        phone.screen.saveSettings(1);                     // as the game does when a level is finished
        GameConfig.saveProgress();
        // These are zeroed so the values asserted below can only come from the saved store.
        GameScreen.unlockedLevel = 0;
        GameScreen.currentLevel = 0;

        phone.screen.loadSettings(1);                     // what the start-up of the game reads
        assertEquals(4, GameScreen.unlockedLevel);
        // On load, currentLevel follows unlockedLevel (4), not the 3 that was saved.
        assertEquals(4, GameScreen.currentLevel);         // the campaign goes on from the highest level
        assertEquals(3, BaseCanvas.loadRecord(3)[0]);     // and the menu's record keeps the level last played
    }
}
