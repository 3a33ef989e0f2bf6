/*
 * Runs a ball-and-brick game from the MIDlet side. A state machine decides what update, keyEvent
 * and draw do, menu screens are UiPanel objects kept in an array indexed by screen id, and Game,
 * Renderer and Engine handle play, drawing and platform work. Requests to change state or screen
 * are only recorded (setNextState, openScreen, fadeTo) and take effect at the start of the next
 * accepted update tick, where finishTransition runs before applyPendingScreen. Start-up, loading
 * and saving run in small steps driven by a percent counter in stateFlags[1] while a loading bar
 * is drawn. Settings and game progress go to two records, "s" and "g", as DataOutputStream
 * sequences that their load methods read back in the same order. After each run the results pass
 * through a fixed chain of screens: score, animated rank progress, newly unlocked achievements and
 * claimed bonuses, and the bonuses in turn unlock menu items.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the instance entry points keyEvent, handleEvent, update and draw all
 * work on the same shared state and dispatch on currentState and, in the menus, on currentScreen.
 */
public class DCWall extends GameMidlet
{
    /**
     * Only four states are named; the numbers 4 to 11 are written as literals: 4 LinkScreen, 5 the
     * high-score table, 6 AdRotator help pages, 7 a one-tick fade, 8 the PromoScreen, 9 the sky
     * intro, 10 the page on screen 34 and 11 the page with splash image 2. A new state must be
     * added to the switches in keyEvent, update, finishTransition and draw.
     */
    private static final int STATE_SPLASH = 0;
    private static final int STATE_MENUS = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_PLAYING = 3;
    /**
     * Chosen by menu actions 200 to 203; gameMode stays -1 until then, and the level-complete
     * branch of update treats every value other than MODE_LEVELS, MODE_TIMED and MODE_SHUFFLED, -1
     * included, as a boss run.
     */
    private static final int MODE_LEVELS = 1;
    private static final int MODE_BOSSES = 2;
    private static final int MODE_TIMED = 3;
    private static final int MODE_SHUFFLED = 4;
    /**
     * Sizes both screens and backScreens, so valid screen ids run from 0 to 35; handleMenuAction
     * treats actions 1 to 35 as screen ids for the same reason.
     */
    private static final int SCREENS_CNT = 36;
    /**
     * Length of splashImages; loadSplashImages fills only slots 0 and 2, and slot 1 stays null.
     */
    private static final int IMAGE_COUNT = 3;

    /**
     * State requested for the next tick, or -1 for none. Its default of 0 equals STATE_SPLASH, so
     * the very first update runs the STATE_SPLASH branch of finishTransition and starts the intro.
     */
    private static int nextState;
    /**
     * Written only by finishTransition, which copies nextState into it.
     */
    public static int currentState;
    /**
     * Selects the staged work updateIntro does while in STATE_SPLASH: 0 first start-up, 2 loading
     * game graphics, 3 idle, 4 preparing the sky intro, 5 saving.
     */
    private static int mMenuPhase;
    /**
     * When true, the next saveGameData writes only the game record, skips saveSettings once and
     * clears the flag.
     */
    private static boolean skipSave = false;
    /**
     * Indexed by screen id; slots are filled by buildMenus and buildScreens, and some stay null,
     * for example 6 and 7 when only one language exists.
     */
    private static UiPanel[] screens;
    /**
     * For each screen, the id that command 5 returns to in handlePopupAction; entries never set
     * stay 0.
     */
    private static int[] backScreens;
    /**
     * Both panels are painted only on screen 24: progressFooter under the score and tierTitle at
     * the top with the name of the current tier.
     */
    private static UiPanel progressFooter;
    private static UiPanel tierTitle;
    /**
     * Screen requested by openScreen, or -1 once applyPendingScreen has shown it. It is applied
     * only while currentState is STATE_MENUS, so a request made from another state waits for the
     * state change.
     */
    private static int pendingScreen;
    public static int currentScreen;
    /**
     * While popupOpen is true, update only ticks popupScreen and keyEvent sends every key to it,
     * so the game and menus beneath are frozen; popupX and popupY are the top-left corner set by
     * manipulatePopup.
     */
    private static UiPanel popupScreen;
    private static boolean popupOpen = false;
    private static int popupX = 0;
    private static int popupY = 0;
    /**
     * Built in initFonts from bitmap images and metrics data; they stay null if reading the
     * metrics throws IOException.
     */
    public static BitmapFont mainFont = null;
    public static BitmapFont labelFont = null;
    public static final Font FALLBACK_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * One sprite per BUTTON_STYLES entry, each made of that style twice plus BUTTON_STYLES[5] as a
     * third frame; menu cells pick a background by index into this array.
     */
    private static AnimatedSprite[] mButtonBackgrounds;
    /**
     * Resource ids passed to AnimatedSprite.loadFrames; the menu code refers to them only by
     * position.
     */
    private static final int BUTTON_STYLES[] = {
        65585, 131123, 131113, 131075, 131102, 131104, 131087, 65571, 131093, 131138,
        131099, 131091, 131097, 131079, 131110, 131112, 65573, 131136, 65569, 131101,
        393223, 393223, 393220, 393229, 393218, 393225, 393227, 131075
    };
    private static Image splashImages[];
    /**
     * Bit set of held directions while playing: 1 for key 4, 2 for key 6, 4 for key 2, 8 for key 8
     * and 0x10 for key 5, set on press and cleared on release. In the loading states and the sky
     * intro any non-zero value means skip ahead.
     */
    private static int inputFlags;
    /**
     * scores is fetched from Engine once and kept; menu is fetched again by every buildScreens
     * call, and state 8 hands it keys, updates and painting.
     */
    private static HighScores scores;
    private static PromoScreen menu;
    /**
     * Set when the promo state is entered straight after start-up or a language choice, so
     * buildScreens runs again once the promo state returns.
     */
    private static boolean rebuildScreens;
    /**
     * Milliseconds spent in the current loading state; finishTransition resets it and
     * updateLoading compares it with the minimum display time.
     */
    private static int loadingTicks;
    /**
     * Shared slots: [0] menu music, 0 after a hide, 1 when music should start, 2 while it plays;
     * [1] percent counter of the staged loading and the fade; [2] 1 once a language is known; [3]
     * 1 while settings are unsaved; [4] and [5] target state and screen of fadeTo; [6] and [7]
     * state and screen to enter after promo state 8, where [6] equal to 1 means open screen [7].
     */
    private static int[] stateFlags = new int[8];
    /**
     * True when the promo screen reports id or result 4. It forces fresh levels runs, hides the
     * reset option, changes the text of screen 13 and the retry label, and turns off the boss
     * continue screen.
     */
    private static boolean extendedMode = false;
    public static int gameMode = -1;
    /**
     * Milliseconds played in timed mode, counted only after the countdown; showResults reports and
     * records it in whole seconds.
     */
    private static int modeTimer = 0;
    /**
     * Set to -shuffledStartLevel(), so that shuffledLevelOffset + Game.levelIndex + 1 gives the
     * number shown and recorded for shuffled runs.
     */
    public static int shuffledLevelOffset = 0;
    /**
     * firstTime routes the first levels or bosses game through the hints question on screen 19;
     * firstRun makes the next levels run start fresh at difficulty 1. Both are saved in the game
     * record.
     */
    private static boolean firstTime = true;
    private static boolean firstRun = true;
    /**
     * Controls showHint; set from question screen 19 or option item 7, and saved with the per-hint
     * flags in the settings record.
     */
    private static boolean hintsEnabled = false;
    /**
     * True after a level was finished rather than lost; only then does showResults keep the run's
     * score and lives for a later resume.
     */
    private static boolean bLevelCompleted = false;
    /**
     * Set once the renderer stages of loading phase 2 are done; until then, entering STATE_PLAYING
     * reroutes through that loading phase.
     */
    private static boolean gameLoaded;
    public static int unusedSavedValue1 = 0;
    /**
     * Added to levelProgress for each completed level in the level-based modes;
     * updateDifficultyScore sets it to 5 for any difficulty from 1 to 4.
     */
    public static int progressPerLevel = 0;
    /**
     * Index of the current boss level; a boss run ends as won once it reaches 61.
     */
    public static int bossLevel;
    /**
     * Continues left in a boss run. It is set to 4 for a new run, lowered by showResults after
     * each boss game over, and lowered by continueOrRestart when the saved lives are used up.
     */
    private static int mContinueCount;
    /**
     * difficulty is the current choice from 1 to 4, or -1. savedDifficulty is what action 204
     * restores, and previousDifficulty lets the no answer on screen 21 undo a choice.
     */
    public static int difficulty = -1;
    public static int savedDifficulty = 1;
    public static int previousDifficulty = -1;
    /**
     * Milliseconds of the start countdown; while it is positive play does not advance, and draw
     * shows 1 + countDownTimer / 1000, for example 3 at 2400.
     */
    private static int countDownTimer = 0;
    /**
     * Index shared by ICON_TEXT_IDS, Game.iconMet and Renderer.icons for the icon page on screen
     * 11.
     */
    private static int currentIcon = 0;
    /**
     * Text id per icon, in the same order as Game.iconMet; the browsing loop in keyEvent passes
     * over any entry whose text lookup returns null.
     */
    private static final int ICON_TEXT_IDS[] = {
        19, 21, -1, 52, 16, 23, 18, 27, 31, 29,
        37, 33, 25, -2, 35, 43, 45, 47, 49, 54,
        39, 41
    };
    private static AnimatedSprite logo;
    private static Image bgImage;
    /**
     * The arrows mark left and right browsing on screens 11, 16 and 17; their widths also set the
     * margins of the panels there.
     */
    private static AnimatedSprite leftArrow;
    private static AnimatedSprite rightArrow;
    /**
     * Drawn under the achievement title: the unlocked badge when that entry's state is above 0,
     * the locked badge otherwise.
     */
    private static AnimatedSprite mBadgeLocked;
    private static AnimatedSprite mBadgeUnlocked;
    /**
     * Loaded on first use by showHelp and then kept; the fourth help page has no icon.
     */
    private static Image[] helpIcons;
    /**
     * Set by resume action 108, so finishTransition restarts the music and a countdown instead of
     * starting a boss level again.
     */
    private static boolean resumingGame;
    /**
     * Must equal the length of HINT_TEXT_IDS; the settings record stores one byte per hint, so
     * changing it changes the record layout.
     */
    private static int hintCount = 34;
    /**
     * Indexed by the argument of showHint, for example 16 on screen 24 and 25 on screen 29.
     */
    private static final int HINT_TEXT_IDS[] = {
        2, 3, 4, 16, 18, 37, 27, 23, 19, 21,
        31, 33, 12, 5, 52, 88, 89, 29, 25, -2,
        35, 43, 45, 47, 49, 90, 54, 39, 41, 6,
        7, 10, 13, 14
    };
    private static boolean[] hintShown = new boolean[hintCount];
    /**
     * Tier boundaries: tier j covers scores from entry j up to but not including entry j + 1, so
     * the 16 real tiers match LEVELNAME_TEXTIDS and the last value serves only as an upper bound.
     */
    private static final int POINTS_MILESTONES[] = {
        0, 200, 400, 600, 800, 1000, 2000, 4000, 6000, 8000,
        10000, 20000, 40000, 60000, 80000, 100000, 0x7fffffff
    };
    /**
     * Name text per tier, indexed like POINTS_MILESTONES.
     */
    private static final int LEVELNAME_TEXTIDS[] = {
        72, 73, 74, 75, 76, 77, 78, 79, 80, 81,
        82, 83, 84, 85, 86, 87
    };
    /**
     * Tier shown on screen 17. Browsing with keys 4 and 6 wraps within 0 to 14, while opening the
     * screen sets it from the player's rank points and can give 15.
     */
    private static int tierSel = 1;
    /**
     * Tier reached by bankedScore; it is saved in the game record and advanced by the progress
     * animation.
     */
    private static int currentTier;
    /**
     * Points gained in the last run, computed as Game.rankPoints() minus bankedScore when the run
     * ends or a level is cleared.
     */
    private static int scoreGained = 0;
    /**
     * Rank points already counted into the tier bar; the difference to Game.rankPoints() is what
     * the next progress animation adds.
     */
    private static int bankedScore = 0;
    /**
     * Tier whose bar is drawn on screen 24; it trails currentTier and goes up by one at the end of
     * each level-up slide.
     */
    private static int displayedTier = 0;
    /**
     * Milliseconds since start, used only to pulse the high-score number.
     */
    private static int animTime;
    /**
     * Rank points at the last submission to score table -1, so only the difference is sent next
     * time.
     */
    private static int mLastScoreMark;
    /**
     * Total milliseconds in STATE_PLAYING; it is saved, shown in the statistics and checked by the
     * time achievements.
     */
    private static int playTime;
    /**
     * levelProgress counts levels reached in the level-based modes; savedLevelProgress is the
     * value action 204 restores and bestLevelProgress is the highest value ever reached.
     */
    public static int levelProgress = 0;
    public static int savedLevelProgress = 0;
    public static int bestLevelProgress;
    public static int unusedSavedValue2;
    /**
     * Set by recordScore when the finished score beats the stored best; it makes drawHighScore
     * pulse and chooses the title of screen 23.
     */
    private static boolean newHighScore = false;
    /**
     * Lives and score to restore when a boss run or a levels run is continued; 5 lives and a score
     * of 0 mean a fresh start.
     */
    public static int savedBossLives = 5;
    public static int savedBossScore;
    public static int savedLevelLives = 5;
    public static int savedLevelScore;
    /**
     * Value of levelProgress at the last levels game over; achievement types 1 to 3 count only the
     * progress made past it.
     */
    private static int levelStartScore;
    /**
     * Once set by checkSecretKey, blocks score recording and writing of the game record. While it
     * is on, the raw key code KEY_NUM0 acts as a hide event and so pauses play.
     */
    public static boolean cheatMode = false;
    /**
     * Low four bits of each of the last eight key presses, newest in the lowest bits, compared as
     * a whole by checkSecretKey.
     */
    private static int keywordBuffer;
    /**
     * Per-brick offsets and speeds of the bursting wall in sky phase 2, all in 16.16 fixed point;
     * the index follows the row-by-column order of the grid in drawSky.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    /**
     * Colour of each horizontal sky band, paired by index with SKY_BAND_HEIGHTS, which gives each
     * band's height in percent of the screen; the heights add up to 100.
     */
    private static final int SKY_COLORS[] = {31904, 39110, 572917, 9233663, 572917, 39110};
    private static final int SKY_BAND_HEIGHTS[] = {16, 34, 13, 1, 24, 12};
    /**
     * Top y of each band, filled by initSky.
     */
    private static int[] skyBandY;
    /**
     * Brightening from 0 to 64 that skyColor adds to each colour channel; it rises in phase 0 and
     * falls in phase 1.
     */
    private static int skyFade;
    /**
     * Milliseconds since the sky intro began; all its thresholds, such as 7000 for the countdown
     * and 17000 for the end, are measured on it.
     */
    private static int skyProgress;
    /**
     * 0 clouds and a closing wall, 1 countdown with a shaking wall, 2 bursting wall and stars, 3
     * idle until the intro ends.
     */
    private static int skyPhase;
    private static AnimatedSprite starField;
    /**
     * Five clouds: positions in 16.16 fixed point, width and height in pixels, direction as a sine
     * angle, and a timer that respawns the cloud when it runs out.
     */
    private static int[] cloudX = new int[5];
    private static int[] cloudY = new int[5];
    private static int[] cloudW = new int[5];
    private static int[] cloudH = new int[5];
    private static int[] cloudAngle = new int[5];
    private static int[] cloudTimer = new int[5];
    /**
     * Achievement points needed for each bonus. BONUS_TEXT_IDS holds the message shown when a
     * bonus is granted and bonusClaimed records whether it has been, which updateLockedItems maps
     * to menu items.
     */
    private static final int BONUS_THRESHOLDS[] = {20, 60, 100, 140, 180};
    private static final int BONUS_TEXT_IDS[] = {290, 291, 293, 292, 294};
    private static boolean[] bonusClaimed = new boolean[5];
    /**
     * Set by the hide event, so the next update opens the pause screen if play was running.
     */
    private static boolean wasHidden;
    /**
     * Wall-clock time of this tick and of the last accepted one; update compares them to keep
     * ticks at least 25 ms apart.
     */
    public static long currentMillis;
    public static long lastUpdateMillis;
    /**
     * Step of the screen 24 animation, 0 to 6, advanced by updateProgress and read by
     * drawProgress.
     */
    public static int progressPhase;
    /**
     * scoreAdded is the part of scoreGained counted in so far. progressTimer and levelUpTimer time
     * the counting and level-up steps, remainingGain and shownScore are the two numbers drawn, and
     * barFill out of barRange is the bar's fill.
     */
    private static int scoreAdded = 0;
    public static int progressTimer = 0;
    private static int levelUpTimer = 0;
    private static int remainingGain = 0;
    private static int shownScore = 0;
    private static int barRange = 0;
    private static int barFill = 0;
    private static boolean transitioning;
    // type, target, title text, description text, points
    private static final int ACHIEVEMENTS[][] = {
        {0, 5, 91, 92, 20}, {1, 10, 93, 94, 20}, {2, 15, 95, 96, 20}, {3, 20, 97, 98, 20},
        {4, 10, 99, 100, 20}, {4, 30, 101, 102, 20}, {4, 61, 103, 104, 20}, {5, 100000, 105, 106, 20},
        {5, 500000, 107, 108, 20}, {5, 1000000, 109, 110, 20}, {6, 1, 111, 112, 20}, {7, 100, 113, 114, 20},
        {8, 1, 115, 116, 20}, {8, 10, 117, 118, 20}, {8, 50, 119, 120, 20}, {8, 100, 121, 122, 20},
        {9, 100, 123, 124, 20}, {9, 500, 125, 126, 20}, {9, 999, 127, 128, 20}, {10, 100, 129, 130, 20},
        {11, 100000, 131, 132, 20}, {11, 500000, 133, 134, 20}, {11, 1000000, 135, 136, 20},
        {11, 9999999, 137, 138, 20}, {12, 1, 139, 140, 20}, {12, 2, 141, 142, 20}, {12, 3, 143, 144, 20},
        {12, 4, 145, 146, 20}, {12, 5, 147, 148, 20}, {12, 6, 149, 150, 20}, {12, 7, 151, 152, 20},
        {12, 8, 153, 154, 20}, {12, 9, 155, 156, 20}, {12, 10, 157, 158, 20}, {12, 11, 159, 160, 20},
        {12, 12, 161, 162, 20}, {12, 13, 163, 164, 20}, {12, 14, 165, 166, 20}, {12, 15, 167, 168, 20},
        {19, 100, 169, 170, 20}, {6, 10, 171, 172, 20}, {13, 1000, 173, 174, 20}, {14, 5000, 175, 176, 20},
        {15, 36000000, 177, 178, 20}, {15, 86400000, 179, 180, 20}, {16, 100, 181, 182, 20},
        {17, 500, 183, 184, 20}, {18, 100, 185, 186, 20}, {6, 100, 187, 188, 20}, {15, 172800000, 189, 190, 20}
    };
    /**
     * Per achievement: 0 locked, 1 unlocked but not yet announced, 2 announced on screen 29. Both
     * non-zero values count as unlocked for points and badges.
     */
    private static int[] achievementState = new int[ACHIEVEMENTS.length];
    /**
     * Achievement browsed on screen 16 with keys 4 and 6.
     */
    private static int mLastButtonPressed = 0;
    /**
     * Achievement being announced on screen 29; the search for the next one starts from here.
     */
    private static int mStartPointOffset = 0;

