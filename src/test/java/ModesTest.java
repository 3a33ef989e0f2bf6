/*
 * Plays each game mode from the main menu through a cleared level and a game over, mixing key
 * presses with direct writes to the game's static fields, such as an empty brick array, a ball
 * dropped below the screen, or one life left, so that each ending comes within seconds. The
 * helpers run in a chain: play gets past the trial notice and the hints or difficulty question and
 * serves, clearLevel and loseAllBalls end the level or the run, and confirmUntil and toMenu click
 * through the result pages. Every test returns to screen 2, because the class shares one MIDlet.
 * The setup marks two bonuses as claimed so that the timed and shuffled rows can be chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Each mode played from the main menu to a cleared level and to a game over, with its results
public class ModesTest
{
    /**
     * These values serve both as main menu rows and as the DCWall.gameMode values that toMenu
     * compares.
     */
    private static final int LEVELS = 1;
    private static final int BOSSES = 2;
    private static final int TIMED = 3;
    private static final int SHUFFLED = 4;
    /**
     * Row of the difficulty menu (screen 20) chosen by play.
     */
    private static final int EASY = 1;

    @BeforeClass
    public static void start()
    {
        Phone.toMainMenu();
        // the bonuses that free the timed and shuffled modes, as if claimed
        boolean[] bonuses = (boolean[]) Phone.field(DCWall.class, "bonusClaimed");
        // Indices 2 and 4 of the claimed bonuses are set directly in the game's own array before
        // any mode is chosen.
        bonuses[2] = bonuses[4] = true;
        // A round trip through settings (screen 5) leaves the main menu shown again on screen 2
        // before the first test.
        Phone.choose(7);
        Phone.screen(5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }

    // Chooses a mode: the trial notice comes first, then the hints question (the first time) or the
    // difficulty menu
    private static void play(int mode)
    {
        Phone.choose(mode);
        // State 8 with command 19 on the left soft key is the trial notice that comes before every
        // mode.
        Phone.waitFor(() -> DCWall.currentState == 8 && Engine.softKeyCommand[0] == 19, "the trial notice");
        Phone.press(Phone.LEFT_SOFT);
        // pendingScreen of -1 means no screen change is still queued, so the branch below reads a
        // settled screen.
        Phone.waitFor(() -> DCWall.currentState == 3 || DCWall.currentState == 1 && (DCWall.currentScreen == 19 || DCWall.currentScreen == 20)
            && (Integer) Phone.field(DCWall.class, "pendingScreen") == -1, "play or a question");
        // Screen 19 is the hints question, which the right soft key declines (the hints test
        // accepts it with the left); screen 20 is the difficulty menu.
        if (DCWall.currentState == 1 && DCWall.currentScreen == 19)
            Phone.press(Phone.RIGHT_SOFT);
        else if (DCWall.currentState == 1)
            Phone.choose(EASY);
        serve();
    }

    // Fire, once the level is laid out and the ball waits on the paddle
    private static void serve()
    {
        // Phase 1 with one ball is the ball waiting on the paddle; FIRE moves the game to phase 4,
        // ball in play.
        Phone.waitFor(() -> DCWall.currentState == 3 && Game.phase == 1 && Game.balls == 1, "the ball on the paddle");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Game.phase == 4, "the ball served");
    }

    private static void clearLevel()
    {
        Phone.waitFor(() -> Game.phase == 4, "the ball in play");
        // Emptying every brick and zeroing the boss hits lets the game end the level on its own
        // next step, in either mode.
        Arrays.fill(Game.bricks, (byte) 0);
        Game.bossHits = 0;
        Phone.waitFor(() -> Game.levelComplete || Game.phase != 4, "the level cleared");
    }

    private static void loseAllBalls()
    {
        // With one life left, the first lost ball ends the run.
        Game.lives = 1;
        Phone.waitFor(() -> {
            // The ball's y is fixed point, shifted 10 bits; for a height of 320 it becomes (320 +
            // 40) << 10 = 368640, 40 pixels below the screen. The write repeats on every poll
            // until the game reports the end.
            Game.ballY[0] = Engine.getHeight() + 40 << 10;
            return Game.gameOver || DCWall.currentState != 3;
        }, "game over");
        // Screen 23 follows the game over.
        Phone.screen(23);
    }

    // OK on the results, rank and award pages until play or the play-again question comes back
    private static void confirmUntil(int state)
    {
        // For state 1 only screen 25, the play-again question, counts; other state 1 screens are
        // result, rank or award pages.
        BooleanSupplier reached = () -> DCWall.currentState == state && (state != 1 || DCWall.currentScreen == 25);
        while (!reached.getAsBoolean())
        {
            // Command 1 on the left soft key is the OK that each page offers; the 200 ms pause
            // lets the next page replace it before the loop looks again.
            Phone.waitFor(() -> reached.getAsBoolean() || Engine.softKeyCommand[0] == 1, "an OK");
            if (!reached.getAsBoolean())
                Phone.press(Phone.LEFT_SOFT);
            Phone.pause(200);
        }
    }

    // Back to the main menu: a button after levels and bosses, the No command after timed and shuffled
    private static void toMenu()
    {
        confirmUntil(1);
        // Levels and bosses offer a menu button at row 1, while timed and shuffled take the No
        // command on the right soft key.
        if (DCWall.gameMode == LEVELS || DCWall.gameMode == BOSSES)
            Phone.choose(1);
        else
            Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }

    @Test
    public void levelsShowResultsAfterEachLevelAndRecordTheScore()
    {
        play(LEVELS);
        int played = Game.clearedLevels;
        // RIGHT is held through the clear and let go only on results screen 24, so the later
        // paddle check shows that a release on that page still reaches the game.
        Runnable letGo = Phone.hold(Phone.RIGHT);
        clearLevel();
        Phone.screen(24);
        letGo.run();
        assertTrue("points gained", (Integer) Phone.field(DCWall.class, "scoreGained") > 0);
        // A cleared first level sets the progress shown on the results page to 5.
        assertEquals(5, DCWall.levelProgress);
        confirmUntil(3);
        assertEquals("the next level", 1, Game.levelIndex);
        assertEquals(played + 1, Game.clearedLevels);
        Phone.waitFor(() -> Game.phase == 1 && Game.balls == 1, "the ball on the paddle");
        int paddle = Game.paddleX;
        Phone.pause(300);
        assertEquals("the key let go on the results page", paddle, Game.paddleX);
        serve();
        loseAllBalls();
        // Table 2 of the high scores holds the levels mode score, so the run's final score must be
        // its best entry.
        assertEquals(Game.score, Engine.getHighScores().getBest(2, 1)[0]);
        toMenu();
    }

    @Test
    public void hintsPopUpInPlayWhenSwitchedOnAndHoldTheGame()
    {
        // Row 7 of settings switches hints on; the hints question therefore comes up in play.
        Phone.choose(7);
        Phone.screen(5);
        Phone.choose(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
        Phone.choose(LEVELS);
        Phone.waitFor(() -> DCWall.currentState == 8 && Engine.softKeyCommand[0] == 19, "the trial notice");
        Phone.press(Phone.LEFT_SOFT);
        // The hints question (screen 19) appears only the first time, so the left soft key accepts
        // it only when it is shown.
        Phone.waitFor(() -> DCWall.currentState == 3 || DCWall.currentScreen == 19, "play or the hints question");
        if (DCWall.currentState == 1)
            Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> (Boolean) Phone.field(DCWall.class, "popupOpen"), "a hint");
        // An open hint holds the game with the ball still on the paddle, in phase 1.
        assertEquals("waits on the paddle", 1, Game.phase);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !(Boolean) Phone.field(DCWall.class, "popupOpen") || Game.phase == 4, "the hint closed");
        // Screen 4 is the pause menu, where row 7 is chosen before the right soft key goes home.
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(4);
        Phone.choose(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }

    // The phone pauses and resumes the MIDlet, as MicroEmulator does when its window is iconified and
    // restored; then the pause command
    @Test
    public void pauseMenuComesAfterTheHostPausedTheGameAndResumesThePlayOrGoesHome() throws Exception
    {
        play(LEVELS);
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.getInstance());
        // Pausing and restarting through MIDletAccess calls the MIDlet's own pause and start
        // methods, which bring up pause menu screen 4.
        host.pauseApp();
        host.startApp();
        Phone.screen(4);
        // Row 0 of the pause menu resumes play.
        Phone.choose(0);
        Phone.waitFor(() -> DCWall.currentState == 3, "play again");
        // A soft key command of -1 means no right soft command is shown while the ball is in play.
        assertEquals("pause alone: the ball is served", -1, Engine.softKeyCommand[1]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }

    @Test
    public void statisticsShowTheNumbersOfTheGamesPlayed()
    {
        play(LEVELS);
        loseAllBalls();
        toMenu();
        Phone.choose(5);
        Phone.screen(14);
        Phone.choose(0);
        Phone.screen(15);
        String[] lines = (String[]) Phone.field(UiPanel.class, Phone.panel(), "texts", null);
        assertTrue(Game.lostBalls > 0);
        assertEquals("Balls lost: " + Game.lostBalls, lines[11]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }

    // The cheat mode, with the flag that DCWall's secret key sequence sets
    @Test
    public void keyNineClearsTheLevelOnlyInTheCheatModeWhichRecordsNoScore()
    {
        play(LEVELS);
        // Outside cheat mode the 9 key does nothing, so after 300 ms the ball is still in play
        // (phase 4).
        Phone.press('9');
        Phone.pause(300);
        assertEquals("no cheat mode", 4, Game.phase);
        DCWall.cheatMode = true;
        Phone.press('9');
        Phone.screen(24);
        confirmUntil(3);
        serve();
        int best = Engine.getHighScores().getBest(2, 1)[0];
        // Setting the score 100 above the best would change table 2 if a cheat run were recorded.
        Game.score = best + 100;
        loseAllBalls();
        assertEquals("not recorded", best, Engine.getHighScores().getBest(2, 1)[0]);
        // The flag is cleared before leaving, so later tests in this JVM record their scores.
        DCWall.cheatMode = false;
        toMenu();
    }

    @Test
    public void bossesGoOnToTheNextBossLevel()
    {
        play(BOSSES);
        int beaten = Game.bossesBeaten;
        clearLevel();
        // bossLevel 1 is the second boss; levelComplete must already be reset for it to be in
        // play.
        Phone.waitFor(() -> DCWall.bossLevel == 1 && DCWall.currentState == 3 && !Game.levelComplete, "the second boss");
        assertEquals(beaten + 1, Game.bossesBeaten);
        serve();
        loseAllBalls();
        assertEquals(Game.score, Engine.getHighScores().getBest(1, 1)[0]);
        toMenu();
    }

    @Test
    public void timedRunsGoOnUntilTheBallsRunOutAndRecordTheSeconds()
    {
        play(TIMED);
        clearLevel();
        Phone.waitFor(() -> Game.levelIndex == 1 && Game.phase == 4, "the next level served");
        // Waiting 1.5 s makes the mode timer pass at least one whole second.
        Phone.pause(1500);
        loseAllBalls();
        // modeTimer counts milliseconds; for example 2300 ms gives 2 seconds, the value table 3
        // must hold.
        int seconds = (Integer) Phone.field(DCWall.class, "modeTimer") / 1000;
        assertTrue(seconds >= 1);
        assertEquals(seconds, Engine.getHighScores().getBest(3, 1)[0]);
        toMenu();
    }

    @Test
    public void shuffledRunsRecordTheLevelReached()
    {
        play(SHUFFLED);
        clearLevel();
        Phone.waitFor(() -> Game.phase == 4, "the next level served");
        loseAllBalls();
        // After one clear the run reaches level 2, which table 4 records.
        assertEquals("level 2 reached", 2, Engine.getHighScores().getBest(4, 1)[0]);
        toMenu();
    }
}
