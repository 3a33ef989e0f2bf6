/*
 * Checks the trial limit read from the JAD properties: launches counted in record "pc", the trial
 * notice, its countdown and the trial-over screen. The setup writes 100 launches before the MIDlet
 * starts, so this start is past the limit. The tests run in name order, a, b, then c, because only
 * the first passes the start screens and leaves the main menu for the others.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The trial of the JAD's properties 10-12: launches counted in the record store, the countdown, the notice;
// the start comes first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest
{
    private static final int LEVELS = 1;

    // A phone whose record store already counts the JAD's 100 launches
    @BeforeClass
    public static void start()
    {
        Phone.start(() -> Engine.writeRecord("pc", new byte[] {100}));
    }

    @Test
    public void aStartPastTheLaunchLimitShowsTheTrialOverNoticeThenGoesOn()
    {
        Phone.screen(0);
        Phone.press(Phone.LEFT_SOFT);
        // State 8 with command 13 on the left soft key is the trial-over notice, with Buy (24) on
        // the right.
        Phone.waitFor(() -> DCWall.currentState == 8 && Engine.softKeyCommand[0] == 13, "the trial-over notice");
        assertEquals("Buy", 24, Engine.softKeyCommand[1]);
        // The start raised the stored count from 100 to 101.
        assertArrayEquals(new byte[] {101}, Engine.readRecord("pc"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.opened("http://localhost:8080/buy");
        Phone.press(Phone.LEFT_SOFT);
        Phone.noSoundToMainMenu();
    }

    @Test
    public void buyFullGameOpensTheBuyLinkAndReturnsToTheMenu()
    {
        Phone.choose(0);
        Phone.opened("http://localhost:8080/buy");
        Phone.screen(2);
        // Buying from the menu opens the link without loading the notice, so started stays false.
        assertEquals("no notice loaded", false, Phone.field(PromoScreen.class, Engine.getPromoScreen(), "started", null));
    }

    @Test
    public void choosingAModeShowsTheNoticeWhoseCountdownEndsInTheTrialOverScreen()
    {
        PromoScreen trial = Engine.getPromoScreen();
        Phone.choose(LEVELS);
        Phone.waitFor(() -> DCWall.currentState == 8, "the trial notice");
        Phone.waitFor(() -> Engine.softKeyCommand[0] == 19, "its OK command");
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(19);
        assertEquals("counting down", true, Phone.field(PromoScreen.class, trial, "timing", null));
        int timeout = (Integer) Phone.field(PromoScreen.class, trial, "timeoutMs", null);
        // 900000 ms is a 15 minute countdown.
        assertEquals(900000, timeout);
        // Setting elapsed one millisecond short of the timeout lets the next tick end the
        // countdown.
        Phone.field(PromoScreen.class, trial, "elapsed", timeout - 1);
        Phone.waitFor(() -> DCWall.currentState == 8 && Engine.softKeyCommand[0] == 13, "the trial-over notice");
        assertEquals(24, Engine.softKeyCommand[1]);
        // Text 384 must exist for the trial-over notice to show.
        assertTrue(Engine.getText(384) != null);
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(2);
    }
}