    public final UiPanel createPanel()
    {
        return new UiPanel();
    }

    /**
     * Must run before any createPopup, which writes into this panel; the intro calls it at 40
     * percent, before any hint can be shown.
     */
    private static void restorePopup()
    {
        popupScreen = new UiPanel();
        popupScreen.setLayout(2, 1, 1);
        popupScreen.commonBackground = 0;
    }

    /**
     * Opens a modal message: commands are cleared so only command 1 is offered, and keyEvent
     * closes the popup on that command or on key 5.
     */
    private static void createPopup(String text)
    {
        popupOpen = true;
        Engine.clearCommands();
        popupScreen.setCell(0, 1, text, (Image[]) null, -1);
        manipulatePopup();
        popupScreen.show();
        Engine.showCommand(1, 0);
    }

    /**
     * Centres a panel five sixths of the screen wide and three fifths high; on a 176 by 208 screen
     * that is 146 by 124 at x 15, y 42.
     */
    private static final void manipulatePopup()
    {
        int width = Engine.getWidth();
        int height = Engine.getHeight();
        int chosenWidth = (width * 5) / 6;
        int chosenHeight = (height * 3) / 5;
        popupX = (width - chosenWidth) >> 1;
        popupY = (height - chosenHeight) >> 1;
        popupScreen.setSize(chosenWidth, chosenHeight);
    }

    /**
     * Each hint appears at most once until action 111 or resetGameData clears hintShown, and none
     * appears while another popup is open or hints are off. Game keys are released first so that a
     * held direction does not keep acting under the popup.
     */
    public static void showHint(int index)
    {
        if (!hintShown[index] && !popupOpen && hintsEnabled)
        {
            Game.releaseKeys();
            createPopup(Engine.getText(HINT_TEXT_IDS[index]));
            hintShown[index] = true;
        }
    }

    /**
     * Event 0 is a key press, 1 a release and 3 a command whose id arrives in key. A popup takes
     * all input; otherwise input is routed by state, and every press then also feeds
     * keywordBuffer.
     */
    public final void keyEvent(int key, int event)
    {
        if (popupOpen)
        {
            // Closing the popup restores the commands of the screen underneath and restarts a
            // 3-second countdown and the clock, so the time the popup was open is not fed into the
            // next tick.
            if ((event == 3 && key == 1) || (event == 0 && Engine.mapKey(key) == Canvas.KEY_NUM5))
            {
                popupOpen = false;
                Engine.clearCommands();
                if (currentState == STATE_PLAYING)
                {
                    Engine.showCommand(9, 0);
                    if (Game.awaitingServe && gameMode != MODE_BOSSES)
                        Engine.showCommand(14, 0);
                }
                else if (currentState == STATE_MENUS)
                {
                    screens[currentScreen].show();
                }
                startCountdown(3000);
                restartTimers();
            }
            else
            {
                popupScreen.keyEvent(key, event);
            }
        }
        else
        {
            switch (currentState)
            {
            case STATE_MENUS:
                // After a hide has set 0, the first key in the menus allows updateScreen to start
                // the menu music on the next tick.
                if (stateFlags[0] == 0)
                    stateFlags[0] = 1;
                screens[currentScreen].keyEvent(key, event);
                // Keys 4 and 6 browse tiers on screen 17; from tier 0, key 4 wraps to 14, and from
                // 14, key 6 wraps to 0.
                if (currentScreen == 17 && event == 0)
                {
                    switch (Engine.mapKey(key))
                    {
                    case Canvas.KEY_NUM4:
                        tierSel--;
                        break;

                    case Canvas.KEY_NUM6:
                        tierSel++;
                        break;

                    default:
                        break;
                    }
                    if (tierSel < 0)
                        tierSel = LEVELNAME_TEXTIDS.length - 2;
                    if (tierSel >= LEVELNAME_TEXTIDS.length - 1)
                        tierSel = 0;
                    screens[17].setTitle(Engine.getText(LEVELNAME_TEXTIDS[tierSel]), null);
                    screens[17].setSize(Engine.getWidth(), Engine.getHeight());
                }

                int gameAction;
                // Keys 4 and 6 browse achievements on screen 16 and wrap at both ends; reopening
                // screen 16 makes applyPendingScreen rebuild its text for the new index.
                if (currentScreen == 16 && event == 0 && ((gameAction = Engine.mapKey(key)) == Canvas.KEY_NUM4 || gameAction == Canvas.KEY_NUM6))
                {
                    if (gameAction == Canvas.KEY_NUM4)
                    {
                        mLastButtonPressed--;
                        if (mLastButtonPressed < 0)
                            mLastButtonPressed = ACHIEVEMENTS.length - 1;
                    }
                    if (gameAction == Canvas.KEY_NUM6)
                    {
                        mLastButtonPressed++;
                        if (mLastButtonPressed >= ACHIEVEMENTS.length)
                            mLastButtonPressed = 0;
                    }
                    openScreen(16);
                }

                // Screen 29 draws the description panel of screen 16, so keys are passed on to
                // that panel too.
                if (currentScreen == 29)
                    screens[16].keyEvent(key, event);

                // With key 4 or 6 the index moves at least once and keeps moving in the same
                // direction while the icon has no text or is not yet met; other keys leave the
                // index where it is.
                if (currentScreen == 11 && event == 0)
                {
                    int iconAction = Engine.mapKey(key);
                    // skip icons without text or not yet available
                    do
                    {
                        switch (iconAction)
                        {
                        case Canvas.KEY_NUM4:
                            currentIcon--;
                            break;

                        case Canvas.KEY_NUM6:
                            currentIcon++;
                            break;

                        default:
                            break;
                        }
                        if (currentIcon < 0)
                            currentIcon = ICON_TEXT_IDS.length - 1;
                        if (currentIcon > ICON_TEXT_IDS.length - 1)
                            currentIcon = 0;
                    } while (Engine.getText(ICON_TEXT_IDS[currentIcon]) == null || !Game.iconMet[currentIcon]);
                    if (iconAction == Canvas.KEY_NUM4 || iconAction == Canvas.KEY_NUM6)
                        updateIcon();
                }
                // The left soft key shows the second column of the focused language and is updated
                // after each key on the language screen.
                if (currentScreen == 0)
                {
                    int languageIndex = screens[currentScreen].focused;
                    Engine.setSoftKeyLabel(0, Engine.getLanguages()[languageIndex][1]);
                }
                break;

            case STATE_LOADING:
            case 10:
            case 11:
                // Any key press marks the splash or loading page as skipped, and the updateLoading
                // call right after moves on at once.
                if (event == 0)
                    inputFlags = 16;
                updateLoading(currentState);
                break;

            case STATE_PLAYING:
                if (event == 0)
                {
                    int gameKey;
                    switch (gameKey = Engine.mapKey(key))
                    {
                    case Canvas.KEY_NUM2:
                        inputFlags |= 4;
                        break;

                    case Canvas.KEY_NUM4:
                        inputFlags |= 1;
                        break;

                    case Canvas.KEY_NUM5:
                        // Key 5 during the countdown cancels it and returns, so that press reaches
                        // neither Game.handleKey nor keywordBuffer.
                        if (countDownTimer > 0)
                        {
                            countDownTimer = 0;
                            return;
                        }
                        inputFlags |= 0x10;
                        break;

                    case Canvas.KEY_NUM6:
                        inputFlags |= 2;
                        break;

                    case Canvas.KEY_NUM8:
                        inputFlags |= 8;
                        break;

                    default:
                        break;
                    }
                    Game.handleKey(event, gameKey);
                }
                if (event == 1)
                {
                    int gameKey;
                    switch (gameKey = Engine.mapKey(key))
                    {
                    case Canvas.KEY_NUM2:
                        inputFlags &= ~4;
                        break;

                    case Canvas.KEY_NUM4:
                        inputFlags &= ~1;
                        break;

                    case Canvas.KEY_NUM5:
                        inputFlags &= ~0x10;
                        break;

                    case Canvas.KEY_NUM6:
                        inputFlags &= ~2;
                        break;

                    case Canvas.KEY_NUM8:
                        inputFlags &= ~8;
                        break;

                    default:
                        break;
                    }
                    Game.handleKey(event, gameKey);
                }
                // Command 9 opens the pause screen. Command 14 or key 5 asks Game to serve when it
                // is waiting for a serve, and the commands are reset to pause only.
                if (event == 3 || event == 0)
                {
                    if (key == 9)
                        openScreen(4);
                    else if (key == 14 || event == 0 && Engine.mapKey(key) == Canvas.KEY_NUM5)
                    {
                        if (Game.awaitingServe)
                            Game.serveRequested = true;
                        Engine.clearCommands();
                        Engine.showCommand(9, 0);
                    }
                }
                break;

            case 4:
                // States 4 and 6 are entered only when Engine properties 6 and 5 are set, and each
                // guard here matches the one used to enter the state.
                if (Engine.getProperty(6) != null)
                    LinkScreen.keyEvent(key, event);
                break;

            case 5:
                scores.keyEvent(key, event);
                break;

            case 6:
                if (Engine.getProperty(5) != null)
                    AdRotator.handleKey(key, event);
                break;

            case 8:
                menu.onKeyEvent(key, event);
                break;

            case 9:
                // In the sky intro, a command or key 5 sets the skip flag that updateSky checks.
                if (event == 3 || (event == 0 && Engine.mapKey(key) == Canvas.KEY_NUM5))
                    inputFlags |= 1;
                break;

            default:
                break;
            }
        }
        // Every press, in any state, shifts the low nibble of its key code into the buffer; eight
        // presses fill the 32 bits.
        if (event == 0)
        {
            keywordBuffer <<= 4;
            keywordBuffer |= key & 0xf;
        }

        // This compares the raw key code, not the mapped one, and reuses the hide handling, which
        // leads to a pause on the next tick while playing.
        if (cheatMode && key == Canvas.KEY_NUM0)
            handleEvent(0);
    }

    // A key sequence typed anywhere unlocks the cheat mode
    private static void checkSecretKey()
    {
        // The whole buffer must match, so only the last eight presses count; the buffer is cleared
        // on a match, and update runs this check once per accepted tick.
        if (keywordBuffer == 1952740964 && !cheatMode)
        {
            keywordBuffer = 0;
            cheatMode = true;
            createPopup(Engine.getText(284));
        }
    }

    /**
     * Event 2 restarts the intro from phase 0, event 0 handles hiding, event 1 handles becoming
     * visible again, and event 5 enters the promo state with the main menu queued after it.
     */
    public final void handleEvent(int event)
    {
        if (event == 2)
        {
            restartTimers();
            mMenuPhase = 0;
            setNextState(STATE_SPLASH);
        }
        else
        {
            if (event == 0)
            {
                // Hiding forgets any held menu or game key and sets wasHidden, so the next update
                // opens the pause screen if play was running.
                if (currentState == 5 || currentState == 6)
                    UiPanel.heldKey = 0;
                stateFlags[0] = 0;
                if (currentState == STATE_MENUS)
                    UiPanel.heldKey = 0;
                if (popupOpen)
                    UiPanel.heldKey = 0;
                Game.releaseKeys();
                wasHidden = true;
            }
            else
            {
                // When visible again, the promo menu gets key 7 and the clock restarts, so the
                // hidden time is not treated as one long tick.
                if (event == 1)
                {
                    if (menu != null)
                        menu.handleKey(7);
                    restartTimers();
                }
                else if (event == 5)
                {
                    setNextState(8);
                    stateFlags[6] = 1;
                    stateFlags[7] = 2;
                }
            }
        }
    }

    /**
     * Opens the pause screen only from play and only when no popup covers it.
     */
    private static final void pauseGame()
    {
        if (currentState == STATE_PLAYING && !popupOpen)
            openScreen(4);
    }

    /**
     * Five names, one per score table; tables 0 to 4 receive rank points, boss scores, level
     * scores, timed seconds and shuffled level counts.
     */
    public final String[][] getScoreTableNames()
    {
        String strings[][] = {
        {       Engine.getText(263)}, {
                Engine.getText(264)}, {
                Engine.getText(265)}, {
                Engine.getText(266)},
            {Engine.getText(267)}};
        return strings;
    }

    public final String formatScore(int score)
    {
        return "" + score;
    }

    /**
     * Fills result screen 23 and follow-up menu 25 for the current mode, then decides what a later
     * continue restores. Timed and shuffled results are recorded here; levels and bosses scores
     * are recorded by recordScore.
     */
    private static final void showResults()
    {
        // Rank points and the levels score go to the tables first, unless cheat mode is on.
        if (!cheatMode)
            updateScores();
        if (gameMode == MODE_LEVELS || gameMode == MODE_BOSSES)
        {
            if (newHighScore)
                screens[23].setTitle(Engine.getText(247), null);
            else
                screens[23].setTitle(Engine.getText(246), null);
            screens[23].setCell(0, 1, "", (Image[]) null, -1);
        }
        else
        {
            if (gameMode == MODE_TIMED)
            {
                screens[23].setTitle(Engine.getText(295), null);
                screens[23].setCell(0, 1, Engine.formatText(Engine.getText(296), new String[] {
                    modeTimer / 1000 + ""
                }), (Image[]) null, -1);
                scores.addScores(3, new int[] {
                    modeTimer / 1000
                }, null);
            }
            else if (gameMode == MODE_SHUFFLED)
            {
                screens[23].setTitle(Engine.getText(297), null);
                screens[23].setCell(0, 1, Engine.formatText(Engine.getText(298), new String[] {
                    shuffledLevelOffset + Game.levelIndex + 1 + ""
                }), (Image[]) null, -1);
                scores.addScores(4, new int[] {
                    shuffledLevelOffset + Game.levelIndex + 1
                }, null);
            }
        }
        screens[23].setSize(Engine.getWidth(), Engine.getHeight());
        // Timed and shuffled runs get a yes/no question on screen 25. Levels and bosses get two
        // items: retry (action 211), and saving and returning to the main menu (action 210).
        if (gameMode == MODE_SHUFFLED || gameMode == MODE_TIMED)
        {
            screens[25].setLayout(1, 2, 1);
            screens[25].setTitle(gameMode == MODE_SHUFFLED ? Engine.getText(196) : Engine.getText(195), null);
            screens[25].setCell(0, 1, Engine.getText(213), (Image[]) null, -1);
            screens[25].addCommand(2, 0);
            screens[25].addCommand(7, 1);
        }
        else
        {
            screens[25].setLayout(0, 2, 0);
            screens[25].setTitle(Engine.getText(211), null);
            if (gameMode == MODE_BOSSES)
            {
                // Each boss game over uses a continue, and the retry label shows how many remain.
                mContinueCount--;
                screens[25].setCell(0, 0, Engine.formatText(Engine.getText(212), new String[] {
                    mContinueCount + ""
                }), mButtonBackgrounds[1], 211);
            }
            else
            {
                screens[25].setCell(0, 0, Engine.getText(214), mButtonBackgrounds[1], 211);
            }
            if (extendedMode)
                screens[25].setCell(1, 0, Engine.getText(216), mButtonBackgrounds[6], 210);
            else
                screens[25].setCell(1, 0, Engine.getText(215), mButtonBackgrounds[6], 210);
            screens[25].addCommand(0, 0);
        }
        screens[25].setSize(Engine.getWidth(), Engine.getHeight());
        // A finished level keeps its score and lives for the resume; a lost levels run, like any
        // ended boss run, resets them to a score of 0 and 5 lives.
        if (gameMode == MODE_LEVELS)
        {
            if (bLevelCompleted)
            {
                savedLevelScore = Game.score;
                savedLevelLives = Game.lives;
            }
            else
            {
                savedLevelScore = 0;
                savedLevelLives = 5;
            }
        }
        else if (gameMode == MODE_BOSSES)
        {
            savedBossScore = 0;
            savedBossLives = 5;
        }
    }

    public static void startCountdown(int time)
    {
        countDownTimer = time;
    }

