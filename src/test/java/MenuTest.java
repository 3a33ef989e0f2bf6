/*
 * Drives the main menu through the phone helper, choosing rows by index and waiting for numbered
 * screens, then checks engine state such as the sound level, the language text and the saved
 * settings record. The class's tests share one MIDlet started in the setup, and each test starts
 * and ends on main menu screen 2. The back helper presses the right soft key and waits for the
 * screen it names, so a failed return times out inside back rather than in a later test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The menus and pages of the main menu, as a player opens them with the keys
public class MenuTest
{
    /**
     * Main menu row that opens the settings screen (5).
     */
    private static final int SETTINGS = 7;
    /**
     * Main menu row that opens the help list (screen 8).
     */
    private static final int HELP = 10;

    @BeforeClass
    public static void start()
    {
        Phone.toMainMenu();
    }

    private static void back(int screen)
    {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(screen);
    }

    @Test
    public void soundAndVibrationAreChoiceButtonsInSettings()
    {
        Phone.choose(SETTINGS);
        Phone.screen(5);
        // The setup answered the sound question with no sound, so the level starts at 0.
        assertEquals(0, Engine.getSoundLevel());
        Phone.choose(4);
        assertNotEquals("sound on", 0, Engine.getSoundLevel());
        // LEFT lowers the sound level again; the wait allows for the game thread to apply the key.
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> Engine.getSoundLevel() == 0, "sound off");
        boolean vibration = Engine.isVibrationOn();
        Phone.choose(6);
        Phone.waitFor(() -> Engine.isVibrationOn() != vibration, "vibration switched");
        back(2);
        // Leaving settings saves record "s"; its byte 7 is expected to be 1 when vibration ended
        // on and 0 when it ended off.
        assertEquals("saved: sound level, then vibration", vibration ? 0 : 1, Engine.readRecord("s")[7]);
    }

    @Test
    public void lockedModesCannotBeChosen()
    {
        Phone.choose(3);
        // The pause gives a locked row time to react; the menu must still be on screen 2 with no
        // game mode set.
        Phone.pause(300);
        assertEquals(2, DCWall.currentScreen);
        assertEquals(-1, DCWall.gameMode);
        Phone.press(Phone.UP);
    }

    @Test
    public void languageCanBeChangedInSettings()
    {
        Phone.choose(SETTINGS);
        Phone.screen(5);
        Phone.choose(9);
        Phone.screen(6);
        Phone.choose(1);
        Phone.screen(5);
        // Text 377 reads as the language code: row 1 of screen 6 gives "de", row 0 gives "en".
        assertEquals("de", Engine.getText(377));
        Phone.choose(9);
        Phone.screen(6);
        // choose only presses DOWN, so UP first moves the focus back up toward row 0 of the
        // language list.
        Phone.press(Phone.UP);
        Phone.choose(0);
        Phone.screen(5);
        assertEquals("en", Engine.getText(377));
        back(2);
    }

    @Test
    public void helpPagesOpenAndReturn()
    {
        // Help rows 0 to 4 open screens 9, 10, 11, 12 and 33 in turn; each pass reopens help and
        // backs out twice, to 8 and then to 2.
        int[] pages = {9, 10, 11, 12, 33};
        for (int row = 0; row < pages.length; row++)
        {
            Phone.choose(HELP);
            Phone.screen(8);
            Phone.choose(row);
            Phone.screen(pages[row]);
            back(8);
            back(2);
        }
    }

    @Test
    public void progressPagesShowStatisticsAwardsAndRanks()
    {
        Phone.choose(5);
        Phone.screen(14);
        Phone.choose(0);
        Phone.screen(15);
        back(14);
        Phone.choose(1);
        Phone.screen(16);
        // Screen 16 pages with LEFT and RIGHT; one step each way returns to the first page before
        // going back.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        back(14);
        Phone.choose(2);
        Phone.screen(17);
        back(14);
        back(2);
        // Row 11 of the main menu opens screen 13, which goes straight back to 2.
        Phone.choose(11);
        Phone.screen(13);
        back(2);
    }
}
