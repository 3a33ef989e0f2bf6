/*
 * Runs one game of wall, paddle and balls as static state advanced by update(ms). handleKey sets
 * key flags, and startRun or startBossLevel empty the field and mark a level pending; the next
 * update builds it from the layouts read by loadLevels. Each update moves the paddle, then acts by
 * phase: a held ball follows the paddle until served, a lost ball is replaced after a second, a
 * cleared level advances, or play moves balls, boss, items and shots and checks for clearing or
 * losing. Positions carry 10 fraction bits, and angles index a 256-step sine table scaled by
 * 65536. layOut must run before play, because hit tests divide by the cell size.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

// The game: a wall of bricks, a paddle and balls. Rules, state, statistics, sine table, random numbers.
// Phases: 0 no game (game over), 1 a ball waits on the paddle (also: levels mode, level cleared),
// 2 a ball was lost, the next one follows, 3 level cleared, the next level follows, 4 ball in play.
public class Game
{
    // brick kinds of the level data (0 empty)
    static final int PLAIN = 1;
    static final int HARD = 2;
    static final int METAL = 3;
    static final int WALL = 4;
    static final int EXPLOSIVE = 5;
    static final int BONUS = 6;
    /**
     * Hits each brick kind takes, indexed by kind; a wall's 0 is never used because hit returns
     * before counting walls.
     */
    static final int[] BRICK_HITS = {0, 1, 2, 3, 0, 1, 1};
    /**
     * Base points per kind, multiplied in destroy by the chain and the difficulty multiplier.
     */
    private static final int[] BRICK_POINTS = {0, 10, 20, 40, 0, 15, 10};
    // falling items
    static final int LIFE = 0, WIDE = 1, NARROW = 2, SLOW = 3, FAST = 4, MULTI = 5, STICKY = 6;
    static final int FIRE = 7, LASER = 8, POINTS = 9, SHIELD = 10, BIG = 11, MYSTERY = 12;
    /**
     * random(ITEM_KINDS) picks one of LIFE through MYSTERY.
     */
    private static final int ITEM_KINDS = 13;
    // icon (iconMet, Renderer.icons) of each brick kind, of each item, of the boss; hint (DCWall.showHint) of each icon
    private static final int[] BRICK_ICON = {-1, 0, 1, 3, 4, 5, 6};
    private static final int[] ITEM_ICON = {8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21};
    private static final int BOSS_ICON = 7;
    /**
     * Indexed by icon, with -1 where an icon has no hint; it has as many entries as iconMet.
     */
    private static final int[] ICON_HINT = {8, 9, -1, 14, 3, 7, 4, 6, 10, 17, 5, 11, 18, -1, 20, 21, 22, 23, 24, 26, 27, 28};
    // icons a new player knows: plain and hard brick, ball, paddle
    private static final int[] KNOWN_ICONS = {0, 1, 2, 13};
    private static final int HINT_CONTROLS = 0;
    private static final int HINT_SERVE = 1;
    private static final int HINT_ITEMS = 2;
    private static final int HINT_LOST = 12;
    private static final int HINT_ANGLE = 13;
    private static final int HINT_CHAIN = 15;
    private static final int HINT_TIMED = 29;
    private static final int HINT_SHUFFLED = 30;
    private static final int HINT_LAST_BALL = 31;
    private static final int HINT_FASTER = 32;
    private static final int HINT_BOSSES = 33;

    static final int COLS = 8;
    static final int ROWS = 9;
    private static final int LEVELS = 17;
    // 17 layouts of ROWS x COLS bytes, row by row, each a brick kind
    private static final int LEVEL_DATA = 458752;
    /**
     * Resource ids of the sounds passed to Engine.playSound.
     */
    private static final int SOUND_LOST = 458901;
    private static final int SOUND_CLEARED = 458902;
    // positions and speeds in 1/1024 pixel
    private static final int FIX = 10;
    static final int MAX_BALLS = 5;
    static final int MAX_ITEMS = 6;
    static final int MAX_SHOTS = 8;
    static final int PADDLE_H = 6;
    /**
     * Only setSpeed clamps to this range; build sets speed straight from pace.
     */
    private static final int MIN_SPEED = 60;
    private static final int MAX_SPEED = 280;
    // items and shots in pixels per second, the paddle in pixels per 100 ms
    private static final int ITEM_SPEED = 60;
    private static final int SHOT_SPEED = 300;
    /**
     * 16 pixels per 100 ms is 160 pixels per second, so a 50 ms step moves the paddle 8 pixels.
     */
    private static final int PADDLE_SPEED = 16;

    public static int score;
    public static int lives;
    /**
     * As used below: 0 boss levels, 1 levels set by DCWall's progress, 2 timed with speed-ups, 3
     * levels in a shuffled order.
     */
    public static int mode;
    public static int phase;
    public static int levelIndex;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static boolean awaitingServe;
    public static boolean serveRequested;
    // a ball was lost in this level
    public static boolean ballLostInLevel;
    public static int musicId = 458900;
    public static Random random = new Random();
    public static int[] soundIds = {458900, SOUND_LOST, SOUND_CLEARED};
    /**
     * One flag per icon: set by meet, reset by resetIcons to only the known icons.
     */
    public static boolean[] iconMet = new boolean[22];
    // statistics; plainBricksBroken counts bonus bricks too, perfectLevels: levels cleared without losing
    // a ball, bossesBeaten: boss levels cleared, bossGamesPlayed: boss games started, bricksBurnt: bricks
    // burnt by the fire ball
    public static int pointsScored, plainBricksBroken, hardBricksBroken, metalBricksBroken, explosiveBricksBroken,
        lostBalls, clearedLevels, itemsCaught, longestChain, ballsServed, perfectLevels, bossesBeaten,
        bossGamesPlayed, bricksBurnt;

    // layout in pixels (boss: its top-left and size)
    static int fieldLeft, fieldRight, fieldTop, wallLeft, wallTop, cellW, cellH;
    static int paddleX, paddleY, paddleW, ballSize, itemW, itemH, bossX, bossY, bossW, bossH;
    private static int paddleNormal, ballNormal, bottom;

    /**
     * One entry per cell at row * COLS + col: bricks holds the kind, hits the hits still needed.
     */
    static final byte[] bricks = new byte[ROWS * COLS];
    static final byte[] hits = new byte[ROWS * COLS];
    // balls, items (centres) and shots in 1/1024 pixel, shotX in pixels
    static int balls, items, shots;
    /**
     * Slots 0..balls-1 are live; removing a ball copies the last slot into its place.
     */
    static final int[] ballX = new int[MAX_BALLS], ballY = new int[MAX_BALLS];
    private static final int[] ballVX = new int[MAX_BALLS], ballVY = new int[MAX_BALLS];
    /**
     * A held ball rides the paddle at heldOffset pixels from its centre; offset 0 marks a fresh
     * serve, which gets a random angle.
     */
    private static final boolean[] ballHeld = new boolean[MAX_BALLS];
    private static final int[] heldOffset = new int[MAX_BALLS];
    static final int[] itemX = new int[MAX_ITEMS], itemY = new int[MAX_ITEMS], itemKind = new int[MAX_ITEMS];
    static final int[] shotX = new int[MAX_SHOTS], shotY = new int[MAX_SHOTS];
    /**
     * Timers in ms, counted down in play and active while above 0.
     */
    static int bossHits, bossMax, bossFlash, fireTime, laserTime, stickyTime, runTime;
    static boolean shield;

    /**
     * Null until loadLevels succeeds.
     */
    private static byte[] levels;
    private static final int[] SINE = new int[256];
    /**
     * bossPos is the boss's left edge in fixed point and bossDir its direction, +1 or -1.
     */
    private static int bossNumber, bossPos, bossDir, bossTime, bossCooldown, bigTime;
    // ball speed in pixels per second, timed mode's speed-ups, bricks since the paddle, phase and hold clocks
    private static int speed, speedUps, chain, phaseTime, holdTime;
    /**
     * pending asks the next update to build the level, newRun makes that build restart the level
     * index, launch serves at once after the countdown, and musicOn tells serve whether the music
     * must be restarted.
     */
    private static boolean pending, newRun, launch, musicOn;
    // keys held or pressed since the last step
    private static boolean left, right, fire, skip;

    static
    {
        // 256 steps make a full turn, so angle 64 gives sin(pi/2) = 65536.
        for (int angle = 0; angle < 256; angle++)
            SINE[angle] = (int) (Math.sin(angle * Math.PI / 128) * 65536);
        resetIcons();
    }

    // Start-up: a new player's icons, no game running
    public static void init()
    {
        resetIcons();
        pending = false;
        phase = 0;
    }

    // Start-up: loads the level layouts
    public static void loadLevels()
    {
        try
        {
            DataInputStream in = Engine.openData(LEVEL_DATA);
            byte[] data = new byte[LEVELS * ROWS * COLS];
            in.readFully(data);
            in.close();
            levels = data;
        }
        catch (IOException exception) { }
    }

    public static void resetStats()
    {
        pointsScored = plainBricksBroken = hardBricksBroken = metalBricksBroken = explosiveBricksBroken = lostBalls = clearedLevels = itemsCaught = longestChain = ballsServed = perfectLevels = bossesBeaten = bossGamesPlayed = bricksBurnt = 0;
        resetIcons();
    }

    private static void resetIcons()
    {
        for (int icon = 0; icon < iconMet.length; icon++)
            iconMet[icon] = false;
        for (int idx = 0; idx < KNOWN_ICONS.length; idx++)
            iconMet[KNOWN_ICONS[idx]] = true;
    }

    // Lifetime points, on which the ranks rest
    public static int rankPoints()
    {
        // For example 5000 points and 12 levels give 200 + 120 = 320.
        return pointsScored / 25 + clearedLevels * 10;
    }

    public static void addPoints(int points)
    {
        score += points;
        pointsScored += points;
        DCWall.updateAchievements(5);
        DCWall.updateAchievements(11);
    }

    public static int randomInt()
    {
        return random.nextInt();
    }

    private static int random(int range)
    {
        // The unsigned shift clears the sign bit, so the remainder is never negative: random(33)
        // gives 0..32.
        return (random.nextInt() >>> 1) % range;
    }

    public static int sine(int angle)
    {
        // Masking wraps any angle, negatives included: -16 reads entry 240.
        return SINE[angle & 255];
    }

    public static void layOut(int width, int height)
    {
        // For a 176 x 208 screen: cellW = 168 / 8 = 21, cellH = 11, wallLeft = 4, fieldLeft = 2,
        // fieldRight = 174, fieldTop = 14, wallTop = 25.
        cellW = (width - 8) / COLS;
        cellH = cellW / 2 + 1;
        wallLeft = (width - COLS * cellW) / 2;
        fieldLeft = wallLeft / 2;
        fieldRight = width - fieldLeft;
        fieldTop = Math.max(14, height / 15);
        wallTop = fieldTop + cellH;
        bottom = height;
        paddleY = height - Engine.getSoftKeyHeight() - PADDLE_H - 6;
        paddleNormal = width / 6;
        // OR-ing 1 makes the size odd so the ball has a centre pixel: 11 / 2 = 5 stays 5, while 4
        // becomes 5.
        ballNormal = Math.max(4, cellH / 2) | 1;
        itemW = cellW * 2 / 3;
        itemH = cellH * 3 / 4;
        bossW = cellW * 9 / 4;
        bossH = cellH * 3 / 2;
        // Sizes are filled in only while still 0, so a later layOut keeps the current paddle;
        // build and ballOnPaddle restore the normal sizes.
        if (paddleW == 0)
            paddleW = paddleNormal;
        if (ballSize == 0)
            ballSize = ballNormal;
        // Moving by 0 clamps the paddle into the new field.
        movePaddle(0);
    }

    // Starts a level: a new run's score and balls; the level is laid out at the next step,
    // when DCWall has set the mode, the difficulty and its level count
    public static void startRun()
    {
        lives = 5;
        score = 0;
        // Read and cleared by build, which then resets the level index and the timed-mode clock.
        newRun = true;
        clear();
    }

    // Chooses boss level 0..60; score and balls go on
    public static void startBossLevel(int level)
    {
        // Lives and score are not touched, unlike startRun.
        bossNumber = level;
        awaitingServe = false;
        clear();
    }

    // A level starts: held keys are let go
    private static void clear()
    {
        releaseKeys();
        levelComplete = false;
        gameOver = false;
        // The level itself is built by the next update; until then the field stays empty and phase
        // is 1.
        pending = true;
        phase = 1;
        balls = items = shots = bossHits = 0;
        for (int cell = 0; cell < bricks.length; cell++)
            bricks[cell] = 0;
    }

    // Holds the game: held keys are let go
    public static void releaseKeys()
    {
        left = right = fire = false;
    }

    public static void handleKey(int event, int gameKey)
    {
        // Event 0 is a press, anything else a release. left and right follow the held state, while
        // fire and skip are OR-ed so a press and release within one step still count until update
        // clears them.
        boolean pressed = event == 0;
        if (gameKey == Canvas.KEY_NUM4)
            left = pressed;
        else if (gameKey == Canvas.KEY_NUM6)
            right = pressed;
        else if (gameKey == Canvas.KEY_NUM5)
            fire |= pressed;
        else if (gameKey == Canvas.KEY_NUM9)
            skip |= pressed && DCWall.cheatMode;
    }

    public static void update(int ms)
    {
        // Building comes first so a pending level is live in this same step.
        if (pending)
            build();
        // With nothing to play, a fire press is dropped so it cannot serve later.
        if (levelComplete || gameOver || phase == 0)
        {
            fire = false;
            return;
        }
        if (mode == 2)
        {
            runTime += ms;
            // Every 30 s of timed play adds one speed-up: at runTime 30000 the quotient 1 exceeds
            // 0, speedUps becomes 1 and pace rises by 10 px/s.
            if (runTime / 30000 > speedUps)
            {
                speedUps++;
                setSpeed(pace());
                DCWall.showHint(HINT_FASTER);
            }
        }
        if (skip)
        {
            skip = false;
            // Clears every brick but walls and the boss; the level counts as cleared only in phase
            // 1 or 4.
            for (int cell = 0; cell < bricks.length; cell++)
                if (bricks[cell] != WALL)
                    bricks[cell] = 0;
            bossHits = 0;
            if (phase == 1 || phase == 4)
                levelCleared();
            return;
        }
        // Integer steps: a 50 ms step moves 8 pixels, a 5 ms step none.
        if (left)
            movePaddle(-ms * PADDLE_SPEED / 100);
        if (right)
            movePaddle(ms * PADDLE_SPEED / 100);
        switch (phase)
        {
        case 1:
            followPaddle();
            phaseTime += ms;
            // launch serves at once; while a serve is awaited only serveRequested serves,
            // otherwise fire or 2 s of waiting does.
            if (launch || (awaitingServe ? serveRequested : fire || phaseTime >= 2000))
                serve();
            break;

        case 2:
            phaseTime += ms;
            // After one second a new ball waits on the paddle and phase returns to 1.
            if (phaseTime >= 1000)
            {
                ballOnPaddle();
                if (lives == 1)
                    DCWall.showHint(HINT_LAST_BALL);
            }
            break;

        case 3:
            // update returns early while levelComplete is set, so this runs only once that flag is
            // false again; boss mode never advances from here, while the other modes build the
            // next level and serve it after the countdown.
            if (mode != 0)
            {
                levelIndex++;
                build();
                launch = true;
                DCWall.startCountdown(3000);
            }
            break;

        default:
            play(ms);
            break;
        }
        fire = false;
    }

    private static void build()
    {
        pending = false;
        int layout;
        int firstRow = 0;
        if (newRun)
        {
            // A new run starts shuffled mode at max(0, -offset) and the other modes at 0, and
            // resets the timed-mode clock.
            levelIndex = mode == 3 ? Math.max(0, -DCWall.shuffledLevelOffset) : 0;
            runTime = speedUps = 0;
            newRun = false;
        }
        if (mode == 0)
        {
            // The boss layout repeats every 17 bosses and is drawn from row 3, leaving the top
            // rows to the boss; boss 20 uses layout 3 and takes 3 + 40 / 3 = 16 hits.
            levelIndex = bossNumber;
            layout = bossNumber % LEVELS;
            firstRow = 3;
            bossMax = bossHits = 3 + bossNumber * 2 / 3;
            // The boss starts centred in the field; moveBoss(0) then sets bossX and bossY without
            // moving it.
            bossPos = (fieldLeft + fieldRight - bossW) / 2 << FIX;
            bossDir = 1;
            bossTime = bossFlash = bossCooldown = 0;
            moveBoss(0);
        }
        else
        {
            // Levels mode derives the index from DCWall: progress 7 at 2 per level gives 3; with 0
            // per level the progress is used directly.
            if (mode == 1)
                levelIndex = DCWall.progressPerLevel > 0 ? DCWall.levelProgress / DCWall.progressPerLevel : DCWall.levelProgress;
            // Past 17 the layouts repeat; shuffled mode takes its layout through
            // Renderer.levelOrder.
            layout = mode == 3 ? Renderer.levelOrder[levelIndex % LEVELS] : levelIndex % LEVELS;
        }
        for (int row = firstRow; row < ROWS; row++)
            for (int col = 0; col < COLS; col++)
            {
                // The stored value is used directly as a kind and as an index into BRICK_HITS.
                int kind = levels[(layout * ROWS + row - firstRow) * COLS + col];
                bricks[row * COLS + col] = (byte) kind;
                hits[row * COLS + col] = (byte) BRICK_HITS[kind];
            }
        ballLostInLevel = false;
        items = shots = chain = 0;
        paddleW = paddleNormal;
        paddleX = (fieldLeft + fieldRight) / 2;
        speed = pace();
        ballOnPaddle();
        // The music is restarted for each level built.
        Engine.playSound(musicId, -1);
        musicOn = true;
        DCWall.showHint(HINT_CONTROLS);
        if (mode == 0)
        {
            DCWall.showHint(HINT_BOSSES);
            meet(BOSS_ICON);
        }
        else if (mode == 2)
            DCWall.showHint(HINT_TIMED);
        else if (mode == 3)
            DCWall.showHint(HINT_SHUFFLED);
        if (awaitingServe)
            DCWall.showHint(HINT_SERVE);
    }

    // The level number shown: bosses and levels count from 1, shuffled as DCWall reports it
    static int shownLevel()
    {
        // For example, shuffled offset 4 with levelIndex 2 shows 7, and other modes show
        // levelIndex + 1.
        return mode == 3 ? DCWall.shuffledLevelOffset + levelIndex + 1 : levelIndex + 1;
    }

    // Ball speed in pixels per second: the difficulty and the level set the pace
    private static int pace()
    {
        if (mode == 0)
            return 80 + 3 * Math.min(bossNumber, 50);
        // Difficulty 2 at level 5 without speed-ups: 90 + 30 + 20 = 140 px/s; the level part stops
        // growing at level 30.
        return 90 + 15 * multiplier() + 4 * Math.min(levelIndex, 30) + 10 * speedUps;
    }

    private static int multiplier()
    {
        // Boss 20 gives 1 + 20 / 15 = 2; otherwise the difficulty is clamped to 1..4.
        if (mode == 0)
            return 1 + bossNumber / 15;
        return Math.max(1, Math.min(4, DCWall.difficulty));
    }

    private static void ballOnPaddle()
    {
        // One ball at offset 0 so the serve angle is random, and every timed power-up and the
        // shield end.
        balls = 1;
        ballHeld[0] = true;
        heldOffset[0] = 0;
        ballSize = ballNormal;
        fireTime = laserTime = stickyTime = bigTime = 0;
        shield = false;
        followPaddle();
        phase = 1;
        phaseTime = 0;
        // Reset so an earlier request cannot serve the new ball.
        serveRequested = false;
    }

    private static void serve()
    {
        launch = false;
        awaitingServe = false;
        phase = 4;
        ballsServed++;
        release();
        // The lost and cleared sounds replace the music, so it is started again here.
        if (!musicOn)
        {
            Engine.playSound(musicId, -1);
            musicOn = true;
        }
    }

    // Lets the balls on the paddle go, each at the angle of its place on the paddle
    private static void release()
    {
        for (int ball = 0; ball < balls; ball++)
            if (ballHeld[ball])
            {
                ballHeld[ball] = false;
                // A fresh serve flies at -16..16 sine steps, up to about 22 degrees either side of
                // straight up; a ball held by a sticky paddle leaves at the angle of its place.
                int angle = heldOffset[ball] == 0 ? random(33) - 16 : paddleAngle(heldOffset[ball]);
                setVelocity(ball, angle);
            }
        holdTime = 0;
    }

    // angle 0 is straight up, 64 a quarter turn
    private static void setVelocity(int ball, int angle)
    {
        // Speed as fixed-point pixels per ms: 140 px/s gives (140 << 10) / 1000 = 143, so angle 0
        // yields vx 0 and vy -143.
        int units = (speed << FIX) / 1000;
        ballVX[ball] = units * sine(angle) >> 16;
        // sine(angle + 64) is the cosine; it is negated because upward is negative y.
        ballVY[ball] = -(units * sine(angle + 64) >> 16);
    }

    private static int paddleAngle(int offset)
    {
        // The paddle edge plus half the ball maps to 44 steps, about 62 degrees: with paddleW 29
        // and ballSize 5 the divisor is 17, so offset 8 gives 352 / 17 = 20.
        int angle = offset * 44 / (paddleW / 2 + ballSize / 2 + 1);
        return Math.max(-44, Math.min(44, angle));
    }

    private static void setSpeed(int pixels)
    {
        pixels = Math.max(MIN_SPEED, Math.min(MAX_SPEED, pixels));
        // Scales every ball by the same ratio, keeping its direction: SLOW at 140 gives 105, each
        // component multiplied by 105 / 140. Nothing is scaled while speed is 0.
        for (int ball = 0; ball < balls && speed > 0; ball++)
        {
            ballVX[ball] = ballVX[ball] * pixels / speed;
            ballVY[ball] = ballVY[ball] * pixels / speed;
        }
        speed = pixels;
    }

    private static void movePaddle(int dx)
    {
        // Keeps the whole paddle inside the field.
        paddleX = Math.max(fieldLeft + paddleW / 2, Math.min(fieldRight - paddleW / 2, paddleX + dx));
    }

    private static void followPaddle()
    {
        for (int ball = 0; ball < balls; ball++)
            if (ballHeld[ball])
            {
                // Addition binds tighter than the shift, so this is (paddleX + offset) << FIX; the
                // ball sits one pixel above the paddle.
                ballX[ball] = paddleX + heldOffset[ball] << FIX;
                ballY[ball] = paddleY - ballSize / 2 - 1 << FIX;
            }
    }

    private static void play(int ms)
    {
        fireTime -= ms;
        laserTime -= ms;
        stickyTime -= ms;
        bigTime -= ms;
        bossFlash -= ms;
        bossCooldown -= ms;
        // A big ball is 2 * 5 - 1 = 9 pixels, still odd.
        ballSize = bigTime > 0 ? ballNormal * 2 - 1 : ballNormal;
        holdTime += ms;
        // Fire or 2.5 s of holding lets held balls go.
        if (fire || holdTime >= 2500)
            release();
        // With a laser, fire both lets held balls go and shoots.
        if (fire && laserTime > 0)
            shoot();
        followPaddle();
        // Going backwards means a ball that drops out hands its slot to one already moved.
        for (int ball = balls - 1; ball >= 0; ball--)
            if (!ballHeld[ball])
                moveBall(ball, ms);
        if (bossHits > 0)
            moveBoss(ms);
        moveItems(ms);
        moveShots(ms);
        // Clearing is checked first, so breaking the last brick as the last ball falls still
        // counts as cleared.
        if (cleared())
            levelCleared();
        else if (balls == 0)
            ballLost();
    }

    private static void moveBall(int ball, int ms)
    {
        int half = ballSize / 2;
        // Sub-steps keep each move at about 2 pixels or less on the faster axis: vy 143 over 50 ms
        // is 7150 >> 10 = 6 pixels, giving 6 / 2 + 1 = 4 steps.
        int steps = (Math.max(Math.abs(ballVX[ball]), Math.abs(ballVY[ball])) * ms >> FIX) / 2 + 1;
        for (int step = 0; step < steps; step++)
        {
            // x and y move separately, so each axis bounces on its own; integer division may drop
            // a little distance per sub-step.
            int dx = ballVX[ball] * ms / steps;
            ballX[ball] += dx;
            int x = ballX[ball] >> FIX;
            if (x - half < fieldLeft)
            {
                ballX[ball] = fieldLeft + half << FIX;
                ballVX[ball] = Math.abs(ballVX[ball]);
            }
            else if (x + half >= fieldRight)
            {
                ballX[ball] = fieldRight - half - 1 << FIX;
                ballVX[ball] = -Math.abs(ballVX[ball]);
            }
            else if (hitBricks(ball, half))
            {
                ballX[ball] -= dx;
                ballVX[ball] = -ballVX[ball];
            }
            int dy = ballVY[ball] * ms / steps;
            // The ball must have been above the paddle top before this sub-step, so one already
            // below it is not caught from the side.
            int oldBottom = (ballY[ball] >> FIX) + half;
            ballY[ball] += dy;
            int y = ballY[ball] >> FIX;
            int offset = (ballX[ball] >> FIX) - paddleX;
            if (y - half < fieldTop)
            {
                ballY[ball] = fieldTop + half << FIX;
                ballVY[ball] = Math.abs(ballVY[ball]);
            }
            else if (hitBricks(ball, half))
            {
                ballY[ball] -= dy;
                ballVY[ball] = -ballVY[ball];
            }
            else if (ballVY[ball] > 0 && oldBottom < paddleY && y + half >= paddleY
                && Math.abs(offset) <= paddleW / 2 + half)
            {
                // the place on the paddle sets the angle; a sticky paddle holds the ball
                ballY[ball] = paddleY - half - 1 << FIX;
                // Touching the paddle restarts the chain bonus.
                chain = 0;
                DCWall.showHint(HINT_ANGLE);
                if (stickyTime > 0)
                {
                    ballHeld[ball] = true;
                    // Offset 0 is stored as 1 because 0 would mean a random serve angle in
                    // release.
                    heldOffset[ball] = offset == 0 ? 1 : offset;
                    holdTime = 0;
                    // The held ball moves no further in this step.
                    return;
                }
                setVelocity(ball, paddleAngle(offset));
            }
            else if (shield && ballVY[ball] > 0 && y + half >= paddleY + PADDLE_H + 4)
            {
                // The shield saves one ball once, a few pixels below the paddle, and then is gone.
                shield = false;
                ballVY[ball] = -Math.abs(ballVY[ball]);
            }
            else if (y - half > bottom)
            {
                // The last ball is copied into this slot, and return leaves the loop because the
                // slot now holds that other ball.
                balls--;
                ballX[ball] = ballX[balls];
                ballY[ball] = ballY[balls];
                ballVX[ball] = ballVX[balls];
                ballVY[ball] = ballVY[balls];
                ballHeld[ball] = ballHeld[balls];
                heldOffset[ball] = heldOffset[balls];
                return;
            }
            if (bossHits > 0)
                bounceOffBoss(ball, half);
        }
    }

    // True when the ball overlaps a brick and bounces off it
    private static boolean hitBricks(int ball, int half)
    {
        int x = ballX[ball] >> FIX;
        int y = ballY[ball] >> FIX;
        // Adding a cell before dividing and subtracting it after makes positions just left of the
        // wall land in column -1 rather than 0: with x + half - wallLeft = -3 and cellW 21, col1
        // is 18 / 21 - 1 = -1 and no column is tested.
        int col0 = Math.max(0, (x - half - wallLeft + cellW) / cellW - 1);
        int col1 = Math.min(COLS - 1, (x + half - wallLeft + cellW) / cellW - 1);
        int row0 = Math.max(0, (y - half - wallTop + cellH) / cellH - 1);
        int row1 = Math.min(ROWS - 1, (y + half - wallTop + cellH) / cellH - 1);
        for (int row = row0; row <= row1; row++)
            for (int col = col0; col <= col1; col++)
                if (bricks[row * COLS + col] != 0)
                    return hit(row * COLS + col, true);
        return false;
    }

    // A hit on a brick; a fire ball burns through every brick but walls
    private static boolean hit(int cell, boolean byBall)
    {
        int kind = bricks[cell];
        // The kind is met before the wall check, so walls are marked too.
        meet(BRICK_ICON[kind]);
        if (kind == WALL)
            return true;
        // A burning ball destroys any brick but a wall and keeps its course, which is why false is
        // returned.
        if (byBall && fireTime > 0)
        {
            destroy(cell);
            bricksBurnt++;
            DCWall.updateAchievements(7);
            return false;
        }
        // Each hit that leaves the brick standing scores 5. Laser shots call with byBall false, so
        // fire does not apply to them.
        if (--hits[cell] > 0)
            addPoints(5);
        else
            destroy(cell);
        return true;
    }

    private static void destroy(int cell)
    {
        int kind = bricks[cell];
        // Empty cells and walls are ignored, which matters for explosions that reach them.
        if (kind == 0 || kind == WALL)
            return;
        // Clearing the cell before the neighbours are destroyed ends the recursion between
        // explosive bricks.
        bricks[cell] = 0;
        addChain();
        // A plain brick third in the chain at multiplier 2 scores 10 * 3 * 2 = 60.
        addPoints(BRICK_POINTS[kind] * chain * multiplier());
        switch (kind)
        {
        case HARD:
            hardBricksBroken++;
            DCWall.updateAchievements(13);
            break;

        case METAL:
            metalBricksBroken++;
            DCWall.updateAchievements(17);
            break;

        case EXPLOSIVE:
            explosiveBricksBroken++;
            DCWall.updateAchievements(18);
            break;

        default:
            plainBricksBroken++;
            DCWall.updateAchievements(14);
            break;
        }
        int row = cell / COLS;
        int col = cell % COLS;
        // Bonus bricks always drop an item, other kinds one time in 8.
        if (kind == BONUS || random(8) == 0)
            drop(wallLeft + col * cellW + cellW / 2, wallTop + row * cellH + cellH / 2);
        // An explosive brick destroys the 3 x 3 block around it, and explosive neighbours spread
        // further.
        if (kind == EXPLOSIVE)
            for (int near = row - 1; near <= row + 1; near++)
                for (int side = col - 1; side <= col + 1; side++)
                    if (near >= 0 && near < ROWS && side >= 0 && side < COLS)
                        destroy(near * COLS + side);
    }

    // Bricks (and boss hits) since the ball last touched the paddle: each is worth more than the last
    private static void addChain()
    {
        chain++;
        if (chain > longestChain)
            longestChain = chain;
        if (chain == 3)
            DCWall.showHint(HINT_CHAIN);
    }

    private static boolean cleared()
    {
        // A boss level ends when the boss is beaten; bricks left over do not count.
        if (mode == 0)
            return bossHits <= 0;
        for (int cell = 0; cell < bricks.length; cell++)
            if (bricks[cell] != 0 && bricks[cell] != WALL)
                return false;
        return true;
    }

    private static void levelCleared()
    {
        clearedLevels++;
        DCWall.updateAchievements(8);
        if (!ballLostInLevel)
        {
            perfectLevels++;
            DCWall.updateAchievements(6);
        }
        if (mode != 0)
            addPoints(200 * Math.min(shownLevel(), 50));
        balls = items = shots = 0;
        levelComplete = true;
        // Levels mode goes back to a ball on the paddle, the other modes to the next-level phase.
        phase = mode == 1 ? 1 : 3;
        Engine.playSound(SOUND_CLEARED, 1);
        // The jingle replaces the music, and serve restarts the music because of this flag.
        musicOn = false;
    }

    private static void ballLost()
    {
        lives--;
        lostBalls++;
        DCWall.updateAchievements(16);
        ballLostInLevel = true;
        items = shots = 0;
        paddleW = paddleNormal;
        setSpeed(pace());
        Engine.playSound(SOUND_LOST, 1);
        musicOn = false;
        // Vibrates 200 ms when enabled and a midlet exists.
        if (Engine.isVibrationOn() && GameMidlet.getInstance() != null)
            Display.getDisplay(GameMidlet.getInstance()).vibrate(200);
        if (lives <= 0)
        {
            lives = 0;
            gameOver = true;
            phase = 0;
        }
        else
        {
            // Phase 2 waits one second before a new ball, then update returns to phase 1.
            phase = 2;
            phaseTime = 0;
            DCWall.showHint(HINT_LOST);
        }
    }

    private static void moveBoss(int ms)
    {
        bossTime += ms;
        // The boss moves 20 + bossNumber px/s: boss 10 over 50 ms moves (30 * 50 << 10) / 1000 =
        // 1536, one and a half pixels.
        bossPos += bossDir * (((20 + bossNumber) * ms << FIX) / 1000);
        if (bossPos >> FIX < fieldLeft)
        {
            bossPos = fieldLeft << FIX;
            bossDir = 1;
        }
        else if ((bossPos >> FIX) + bossW > fieldRight)
        {
            bossPos = fieldRight - bossW << FIX;
            bossDir = -1;
        }
        bossX = bossPos >> FIX;
        bossY = wallTop + cellH / 2;
        // from boss level 10 on it also bobs up and down
        if (bossNumber >= 10)
            bossY += sine(bossTime >> 4) * (cellH / 2) >> 16;
    }

    private static void bounceOffBoss(int ball, int half)
    {
        int x = ballX[ball] >> FIX;
        int y = ballY[ball] >> FIX;
        int centreX = bossX + bossW / 2;
        int centreY = bossY + bossH / 2;
        // Overlap along each axis between the ball and the boss's box; a negative value on either
        // means they do not touch.
        int overX = bossW / 2 + half - Math.abs(x - centreX);
        int overY = bossH / 2 + half - Math.abs(y - centreY);
        if (overX < 0 || overY < 0)
            return;
        // pushed out along the shallower side, away from the boss
        if (overY <= overX)
        {
            // Vertical velocity is pointed away from the boss and the ball pushed out one pixel
            // beyond the overlap.
            ballVY[ball] = y < centreY ? -Math.abs(ballVY[ball]) : Math.abs(ballVY[ball]);
            ballY[ball] += (y < centreY ? -overY - 1 : overY + 1) << FIX;
        }
        else
        {
            ballVX[ball] = x < centreX ? -Math.abs(ballVX[ball]) : Math.abs(ballVX[ball]);
            ballX[ball] += (x < centreX ? -overX - 1 : overX + 1) << FIX;
        }
        // The cooldown in hitBoss keeps a ball that stays overlapping from scoring several hits.
        hitBoss();
    }

    private static void hitBoss()
    {
        if (bossCooldown > 0)
            return;
        // 150 ms before the next hit counts; bossFlash runs over the same 150 ms.
        bossCooldown = bossFlash = 150;
        bossHits--;
        addChain();
        addPoints(50 * chain * multiplier());
        // An item drops at every fourth remaining hit, such as 8 and 4, from the boss's bottom
        // edge.
        if (bossHits > 0 && bossHits % 4 == 0)
            drop(bossX + bossW / 2, bossY + bossH);
    }

    private static void drop(int x, int y)
    {
        // No item when all six slots are in use.
        if (items == MAX_ITEMS)
            return;
        int kind = random(ITEM_KINDS);
        // Only a third of life picks stay lives; the rest become points.
        if (kind == LIFE && random(3) != 0)
            kind = POINTS;
        itemX[items] = x << FIX;
        itemY[items] = y << FIX;
        itemKind[items++] = kind;
        DCWall.showHint(HINT_ITEMS);
        meet(ITEM_ICON[kind]);
    }

    private static void moveItems(int ms)
    {
        for (int item = items - 1; item >= 0; item--)
        {
            // Items fall 60 px/s whatever the ball speed.
            itemY[item] += (ITEM_SPEED * ms << FIX) / 1000;
            int x = itemX[item] >> FIX;
            int y = itemY[item] >> FIX;
            // Caught when the item's box overlaps the paddle's band vertically and their
            // half-widths overlap horizontally.
            boolean caught = y + itemH / 2 >= paddleY && y - itemH / 2 <= paddleY + PADDLE_H
                && Math.abs(x - paddleX) <= (paddleW + itemW) / 2;
            if (caught || y - itemH / 2 > bottom)
            {
                int kind = itemKind[item];
                // The last item moves into this slot; the backward loop has already handled it.
                items--;
                itemX[item] = itemX[items];
                itemY[item] = itemY[items];
                itemKind[item] = itemKind[items];
                if (caught)
                    collect(kind);
            }
        }
    }

    private static void collect(int kind)
    {
        itemsCaught++;
        DCWall.updateAchievements(10);
        if (kind == MYSTERY)
            kind = random(MYSTERY);
        switch (kind)
        {
        case LIFE:
            // Lives stop at 9.
            if (lives < 9)
                lives++;
            break;

        case WIDE:
            // Wide and narrow are relative to the normal width, so they do not stack: 29 becomes
            // 43 or 19.
            paddleW = paddleNormal * 3 / 2;
            break;

        case NARROW:
            paddleW = paddleNormal * 2 / 3;
            break;

        case SLOW:
            setSpeed(speed * 3 / 4);
            break;

        case FAST:
            setSpeed(speed * 5 / 4);
            break;

        case MULTI:
            split();
            break;

        case STICKY:
            stickyTime = 15000;
            break;

        case FIRE:
            fireTime = 10000;
            break;

        case LASER:
            laserTime = 10000;
            break;

        case POINTS:
            addPoints(500 * multiplier());
            break;

        case SHIELD:
            shield = true;
            break;

        case BIG:
            bigTime = 15000;
            break;
        }
        // After a width change the paddle is clamped back into the field.
        movePaddle(0);
    }

    // Every ball gets two more, flying up a little to the left and to the right
    private static void split()
    {
        // The count is taken first so new balls are not split again; at MAX_BALLS it stops, so one
        // ball becomes 3 and two balls become 5, with all the new balls in the first one's split.
        int count = balls;
        for (int ball = 0; ball < count; ball++)
            for (int turn = -16; turn <= 16 && balls < MAX_BALLS; turn += 32)
            {
                int added = balls++;
                ballX[added] = ballX[ball];
                ballY[added] = ballY[ball];
                ballHeld[added] = false;
                // New balls fly at 16 steps either side of straight up, not along their parent's
                // course.
                setVelocity(added, turn);
            }
    }

    private static void shoot()
    {
        // Both shots need room, so nothing fires with fewer than two free slots.
        if (shots + 2 > MAX_SHOTS)
            return;
        for (int side = -1; side <= 1; side += 2)
        {
            // One shot per side, 2 pixels in from each paddle edge; x is in whole pixels.
            shotX[shots] = paddleX + side * (paddleW / 2 - 2);
            shotY[shots++] = paddleY << FIX;
        }
    }

    private static void moveShots(int ms)
    {
        for (int shot = shots - 1; shot >= 0; shot--)
        {
            shotY[shot] -= (SHOT_SPEED * ms << FIX) / 1000;
            int x = shotX[shot];
            int y = shotY[shot] >> FIX;
            // The bounds checks before the brick lookup matter because division truncates toward
            // zero, so positions just left of or above the wall also give column or row 0.
            int col = (x - wallLeft) / cellW;
            int row = (y - wallTop) / cellH;
            boolean gone = y < fieldTop;
            if (!gone && x >= wallLeft && y >= wallTop && col < COLS && row < ROWS && bricks[row * COLS + col] != 0)
            {
                // A laser hit counts as not from a ball, so fire never burns through with it.
                hit(row * COLS + col, false);
                gone = true;
            }
            else if (!gone && bossHits > 0 && x >= bossX && x < bossX + bossW && y >= bossY && y < bossY + bossH)
            {
                hitBoss();
                gone = true;
            }
            if (gone)
            {
                shots--;
                shotX[shot] = shotX[shots];
                shotY[shot] = shotY[shots];
            }
        }
    }

    // Meeting a brick kind, an item or the boss: its icon is known; DCWall shows its hint once
    private static void meet(int icon)
    {
        // Empty cells have icon -1 in BRICK_ICON.
        if (icon < 0)
            return;
        iconMet[icon] = true;
        if (ICON_HINT[icon] >= 0)
            DCWall.showHint(ICON_HINT[icon]);
    }
}