    // Staged start-up work, one step per frame while the progress bar fills
    private static void updateIntro()
    {
        // Each call acts on the percent reached by the previous call and then raises it, so the
        // work for a mark runs one tick after the bar shows it; the first call, at 0, only
        // advances the bar.
        int percent = stateFlags[1];

        switch (mMenuPhase)
        {
        // First start-up in five steps: resources, settings, fonts, commands and levels at 20;
        // sounds, popup and saved progress at 40; renderer at 60; menus at 80. At 100 the earlier
        // openScreen(2) only resets screen 2, because the later call replaces pendingScreen with
        // the language screen 0 or the sound question 1, the latter possibly after the promo
        // state.
        case 0:
            if (percent != 0)
            {
                if (percent == 20)
                {
                    loadSplashImages();
                    loadSettings();
                    initFonts();
                    initMenuItems();
                    Game.init();
                    Game.loadLevels();
                }
                else if (percent == 40)
                {
                    preloadImages();
                    restorePopup();
                    loadGameData();
                }
                else if (percent == 60)
                {
                    Renderer.init(Engine.getWidth(), Engine.getHeight());
                }
                else if (percent == 80)
                {
                    buildMenus();
                    buildScreens();
                }
                else if (percent == 100)
                {
                    openScreen(2);
                    if (Engine.getLanguages().length > 1 && stateFlags[2] == 0)
                        openScreen(0);
                    else if (menu.handleKey(2))
                    {
                        stateFlags[7] = 1;
                        stateFlags[6] = 1;
                        setNextState(8);
                        rebuildScreens = true;
                    }
                    else
                    {
                        openScreen(1);
                    }
                    inputFlags = 0;
                }
            }
            stateFlags[1] = Math.min(100, stateFlags[1] + 20);
            return;

        case 2:
            // Loading game graphics: renderer stages 0, 2 and 3 load at 20, 60 and 80 percent
            // (percent / 20 - 1). Stage 1 is not loaded here because phase 4 loads it, and at 100
            // play is requested again.
            if (percent != 0)
            {
                if (percent > 0 && percent <= 80)
                {
                    if (percent != 40)
                        Renderer.loadStage(percent / 20 - 1);
                }
                else if (percent == 100)
                {
                    gameLoaded = true;
                    setNextState(STATE_PLAYING);
                }
            }
            stateFlags[1] = Math.min(100, stateFlags[1] + 20);
            return;

        case 3:
            return;

        // Preparing the sky intro in 10-percent steps: sky data at 40, renderer stage 1 at 60,
        // then state 9 with command 14 offered and sound 65554 played once when stateFlags[0] is
        // 1.
        case 4:
            if (percent != 20)
            {
                if (percent == 40)
                    initSky();
                else if (percent == 60)
                    Renderer.loadStage(1);
                else if (percent == 100)
                {
                    setNextState(9);
                    inputFlags = 0;
                    Engine.clearCommands();
                    Engine.showCommand(14, 0);
                    if (stateFlags[0] == 1)
                        Engine.playSound(65554, 1);
                }
            }
            stateFlags[1] = Math.min(100, stateFlags[1] + 10);
            return;

        // Saving in 25-percent steps. At 100 it returns to the main menu, through a fade that also
        // saves the settings when they changed.
        case 5:
            if (percent == 25)
                saveGameData();
            else if (percent == 50)
                saveSettings();
            else if (percent == 75)
                updateScores();
            else if (percent == 100)
            {
                if (stateFlags[3] == 1)
                    fadeTo(1, 2);
                else
                    openScreen(2);
            }
            stateFlags[1] = Math.min(100, stateFlags[1] + 25);
            break;

        default:
            break;
        }
    }

    /**
     * The best is read before the new score is added, so a tie with the stored best does not count
     * as a new high score.
     */
    private static final void recordScore()
    {
        if (!cheatMode)
        {
            if (gameMode == MODE_LEVELS)
            {
                if (Game.score > scores.getBest(2, 1)[0])
                    newHighScore = true;
                else
                    newHighScore = false;
                scores.addScores(2, new int[] {
                    Game.score
                }, null);
            }
            else if (gameMode == MODE_BOSSES)
            {
                int best = scores.getBest(1, 1)[0];
                if (Game.score > best)
                    newHighScore = true;
                else
                    newHighScore = false;
                scores.addScores(1, new int[] {
                    Game.score
                }, null);
            }
        }
    }

    /**
     * One tick: a pending pause is applied, calls closer than 25 ms to the last tick are dropped,
     * pending transitions are applied, and then the current state advances by the elapsed
     * milliseconds.
     */
    public final void update(int frame)
    {
        // Outside play, the shell's per-frame work runs on every call, including those dropped by
        // the 25 ms limit below.
        if (currentState != STATE_PLAYING)
            GameMidlet.onFrame();
        if (wasHidden && currentState != STATE_SPLASH && !transitioning)
        {
            pauseGame();
            wasHidden = false;
        }
        currentMillis = System.currentTimeMillis();
        int elapsed;
        // run at most one update every 25 ms
        if ((elapsed = (int) (currentMillis - lastUpdateMillis)) < 25)
            return;
        // Moved only on accepted ticks, so dropped calls still count: calls 10 ms and 30 ms after
        // a tick give one tick with elapsed 30.
        lastUpdateMillis = currentMillis;
        // One random number is drawn per tick, so the sequence also depends on how many ticks have
        // passed.
        Game.random.nextInt();
        // A popup freezes everything else, including the countdown and pending transitions.
        if (popupOpen)
        {
            popupScreen.update(elapsed);
            return;
        }
        countDownTimer -= elapsed;
        animTime += elapsed;
        // The transition comes first and then the screen: openScreen sets both nextState and
        // pendingScreen, and applyPendingScreen acts only once the state is STATE_MENUS, so both
        // land in this same tick.
        finishTransition();
        applyPendingScreen();
        checkSecretKey();

        switch (currentState)
        {
        case STATE_SPLASH:
            updateIntro();
            return;

        case STATE_MENUS:
            updateScreen();
            if (currentScreen == 24)
                updateProgress(elapsed);
            if (currentScreen == 2)
                logo.animate(elapsed);
            // Achievement screens 16 and 29 are drawn with panels 30 and 31 too, so those need
            // ticking; screen 29 also ticks panel 16, whose description it shows.
            if (currentScreen != 16 && currentScreen != 29)
                break;
            screens[30].update(elapsed);
            screens[31].update(elapsed);
            if (currentScreen == 29)
            {
                screens[16].update(elapsed);
                return;
            }
            break;

        case STATE_LOADING:
        case 10:
        case 11:
            updateLoading(currentState);
            return;

        case STATE_PLAYING:
            playTime += elapsed;
            // Game time is capped at 50 ms per tick so a slow frame cannot move objects too far,
            // while the timed-mode clock still gets the full elapsed time.
            if (countDownTimer <= 0 && !popupOpen)
            {
                if (gameMode == MODE_TIMED)
                    modeTimer += elapsed;
                Game.update(Math.min(elapsed, 50));

                // When Game reaches phase 4 after a serve was requested, the request is cleared
                // and only the pause command stays.
                if (Game.serveRequested && Game.phase == 4)
                {
                    Game.serveRequested = false;
                    Engine.clearCommands();
                    Engine.showCommand(9, 0);
                }
            }
            if (Game.levelComplete)
            {
                // A boss run: each cleared boss adds 1000 points and requests STATE_PLAYING again,
                // whose transition starts the level for the new bossLevel; when bossLevel reaches
                // 61 the run ends as a game over.
                if (gameMode != MODE_LEVELS && gameMode != MODE_TIMED && gameMode != MODE_SHUFFLED)
                {
                    bossLevel++;
                    Game.bossesBeaten++;
                    Game.addPoints(1000);
                    if (bossLevel < 61)
                        setNextState(STATE_PLAYING);
                    else
                        Game.gameOver = true;
                }
                else
                {
                    // Progress grows each time the flag is seen. Only in Game.phase 1 does the
                    // level hand over to the menus: progress is saved, the gained points are
                    // computed, and the results chain starts at screen 24 with a serve awaited for
                    // the next level. In other phases the flag is simply cleared.
                    levelProgress += progressPerLevel;
                    if (Game.phase == 1)
                    {
                        savedLevelProgress = levelProgress;
                        if (bestLevelProgress < levelProgress)
                            bestLevelProgress = levelProgress;
                        bLevelCompleted = true;
                        scoreGained = Game.rankPoints() - bankedScore;
                        showResults();
                        resetProgress();
                        openScreen(24);
                        Game.awaitingServe = true;
                        Game.serveRequested = false;
                    }
                    else
                        Game.levelComplete = false;
                }
            }
            // Game over notifies the promo menu, records scores and opens result screen 23; in
            // levels mode the current progress becomes levelStartScore, the base for achievement
            // types 1 to 3.
            if (Game.gameOver)
            {
                menu.handleKey(5);
                bLevelCompleted = false;
                scoreGained = Game.rankPoints() - bankedScore;
                if (gameMode == MODE_LEVELS)
                    levelStartScore = levelProgress;
                recordScore();
                showResults();
                openScreen(23);
                return;
            }
            break;

        case 4:
            // The sub-screens of states 4, 5 and 6 report completion with a non-zero result, and
            // then the main menu is shown without resetting its focus.
            if (Engine.getProperty(6) != null && LinkScreen.update(elapsed) != 0)
            {
                openScreen(2, false);
                return;
            }
            break;

        case 5:
            if (scores.update(elapsed) == 1)
            {
                openScreen(2, false);
                return;
            }
            break;

        case 6:
            if (Engine.getProperty(5) != null && AdRotator.step(elapsed) != 0)
            {
                openScreen(2, false);
                return;
            }
            break;

        case 7:
            updateFade();
            return;

        case 8:
            // A non-zero result ends the promo state: result 4 turns on extendedMode, any pending
            // rebuild runs, then the queued screen or state from stateFlags[6] and [7] is entered
            // and both slots are cleared.
            int result;
            if ((result = menu.update(elapsed)) != 0)
            {
                extendedMode = result == 4;
                if (rebuildScreens)
                    buildScreens();
                rebuildScreens = false;
                if (stateFlags[6] == 1)
                    openScreen(stateFlags[7]);
                else
                    setNextState(stateFlags[6]);
                stateFlags[7] = -1;
                stateFlags[6] = -1;
            }
            break;

        case 9:
            updateSky(elapsed);
            return;

        default:
            break;
        }
    }

