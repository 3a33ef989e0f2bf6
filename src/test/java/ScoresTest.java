import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The high-score tables (h) as DCWall records into them, and their screen
public class ScoresTest
{
    private static final int HIGH_SCORES = 6;

    @BeforeClass
    public static void start()
    {
        Phone.toMainMenu();
    }

    @Test
    public void tablesKeepTheBestFirstAndOutlastARestart()
    {
        h scores = d.a_15();
        scores.a(2, new int[] {300}, null);
        scores.a(2, new int[] {500}, null);
        scores.a(2, new int[] {100}, null);
        scores.a(0, new int[] {40}, null);
        scores.a(0, new int[] {90}, null);
        assertArrayEquals(new int[] {500, 300, 100, 0}, scores.a_4(2, 4));
        assertArrayEquals("total points: the best alone", new int[] {90, 0}, scores.a_4(0, 2));
        assertArrayEquals("none yet", new int[] {0}, scores.a_4(3, 1));
        assertArrayEquals(new int[] {500, 300, 100}, new h().a_4(2, 3));
    }

    @Test
    public void rankingPointsAddUpToAKeptTotal()
    {
        h scores = d.a_15();
        scores.a(-1, new int[] {120}, null);
        scores.a(-1, new int[] {30}, null);
        assertEquals(150, Phone.field(h.class, new h(), "rankingTotal", null));
    }

    @Test
    public void screenMovesBetweenTablesAndGoesBack()
    {
        Phone.choose(HIGH_SCORES);
        Phone.waitFor(() -> DCWall.a_8 == 5 && d.softKeyCommand[1] == 5, "the high scores");
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> (Integer) Phone.field(h.class, d.a_15(), "table", null) == 4, "the last table");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> (Integer) Phone.field(h.class, d.a_15(), "table", null) == 1, "the second table");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }
}
