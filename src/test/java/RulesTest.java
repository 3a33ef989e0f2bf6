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
        Game.a(Engine.getWidth(), Engine.getHeight());
        Game.b();
        Game.k_3 = mode != BOSSES;
        Game.l_3 = false;
        Game.I = mode;
        Game.J = 1;
        if (mode == BOSSES)
            Game.d_6(0);
        Game.b(25);
    }

    // As DCWall serves: command 14 while k_3 holds the ball, else the fire key
    private static void serve()
    {
        if (Game.k_3)
            Game.l_3 = true;
        else
            Game.b(0, 53);
        Game.b(25);
        assertEquals("ball in play", 4, Game.J);
    }

    private static void steps(int count)
    {
        for (int step = 0; step < count; step++)
            Game.b(25);
    }

    private static void dropBall()
    {
        Game.ballY[0] = Engine.getHeight() + 40 << 10;
        Game.b(25);
    }

    @Test
    public void bricksScorePointsThatCountForTheRank()
    {
        startRun(LEVELS);
        assertEquals(5, Game.U);
        int lifetime = Game.i;
        int rank = Game.a();
        serve();
        for (int step = 0; step < 400 && Game.V == 0; step++)
            Game.b(25);
        assertTrue("a brick hit scores", Game.V > 0);
        assertEquals("lifetime points", lifetime + Game.V, Game.i);
        Game.a(5000);
        assertTrue("rank points grow", Game.a() > rank);
    }

    @Test
    public void aLostBallCostsALifeAndTheLastEndsTheGame()
    {
        startRun(LEVELS);
        serve();
        int lost = Game.n;
        dropBall();
        assertEquals(4, Game.U);
        assertEquals(lost + 1, Game.n);
        assertEquals("the next ball follows", 2, Game.J);
        steps(41);
        assertEquals("waits on the paddle", 1, Game.J);
        assertFalse(Game.b_2);
        Game.U = 1;
        serve();
        dropBall();
        assertTrue("game over", Game.b_2);
        assertEquals(0, Game.U);
    }

    private static void breakAllBricks()
    {
        Arrays.fill(Game.bricks, (byte) 0);
        Game.b(25);
        assertTrue("level cleared", Game.c_3);
    }

    @Test
    public void aClearedLevelEndsALevelsRunAndGoesOnInATimedRun()
    {
        startRun(LEVELS);
        serve();
        int cleared = Game.o;
        breakAllBricks();
        assertEquals("results follow", 1, Game.J);
        assertEquals(cleared + 1, Game.o);

        startRun(TIMED);
        serve();
        int level = Game.aM;
        breakAllBricks();
        Game.c_3 = false;
        Game.b(25);
        assertEquals("the next level", level + 1, Game.aM);
        int bricks = 0;
        for (int cell = 0; cell < Game.bricks.length; cell++)
            bricks += Game.bricks[cell] != 0 ? 1 : 0;
        assertTrue("with bricks", bricks > 0);
    }

    @Test
    public void aBossTakesMoreHitsOnHigherLevelsAndIsBeatenByTheBall()
    {
        startRun(BOSSES);
        int firstBoss = Game.bossMax;
        Game.d_6(30);
        Game.b(25);
        assertTrue(Game.bossMax > firstBoss);
        Game.bossHits = 1;
        serve();
        int score = Game.V;
        for (int step = 0; step < 200 && !Game.c_3; step++)
        {
            if (Game.ballY[0] >> 10 > Game.bossY + Game.bossH + 8 || Game.ballY[0] >> 10 < Game.bossY)
            {
                Game.ballX[0] = Game.bossX + Game.bossW / 2 << 10;
                Game.ballY[0] = Game.bossY + Game.bossH + 6 << 10;
            }
            Game.b(25);
        }
        assertTrue("boss beaten", Game.c_3);
        assertTrue(Game.V > score);
    }
}