    /**
     * Call after any gap in ticking, such as a popup, a hide or a transition, so the next tick's
     * elapsed time counts from now.
     */
    public static final void restartTimers()
    {
        GameMidlet.getInstance().resetClock();
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * Only records the request; finishTransition applies it on the next accepted tick.
     */
    private static final void setNextState(int index)
    {
        nextState = index;
    }

    private static final void openScreen(int index)
    {
        openScreen(index, true);
    }

    /**
     * Passing false for allow keeps the panel's previous focus, which is used when returning from
     * states 4 to 6; the reset is also skipped while the screens are not yet built.
     */
    private static final void openScreen(int index, boolean allow)
    {
        nextState = STATE_MENUS;
        pendingScreen = index;
        if (pendingScreen != -1 && allow && screens != null && screens[pendingScreen] != null)
            screens[pendingScreen].reset();
    }

    /**
     * Shows the requested screen and runs its set-up; the switch below refreshes screens whose
     * content depends on current data.
     */
    private static final void applyPendingScreen()
    {
        if (pendingScreen == -1 || currentState != STATE_MENUS)
            return;
        // Locks are refreshed before the screen is shown, so newly claimed bonuses unlock items at
        // once.
        updateLockedItems();
        currentScreen = pendingScreen;
        screens[currentScreen].show();
        pendingScreen = -1;
        switch (currentScreen)
        {
        // The pause and options screens notify the promo menu and mirror hintsEnabled into their
        // item 7.
        case 4:
        case 5:
            menu.handleKey(6);
            if (hintsEnabled)
                screens[currentScreen].setValue(7, 1);
            else
                screens[currentScreen].setValue(7, 0);
            break;

        case 11:
            updateIcon();
            break;

        case 15:
            showStats();
            break;

        case 16:
            buildAchievementScreen(mLastButtonPressed);
            break;

        case 17:
            // Screen 17 opens on the tier of the player's current rank points.
            tierSel = tierForScore(Game.rankPoints());
            screens[17].setTitle(Engine.getText(LEVELNAME_TEXTIDS[tierSel]), null);
            screens[17].setSize(Engine.getWidth(), Engine.getHeight());
            break;

        case 20:
            buildLevelMenu();
            updateLockedItems();
            break;

        case 24:
            // The progress animation starts from the tier of the points banked before this run.
            displayedTier = tierForScore(bankedScore);
            showHint(16);
            break;

        case 28:
            buildContinueScreen();
            break;

        case 29:
            // Finds the next unannounced achievement, starting from the last one shown, and marks
            // it as announced so that the following search moves past it.
            mStartPointOffset = nextNewAchievement(mStartPointOffset);
            achievementState[mStartPointOffset] = 2;
            buildAchievementScreen(mStartPointOffset);
            showHint(25);
            break;

        default:
            break;
        }
        // The pause, options, language, reset and quit screens stop the music and ask for it to
        // start again later; other screens start the looping menu music once it is due. Screens 0
        // and 1 are left alone.
        if (currentScreen != 1 && currentScreen != 0)
        {
            if (currentScreen == 4 || currentScreen == 5 || currentScreen == 6 || currentScreen == 18 || currentScreen == 35)
            {
                Engine.stopSound();
                stateFlags[0] = 1;
            }
            else if (stateFlags[0] == 1)
            {
                Engine.playSound(65554, -1);
                stateFlags[0] = 2;
            }
        }
    }

    /**
     * Applies nextState: runs the work of the move, copies the state to currentState, clears the
     * request, asks for garbage collection and restarts the clock.
     */
    private static final void finishTransition()
    {
        switch (nextState)
        {
        case -1:
            return;

        case STATE_PLAYING:
            // Entering play. A resume gets a 3-second countdown and its music back; any other
            // entry in boss mode starts the level for bossLevel and stores its lives and score as
            // the continue point. The pause command and, when a serve is due, the serve command
            // are offered.
            if (gameLoaded)
            {
                if (resumingGame)
                {
                    startCountdown(3000);
                    Game.releaseKeys();
                }
                bLevelCompleted = false;
                Engine.clearCommands();
                stateFlags[0] = 1;
                if (resumingGame)
                    Engine.playSound(Game.musicId, -1);
                else
                    Engine.stopSound();
                if (gameMode == MODE_BOSSES && !resumingGame)
                {
                    Game.startBossLevel(bossLevel);
                    Game.layOut(Engine.getWidth(), Engine.getHeight());
                    savedBossLives = Game.lives;
                    savedBossScore = Game.score;
                }
                Engine.showCommand(9, 0);
                if (Game.awaitingServe && gameMode != MODE_BOSSES)
                    Engine.showCommand(14, 0);
                resumingGame = false;
                break;
            }
            // game data not loaded yet: run the loading phase first
            mMenuPhase = 2;
            // The request becomes a splash state in phase 2 and falls through, so the loading bar
            // and sound are reset; at 100 percent, phase 2 requests STATE_PLAYING again with
            // gameLoaded set.
            nextState = STATE_SPLASH;
            // fall through
        case STATE_LOADING:
        case 10:
        case 11:
            // Loading pages restart their minimum display time and forget earlier input.
            loadingTicks = 0;
            inputFlags = 0;
            // fall through
        case STATE_SPLASH:
            stateFlags[1] = 0;
            Engine.clearCommands();
            Engine.stopSound();
            stateFlags[0] = 1;
            break;

        case STATE_MENUS:
            // Leaving play for the menus saves progress and submits scores.
            if (currentState == STATE_PLAYING)
            {
                saveGameData();
                updateScores();
            }
            break;

        case 4:
            if (Engine.getProperty(6) != null)
            {
                Engine.stopSound();
                stateFlags[0] = 1;
                Engine.clearCommands();
                LinkScreen.open(Engine.getText(256));
            }
            break;

        case 5:
            Engine.stopSound();
            stateFlags[0] = 1;
            Engine.clearCommands();
            scores.showTable(0);
            break;

        case 6:
            if (Engine.getProperty(5) != null)
            {
                Engine.stopSound();
                stateFlags[0] = 1;
                Engine.clearCommands();
                showHelp();
            }
            break;

        case 8:
            Engine.stopSound();
            stateFlags[0] = 1;
            Engine.clearCommands();
            break;

        default:
            break;
        }
        // On screen 0 the soft key is reset to the active language's label.
        if (Engine.getLanguages().length > 1 && currentState == STATE_MENUS && currentScreen == 0)
        {
            Engine.setSoftKeyLabel(0, Engine.getLanguages()[Engine.getLanguage()][1]);
        }
        currentState = nextState;
        nextState = -1;
        System.gc();
        restartTimers();
    }

    /**
     * Sets progressPerLevel from difficulty: each difficulty from 1 to 4 gives 5, and any other
     * value keeps the previous setting.
     */
    private static final void updateDifficultyScore()
    {
        switch (difficulty)
        {
        case 1:
            progressPerLevel = 5;
            break;

        case 2:
            progressPerLevel = 5;
            break;

        case 3:
            progressPerLevel = 5;
            break;

        case 4:
            progressPerLevel = 5;
            break;

        default:
            break;
        }
    }

    /**
     * Handles the action id of a chosen menu item: 1 to 35 open that screen, 100 to 111 change
     * settings, language or state, and 200 to 214 start or resume runs. The ifs are independent,
     * so each is tested in turn.
     */
    private static final void handleMenuAction(int action)
    {
        if (action > 0 && action < 36)
            openScreen(action);
        if (action == 103)
            setNextState(5);
        if (Engine.getProperty(5) != null && action == 104)
            setNextState(6);
        if (Engine.getProperty(6) != null && action == 105)
            setNextState(4);
        // Action 212, the promo link item, goes through the promo state and then back to the main
        // menu.
        if (action == 212)
        {
            stateFlags[6] = 1;
            stateFlags[7] = 2;
            menu.handleKey(4);
            setNextState(8);
        }
        // Actions 106, 110 and 111 apply the option item's value, mark the settings as unsaved and
        // resync both option screens.
        if (action == 106)
        {
            Engine.setSoundLevel(screens[currentScreen].getValue(4));
            stateFlags[3] = 1;
            refreshSoundMenu();
        }
        if (action == 110)
        {
            Engine.setVibration(screens[currentScreen].getValue(6) == 1);
            stateFlags[3] = 1;
            refreshSoundMenu();
        }
        if (action == 111)
        {
            hintsEnabled = screens[currentScreen].getValue(7) == 1;
            // Changing the hints option makes every hint eligible to show again.
            for (int idx = 0; idx < hintCount; idx++)
                hintShown[idx] = false;
            stateFlags[3] = 1;
            refreshSoundMenu();
        }
        if (Engine.getLanguages().length > 1)
        {
            // Action 100 is the language choice at start-up: it rebuilds all menus and goes on to
            // the sound question. Action 101 is a later change from screen 6 and returns to
            // options screen 5 through a fade that saves the choice.
            if (action == 100)
            {
                Engine.clearCommands();
                Engine.setLanguage(screens[0].focused);
                initMenuItems();
                buildMenus();
                buildScreens();
                Renderer.loadTexts();
                if (menu.handleKey(2))
                {
                    stateFlags[7] = 1;
                    stateFlags[6] = 1;
                    rebuildScreens = true;
                    setNextState(8);
                }
                else
                {
                    openScreen(1);
                }
            }
            if (action == 101)
            {
                Engine.clearCommands();
                Engine.setLanguage(screens[6].focused);
                initMenuItems();
                buildScreens();
                Renderer.loadTexts();
                fadeTo(1, 5);
            }
        }
        // Mode selection: bosses set up continues first, then the game is laid out and started.
        // The first levels or bosses game asks about hints on screen 19; levels runs otherwise
        // open the difficulty menu unless a fresh run is forced, and timed and shuffled runs
        // always open it.
        if (action == 201 || action == 200 || action == 202 || action == 202 || action == 203)
        {
            if (action == 201)
            {
                gameMode = MODE_BOSSES;
                continueOrRestart(false);
            }
            else if (action == 200)
            {
                gameMode = MODE_LEVELS;
            }
            else if (action == 202)
            {
                gameMode = MODE_TIMED;
            }
            else if (action == 203)
                gameMode = MODE_SHUFFLED;
            Game.layOut(Engine.getWidth(), Engine.getHeight());
            Game.startRun();
            if (firstTime && (gameMode == MODE_LEVELS || gameMode == MODE_BOSSES))
                openScreen(19);
            else if (gameMode == MODE_LEVELS)
            {
                if (extendedMode)
                    firstRun = true;
                if (!firstRun && !extendedMode)
                    openScreen(20);
                else
                    startRun(true);
            }
            else if (gameMode == MODE_TIMED || gameMode == MODE_SHUFFLED)
                openScreen(20);
            // If the promo menu wants to appear, the request just made is parked in stateFlags[6]
            // and [7] and replayed after it; a screen request is stored as state 1 plus the screen
            // id.
            if (menu.handleKey(3))
            {
                if (nextState == STATE_MENUS)
                    stateFlags[7] = pendingScreen;
                stateFlags[6] = nextState;
                setNextState(8);
            }
        }
        // Difficulty actions: 204 continues with savedDifficulty, and 205 to 208 choose 1 to 4. In
        // levels mode, 204 restores the saved score, lives and progress; a new choice starts fresh
        // when no lives are saved, and otherwise screen 21 asks before overwriting.
        if (action >= 204 && action <= 208)
        {
            boolean defMode = false;
            previousDifficulty = difficulty;
            switch (action - 204)
            {
            case 0:
                defMode = true;
                difficulty = savedDifficulty;
                break;
            case 1:
                difficulty = 1;
                break;
            case 2:
                difficulty = 2;
                break;
            case 3:
                difficulty = 3;
                break;
            case 4:
                difficulty = 4;
                break;
            default:
                break;
            }
            if (gameMode == MODE_LEVELS)
            {
                if (defMode)
                {
                    Game.score = savedLevelScore;
                    Game.lives = savedLevelLives;
                    levelProgress = savedLevelProgress;
                    startRun(false);
                }
                else if (savedLevelLives == 0)
                    startRun(true);
                else
                    openScreen(21);
            }
            else if (gameMode == MODE_TIMED)
            {
                updateDifficultyScore();
                startTimedRun(true);
            }
            else if (gameMode == MODE_SHUFFLED)
            {
                updateDifficultyScore();
                startShuffledRun(true);
            }
        }
        // Action 210 saves and returns to the main menu; action 211 retries the current mode.
        if (action == 210)
        {
            saveGameData();
            openScreen(2);
        }
        if (action == 211)
            resumeLevel();
        // Action 213 starts a new boss run with 4 continues; action 214 continues from the saved
        // boss lives and score.
        if (action == 213 || action == 214)
        {
            if (action == 213)
            {
                bossLevel = 0;
                mContinueCount = 4;
                savedBossScore = 0;
                savedBossLives = 5;
                Game.bossGamesPlayed++;
            }
            else
            {
                Game.lives = savedBossLives;
                Game.score = savedBossScore;
            }
            setNextState(STATE_PLAYING);
        }
        // Action 108 resumes from pause: the renderer is resized first, and unsaved settings are
        // saved through a fade on the way back into play.
        if (action == 108)
        {
            menu.handleKey(7);
            resumingGame = true;
            Renderer.resize();
            if (stateFlags[3] == 1)
                fadeTo(3, -1);
            else
                setNextState(STATE_PLAYING);
        }
    }

    /**
     * Returns the tier whose range holds score, for example 2 for 450 since 400 <= 450 < 600. A
     * negative score matches no range and returns Integer.MAX_VALUE.
     */
    private static final int tierForScore(int score)
    {
        for (int j = 0; j < POINTS_MILESTONES.length; j++)
            if (score >= POINTS_MILESTONES[j] && score < POINTS_MILESTONES[j + 1])
                return j;
        return Integer.MAX_VALUE;
    }

    /**
     * Handles a soft command on the current screen: command 5 goes back, 13 quits from pause, and
     * the switch gives the yes/no and continue answers of each dialog screen.
     */
    private static final void handlePopupAction(int command)
    {
        if (command == 5)
        {
            // Leaving pause or options with unsaved settings goes through a fade, which saves
            // them.
            if ((currentScreen != 4 && currentScreen != 5) || stateFlags[3] != 1)
                openScreen(backScreens[currentScreen], false);
            else
                fadeTo(1, backScreens[currentScreen]);
        }
        if (command == 13)
        {
            // Quitting from pause ends levels and boss runs at once; timed and shuffled runs ask
            // on screen 35 first.
            if (gameMode != MODE_SHUFFLED && gameMode != MODE_TIMED)
                goHome();
            else
                openScreen(35);
        }
        switch (currentScreen)
        {
        // The first sound question: yes raises zero sound and music levels to 3, no mutes both,
        // and either answer goes on to state 11, which shows splash image 2.
        case 1:
            if (command == 2)
            {
                if (Engine.getSoundLevel() == 0)
                    Engine.setSoundLevel(3);
                if (Engine.getMusicLevel() == 0)
                    Engine.setMusicLevel(3);
                fadeTo(11, -1);
            }
            else
            {
                if (Engine.getSoundLevel() != 0 || Engine.getMusicLevel() != 0)
                {
                    Engine.setSoundLevel(0);
                    Engine.setMusicLevel(0);
                }
                fadeTo(11, -1);
            }
            refreshSoundMenu();
            break;

        case 2:
            if (command == 6)
                openScreen(3);
            break;

        case 3:
            if (command == 2)
                GameMidlet.getInstance().exitRequested = true;
            else
                openScreen(2);
            break;

        case 7:
            if (command == 1)
                openScreen(5);
            break;

        // Reset confirmation: yes clears all progress and saves the cleared record before
        // returning to the options screen.
        case 18:
            if (command == 2)
            {
                resetGameData();
                saveGameData();
                openScreen(5);
            }
            if (command == 7)
                openScreen(5);
            break;

        // The hints question sets hintsEnabled from yes or no, then starts the chosen game; it is
        // asked only once because firstTime is cleared.
        case 19:
            if (command == 2)
                hintsEnabled = true;
            if (command == 7)
                hintsEnabled = false;
            if (gameMode == MODE_LEVELS)
                startRun(true);
            else
                continueOrRestart(true);
            firstTime = false;
            break;

        case 21:
            if (command == 2)
                startRun(true);
            if (command == 7)
            {
                difficulty = previousDifficulty;
                openScreen(20);
            }
            break;

        case 23:
        case 24:
        case 29:
        case 32:
            // The results chain runs 23 result, 24 rank progress, 29 once per newly unlocked
            // achievement, then 32 bonuses. Leaving 24 banks the gained points and checks every
            // achievement, and each screen moves to the next step that has something to show.
            if (command == 1)
            {
                boolean branch = false;
                if (currentScreen == 24)
                {
                    // If the animation has finished, phase 6 has already set scoreGained to 0, so
                    // the points are banked only once; leaving early banks the full amount here.
                    bankedScore += scoreGained;
                    updateAchievements(-1);
                    mStartPointOffset = 0;
                }
                if (currentScreen == 23)
                {
                    newHighScore = false;
                    openScreen(24);
                    resetProgress();
                }
                else if (currentScreen != 24 && currentScreen != 29)
                    branch = true;
                else if (nextNewAchievement(mStartPointOffset) < ACHIEVEMENTS.length)
                    openScreen(29);
                else if (awardBonuses())
                    openScreen(32);
                else
                    branch = true;
                // End of the chain: lost levels runs and timed or shuffled runs get retry menu 25,
                // a finished level continues straight on, and boss runs with continues left get
                // 25. Otherwise the boss run ends on 26 (no continues) or 27 (all bosses cleared)
                // and is saved as reset.
                if (branch)
                {
                    if (gameMode == MODE_LEVELS && Game.gameOver || gameMode == MODE_TIMED || gameMode == MODE_SHUFFLED)
                    {
                        openScreen(25);
                    }
                    else if (gameMode == MODE_LEVELS)
                    {
                        resumeLevel();
                    }
                    else if (mContinueCount > 0 && bossLevel < 61)
                    {
                        openScreen(25);
                    }
                    else
                    {
                        if (bossLevel < 61)
                            openScreen(26);
                        else
                            openScreen(27);
                        bossLevel = 0;
                        mContinueCount = 0;
                        saveGameData();
                    }
                }
            }
            break;

        case 25:
            if (command == 2)
            {
                resumeLevel();
            }
            else if (command == 7)
            {
                saveGameData();
                openScreen(2);
            }
            break;

        case 26:
        case 27:
            if (command == 1)
                openScreen(2);
            break;

        case 35:
            if (command == 2)
                goHome();
            if (command == 7)
                openScreen(4);
            break;

        default:
            break;
        }
    }

    /**
     * Ticks the current menu screen and dispatches its result: kind 1 carries a menu action, kind
     * 0 a command.
     */
    private static final void updateScreen()
    {
        // Menu music starts on any screen except 0, 1, 4, 5, 6 and 18 once it is due.
        if (currentScreen != 1 && currentScreen != 0 && currentScreen != 4 && currentScreen != 5 && currentScreen != 6 && currentScreen != 18 && stateFlags[0] == 1)
        {
            Engine.playSound(65554, -1);
            stateFlags[0] = 2;
        }
        int results[] = screens[currentScreen].update(GameMidlet.getInstance().getFrameTime());
        if (results != null)
        {
            if (results[0] == 1)
                handleMenuAction(results[1]);
            if (results[0] == 0)
                handlePopupAction(results[1]);
        }
    }

    /**
     * Ends a splash or loading page after its minimum time or on any input: state 11 leads to 2,
     * state 2 to the sky intro preparation, and state 10 to the main menu. Each splash image is
     * dropped once shown.
     */
    private static final void updateLoading(int subState)
    {
        int minLoadingTime;
        loadingTicks += GameMidlet.getInstance().getFrameTime();
        // Minimum display time: 3 seconds for states 2 and 11, 5 seconds for state 10.
        if (subState == STATE_LOADING)
            minLoadingTime = 3000;
        else if (subState == 11)
            minLoadingTime = 3000;
        else
            minLoadingTime = 5000;
        if (loadingTicks >= minLoadingTime || inputFlags != 0)
        {
            if (subState == 11)
            {
                splashImages[2] = null;
                setNextState(STATE_LOADING);
            }
            else if (subState == STATE_LOADING)
            {
                splashImages[0] = null;
                mMenuPhase = 4;
                setNextState(STATE_SPLASH);
            }
            else
                openScreen(2);
        }
    }

    /**
     * Queues a move to targetState, and to targetScreen when that state is STATE_MENUS, through
     * fade state 7, which also saves the settings.
     */
    private static final void fadeTo(int targetState, int targetScreen)
    {
        stateFlags[4] = targetState;
        stateFlags[5] = targetScreen;
        stateFlags[1] = 0;
        setNextState(7);
    }

    // Shows one blank frame, then switches and saves the settings
    private static final void updateFade()
    {
        // The first call only sets a marker, so one tick passes in state 7, where draw paints
        // nothing; the second call queues the target.
        if (stateFlags[1] == 0)
        {
            stateFlags[1] = 50;
            return;
        }
        if (stateFlags[4] == STATE_MENUS)
            openScreen(stateFlags[5]);
        else
            setNextState(stateFlags[4]);
        saveSettings();
    }

    /**
     * Copies the current sound and vibration settings into items 4 and 6 of the pause and options
     * screens; a sound level of 0 shows as off.
     */
    private static final void refreshSoundMenu()
    {
        int soundValue = Engine.getSoundLevel() == 0 ? 0 : 1;
        UiPanel screen;
        if ((screen = screens[5]) != null)
            screen.setValue(4, soundValue);
        screens[4].setValue(4, soundValue);
        screens[5].setValue(6, Engine.isVibrationOn() ? 1 : 0);
        screens[4].setValue(6, Engine.isVibrationOn() ? 1 : 0);
    }

    /**
     * Writes the settings record "s": sound level, vibration, the language only when several
     * exist, hintsEnabled, then one byte per hint. loadSettings reads the same order, so both must
     * change together.
     */
    private static final void saveSettings()
    {
        Engine.prepareRecordStore(true);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeInt(Engine.getSoundLevel());
            dataoutputstream.writeInt(Engine.isVibrationOn() ? 1 : 0);
            if (Engine.getLanguages().length > 1)
                dataoutputstream.writeInt(Engine.getLanguage());
            dataoutputstream.writeByte(hintsEnabled ? 1 : 0);
            for (int idx = 0; idx < hintCount; idx++)
                dataoutputstream.writeByte(hintShown[idx] ? 1 : 0);
        }
        catch (Exception exception) { }
        // Written even if a write above failed, in which case the record holds what was written so
        // far.
        Engine.writeRecord("s", bytearrayoutputstream.toByteArray());
        // Clears the unsaved flag that makes several paths fade through a save.
        stateFlags[3] = 0;
        Engine.prepareRecordStore(!extendedMode);
    }

