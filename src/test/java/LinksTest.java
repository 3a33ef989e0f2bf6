/*
 * Drives the emulated phone from the main menu into the More games and Link screens, checking
 * AdRotator's links and selection, DCWall.currentState and Engine's soft-key commands. The Phone
 * helpers choose menu entries, press keys, wait on a condition with a description, and check an
 * opened address and the screen. The tests share one emulator started once by start, and each ends
 * by expecting screen 2. The second test restores the property it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

// The "more games" links of property 5 (AdRotator) and the link screen of property 6 (g)
public class LinksTest
{
    /**
     * Menu entries passed to Phone.choose.
     */
    private static final int MORE_GAMES = 8;
    private static final int LINK = 9;

    @BeforeClass
    public static void start()
    {
        Phone.toMainMenu();
    }

    @Test
    public void moreGamesBuildsAPanelForEachLinkOfTheProperty()
    {
        Phone.choose(MORE_GAMES);
        Phone.waitFor(() -> DCWall.currentState == 6, "the link panels");
        String[] links = (String[]) Phone.field(AdRotator.class, "links");
        // Four entries are expected, the second being the address for game 2.
        assertEquals(4, links.length);
        assertEquals("http://localhost:8080/more?game=2&aid=YOUR_APP_ID&clk=0&car=demo&lng=en", links[1]);
        // A "nolink" entry loads as null and becomes an info panel instead of a link.
        assertNull("nolink: an info panel", links[3]);
        // Left from the first panel lands on the last one, index 3.
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> (Integer) Phone.field(AdRotator.class, "selected") == 3, "the last panel");
        // The left soft key on that panel moves the selection to -2, the info panel, and pressing
        // it again goes back to panel 3.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> (Integer) Phone.field(AdRotator.class, "selected") == -2, "the info panel");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> (Integer) Phone.field(AdRotator.class, "selected") == 3, "back on the panel");
        // Right from panel 3 moves to another panel, whose left soft key opens the game 1 address.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.opened("http://localhost:8080/more?game=1&aid=YOUR_APP_ID&clk=0&car=demo&lng=en");
        Phone.screen(2);
    }

    // A property of "none" entries alone gives no panel: More games goes back to the menu
    @Test
    public void moreGamesWithoutLinksGoesBackToTheMenu()
    {
        // Reads the JAD attributes held by the emulator, so the link property can be changed in
        // place.
        Attributes properties = ((JadProperties) Phone.field(Common.class, MIDletBridge.getMicroEmulator(), "jad",
            null)).getMainAttributes();
        String links = properties.getValue("DCWall-Links");
        // Two "none" entries separated by the list's delimiter.
        properties.putValue("DCWall-Links", "none!.!none");
        try
        {
            Phone.choose(MORE_GAMES);
            Phone.waitFor(() -> {
                String[] loaded = (String[]) Phone.field(AdRotator.class, "links");
                return loaded != null && loaded.length == 0;
            }, "no links");
            Phone.screen(2);
        }
        finally
        {
            // Restores the property even when the test fails, since later tests read it.
            properties.putValue("DCWall-Links", links);
        }
    }

    @Test
    public void linkScreenOpensThePropertysLinkOrGoesBack()
    {
        Phone.choose(LINK);
        // The link screen is state 4 with command 5 on the right soft key, which goes back to the
        // menu.
        Phone.waitFor(() -> DCWall.currentState == 4 && Engine.softKeyCommand[1] == 5, "the link screen");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
        Phone.choose(LINK);
        // On the second visit, the left soft key carries command 2, which opens the community
        // address.
        Phone.waitFor(() -> DCWall.currentState == 4 && Engine.softKeyCommand[0] == 2, "the link screen");
        Phone.press(Phone.LEFT_SOFT);
        Phone.opened("http://localhost:8080/community");
        Phone.screen(2);
    }
}
