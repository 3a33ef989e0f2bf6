/*
 * Checks the high score tables that DCWall records into, along with their screen. addScores adds a
 * value to a table, and getBest returns the top entries padded with 0, so new HighScores objects
 * read the saved tables as a restart would. Table -1 feeds a kept ranking total rather than a
 * list. The screen test cycles tables with LEFT and RIGHT and then goes back to screen 2.
 */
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
        HighScores scores = Engine.getHighScores();
        scores.addScores(2, new int[] {300}, null);
        scores.addScores(2, new int[] {500}, null);
        scores.addScores(2, new int[] {100}, null);
        // Table 0 keeps only its best entry, so 90 replaces 40.
        scores.addScores(0, new int[] {40}, null);
        scores.addScores(0, new int[] {90}, null);
        assertArrayEquals(new int[] {500, 300, 100, 0}, scores.getBest(2, 4));
        assertArrayEquals("total points: the best alone", new int[] {90, 0}, scores.getBest(0, 2));
        assertArrayEquals("none yet", new int[] {0}, scores.getBest(3, 1));
        // A new object reads back the saved values as a restarted game would.
        assertArrayEquals(new int[] {500, 300, 100}, new HighScores().getBest(2, 3));
    }

    @Test
    public void rankingPointsAddUpToAKeptTotal()
    {
        HighScores scores = Engine.getHighScores();
        scores.addScores(-1, new int[] {120}, null);
        scores.addScores(-1, new int[] {30}, null);
        // 120 + 30 = 150, because the in-memory record store begins empty for this test JVM.
        assertEquals(150, Phone.field(HighScores.class, new HighScores(), "rankingTotal", null));
    }

    @Test
    public void screenMovesBetweenTablesAndGoesBack()
    {
        Phone.choose(HIGH_SCORES);
        Phone.waitFor(() -> DCWall.currentState == 5 && Engine.softKeyCommand[1] == 5, "the high scores");
        // From the first table LEFT wraps to table 4; two RIGHT presses then go 4 to 0 to 1.
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> (Integer) Phone.field(HighScores.class, Engine.getHighScores(), "table", null) == 4, "the last table");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> (Integer) Phone.field(HighScores.class, Engine.getHighScores(), "table", null) == 1, "the second table");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }
}
