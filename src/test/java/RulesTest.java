import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// The game's rules, stepping k as DCWall does (the phone waits on the main menu meanwhile)
public class RulesTest
{
    private static final int LEVELS = 1;
    private static final int TIMED = 2;
    private static final int BOSSES = 0;

    @BeforeClass
    public static void start()
    {
        Phone.toMainMenu();
        DCWall.h_2 = 1;
    }

    // As handleMenuAction and startRun start a run of a mode, then the first step lays it out
    private static void startRun(int mode)
    {
        k.a(d.e(), d.a());
        k.b();
        k.k_3 = mode != BOSSES;
        k.l_3 = false;
        k.I = mode;
        k.J = 1;
        if (mode == BOSSES)
            k.d_6(0);
        k.b(25);
    }

    // As DCWall serves: command 14 while k_3 holds the ball, else the fire key
    private static void serve()
    {
        if (k.k_3)
            k.l_3 = true;
        else
            k.b(0, 53);
        k.b(25);
        assertEquals("ball in play", 4, k.J);
    }

    private static void steps(int count)
    {
        for (int step = 0; step < count; step++)
            k.b(25);
    }

    private static void dropBall()
    {
        k.ballY[0] = d.a() + 40 << 10;
        k.b(25);
    }

    @Test
    public void bricksScorePointsThatCountForTheRank()
    {
        startRun(LEVELS);
        assertEquals(5, k.U);
        int lifetime = k.i;
        int rank = k.a();
        serve();
        for (int step = 0; step < 400 && k.V == 0; step++)
            k.b(25);
        assertTrue("a brick hit scores", k.V > 0);
        assertEquals("lifetime points", lifetime + k.V, k.i);
        k.a(5000);
        assertTrue("rank points grow", k.a() > rank);
    }

    @Test
    public void aLostBallCostsALifeAndTheLastEndsTheGame()
    {
        startRun(LEVELS);
        serve();
        int lost = k.n;
        dropBall();
        assertEquals(4, k.U);
        assertEquals(lost + 1, k.n);
        assertEquals("the next ball follows", 2, k.J);
        steps(41);
        assertEquals("waits on the paddle", 1, k.J);
        assertFalse(k.b_2);
        k.U = 1;
        serve();
        dropBall();
        assertTrue("game over", k.b_2);
        assertEquals(0, k.U);
    }

    private static void breakAllBricks()
    {
        Arrays.fill(k.bricks, (byte) 0);
        k.b(25);
        assertTrue("level cleared", k.c_3);
    }

    @Test
    public void aClearedLevelEndsALevelsRunAndGoesOnInATimedRun()
    {
        startRun(LEVELS);
        serve();
        int cleared = k.o;
        breakAllBricks();
        assertEquals("results follow", 1, k.J);
        assertEquals(cleared + 1, k.o);

        startRun(TIMED);
        serve();
        int level = k.aM;
        breakAllBricks();
        k.c_3 = false;
        k.b(25);
        assertEquals("the next level", level + 1, k.aM);
        int bricks = 0;
        for (int cell = 0; cell < k.bricks.length; cell++)
            bricks += k.bricks[cell] != 0 ? 1 : 0;
        assertTrue("with bricks", bricks > 0);
    }

    @Test
    public void aBossTakesMoreHitsOnHigherLevelsAndIsBeatenByTheBall()
    {
        startRun(BOSSES);
        int firstBoss = k.bossMax;
        k.d_6(30);
        k.b(25);
        assertTrue(k.bossMax > firstBoss);
        k.bossHits = 1;
        serve();
        int score = k.V;
        for (int step = 0; step < 200 && !k.c_3; step++)
        {
            if (k.ballY[0] >> 10 > k.bossY + k.bossH + 8 || k.ballY[0] >> 10 < k.bossY)
            {
                k.ballX[0] = k.bossX + k.bossW / 2 << 10;
                k.ballY[0] = k.bossY + k.bossH + 6 << 10;
            }
            k.b(25);
        }
        assertTrue("boss beaten", k.c_3);
        assertTrue(k.V > score);
    }
}
