import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The trial of the JAD's properties 10-12: launches counted in the record store, the countdown, the notice
public class TrialTest
{
    private static final int LEVELS = 1;

    @BeforeClass
    public static void start()
    {
        Phone.toMainMenu();
    }

    @Test
    public void eachLaunchIsCountedAndTooManyOpenOnTheTrialOverScreen()
    {
        assertArrayEquals("the first launch", new byte[] {1}, d.a("pc"));
        new PromoScreen();
        assertArrayEquals(new byte[] {2}, d.a("pc"));
        d.a("pc", new byte[] {100});
        PromoScreen overLimit = new PromoScreen();
        assertEquals("past the 100 launches of the JAD", 1, Phone.field(PromoScreen.class, overLimit, "state", null));
        d.a("pc", new byte[] {99});
        assertEquals(0, Phone.field(PromoScreen.class, new PromoScreen(), "state", null));
    }

    @Test
    public void buyFullGameOpensTheBuyLinkAndReturnsToTheMenu()
    {
        Phone.choose(0);
        Phone.opened("http://localhost:8080/buy");
        Phone.screen(2);
        assertEquals("no notice loaded", false, Phone.field(PromoScreen.class, d.a_14(), "started", null));
    }

    @Test
    public void choosingAModeShowsTheNoticeWhoseCountdownEndsInTheTrialOverScreen()
    {
        PromoScreen trial = d.a_14();
        Phone.choose(LEVELS);
        Phone.waitFor(() -> DCWall.a_8 == 8, "the trial notice");
        Phone.waitFor(() -> d.softKeyCommand[0] == 19, "its OK command");
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(19);
        assertEquals("counting down", true, Phone.field(PromoScreen.class, trial, "timing", null));
        int timeout = (Integer) Phone.field(PromoScreen.class, trial, "timeoutMs", null);
        assertEquals(900000, timeout);
        Phone.field(PromoScreen.class, trial, "elapsed", timeout - 1);
        Phone.waitFor(() -> DCWall.a_8 == 8 && d.softKeyCommand[0] == 13, "the trial-over notice");
        assertEquals(24, d.softKeyCommand[1]);
        assertTrue(d.a_10(384) != null);
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(2);
    }
}