    private static final void loadSettings()
    {
        byte settings[] = Engine.readRecord("s");
        // Defaults are set first, so a missing or short record leaves them in place for whatever
        // could not be read.
        Engine.setSoundLevel(3);
        Engine.setVibration(true);
        if (settings != null)
        {
            try
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(settings);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                Engine.setSoundLevel(datainputstream.readInt());
                Engine.setVibration(datainputstream.readInt() == 1);
                if (Engine.getLanguages().length > 1)
                    Engine.setLanguage(datainputstream.readInt());
                hintsEnabled = datainputstream.readByte() == 1;
                for (int idx = 0; idx < hintCount; idx++)
                    hintShown[idx] = datainputstream.readByte() == 1;
            }
            catch (Exception exception) { }
            // Any stored settings record, or property 7, counts as a language already chosen, so
            // start-up skips the language screen.
            stateFlags[2] = 1;
        }
        if (Engine.getProperty(7) != null)
            stateFlags[2] = 1;
    }

    private static final void drawHighScore(Graphics graphics)
    {
        if (gameMode == MODE_BOSSES || gameMode == MODE_LEVELS)
        {
            graphics.setColor(0);
            int scale = 256;
            // The scale pulses while the score is a new best: animTime >> 4 & 0x7f steps the angle
            // once every 16 ms through 0 to 127, repeating every 2048 ms.
            if (newHighScore)
                scale = 256 + (Game.sine(animTime >> 4 & 0x7f) >> 6);
            Renderer.drawNumber(graphics, Renderer.mediumFont, Engine.getWidth() / 2, Engine.getHeight() / 2, Game.score, scale, false, true);
        }
    }

    /**
     * Draws screen 17: the bar for tierSel filled by how far the current rank points are into that
     * tier, the points above it and the tier's upper bound below it.
     */
    private static final void drawTierProgress(Graphics graphics)
    {
        if (currentTier >= 0)
        {
            int width = Engine.getWidth();
            int height = Engine.getHeight();
            // bankedScore is refreshed from Game.rankPoints() on every frame this screen is drawn.
            bankedScore = Game.rankPoints();
            int percent = 100;
            int next = POINTS_MILESTONES[tierSel + 1];
            int base = POINTS_MILESTONES[tierSel];
            // Fill percent within the viewed tier: with tierSel 2 (400 to 600) and 450 points it
            // is 50 * 100 / 200 = 25. Below the tier it is 0, and at or above its bound it stays
            // 100.
            if (bankedScore < next)
            {
                if (bankedScore >= base)
                    percent = (bankedScore - base) * 100 / (next - base);
                else
                    percent = 0;
            }
            Renderer.drawRankBar(graphics, width - Renderer.rankBarWidth() >> 1, (height - Renderer.rankBarHeight() * 115 / 100) / 2, percent, 100, tierSel);
            graphics.setColor(0);
            int bottomY = height * 80 / 100;
            // Totals of 100000 and above use the medium font.
            if (bankedScore < 100000)
                Renderer.drawNumber(graphics, Renderer.largeFont, width >> 1, height / 7, bankedScore, 256, false, true);
            else
                Renderer.drawNumber(graphics, Renderer.mediumFont, width >> 1, height / 7, bankedScore, 256, false, true);
            Renderer.drawNumber(graphics, Renderer.mediumFont, width >> 1, bottomY, POINTS_MILESTONES[tierSel + 1], 256, false, true);
            int midY = Engine.getHeight() >> 1;
            leftArrow.draw(graphics, leftArrow.getWidth(), midY);
            rightArrow.draw(graphics, Engine.getWidth() - rightArrow.getWidth(), midY);
        }
    }

    private static final void resetProgress()
    {
        progressPhase = 0;
        progressTimer = 0;
        scoreAdded = 0;
        levelUpTimer = 0;
    }

    // Animates the gained score into the tier progress bar
    private static final void updateProgress(int delta)
    {
        // The first switch advances the timer of the current step and the second acts on it, so
        // after a step change the new step starts counting on the next call.
        progressFooter.update(delta);
        switch (progressPhase)
        {
        case 1:
        case 2:
        case 6:
            progressTimer += delta;
            break;

        case 3:
        case 4:
        case 5:
            levelUpTimer += delta;
            break;

        default:
            break;
        }
        switch (progressPhase)
        {
        // Set-up: the bar shows the banked points within the current tier, and if they already
        // pass it, the level-up steps run first.
        case 0:
        {
            progressPhase = 1;
            barRange = POINTS_MILESTONES[currentTier + 1] - POINTS_MILESTONES[currentTier];
            barFill = bankedScore - POINTS_MILESTONES[currentTier];
            progressTimer = 0;
            tierTitle.setTitle(Engine.getText(LEVELNAME_TEXTIDS[currentTier]), null);
            tierTitle.setSize(Engine.getWidth(), Engine.getHeight());
            int tier;
            if ((tier = tierForScore(bankedScore)) > currentTier)
            {
                currentTier = tier;
                shownScore = POINTS_MILESTONES[tier];
                progressPhase = 3;
            }
            break;
        }

        // Holds for 500 ms while the gained amount is shown zooming in.
        case 1:
            shownScore = bankedScore;
            remainingGain = scoreGained;
            barRange = POINTS_MILESTONES[currentTier + 1] - POINTS_MILESTONES[currentTier];
            barFill = bankedScore - POINTS_MILESTONES[currentTier];
            if (progressTimer >= 500)
            {
                progressPhase = 2;
                progressTimer = 0;
            }
            break;

        case 2:
        {
            // Counts the gain in over 3000 ms: with scoreGained 300, scoreAdded is 150 at 1500 ms.
            // Crossing a tier boundary pauses for the level-up steps; progressTimer is kept, so
            // counting resumes where it stopped.
            scoreAdded = scoreGained * progressTimer / 3000;
            remainingGain = scoreGained - scoreAdded;
            shownScore = bankedScore + scoreAdded;
            int tier;
            if ((tier = tierForScore(scoreAdded + bankedScore)) > currentTier)
            {
                currentTier = tier;
                shownScore = POINTS_MILESTONES[tier];
                progressPhase = 3;
            }
            else if (progressTimer >= 3000)
            {
                // At 3000 ms the gain is banked and scoreGained zeroed, which also stops
                // handlePopupAction from banking it again.
                progressTimer = 0;
                progressPhase = 6;
                bankedScore += scoreGained;
                scoreGained = 0;
            }
            if (progressPhase == 6)
            {
                barRange = POINTS_MILESTONES[currentTier + 1] - POINTS_MILESTONES[currentTier];
                barFill = bankedScore - POINTS_MILESTONES[currentTier];
                break;
            }
            barRange = POINTS_MILESTONES[currentTier + 1] - POINTS_MILESTONES[currentTier];
            barFill = bankedScore + scoreAdded - POINTS_MILESTONES[currentTier];
            break;
        }

        // Level-up: 2000 ms on a full bar, 500 ms of the milestone number zooming, then a 1000 ms
        // slide to the next tier's bar, after which counting continues.
        case 3:
            if (levelUpTimer >= 2000)
            {
                levelUpTimer = 0;
                progressPhase = 4;
            }
            break;

        case 4:
            if (levelUpTimer >= 500)
            {
                levelUpTimer = 0;
                progressPhase = 5;
            }
            break;

        case 5:
            if (levelUpTimer >= 1000)
            {
                levelUpTimer = 0;
                progressPhase = 2;
                displayedTier++;
                tierTitle.setTitle(Engine.getText(LEVELNAME_TEXTIDS[currentTier]), null);
                tierTitle.setSize(Engine.getWidth(), Engine.getHeight());
            }
            break;

        case 6:
            remainingGain = 0;
            shownScore = bankedScore;
            barRange = POINTS_MILESTONES[currentTier + 1] - POINTS_MILESTONES[currentTier];
            barFill = bankedScore - POINTS_MILESTONES[currentTier];
            break;

        default:
            break;
        }
        tierTitle.update(delta);
    }

    /**
     * Paints screen 24 from the values updateProgress keeps; apart from clamping negative numbers
     * to 0 it changes none of them.
     */
    private static final void drawProgress(Graphics graphics)
    {
        int width = Engine.getWidth();
        int height = Engine.getHeight();
        int scale = 256;
        UiPanel.drawBackground(graphics);
        graphics.setColor(0xffffff);
        int margin = width >> 4;
        graphics.fillRect(margin, 0, width - margin * 2, height);
        int barX = width - Renderer.rankBarWidth() >> 1;
        int barY = (height - Renderer.rankBarHeight() * 125 / 100) / 2;
        switch (progressPhase)
        {
        case 0:
        case 1:
            Renderer.drawRankBar(graphics, barX, barY, barFill, barRange, displayedTier);
            // The gain number shrinks from triple size to normal over the first 500 ms; at 250 ms
            // the scale is 512.
            scale = 768 - 512 * progressTimer / 500;
            break;

        case 2:
            Renderer.drawRankBar(graphics, barX, barY, barFill, barRange, displayedTier);
            break;

        case 3:
            Renderer.drawRankBar(graphics, barX, barY, 100, 100, displayedTier);
            break;

        case 4:
            Renderer.drawRankBar(graphics, barX, barY, 100, 100, displayedTier);
            break;

        case 5:
        {
            // Both bars slide left: halfway through on a 176-pixel screen, the old bar is 88
            // pixels left of its place and the new empty one 88 pixels right of it.
            int slide = width * levelUpTimer / 1000;
            Renderer.drawRankBar(graphics, barX - slide, barY, 100, 100, displayedTier);
            Renderer.drawRankBar(graphics, barX + width - slide, barY, 0, 100, displayedTier + 1);
            break;
        }

        case 6:
            Renderer.drawRankBar(graphics, barX, barY, barFill, barRange, displayedTier);
            break;

        default:
            break;
        }
        graphics.setColor(0);
        if (remainingGain < 0)
            remainingGain = 0;
        if (shownScore < 0)
            shownScore = 0;
        int scoreY = height * 75 / 100 + 2;
        if (remainingGain != 0)
            Renderer.drawNumber(graphics, Renderer.largeFont, width >> 1, height / 7, remainingGain, scale, false, true);
        Renderer.drawNumber(graphics, Renderer.mediumFont, width >> 1, scoreY, shownScore, 256, false, true);
        progressFooter.paint(graphics, 0, scoreY + Renderer.mediumFont.getGlyphHeight());
        if (progressPhase == 4)
            Renderer.drawNumber(graphics, Renderer.mediumFont, width >> 1, height * 4 / 5, shownScore, 256 + 4000 * levelUpTimer / 500, false, true);
        tierTitle.paint(graphics, 0, 0);
    }

    /**
     * Paints the current state, with any popup painted last on top; state 7 and other states
     * without a case paint nothing.
     */
    public final void draw(Graphics graphics)
    {
        int width = Engine.getWidth();
        int height = Engine.getHeight();
        switch (currentState)
        {
        case STATE_SPLASH:
            drawLoadingBar(graphics);
            break;

        case STATE_MENUS:
            if (currentScreen == 24)
            {
                drawProgress(graphics);
            }
            else if (currentScreen != 16 && currentScreen != 29)
            {
                if (currentScreen == 11)
                {
                    screens[currentScreen].paint(graphics, rightArrow.getWidth(), 0);
                    int midY = Engine.getHeight() >> 1;
                    leftArrow.draw(graphics, leftArrow.getAnchorX(), midY);
                    rightArrow.draw(graphics, Engine.getWidth() - rightArrow.getWidth() + rightArrow.getAnchorX(), midY);
                }
                else
                {
                    screens[currentScreen].paint(graphics, 0, 0);
                }
            }
            else
            {
                // Achievement screens: header panel 30, a badge, title panel 31 between the arrow
                // margins, the description from panel 16 and the points total at the bottom.
                // Screen 16 shows the browsed entry with arrows, screen 29 the one being
                // announced.
                screens[30].paint(graphics, 0, 0);
                int headerHeight = screens[30].panelHeight;
                int badgeY = headerHeight + mainFont.getHeight() - leftArrow.getHeight() / 2;
                int index = currentScreen == 16 ? mLastButtonPressed : mStartPointOffset;
                AnimatedSprite badge = achievementState[index] > 0 ? mBadgeUnlocked : mBadgeLocked;
                badge.draw(graphics, Engine.getWidth() / 2, badgeY);
                screens[31].paint(graphics, 2 * leftArrow.getWidth(), headerHeight);
                int textX;
                int anchor;
                if (currentScreen == 16)
                {
                    leftArrow.draw(graphics, leftArrow.getWidth(), badgeY);
                    rightArrow.draw(graphics, Engine.getWidth() - rightArrow.getWidth(), badgeY);
                    textX = 8;
                    anchor = 4;
                }
                else
                {
                    textX = Engine.getWidth() - 8;
                    anchor = 8;
                }
                int descY = headerHeight + (screens[31].panelHeight - 4);
                screens[16].paint(graphics, 0, descY);
                // The 1000 matches the 50 entries of ACHIEVEMENTS at 20 points each.
                mainFont.drawString(graphics, "" + achievementPoints() + "/" + 1000 + Engine.getText(286), textX, Engine.getHeight() - Engine.getSoftKeyHeight() / 2, 0x20 | anchor);
            }
            if (currentScreen == 23)
                drawHighScore(graphics);
            if (currentScreen == 17)
                drawTierProgress(graphics);
            break;

        case STATE_LOADING:
            drawSplashIntro(graphics);
            break;

        case STATE_PLAYING:
            Renderer.drawGame(graphics, Engine.getWidth(), Engine.getHeight());
            if (countDownTimer > 0)
            {
                // With 2400 ms left this draws 3 at scale 656; each number starts near five times
                // normal size and shrinks to normal before the next one.
                int displayedCount = 1 + countDownTimer / 1000;
                int timer = countDownTimer % 1000;
                graphics.setColor(0xffffff);
                Renderer.largeFont.numberWidth(displayedCount);
                Renderer.drawNumber(graphics, Renderer.largeFont, width >> 1, height >> 1, displayedCount, 256 + timer, false, true);
            }
            break;

        case 4:
            if (Engine.getProperty(6) != null)
                LinkScreen.paint(graphics);
            break;

        case 5:
            scores.paint(graphics);
            break;

        case 6:
            if (Engine.getProperty(5) != null)
            {
                UiPanel.drawBackground(graphics);
                AdRotator.paint(graphics);
            }
            break;

        case 8:
            menu.paint(graphics);
            break;

        case 9:
            drawSky(graphics);
            break;

        case 10:
            drawPageBackground(graphics);
            break;

        case 11:
            drawSplashOutro(graphics);
            break;

        default:
            break;
        }
        if (popupOpen)
        {
            popupScreen.paint(graphics, popupX, popupY);
        }
    }

    /**
     * Draws the percent in stateFlags[1] as a framed bar half the screen wide: black on white in
     * phase 0, white on a coloured background in the other phases.
     */
    public static final void drawLoadingBar(Graphics graphics)
    {
        int width = Engine.getWidth();
        int height = Engine.getHeight();
        int barWidth = width >> 1;
        // At least 6 pixels tall, so the 1-pixel frame and 1-pixel gap leave room for the fill.
        // With width 176 the bar is 88 wide, and 60 percent fills 84 * 60 / 100 = 50 pixels.
        int barHeight = Math.max(height >> 5, 6);
        int barX = width - barWidth >> 1;
        int barY = height - barHeight >> 1;
        int backgroundColor;
        int barColor;
        if (mMenuPhase == 0 && !transitioning)
        {
            backgroundColor = 0xffffff;
            barColor = 0;
        }
        else
        {
            backgroundColor = 47851;
            barColor = 0xffffff;
        }
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(barColor);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
        graphics.setColor(barColor);
        graphics.fillRect(barX + 2, barY + 2, (barWidth - 4) * stateFlags[1] / 100, barHeight - 4);
    }

    private static final void drawSplashIntro(Graphics graphics)
    {
        int width = Engine.getWidth();
        int height = Engine.getHeight();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        if (splashImages[0] != null)
            graphics.drawImage(splashImages[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void drawSplashOutro(Graphics graphics)
    {
        int width = Engine.getWidth();
        int height = Engine.getHeight();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        if (splashImages[2] != null)
            graphics.drawImage(splashImages[2], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void drawPageBackground(Graphics graphics)
    {
        screens[34].paint(graphics, 0, 0);
    }

    /**
     * Defines commands 0 to 14 with their text ids. The rest of the file relies on these ids, for
     * example 1 to dismiss, 2 and 7 for yes and no, 5 for back, 9 to pause, 13 to quit and 14 to
     * serve or skip, and it must run again after a language change.
     */
    private static final void initMenuItems()
    {
        Engine.defineCommand(0, 310, null, 0);
        Engine.defineCommand(1, 309, null, 0);
        Engine.defineCommand(2, 311, null, 0);
        Engine.defineCommand(3, 312, null, 1);
        Engine.defineCommand(4, 313, null, 1);
        Engine.defineCommand(5, 314, null, 2);
        Engine.defineCommand(6, 315, null, 3);
        Engine.defineCommand(7, 316, null, 2);
        Engine.defineCommand(8, 317, null, 4);
        Engine.defineCommand(9, 318, Engine.loadImage(65544), 2);
        Engine.defineCommand(10, 319, null, 2);
        Engine.defineCommand(11, 320, null, 2);
        Engine.defineCommand(12, 322, null, 0);
        Engine.defineCommand(13, 299, null, 2);
        Engine.defineCommand(14, 323, null, 0);
    }

    /**
     * Slot 0 is shown in state 2 and slot 2 in state 11.
     */
    private static final void loadSplashImages()
    {
        splashImages = new Image[IMAGE_COUNT];
        splashImages[0] = Engine.loadImage(65540);
        splashImages[2] = Engine.loadImage(65541);
    }

    /**
     * Loads the menu music 65554 and every sound listed in Game.soundIds.
     */
    private static final void preloadImages()
    {
        Engine.loadSound(65554);
        for (int idx = 0; idx < Game.soundIds.length; idx++)
            Engine.loadSound(Game.soundIds[idx]);
    }

    /**
     * Loads the shared sprites for the logo, panel frames, badges and buttons, builds both bitmap
     * fonts and then hands the fonts to UiPanel.
     */
    private static final void initFonts()
    {
        try
        {
            // A failure to enable the sprite cache is ignored, and loading continues without it.
            AnimatedSprite.enableCache();
        }
        catch (Exception exception) { }
        logo = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            131397
        }), true);
        bgImage = Engine.loadImage(65542);
        UiPanel.titleBarSprite = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            0x30013
        }), false);
        UiPanel.frameCorner = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            0x30012
        }), false);
        UiPanel.focusMark = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            0x3000f
        }), false);
        UiPanel.lockMark = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            0x30011
        }), false);
        UiPanel.scrollUpArrow = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            0x50013
        }), false);
        UiPanel.scrollDownArrow = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            0x50015
        }), false);
        mButtonBackgrounds = new AnimatedSprite[BUTTON_STYLES.length];
        for (int idx = 0; idx < BUTTON_STYLES.length; idx++)
            mButtonBackgrounds[idx] = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
                BUTTON_STYLES[idx], BUTTON_STYLES[idx], BUTTON_STYLES[5]
            }), false);

        mBadgeLocked = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            327709
        }), true);
        mBadgeUnlocked = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] {
            327711
        }), true);
        // An IOException leaves one or both fonts null; UiPanel.setFonts still runs.
        try
        {
            DataInputStream mainFontMetrics = Engine.openData(65536);
            mainFont = new BitmapFont(Engine.loadImage(65546), mainFontMetrics, FALLBACK_FONT, 0, 0xffffff);
            DataInputStream labelFontMetrics = Engine.openData(65537);
            labelFont = new BitmapFont(Engine.loadImage(65547), labelFontMetrics, FALLBACK_FONT, 0, -1);
        }
        catch (IOException ioexception) { }
        UiPanel.setFonts(mainFont, labelFont);
    }

    /**
     * Rebuilt on each visit so the continue label shows the current count; continue triggers
     * action 214 and new game action 213.
     */
    private static final void buildContinueScreen()
    {
        screens[28].setCell(0, 0, Engine.formatText(Engine.getText(212), new String[] {
            mContinueCount + ""
        }), mButtonBackgrounds[11], 214);
        screens[28].setCell(1, 0, Engine.getText(254), mButtonBackgrounds[11], 213);
        screens[28].setSize(Engine.getWidth(), Engine.getHeight());
    }

    /**
     * Difficulty menu: row 0 continues a levels run and is added only when lives were saved; rows
     * 1 to 4 choose difficulties with actions 205 to 208.
     */
    private static final void buildLevelMenu()
    {
        screens[20].setLayout(0, 5, 0);
        screens[20].setTitle(Engine.getText(200), null);
        if (gameMode == MODE_LEVELS && savedLevelLives > 0)
            screens[20].setCell(0, 0, Engine.getText(201), mButtonBackgrounds[1], 204);
        screens[20].setCell(1, 0, Engine.getText(202), mButtonBackgrounds[11], 205);
        screens[20].setCell(2, 0, Engine.getText(203), mButtonBackgrounds[11], 206);
        screens[20].setCell(3, 0, Engine.getText(204), mButtonBackgrounds[11], 207);
        screens[20].setCell(4, 0, Engine.getText(205), mButtonBackgrounds[11], 208);
        screens[20].addCommand(0, 0);
        screens[20].addCommand(5, 1);
        screens[20].setSize(Engine.getWidth(), Engine.getHeight());
    }

    /**
     * Builds all screens except 0, 1 and 34 and records where each back command leads. It runs at
     * start-up and after every language change, so it may only use texts and sprites loaded by
     * then.
     */
    private static final void buildScreens()
    {
        String linkText;
        menu = Engine.getPromoScreen();
        extendedMode = menu.getScreenId() == 4;
        // The score table object is fetched once and kept across rebuilds, and it is not fetched
        // while state 5 is showing.
        if (currentState != 5 && scores == null)
            scores = Engine.getHighScores();
        leftArrow = new AnimatedSprite(AnimatedSprite.loadFrames(131081), true);
        rightArrow = new AnimatedSprite(AnimatedSprite.loadFrames(65583), true);
        screens[2] = new UiPanel();
        screens[2].setLayout(0, 13, 0);
        screens[2].setTitle(null, logo, 1);
        screens[2].addCommand(0, 0);
        screens[2].addCommand(6, 1);
        // Main menu: the promo link goes first or last depending on the promo type, and the help
        // and link items appear only when Engine properties 5 and 6 are set.
        if (menu.getType() == 0 && (linkText = menu.getLinkText()) != null)
            screens[2].setCell(0, 0, linkText, mButtonBackgrounds[2], 212);
        screens[2].setCell(1, 0, Engine.getText(193), mButtonBackgrounds[11], 200);
        screens[2].setCell(2, 0, Engine.getText(194), mButtonBackgrounds[22], 201);
        screens[2].setCell(3, 0, Engine.getText(195), mButtonBackgrounds[23], 202);
        screens[2].setCell(4, 0, Engine.getText(196), mButtonBackgrounds[24], 203);
        screens[2].setCell(5, 0, Engine.getText(236), mButtonBackgrounds[20], 14);
        // Property 3 only changes the label of the scores item.
        if (Engine.getProperty(3) != null)
            screens[2].setCell(6, 0, Engine.getText(337), mButtonBackgrounds[7], 103);
        else
            screens[2].setCell(6, 0, Engine.getText(192), mButtonBackgrounds[7], 103);
        screens[2].setCell(7, 0, Engine.getText(219), mButtonBackgrounds[14], 5);
        if (Engine.getProperty(5) != null)
            screens[2].setCell(8, 0, Engine.getText(329), mButtonBackgrounds[2], 104);
        if (Engine.getProperty(6) != null)
            screens[2].setCell(9, 0, Engine.getText(332), mButtonBackgrounds[17], 105);
        screens[2].setCell(10, 0, Engine.getText(225), mButtonBackgrounds[3], 8);
        screens[2].setCell(11, 0, Engine.getText(240), mButtonBackgrounds[0], 13);
        if (menu.getType() == 1 && (linkText = menu.getLinkText()) != null)
            screens[2].setCell(12, 0, linkText, mButtonBackgrounds[2], 212);
        screens[2].setSize(Engine.getWidth(), Engine.getHeight());
        screens[23] = new UiPanel();
        backScreens[23] = 2;
        screens[23].setLayout(1, 1, 0);
        screens[23].setCell(0, 1, "", (Image[]) null, -1);
        screens[23].addCommand(1, 0);
        screens[23].setSize(Engine.getWidth(), Engine.getHeight());
        screens[24] = new UiPanel();
        backScreens[24] = 2;
        screens[24].setLayout(1, 1, 0);
        screens[24].setTitle(Engine.getText(209), null);
        screens[24].setCell(0, 1, "", (Image[]) null, -1);
        screens[24].addCommand(1, 0);
        screens[24].setSize(Engine.getWidth(), Engine.getHeight());
        progressFooter = new UiPanel();
        progressFooter.setLayout(0, 1, 0);
        progressFooter.font = UiPanel.defaultLabelFont;
        progressFooter.setTitle(Engine.getText(210), null);
        progressFooter.setSize(Engine.getWidth(), Engine.getHeight());
        tierTitle = new UiPanel();
        tierTitle.setLayout(1, 1, 0);
        tierTitle.font = UiPanel.defaultLabelFont;
        screens[25] = new UiPanel();
        backScreens[25] = 2;
        screens[25].setLayout(1, 2, 1);
        screens[29] = new UiPanel();
        screens[29].setLayout(1, 1, 1);
        screens[29].setCell(0, 1, "", (Image[]) null, -1);
        screens[29].addCommand(1, 0);
        screens[29].setSize(Engine.getWidth(), Engine.getHeight());
        screens[20] = new UiPanel();
        backScreens[20] = 2;
        buildLevelMenu();
        screens[21] = new UiPanel();
        backScreens[21] = 2;
        screens[21].setLayout(1, 1, 0);
        screens[21].setTitle(Engine.getText(206), null);
        screens[21].setCell(0, 1, Engine.getText(207), (Image[]) null, -1);
        screens[21].addCommand(2, 0);
        screens[21].addCommand(7, 1);
        screens[21].setSize(Engine.getWidth(), Engine.getHeight());
        screens[19] = new UiPanel();
        backScreens[19] = 2;
        screens[19].setLayout(1, 1, 0);
        screens[19].setTitle(Engine.getText(198), null);
        screens[19].setCell(0, 1, Engine.getText(199), (Image[]) null, -1);
        screens[19].addCommand(2, 0);
        screens[19].addCommand(7, 1);
        screens[19].setSize(Engine.getWidth(), Engine.getHeight());
        screens[14] = new UiPanel();
        backScreens[14] = 2;
        screens[14].setLayout(0, 3, 0);
        screens[14].setTitle(Engine.getText(236), null);
        screens[14].setCell(0, 0, Engine.getText(237), mButtonBackgrounds[20], 15);
        screens[14].setCell(1, 0, Engine.getText(238), mButtonBackgrounds[25], 16);
        screens[14].setCell(2, 0, Engine.getText(239), mButtonBackgrounds[26], 17);
        screens[14].addCommand(0, 0);
        screens[14].addCommand(5, 1);
        screens[14].setSize(Engine.getWidth(), Engine.getHeight());
        screens[15] = new UiPanel();
        backScreens[15] = 14;
        screens[15].setLayout(1, 15, 0);
        screens[15].setTitle(Engine.getText(237), null);
        screens[15].setCell(0, 1, "", (Image[]) null, -1);
        screens[15].addCommand(5, 1);
        screens[15].setSize(Engine.getWidth(), Engine.getHeight());
        screens[30] = new UiPanel();
        screens[30].setLayout(1, 1, 1);
        screens[30].setTitle(Engine.getText(238), null);
        screens[30].setCell(0, 1, "", (Image[]) null, -1);
        screens[30].setSize(Engine.getWidth(), Engine.getHeight() / 6);
        screens[31] = new UiPanel();
        screens[31].setLayout(0, 1, 1);
        screens[31].font = UiPanel.defaultLabelFont;
        screens[16] = new UiPanel();
        backScreens[16] = 14;
        screens[16].setLayout(1, 1, 1);
        screens[16].setCell(0, 1, "", (Image[]) null, -1);
        screens[16].font = UiPanel.defaultLabelFont;
        screens[16].addCommand(5, 1);
        screens[17] = new UiPanel();
        backScreens[17] = 14;
        screens[17].setLayout(1, 1, 0);
        screens[17].setTitle(Engine.getText(239), null);
        screens[17].addCommand(5, 1);
        screens[17].setSize(Engine.getWidth(), Engine.getHeight());
        screens[8] = new UiPanel();
        backScreens[8] = 2;
        screens[8].setLayout(0, 5, 0);
        screens[8].setTitle(Engine.getText(225), null);
        screens[8].setCell(0, 0, Engine.getText(226), mButtonBackgrounds[3], 9);
        screens[8].setCell(1, 0, Engine.getText(230), mButtonBackgrounds[3], 10);
        screens[8].setCell(2, 0, Engine.getText(232), mButtonBackgrounds[3], 11);
        screens[8].setCell(3, 0, Engine.getText(234), mButtonBackgrounds[3], 12);
        screens[8].setCell(4, 0, Engine.getText(228), mButtonBackgrounds[3], 33);
        screens[8].addCommand(0, 0);
        screens[8].addCommand(5, 1);
        screens[8].setSize(Engine.getWidth(), Engine.getHeight());
        screens[9] = new UiPanel();
        backScreens[9] = 8;
        screens[9].setLayout(1, 1, 0);
        screens[9].setTitle(Engine.getText(226), null);
        screens[9].setCell(0, 1, Engine.getText(227), (Image[]) null, -1);
        screens[9].addCommand(5, 1);
        screens[9].setSize(Engine.getWidth(), Engine.getHeight());
        screens[10] = new UiPanel();
        backScreens[10] = 8;
        screens[10].setLayout(1, 1, 0);
        screens[10].setTitle(Engine.getText(230), null);
        screens[10].setCell(0, 1, Engine.getText(231), (Image[]) null, -1);
        screens[10].addCommand(5, 1);
        screens[10].setSize(Engine.getWidth(), Engine.getHeight());
        screens[11] = new UiPanel();
        backScreens[11] = 8;
        screens[11].setLayout(1, 1, 0);
        screens[11].setTitle(Engine.getText(232), null);
        screens[11].addCommand(5, 1);
        // Moves the icon index forward to the first met icon, starting from the current index; at
        // least one met icon must follow it.
        while (!Game.iconMet[currentIcon])
            currentIcon++;
        screens[12] = new UiPanel();
        backScreens[12] = 8;
        screens[12].setLayout(1, 1, 0);
        screens[12].setTitle(Engine.getText(234), null);
        screens[12].setCell(0, 1, Engine.getText(235), (Image[]) null, -1);
        screens[12].addCommand(5, 1);
        screens[12].setSize(Engine.getWidth(), Engine.getHeight());
        screens[33] = new UiPanel();
        backScreens[33] = 8;
        screens[33].setLayout(1, 1, 0);
        screens[33].setTitle(Engine.getText(228), null);
        screens[33].setCell(0, 1, Engine.getText(229), (Image[]) null, -1);
        screens[33].addCommand(5, 1);
        screens[33].setSize(Engine.getWidth(), Engine.getHeight());
        screens[32] = new UiPanel();
        backScreens[32] = 2;
        screens[32].setLayout(1, 5, 1);
        screens[13] = new UiPanel();
        backScreens[13] = 2;
        screens[13].setLayout(1, 4, 0);
        screens[13].setTitle(Engine.getText(240), null);
        // Screen 13 shows a different text in extended mode, then a row of images and a closing
        // text.
        if (!extendedMode)
            screens[13].setCell(0, 1, Engine.getText(241), (Image[]) null, -1);
        else
            screens[13].setCell(0, 1, Engine.getText(242), (Image[]) null, -1);
        Image image = Engine.loadImage(65543);
        screens[13].setCell(2, 1, null, new Image[] {
            image, image, image
        }, -1);
        screens[13].setCell(3, 1, Engine.getText(243), (Image[]) null, -1);
        screens[13].repeatDelay = 150;
        screens[13].addCommand(5, 1);
        screens[13].setSize(Engine.getWidth(), Engine.getHeight());
        screens[3] = new UiPanel();
        screens[3].setLayout(1, 1, 0);
        screens[3].addCommand(2, 0);
        screens[3].addCommand(7, 1);
        screens[3].setCell(0, 1, Engine.getText(245), (Image[]) null, -1);
        screens[3].setSize(Engine.getWidth(), Engine.getHeight());
        // Pause screen: resume (action 108) plus the sound, vibration and hints options.
        screens[4] = new UiPanel();
        backScreens[4] = 2;
        screens[4].setLayout(0, 9, 0);
        screens[4].setTitle(Engine.getText(217), null);
        screens[4].addCommand(0, 0);
        screens[4].addCommand(13, 1);
        screens[4].setCell(0, 0, Engine.getText(218), mButtonBackgrounds[11], 108);
        addSoundItems(screens[4]);
        screens[4].setSize(Engine.getWidth(), Engine.getHeight());
        // Options: the same option rows, plus reset (screen 18) only outside extended mode and
        // language (screen 6) only when several languages exist.
        screens[5] = new UiPanel();
        backScreens[5] = 2;
        screens[5].setLayout(0, 10, 0);
        screens[5].setTitle(Engine.getText(219), null);
        screens[5].addCommand(0, 0);
        screens[5].addCommand(5, 1);
        addSoundItems(screens[5]);
        if (!extendedMode)
            screens[5].setCell(8, 0, Engine.getText(220), mButtonBackgrounds[12], 18);
        if (Engine.getLanguages().length > 1)
            screens[5].setCell(9, 0, Engine.getText(224), mButtonBackgrounds[4], 6);
        screens[5].setSize(Engine.getWidth(), Engine.getHeight());
        screens[18] = new UiPanel();
        screens[18].setLayout(1, 1, 0);
        screens[18].setTitle(Engine.getText(220), null);
        screens[18].addCommand(2, 0);
        screens[18].addCommand(7, 1);
        screens[18].setCell(0, 1, Engine.getText(221), (Image[]) null, -1);
        screens[18].setSize(Engine.getWidth(), Engine.getHeight());
        // The language screens exist only when there are several languages; every entry on screen
        // 6 uses action 101, and the focused row picks the language.
        if (Engine.getLanguages().length > 1)
        {
            String languages[][] = Engine.getLanguages();
            screens[6] = new UiPanel();
            backScreens[6] = 5;
            screens[6].setLayout(0, languages.length, 0);
            screens[6].setTitle(Engine.getText(224), null);
            screens[6].addCommand(0, 0);
            screens[6].addCommand(5, 1);
            for (int idx = 0; idx < languages.length; idx++)
                screens[6].setCell(idx, 0, languages[idx][0], mButtonBackgrounds[4], 101);
            screens[6].setSize(Engine.getWidth(), Engine.getHeight());
            screens[7] = new UiPanel();
            screens[7].setLayout(1, languages.length, 0);
            screens[7].addCommand(1, 0);
            screens[7].setCell(0, 1, Engine.getText(244), (Image[]) null, -1);
            screens[7].setSize(Engine.getWidth(), Engine.getHeight());
        }
        screens[26] = new UiPanel();
        screens[26].setLayout(1, 1, 3);
        screens[26].setTitle(Engine.getText(250), null);
        screens[26].setCell(0, 1, Engine.getText(251), (Image[]) null, -1);
        screens[26].addCommand(1, 0);
        screens[26].setSize(Engine.getWidth(), Engine.getHeight());
        screens[27] = new UiPanel();
        screens[27].setLayout(1, 1, 3);
        screens[27].setTitle(Engine.getText(252), null);
        screens[27].setCell(0, 1, Engine.getText(253), (Image[]) null, -1);
        screens[27].addCommand(1, 0);
        screens[27].setSize(Engine.getWidth(), Engine.getHeight());
        screens[28] = new UiPanel();
        backScreens[28] = 2;
        screens[28].setLayout(0, 2, 0);
        screens[28].setTitle(Engine.getText(194), null);
        screens[28].addCommand(0, 0);
        screens[28].addCommand(5, 1);
        screens[35] = new UiPanel();
        screens[35].setLayout(1, 1, 0);
        screens[35].setTitle(Engine.getText(222), null);
        screens[35].addCommand(2, 0);
        screens[35].addCommand(7, 1);
        screens[35].setCell(0, 1, Engine.getText(223), (Image[]) null, -1);
        screens[35].setSize(Engine.getWidth(), Engine.getHeight());
        Engine.clearCommands();
    }

    /**
     * Passes four help pages to AdRotator; the texts are read again on each call so a language
     * change is picked up, while the icons are loaded once.
     */
    private static final void showHelp()
    {
        String strings[] = {
            Engine.getText(257), Engine.getText(258), Engine.getText(259), Engine.getText(329)
        };
        String info[] = {
            Engine.getText(260), Engine.getText(261), Engine.getText(262), Engine.getText(327)
        };
        if (helpIcons == null)
            helpIcons = (new Image[] {
                Engine.loadImage(65550), Engine.loadImage(65551), Engine.loadImage(65552), null
            });
        AdRotator.init(strings, null, info, helpIcons);
    }

    /**
     * Returns every saved field and statistic to a new-player state. It does not write the record,
     * so callers save afterwards, as the reset screen does.
     */
    public static final void resetGameData()
    {
        Game.resetStats();
        playTime = 0;
        bestLevelProgress = 0;
        firstTime = true;
        difficulty = -1;
        savedDifficulty = 1;
        unusedSavedValue1 = 0;
        currentTier = 0;
        bankedScore = 0;
        displayedTier = 0;
        levelProgress = 0;
        savedLevelProgress = 0;
        shuffledLevelOffset = 0;
        hintsEnabled = false;
        for (int idx = 0; idx < hintCount; idx++)
            hintShown[idx] = false;
        bossLevel = 0;
        mContinueCount = 0;
        savedBossScore = 0;
        savedBossLives = 5;
        savedLevelScore = 0;
        savedLevelLives = 5;
        firstRun = true;
        unusedSavedValue2 = 0;
        levelStartScore = 0;
        for (int idx = 0; idx < ACHIEVEMENTS.length; idx++)
            achievementState[idx] = 0;

        for (int idx = 0; idx < 5; idx++)
            bonusClaimed[idx] = false;

        mLastScoreMark = 0;
    }

    /**
     * Writes the game record "g" unless cheat mode is on, then the settings record unless skipSave
     * is set. The field order here must match loadGameData exactly.
     */
    public static final void saveGameData()
    {
        if (!cheatMode)
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                dataoutputstream.writeInt(Game.pointsScored);
                dataoutputstream.writeInt(Game.plainBricksBroken);
                dataoutputstream.writeInt(Game.hardBricksBroken);
                dataoutputstream.writeInt(Game.metalBricksBroken);
                dataoutputstream.writeInt(Game.explosiveBricksBroken);
                dataoutputstream.writeInt(Game.lostBalls);
                dataoutputstream.writeInt(Game.clearedLevels);
                dataoutputstream.writeInt(Game.itemsCaught);
                dataoutputstream.writeInt(Game.bricksBurnt);
                dataoutputstream.writeInt(Game.longestChain);
                dataoutputstream.writeInt(Game.perfectLevels);
                dataoutputstream.writeInt(Game.ballsServed);
                dataoutputstream.writeInt(currentTier);
                dataoutputstream.writeInt(bankedScore);
                dataoutputstream.writeInt(displayedTier);
                dataoutputstream.writeInt(unusedSavedValue1);
                dataoutputstream.writeInt(levelStartScore);
                dataoutputstream.writeInt(Game.bossesBeaten);
                dataoutputstream.writeInt(Game.bossGamesPlayed);
                dataoutputstream.writeInt(playTime);
                dataoutputstream.writeInt(unusedSavedValue2);
                dataoutputstream.writeByte(firstTime ? 1 : 0);
                dataoutputstream.writeInt(savedDifficulty);
                dataoutputstream.writeInt(bossLevel);
                dataoutputstream.writeInt(mContinueCount);
                dataoutputstream.writeInt(savedBossScore);
                dataoutputstream.writeInt(savedBossLives);
                dataoutputstream.writeInt(savedLevelScore);
                dataoutputstream.writeInt(savedLevelLives);
                dataoutputstream.writeByte(firstRun ? 1 : 0);
                dataoutputstream.writeInt(levelProgress);
                dataoutputstream.writeInt(bestLevelProgress);
                // One byte per achievement and one per bonus; adding an entry to ACHIEVEMENTS
                // changes the record length and shifts the bonus bytes.
                for (int idx = 0; idx < ACHIEVEMENTS.length; idx++)
                    dataoutputstream.writeByte(achievementState[idx]);

                for (int idx = 0; idx < 5; idx++)
                    dataoutputstream.writeByte(bonusClaimed[idx] ? 1 : 0);

            }
            catch (IOException ioexception) { }
            Engine.writeRecord("g", bytearrayoutputstream.toByteArray());
            if (!skipSave)
                saveSettings();
            else
                skipSave = false;
        }
    }

    /**
     * Reads the game record in the order saveGameData wrote it. If the data runs short, the fields
     * already read keep their new values and the rest keep what they had.
     */
    public static final void loadGameData()
    {
        byte globalData[];
        if ((globalData = Engine.readRecord("g")) != null)
        {
            try
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(globalData);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                Game.pointsScored = datainputstream.readInt();
                Game.plainBricksBroken = datainputstream.readInt();
                Game.hardBricksBroken = datainputstream.readInt();
                Game.metalBricksBroken = datainputstream.readInt();
                Game.explosiveBricksBroken = datainputstream.readInt();
                Game.lostBalls = datainputstream.readInt();
                Game.clearedLevels = datainputstream.readInt();
                Game.itemsCaught = datainputstream.readInt();
                Game.bricksBurnt = datainputstream.readInt();
                Game.longestChain = datainputstream.readInt();
                Game.perfectLevels = datainputstream.readInt();
                Game.ballsServed = datainputstream.readInt();
                currentTier = datainputstream.readInt();
                bankedScore = datainputstream.readInt();
                displayedTier = datainputstream.readInt();
                unusedSavedValue1 = datainputstream.readInt();
                levelStartScore = datainputstream.readInt();
                Game.bossesBeaten = datainputstream.readInt();
                Game.bossGamesPlayed = datainputstream.readInt();
                playTime = datainputstream.readInt();
                unusedSavedValue2 = datainputstream.readInt();
                firstTime = datainputstream.readByte() == 1;
                savedDifficulty = datainputstream.readInt();
                bossLevel = datainputstream.readInt();
                mContinueCount = datainputstream.readInt();
                savedBossScore = datainputstream.readInt();
                savedBossLives = datainputstream.readInt();
                savedLevelScore = datainputstream.readInt();
                savedLevelLives = datainputstream.readInt();
                firstRun = datainputstream.readByte() == 1;
                levelProgress = datainputstream.readInt();
                // The resume point starts out equal to the loaded progress.
                savedLevelProgress = levelProgress;
                bestLevelProgress = datainputstream.readInt();
                for (int idx = 0; idx < ACHIEVEMENTS.length; idx++)
                    achievementState[idx] = datainputstream.readByte();

                for (int idx = 0; idx < 5; idx++)
                    bonusClaimed[idx] = datainputstream.readByte() == 1;

                // With property 3 set, the next submission to table -1 counts only the points
                // earned after this load.
                if (Engine.getProperty(3) != null)
                    mLastScoreMark = Game.rankPoints();
            }
            catch (IOException ioexception) { }
        }
    }

    /**
     * Fills screen 15 with the statistics; a playTime of 3,725,000 ms becomes 3725 seconds, shown
     * as 1 hour, 2 minutes and 5 seconds.
     */
    private static final void showStats()
    {
        int seconds = playTime / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds - hours * 3600) / 60;
        seconds -= hours * 3600;
        seconds -= minutes * 60;
        screens[15].setCell(0, 1, Engine.formatText(Engine.getText(269), new String[] {
            hours + "", minutes + "", seconds + ""
        }), (Image[]) null, -1);
        screens[15].setCell(1, 1, Engine.formatText(Engine.getText(268), new String[] {
            Game.pointsScored + ""
        }), (Image[]) null, -1);
        // Stored progress counts from 0, so one is added for display.
        screens[15].setCell(2, 1, Engine.formatText(Engine.getText(270), new String[] {
            (bestLevelProgress + 1) + ""
        }), (Image[]) null, -1);
        screens[15].setCell(3, 1, Engine.formatText(Engine.getText(271), new String[] {
            scores.getBest(1, 1)[0] + ""
        }), (Image[]) null, -1);
        screens[15].setCell(4, 1, Engine.formatText(Engine.getText(272), new String[] {
            scores.getBest(2, 1)[0] + ""
        }), (Image[]) null, -1);
        screens[15].setCell(5, 1, Engine.formatText(Engine.getText(281), new String[] {
            scores.getBest(3, 1)[0] + ""
        }), (Image[]) null, -1);
        screens[15].setCell(6, 1, Engine.formatText(Engine.getText(282), new String[] {
            scores.getBest(4, 1)[0] + ""
        }), (Image[]) null, -1);
        screens[15].setCell(7, 1, Engine.formatText(Engine.getText(278), new String[] {
            Game.longestChain + ""
        }), (Image[]) null, -1);
        screens[15].setCell(8, 1, Engine.formatText(Engine.getText(279), new String[] {
            Game.ballsServed + ""
        }), (Image[]) null, -1);
        screens[15].setCell(9, 1, Engine.formatText(Engine.getText(280), new String[] {
            Game.bossesBeaten + ""
        }), (Image[]) null, -1);
        screens[15].setCell(10, 1, Engine.formatText(Engine.getText(274), new String[] {
            Game.plainBricksBroken + "", Game.hardBricksBroken + "", Game.metalBricksBroken + "", Game.explosiveBricksBroken + ""
        }), (Image[]) null, -1);
        screens[15].setCell(11, 1, Engine.formatText(Engine.getText(275), new String[] {
            Game.lostBalls + ""
        }), (Image[]) null, -1);
        screens[15].setCell(12, 1, Engine.formatText(Engine.getText(276), new String[] {
            Game.clearedLevels + ""
        }), (Image[]) null, -1);
        screens[15].setCell(13, 1, Engine.formatText(Engine.getText(277), new String[] {
            Game.itemsCaught + ""
        }), (Image[]) null, -1);
        screens[15].setCell(14, 1, Engine.formatText(Engine.getText(283), new String[] {
            achievementCount() + ""
        }), (Image[]) null, -1);
        screens[15].repeatDelay = 150;
        screens[15].setSize(Engine.getWidth(), Engine.getHeight());
    }

    /**
     * Adds the sound (106), vibration (110) and hints (111) choices in rows 4, 6 and 7, each with
     * two labels, where value 1 means on.
     */
    private static final void addSoundItems(UiPanel screen)
    {
        screen.setChoice(4, Engine.getText(305), mButtonBackgrounds[9], new String[] {
            Engine.getText(303), Engine.getText(302)
        }, null, 106);
        screen.setValue(4, Engine.getSoundLevel() == 0 ? 0 : 1);
        screen.setChoice(6, Engine.getText(307), mButtonBackgrounds[18], new String[] {
            Engine.getText(303), Engine.getText(302)
        }, null, 110);
        if (Engine.isVibrationOn())
            screen.setValue(6, 1);
        else
            screen.setValue(6, 0);
        screen.setChoice(7, Engine.getText(255), mButtonBackgrounds[27], new String[] {
            Engine.getText(303), Engine.getText(302)
        }, null, 111);
        if (hintsEnabled)
            screen.setValue(7, 1);
        else
            screen.setValue(7, 0);
    }

    /**
     * Creates the screen arrays on first use and builds the start-up screens: 0 the language list,
     * 34 the page for state 10, and 1 the sound question with the background image.
     */
    private static final void buildMenus()
    {
        if (screens == null)
            screens = new UiPanel[SCREENS_CNT];
        if (backScreens == null)
            backScreens = new int[SCREENS_CNT];
        if (Engine.getLanguages().length > 1)
        {
            String languages[][] = Engine.getLanguages();
            screens[0] = new UiPanel();
            screens[0].setLayout(0, languages.length, 3);
            screens[0].addCommand(0, 0);
            screens[0].font = UiPanel.defaultFont;
            for (int idx = 0; idx < languages.length; idx++)
                screens[0].setCell(idx, 0, languages[idx][0], (AnimatedSprite) null, 100);

            screens[0].setSize(Engine.getWidth(), Engine.getHeight());
        }
        screens[34] = new UiPanel();
        screens[34].setLayout(1, 1, 3);
        screens[34].setCell(0, 1, Engine.getText(191), (Image[]) null, -1);
        screens[34].setSize(Engine.getWidth(), Engine.getHeight());

        screens[1] = new UiPanel();
        screens[1].setLayout(1, 2, 3);
        screens[1].addCommand(2, 0);
        screens[1].addCommand(7, 1);
        Image images[] = {
            bgImage
        };
        screens[1].setCell(0, 1, null, images, -1);
        screens[1].setCell(1, 1, Engine.getText(308), (Image[]) null, -1);
        screens[1].font = UiPanel.defaultFont;
        screens[1].commonBackground = 0;
        screens[1].setSize(Engine.getWidth(), Engine.getHeight());
    }

    /**
     * Sets up a boss run. A lost run (no saved lives) spends a continue; with continues left,
     * continue screen 28 is offered unless this is a new game or extended mode is on, and
     * otherwise a fresh run with 4 continues is queued.
     */
    private static final void continueOrRestart(boolean newGame)
    {
        Game.mode = 0;
        Game.phase = 1;
        if (savedBossLives == 0)
        {
            mContinueCount--;
            savedBossLives = 5;
        }
        if (mContinueCount > 0 && !newGame && !extendedMode)
        {
            openScreen(28);
        }
        else
        {
            bossLevel = 0;
            mContinueCount = 4;
            savedBossScore = 0;
            savedBossLives = 5;
            Game.bossGamesPlayed++;
            setNextState(STATE_PLAYING);
        }
    }

    /**
     * Queues a levels run. The very first run is forced to difficulty 1, newGame clears the saved
     * score, lives and progress and makes Game wait for a serve, and the chosen difficulty is kept
     * for a later continue.
     */
    private static final void startRun(boolean newGame)
    {
        if (firstRun)
        {
            Game.ballLostInLevel = false;
            firstRun = false;
            difficulty = 1;
        }
        if (newGame)
        {
            savedLevelScore = 0;
            savedLevelLives = 5;
            levelStartScore = 0;
            savedLevelProgress = 0;
            levelProgress = 0;
        }
        savedDifficulty = difficulty;
        updateDifficultyScore();
        Game.awaitingServe = newGame;
        Game.serveRequested = false;
        Game.mode = 1;
        Game.phase = 1;
        setNextState(STATE_PLAYING);
    }

    /**
     * Timed runs restart their clock, and the result records whole seconds of modeTimer.
     */
    private static final void startTimedRun(boolean newGame)
    {
        Game.awaitingServe = newGame;
        Game.serveRequested = false;
        Game.mode = 2;
        Game.phase = 1;
        setNextState(STATE_PLAYING);
        modeTimer = 0;
    }

    /**
     * Queues a shuffled run and mixes Renderer.levelOrder with ten random swaps of entries 0 to
     * 16. Math.abs of a remainder by 17 keeps each index in that range, and swapping an entry with
     * itself changes nothing.
     */
    private static final void startShuffledRun(boolean newGame)
    {
        Game.awaitingServe = newGame;
        Game.serveRequested = false;
        Game.mode = 3;
        Game.phase = 1;
        setNextState(STATE_PLAYING);

        shuffledLevelOffset = -shuffledStartLevel();
        for (int swap = 0; swap < 10; swap++)
        {
            int idx = Math.abs(Game.random.nextInt() % 17);
            int idx2 = Math.abs(Game.random.nextInt() % 17);
            int tmp = Renderer.levelOrder[idx];
            Renderer.levelOrder[idx] = Renderer.levelOrder[idx2];
            Renderer.levelOrder[idx2] = tmp;
        }
    }

    /**
     * Returns 5 for each difficulty from 1 to 4 and -1 otherwise; with an offset of -5, a
     * Game.levelIndex of 5 shows as level 1.
     */
    public static final int shuffledStartLevel()
    {
        int startLevel = -1;
        switch (difficulty)
        {
        case 1:
            startLevel = 5;
            break;

        case 2:
            startLevel = 5;
            break;

        case 3:
            startLevel = 5;
            break;

        case 4:
            startLevel = 5;
            break;

        default:
            break;
        }
        return startLevel;
    }

    /**
     * Restarts the current mode from its resume point: levels runs get the saved lives and score,
     * timed runs a zeroed clock, and shuffled runs a reset offset.
     */
    private static final void resumeLevel()
    {
        menu.handleKey(7);
        Game.layOut(Engine.getWidth(), Engine.getHeight());
        Game.startRun();
        if (gameMode == MODE_LEVELS)
        {
            Game.lives = savedLevelLives;
            Game.score = savedLevelScore;
        }
        else if (gameMode == MODE_TIMED)
        {
            modeTimer = 0;
        }
        else if (gameMode == MODE_SHUFFLED)
            shuffledLevelOffset = -shuffledStartLevel();
        setNextState(STATE_PLAYING);
    }

    /**
     * Leaves the game for the main menu, saving settings first through a fade when they changed.
     */
    private static final void goHome()
    {
        menu.handleKey(5);
        if (stateFlags[3] == 1)
            fadeTo(1, 2);
        else
            openScreen(2);
    }

    /**
     * Tests one locked achievement against its type and target from ACHIEVEMENTS and marks it 1
     * when met; entries already unlocked return false. While playing, progress includes the
     * current Game.levelIndex.
     */
    public static final boolean checkAchievement(int idx)
    {
        if (achievementState[idx] > 0)
            return false;
        int target = ACHIEVEMENTS[idx][1];
        boolean unlocked = false;
        int progress = currentState == STATE_PLAYING ? levelProgress + Game.levelIndex : levelProgress;
        switch (ACHIEVEMENTS[idx][0])
        {
        case 0:
            // Type 0 counts the level reached, plus one, on difficulty 1; types 1 to 3 count
            // progress past levelStartScore on difficulties 2 to 4.
            unlocked = gameMode == MODE_LEVELS && difficulty == 1 && progress + 1 >= target;
            break;

        case 1:
            unlocked = gameMode == MODE_LEVELS && difficulty == 2 && progress - levelStartScore >= target;
            break;

        case 2:
            unlocked = gameMode == MODE_LEVELS && difficulty == 3 && progress - levelStartScore >= target;
            break;

        case 3:
            unlocked = gameMode == MODE_LEVELS && difficulty == 4 && progress - levelStartScore >= target;
            break;

        case 4:
            unlocked = bossLevel >= target;
            break;

        case 5:
            unlocked = gameMode == MODE_BOSSES && Game.score >= target;
            break;

        case 6:
            unlocked = Game.perfectLevels >= target;
            break;

        case 7:
            unlocked = Game.bricksBurnt >= target;
            break;

        case 8:
            unlocked = Game.clearedLevels >= target;
            break;

        case 9:
            unlocked = progress + 1 >= target;
            break;

        case 10:
            unlocked = Game.itemsCaught >= target;
            break;

        case 11:
            unlocked = gameMode == MODE_LEVELS && Game.score >= target;
            break;

        // Type 12 compares the tier of the current rank points, so the entries with targets 1 to
        // 15 unlock as each tier is reached.
        case 12:
            unlocked = tierForScore(Game.rankPoints()) >= target;
            break;

        case 13:
            unlocked = Game.hardBricksBroken >= target;
            break;

        case 14:
            unlocked = Game.plainBricksBroken >= target;
            break;

        // Type 15 targets are milliseconds of playTime, for example 36000000 for ten hours.
        case 15:
            unlocked = playTime >= target;
            break;

        case 16:
            unlocked = Game.lostBalls >= target;
            break;

        case 17:
            unlocked = Game.metalBricksBroken >= target;
            break;

        case 18:
            unlocked = Game.explosiveBricksBroken >= target;
            break;

        case 19:
            unlocked = Game.bossGamesPlayed >= target;
            break;

        default:
            break;
        }
        if (unlocked)
        {
            achievementState[idx] = 1;
        }
        return unlocked;
    }

    /**
     * Checks every achievement of one type, or all of them for -1, and returns the index of the
     * last one that unlocked, or -1; several can unlock in one call.
     */
    public static final int updateAchievements(int findType)
    {
        int found = -1;
        for (int idx = 0; idx < ACHIEVEMENTS.length; idx++)
            if ((ACHIEVEMENTS[idx][0] == findType || findType == -1) && checkAchievement(idx))
                found = idx;

        return found;
    }

    /**
     * Returns the first index from from onward that is unlocked but not yet announced, or
     * ACHIEVEMENTS.length when there is none.
     */
    public static final int nextNewAchievement(int from)
    {
        int idx;
        for (idx = from; idx < ACHIEVEMENTS.length; idx++)
            if (achievementState[idx] == 1)
                return idx;

        return idx;
    }

    /**
     * Sums the points of every unlocked entry, announced or not.
     */
    public static final int achievementPoints()
    {
        int points = 0;
        for (int idx = 0; idx < ACHIEVEMENTS.length; idx++)
            if (achievementState[idx] > 0)
                points += ACHIEVEMENTS[idx][4];

        return points;
    }

    public static final int achievementCount()
    {
        int count = 0;
        for (int idx = 0; idx < ACHIEVEMENTS.length; idx++)
            if (achievementState[idx] > 0)
                count++;

        return count;
    }

    /**
     * Puts the title of achievement id in panel 31 and its description with its points in panel
     * 16, sized to fit between the arrows.
     */
    private static final void buildAchievementScreen(int id)
    {
        screens[31].setTitle(Engine.getText(ACHIEVEMENTS[id][2]), null);
        screens[16].setCell(0, 1, new StringBuffer().append(Engine.getText(ACHIEVEMENTS[id][3])).append(" (").append(ACHIEVEMENTS[id][4]).append(" ").append(Engine.getText(286)).append(")").toString(), (Image[]) null, -1);
        screens[31].setSize(Engine.getWidth() - 4 * leftArrow.getWidth(), Engine.getHeight() / 4);
        screens[16].setSize(Engine.getWidth(), Engine.getHeight() / 2);
    }

    /**
     * The page is narrowed by two arrow widths, matching the offset draw uses for screen 11.
     */
    private static final void updateIcon()
    {
        screens[11].setCell(0, 1, Engine.getText(ICON_TEXT_IDS[currentIcon]), Renderer.icons[currentIcon], -1);
        screens[11].setSize(Engine.getWidth() - (rightArrow.getWidth() << 1), Engine.getHeight());
    }

    /**
     * Grants each unclaimed bonus whose threshold the achievement points reach and lists it on
     * screen 32; with 70 points and none claimed, bonuses 0 and 1 are granted. Claims are saved at
     * once, and the result says whether anything was granted.
     */
    private static final boolean awardBonuses()
    {
        int points = achievementPoints();
        boolean awarded = false;
        screens[32].setLayout(1, 5, 1);
        screens[32].setTitle(Engine.getText(289), null);
        int row = 0;
        for (int idx = 0; idx < 5; idx++)
        {
            if (!bonusClaimed[idx] && points >= BONUS_THRESHOLDS[idx])
            {
                screens[32].setCell(row++, 1, Engine.getText(BONUS_TEXT_IDS[idx]), (Image[]) null, -1);
                awarded = true;
                bonusClaimed[idx] = true;
            }
        }
        screens[32].addCommand(1, 0);
        screens[32].setSize(Engine.getWidth(), Engine.getHeight());
        if (awarded)
            saveGameData();
        return awarded;
    }

    // Menu items stay locked until their bonus has been claimed
    private static final void updateLockedItems()
    {
        // Bonuses 0, 1 and 3 unlock rows 2 to 4 of the difficulty menu; bonuses 2 and 4 unlock the
        // timed (row 3) and shuffled (row 4) items of the main menu.
        screens[20].setLocked(2, bonusClaimed[0] ? 0 : 1);
        screens[20].setLocked(3, bonusClaimed[1] ? 0 : 1);
        screens[20].setLocked(4, bonusClaimed[3] ? 0 : 1);
        screens[2].setLocked(3, bonusClaimed[2] ? 0 : 1);
        screens[2].setLocked(4, bonusClaimed[4] ? 0 : 1);
    }

    /**
     * Paints the sky intro from skyProgress and skyPhase: sliding colour bands, drifting clouds,
     * and a wall of bricks that flies together, shakes, counts down and bursts, followed by stars.
     */
    private static final void drawSky(Graphics graphics)
    {
        int width = Engine.getWidth();
        int height = Engine.getHeight();
        int progress;
        // The bands grow from nothing to full width over the first 1000 ms, and until then the
        // screen is first cleared to white.
        if ((progress = Math.min(256, skyProgress * 256 / 1000)) < 256)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, width, height);
        }
        int xoffset = (width * progress) >> 8;
        // An extra shift that starts at half the width and reaches 0 after 500 ms.
        int offset = Math.max(0, (width >> 1) - skyProgress * (width >> 1) / 500);
        for (int band = 0; band < SKY_BAND_HEIGHTS.length; band++)
        {
            graphics.setColor(SKY_COLORS[band]);
            int bandHeight;
            if (band == SKY_BAND_HEIGHTS.length - 1)
                bandHeight = height - skyBandY[band];
            else
                bandHeight = skyBandY[band + 1] - skyBandY[band];
            // Even bands enter from the right and odd bands from the left; while still moving,
            // each gets a tapered leading edge of 1-pixel lines one and a half band heights tall.
            if ((band & 1) == 0)
            {
                graphics.fillRect(offset + width - xoffset, skyBandY[band], xoffset, bandHeight);
                if (skyProgress < 1000)
                {
                    int river = (bandHeight * 3) / 2;
                    for (int j = 0; j < river; j++)
                    {
                        int y1 = skyBandY[band] + (river >> 1) + j;
                        int y2 = skyBandY[band] + (river >> 1) - j;
                        graphics.fillRect((offset + width - xoffset) - (river - j), y1, river - j, 1);
                        graphics.fillRect((offset + width - xoffset) - (river - j), y2, river - j, 1);
                    }

                }
            }
            else
            {
                graphics.fillRect(-offset, skyBandY[band], xoffset, bandHeight);
                if (skyProgress < 1000)
                {
                    int river = (bandHeight * 3) / 2;
                    for (int j = 0; j < river; j++)
                    {
                        int y1 = skyBandY[band] + (river >> 1) + j;
                        int y2 = skyBandY[band] + (river >> 1) - j;
                        graphics.fillRect(-offset + xoffset, y1, river - j, 1);
                        graphics.fillRect(-offset + xoffset, y2, river - j, 1);
                    }

                }
            }
        }

        int x = (width >> 1) - 12;
        int y = 0;
        // A wobble that fades out: 7000 * 24 / 10000 = 16 at the start, 13 at 1500 ms, and 0 from
        // 7000 ms on.
        int speed = Math.max(((7000 - skyProgress) * 24) / 10000, 0);
        // Clouds are drawn in the first two phases once 1500 ms have passed, each as three shaded
        // triangles oriented by its angle.
        if ((skyPhase == 0 || skyPhase == 1) && skyProgress >= 1500)
        {
            for (int cloud = 0; cloud < 5; cloud++)
            {
                int px = cloudX[cloud] >> 16;
                int py = cloudY[cloud] >> 16;
                int cx = Game.sine(cloudAngle[cloud]) * cloudW[cloud] >> 16;
                int cy = -Game.sine(cloudAngle[cloud] + 64) * cloudW[cloud] >> 16;
                int x3 = px - (Game.sine(cloudAngle[cloud] + 64) * cloudH[cloud] >> 16);
                int y3 = py - (Game.sine(cloudAngle[cloud]) * cloudH[cloud] >> 16);

                fillSkyTriangle(graphics, px + cx, py + cy, px - cx, py - cy, x3 + cx, y3 + cy, 1);
                fillSkyTriangle(graphics, px - cx, py - cy, x3 - cx, y3 - cy, x3 + cx, y3 + cy, 1);
                fillSkyTriangle(graphics, px + (cx * 3) / 2, py + (cy * 3) / 2, px - (cx * 3) / 2, py - (cy * 3) / 2, px - (cy * 3) / 2, py + (cx * 3) / 2, 1);
            }

        }
        // The wall shakes in phase 1, and in phase 2 before 11000 ms, during the first half of
        // each second: the amount falls from 500 to 0 and scales a random value below 32, so the
        // offset is at most half of it.
        if (skyPhase == 1 || skyPhase == 2 && skyProgress < 11000)
        {
            int quakeContribution = 500 - ((skyProgress - 7000) % 1000);
            if (quakeContribution < 0)
                quakeContribution = 0;
            y = Game.randomInt() % 32 * quakeContribution / 1000;
        }
        int idx = 0;
        // A 4 by 9 grid centred on the screen whose bricks close in from the sides, centre column
        // first: delta = 1500 + 400 * |col| - skyProgress / 2, squared and scaled by width /
        // 160000. On a 176-pixel screen the centre column is 618 pixels out at 1500 ms and arrives
        // at 3000 ms; the outer columns arrive at 6200 ms.
        if (skyPhase != 3 && skyProgress >= 1500)
            for (int row = -2; row < 2; row++)
            {
                for (int col = -4; col < 5; col++)
                {
                    int offsetX = x + col * 26;
                    int offsetY = (height >> 1) + row * 32;
                    int delta = Math.max(0, 1500 + Math.abs(col * 400) - (skyProgress >> 1));
                    delta = Math.max(0, delta * delta * width / 160000);
                    if (col < 0)
                        delta = -delta;
                    offsetX += delta;

                    offsetY += y;

                    // In phase 2 each brick is moved by its particle offset in 16.16 fixed point;
                    // otherwise it circles by the fading wobble.
                    if (skyPhase == 2)
                    {
                        int absX = offsetX << 16;
                        int absY = offsetY << 16;

                        absX += particleX[idx];
                        absY += particleY[idx];
                        offsetX = absX >> 16;
                        offsetY = absY >> 16;
                        idx++;
                    }
                    else
                    {
                        int angle = (skyProgress >> 2) + (col << 4) + (row << 4);
                        int baseX = offsetX;
                        offsetX = baseX + (Game.sine(angle) * speed >> 16);
                        offsetY = offsetY + (Game.sine(angle + 64) * speed >> 16);
                    }
                    // The outer columns draw two stacked bricks 17 pixels apart, and the middle
                    // three columns one brick each.
                    if (Math.abs(col) > 1)
                    {
                        Renderer.brickSprites[1].draw(graphics, offsetX, offsetY);
                        Renderer.brickSprites[1].draw(graphics, offsetX, offsetY + 17);
                    }
                    else
                    {
                        Renderer.brickSprites[0].draw(graphics, offsetX, offsetY);
                    }
                }

            }

        if (skyPhase == 2)
        {
            starField.draw(graphics, width >> 1, height >> 1);
        }
        if (skyPhase == 1)
        {
            // Counts 3, 2, 1 over the three seconds of phase 1, each number growing from normal to
            // triple size.
            int startupCount = 3 - (skyProgress - 7000) / 1000;
            int scale = 256 + skyProgress % 1000 * 256 * 2 / 1000;
            graphics.setColor(0xffffff);
            Renderer.largeFont.numberWidth(startupCount);
            Renderer.drawNumber(graphics, Renderer.largeFont, width >> 1, height >> 1, startupCount, scale, false, true);
        }
    }

    /**
     * Returns the colour of the band holding yPos, brightened by skyFade with a sine ripple that
     * shifts as skyProgress grows; each channel is capped at 255.
     */
    private static final int skyColor(int yPos)
    {
        int band = 0;
        while (band < skyBandY.length && yPos >= skyBandY[band])
            band++;
        if ((band -= 1) < 0)
            band = 0;
        int colour = SKY_COLORS[band];
        int red = colour >> 16;
        int green = (colour & 0xff00) >> 8;
        int blue = (colour & 0xff);
        red += (Game.sine(yPos + (skyProgress >> 3)) * skyFade >> 16) + skyFade;
        green += (Game.sine(yPos + (skyProgress >> 3)) * skyFade >> 16) + skyFade;
        blue += (Game.sine(yPos + (skyProgress >> 3)) * skyFade >> 16) + skyFade;
        return Math.min(255, red) << 16 | Math.min(255, green) << 8 | Math.min(255, blue);
    }

    // Fills a triangle in horizontal strips of the given height, shaded by the sky colour
    public static void fillSkyTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int step)
    {
        // The vertices are sorted by y with three compare-and-swap steps, so that y1 <= y2 <= y3.
        int tmp = y1;
        if (y1 > y3)
        {
            y1 = y3;
            y3 = tmp;
            tmp = x1;
            x1 = x3;
            x3 = tmp;
        }
        if (y1 > y2)
        {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y2 > y3)
        {
            int swapY = y2;
            y2 = y3;
            y3 = swapY;
            int swapX = x2;
            x2 = x3;
            x3 = swapX;
        }
        // Edge steps per strip in 16.16 fixed point: the long edge from vertex 1 to 3 and the two
        // short edges. Math.max guards flat edges against division by zero.
        int fx1 = x1 << 16;
        int fx2 = x2 << 16;
        int fx3 = x3 << 16;
        int x3Inc = (fx3 - fx1) * step / Math.max(y3 - y1, 1);
        int x2Inc = (fx2 - fx1) * step / Math.max(y2 - y1, 1);
        int x3Inc2 = (fx3 - fx2) * step / Math.max(y3 - y2, 1);
        int xa = fx1;
        int xb = fx1;
        int y = y1;
        // The upper part runs between the long edge and the edge to vertex 2; comparing the slopes
        // tells which side is left, so the fill width is not negative.
        if (x3Inc <= x2Inc)
        {
            for (; y < y2; y += step)
            {
                graphics.setColor(skyColor(y));
                graphics.fillRect(xa >> 16, y, (xb >> 16) - (xa >> 16), step);
                xa += x3Inc;
                xb += x2Inc;
            }
        }
        else
        {
            for (; y < y2; y += step)
            {
                graphics.setColor(skyColor(y));
                graphics.fillRect(xb >> 16, y, (xa >> 16) - (xb >> 16), step);
                xa += x3Inc;
                xb += x2Inc;
            }
        }
        // The lower part continues along the long edge and follows the edge from vertex 2 to
        // vertex 3.
        int x = fx2;
        if (fx2 >= xa)
        {
            for (; y < y3; y += step)
            {
                graphics.setColor(skyColor(y));
                graphics.fillRect(xa >> 16, y, (x >> 16) - (xa >> 16), step);
                xa += x3Inc;
                x += x3Inc2;
            }
        }
        else
        {
            for (; y < y3; y += step)
            {
                graphics.setColor(skyColor(y));
                graphics.fillRect(x >> 16, y, (xa >> 16) - (x >> 16), step);
                xa += x3Inc;
                x += x3Inc2;
            }
        }
    }

    /**
     * Advances the intro clock, its phase and its moving parts, and ends the intro after 17000 ms
     * or on input.
     */
    private static final void updateSky(int deltaTime)
    {
        skyProgress += deltaTime;
        switch (skyPhase)
        {
        // Phase 0 lasts until 7000 ms; skyFade rises from 0 at 1500 ms to 64 at 3500 ms.
        case 0:
            if (skyProgress >= 7000)
                skyPhase = 1;
            if (skyProgress >= 1500)
                skyFade = Math.min(64, ((skyProgress - 1500) * 64) / 2000);
            else
                skyFade = 0;
            break;

        case 1:
            // Falls from 64 to 0 between 7000 and 10000 ms.
            skyFade = 64 - (skyProgress - 7000) * 64 / 3000;
            if (skyProgress >= 10000)
                skyPhase = 2;
            break;

        case 2:
            // Phase 2 runs until 16000 ms with the star sprite animating.
            starField.animate(deltaTime);
            if (skyProgress >= 16000)
                skyPhase = 3;
            break;

        default:
            break;
        }
        if (skyPhase == 0 || skyPhase == 1)
        {
            for (int cloud = 0; cloud < 5; cloud++)
            {
                // Cloud timers run at double speed. Movement follows the cloud's angle, scaled to
                // the screen from a 176 by 208 reference, and clouds 3 and 4 move twice as fast
                // because 1 + cloud * 2 / 5 is 2 for them and 1 for the others.
                cloudTimer[cloud] -= deltaTime << 1;
                cloudX[cloud] += ((Game.sine(cloudAngle[cloud] + 64) * deltaTime * (1 + (cloud * 2) / 5)) >> 3) * Engine.getWidth() / 176;
                cloudY[cloud] += ((Game.sine(cloudAngle[cloud]) * deltaTime * (1 + (cloud * 2) / 5)) >> 3) * Engine.getHeight() / 208;
                if (cloudTimer[cloud] < 0)
                {
                    // The timer restarts at 4000 to 7999, which at double speed is about 2 to 4
                    // seconds. Even clouds respawn half a screen left of the edge and odd clouds
                    // half a screen past the right edge, with angles near 0 and near 128
                    // respectively; y is the middle of the screen plus or minus a quarter of its
                    // height, in 16.16.
                    cloudTimer[cloud] = 4000 + Math.abs(Game.randomInt() % 4000);
                    if ((cloud & 1) == 0)
                    {
                        cloudX[cloud] = -(Engine.getWidth() / 2) << 16;
                        cloudAngle[cloud] = Game.randomInt() % 24;
                    }
                    else
                    {
                        cloudX[cloud] = (Engine.getWidth() * 3 / 2) << 16;
                        cloudAngle[cloud] = 128 + Game.randomInt() % 24;
                    }
                    cloudY[cloud] = (Engine.getHeight() << 15) + Game.randomInt() % (Engine.getHeight() << 14);
                    // On a 208-pixel-high screen a cloud is 10 to 19 pixels wide and 41 to 122
                    // pixels tall.
                    int minWidth = Engine.getHeight() / 20;
                    int maxWidth = 2 * minWidth;
                    int minHeight = Engine.getHeight() / 5;
                    int maxHeight = minHeight * 3;
                    cloudW[cloud] = minWidth + Math.abs(Game.randomInt() % (maxWidth - minWidth));
                    cloudH[cloud] = minHeight + Math.abs(Game.randomInt() % (maxHeight - minHeight));
                }
            }

        }
        else if (skyPhase == 2)
        {
            for (int idx = 0; idx < particleX.length; idx++)
            {
                // Particles fly at their random speeds and gain 13 units of downward speed per
                // millisecond.
                particleX[idx] += particleVX[idx] * deltaTime;
                particleY[idx] += particleVY[idx] * deltaTime;
                particleVY[idx] += 13 * deltaTime;
            }

        }

        // Any input or the 17000 ms mark stops the sound and returns to the main menu.
        if (inputFlags != 0 || skyProgress >= 17000)
        {
            Engine.stopSound();
            setNextState(STATE_MENUS);
            openScreen(2);
        }
    }

    /**
     * Loads the star sprite and turns the band percentages into pixel tops, for example 0, 33 and
     * 103 for the first three bands at height 208. Each particle gets a random speed of up to 6552
     * units of 1/65536 pixel per millisecond, about 0.1, scaled to the screen.
     */
    private static final void initSky()
    {
        starField = new AnimatedSprite(AnimatedSprite.loadFrames(new int[] { 0x50027 }), false);
        skyBandY = new int[SKY_BAND_HEIGHTS.length];
        int y = 0;
        for (int band = 0; band < SKY_BAND_HEIGHTS.length; band++)
        {
            skyBandY[band] = y;
            y += (Engine.getHeight() * SKY_BAND_HEIGHTS[band]) / 100;
        }

        particleX = new int[54];
        particleY = new int[54];
        particleVX = new int[54];
        particleVY = new int[54];
        for (int idx = 0; idx < particleX.length; idx++)
        {
            particleX[idx] = particleY[idx] = 0;
            particleVX[idx] = Game.randomInt() % 6553 * Engine.getWidth() / 176;
            particleVY[idx] = Game.randomInt() % 6553 * Engine.getHeight() / 208;
        }

    }

    /**
     * Submits rank points to table 0 and, in levels mode, the run score to table 2; with property
     * 3 set, the points earned since the last submission also go to table -1. Nothing is sent in
     * cheat mode.
     */
    private static final void updateScores()
    {
        if (cheatMode)
            return;
        int score = Game.rankPoints();
        if (Engine.getProperty(3) != null)
        {
            int progress = ((score - mLastScoreMark) * 100) / 100;
            scores.addScores(-1, new int[] {
                progress
            }, null);
            mLastScoreMark = score;
        }
        scores.addScores(0, new int[] {
            score
        }, null);
        if (gameMode == MODE_LEVELS)
            scores.addScores(2, new int[] {
                Game.score
            }, null);
    }
}
