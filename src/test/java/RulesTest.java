/*
 * Checks the game rules by calling Game's static methods straight from the test thread in fixed 25
 * ms steps, while the phone waits on the main menu. startRun resets and lays out a run, serve puts
 * the ball in play, and steps, dropBall and breakAllBricks move the run toward a lost ball or a
 * cleared level. The mode values here are Game.mode numbers, not menu rows. Each test begins with
 * its own startRun, so no run state carries over.
 */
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
        // Difficulty is fixed once so that lives and boss strength are the same in every test.
        DCWall.difficulty = 1;
    }

    // As handleMenuAction and startRun start a run of a mode, then the first step lays it out
    private static void startRun(int mode)
    {
        Game.layOut(Engine.getWidth(), Engine.getHeight());
        Game.startRun();
        // Bosses start with awaitingServe false and are served with the fire key; the other modes
        // hold the ball until a serve is requested.
        Game.awaitingServe = mode != BOSSES;
        Game.serveRequested = false;
        Game.mode = mode;
        Game.phase = 1;
        if (mode == BOSSES)
            Game.startBossLevel(0);
        // One step lays out the level and puts the ball on the paddle.
        Game.update(25);
    }

    // As DCWall serves: command 14 while awaitingServe holds the ball, else the fire key
    private static void serve()
    {
        if (Game.awaitingServe)
            Game.serveRequested = true;
        else
            Game.handleKey(0, 53);
        Game.update(25);
        assertEquals("ball in play", 4, Game.phase);
    }

    private static void steps(int count)
    {
        for (int step = 0; step < count; step++)
            Game.update(25);
    }

    private static void dropBall()
    {
        Game.ballY[0] = Engine.getHeight() + 40 << 10;
        Game.update(25);
    }

    @Test
    public void bricksScorePointsThatCountForTheRank()
    {
        startRun(LEVELS);
        assertEquals(5, Game.lives);
        int lifetime = Game.pointsScored;
        int rank = Game.rankPoints();
        serve();
        // Up to 400 steps, 10 s of game time, are allowed for the ball to reach a brick.
        for (int step = 0; step < 400 && Game.score == 0; step++)
            Game.update(25);
        assertTrue("a brick hit scores", Game.score > 0);
        assertEquals("lifetime points", lifetime + Game.score, Game.pointsScored);
        // Extra points raise the rank points derived from the lifetime total.
        Game.addPoints(5000);
        assertTrue("rank points grow", Game.rankPoints() > rank);
    }

    @Test
    public void aLostBallCostsALifeAndTheLastEndsTheGame()
    {
        startRun(LEVELS);
        serve();
        int lost = Game.lostBalls;
        dropBall();
        assertEquals(4, Game.lives);
        assertEquals(lost + 1, Game.lostBalls);
        // Phase 2 is the pause before the next ball; 41 steps are 1025 ms of game time, after
        // which the ball waits in phase 1.
        assertEquals("the next ball follows", 2, Game.phase);
        steps(41);
        assertEquals("waits on the paddle", 1, Game.phase);
        assertFalse(Game.gameOver);
        Game.lives = 1;
        serve();
        dropBall();
        assertTrue("game over", Game.gameOver);
        assertEquals(0, Game.lives);
    }

    private static void breakAllBricks()
    {
        Arrays.fill(Game.bricks, (byte) 0);
        Game.update(25);
        assertTrue("level cleared", Game.levelComplete);
    }

    @Test
    public void aClearedLevelEndsALevelsRunAndGoesOnInATimedRun()
    {
        startRun(LEVELS);
        serve();
        int cleared = Game.clearedLevels;
        breakAllBricks();
        assertEquals("results follow", 1, Game.phase);
        assertEquals(cleared + 1, Game.clearedLevels);

        startRun(TIMED);
        serve();
        int level = Game.levelIndex;
        breakAllBricks();
        // Resetting levelComplete lets the next step of the timed run lay out the next level
        // instead of stopping.
        Game.levelComplete = false;
        Game.update(25);
        assertEquals("the next level", level + 1, Game.levelIndex);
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
        // Starting boss level 30 on top of the first gives a larger hit count in bossMax.
        Game.startBossLevel(30);
        Game.update(25);
        assertTrue(Game.bossMax > firstBoss);
        // One hit left means a single ball contact beats the boss.
        Game.bossHits = 1;
        serve();
        int score = Game.score;
        for (int step = 0; step < 200 && !Game.levelComplete; step++)
        {
            // Whenever the ball strays above the boss, or more than 8 pixels below it, it is put
            // back 6 pixels under the boss, centred; for example with bossX 100 and bossW 40 its x
            // becomes 120 << 10.
            if (Game.ballY[0] >> 10 > Game.bossY + Game.bossH + 8 || Game.ballY[0] >> 10 < Game.bossY)
            {
                Game.ballX[0] = Game.bossX + Game.bossW / 2 << 10;
                Game.ballY[0] = Game.bossY + Game.bossH + 6 << 10;
            }
            Game.update(25);
        }
        assertTrue("boss beaten", Game.levelComplete);
        assertTrue(Game.score > score);
    }
}
