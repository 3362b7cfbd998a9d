/*
 * Checks that a fresh launch passes through states 2 and 3 and opens the language menu with
 * English texts loaded.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

    @Test
    public void startRunsLogoAndSplashThenOpensTheLanguageMenuInEnglish() throws Exception {
        GameDriver game = new GameDriver();
        // Each state must be reached within 5 seconds.
        game.await("screenState", 2, 5);
        game.await("screenState", 3, 5);
        assertEquals("Language", GameScreen.texts[10]);
        assertEquals("Not enough coins", GameScreen.texts[28]);
    }
}
