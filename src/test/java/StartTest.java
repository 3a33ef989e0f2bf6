/*
 * Walks the first start as a player would, with the language question (DOWN picks Deutsch), the
 * sound question, the intro and the main menu, then quits. It starts the MIDlet itself instead of
 * calling toMainMenu, so it can choose German and sound on. The right soft key on the main menu
 * opens the quit question on screen 3; No returns and Yes ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The first start: loading bar, language question, sound question, intro, main menu; then quitting
public class StartTest
{
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenuWhichQuitsOnYes()
    {
        Phone.start();
        Phone.screen(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(1);
        assertEquals("Deutsch chosen", 1, Engine.getLanguage());
        assertEquals("de", Engine.getText(377));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> DCWall.currentState == 9, "the intro");
        // The left soft key on the sound question switches sound on at level 3.
        assertEquals("sound on", 3, Engine.getSoundLevel());
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        assertTrue("settings saved", Engine.readRecord("s") != null);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(3);
        Phone.press(Phone.LEFT_SOFT);
        // Yes on the quit question sets exitRequested.
        Phone.waitFor(() -> GameMidlet.getInstance().exitRequested, "the game to end");
    }
}
