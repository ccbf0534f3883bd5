/*
 * Runs a block-breaking game on a 128x160 canvas as one integer state machine in gameState, with
 * nearly every value kept in static fields that all states read and write. The constructor starts
 * a thread, and its run loop charges play time against timeLeft before each synchronous repaint.
 * paint turns the key bits gathered by the key callbacks into this frame's presses and releases,
 * calls renderState for one frame, draws the soft-key row, then drops keys released between
 * frames. Boot goes through states 10, 36, 1002 and 1006, which load the sprite packs, strings,
 * sound data and the saved record. The player then moves through the menu (20), level select (21),
 * shop (39), dialogs (33), loading (13), play (5) and the level-end states 50, 42 and 14. Progress
 * is one record that saveProgress writes and that loadRecords and then restoreProgress read back,
 * and sounds are slices of s.dat cut at TRACK_OFFSETS.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and the main loop of states. Nearly all state is static and shared between
 * states. Each call to renderState runs one frame for the current gameState.
 *
 * Canvas that drives its own loop thread. Each pass repaints synchronously, and paint turns the
 * raw key bits into per-frame edges before drawing. Setting gameState to -1 ends the loop and
 * destroys the MIDlet.
 */
public final class Game extends GameCanvas implements Runnable {

    /**
     * Byte offsets into s.dat. Track i covers bytes from TRACK_OFFSETS[i] up to TRACK_OFFSETS[i + 1],
     * and the last entry is the whole file size read into soundData, so a new track needs one more
     * entry here.
     */
    static final short[] TRACK_OFFSETS = { 0, 2407, 3061, 3168, 3246, 6314, 6433, 11007, 11175, 11303, 11423, 11423, 11612, 11840, 11961, 12063, 12171, 12326 };
    /**
     * True until saveProgress writes a record or restoreProgress reads one back. While it is true,
     * state 20 shows one entry fewer and shifts its cursor, and the new-game entry skips the reset
     * and save that it does once a save exists.
     */
    static boolean noSaveYet = true;
    /**
     * Set when the 1,000,000 fee for level 40 (stage 4) is paid in state 21, and saved with
     * progress. While it is false, advanceStage and state 27 send the player to level select at
     * cursor 6 instead of into stage 4.
     */
    static boolean lastStagePaid = false;
    /**
     * Start time of the current renderState call. The end of renderState sleeps until 55 ms after
     * it, which sets the pace of the game.
     */
    static long lastTickMillis = -1L;
    static boolean gameOver = false;
    static int levelIndex = 0;
    static int menuItemCount;
    static String menuItems[];
    static String levelLabels[];
    static String helpTexts[];
    static String errorTexts[];
    static String gameLabels[];
    static boolean musicEnabled = true;
    /**
     * Brick count seen on the last play frame. When Level.brickCount differs from it, state 5
     * records a new peak and recomputes the speed of every free ball.
     */
    static int lastSeenBrickCount = 0;
    /**
     * Ramp rate written by baseBallSpeed on each normal-path call; it is read there only while
     * speedRampActive is set.
     */
    static int speedRampPerSecond = 0;
    /**
     * Last speed from the normal path of baseBallSpeed. It is served again for 200 ms, it is the
     * base of the per-recompute step limit, and state 5 refreshes it when a life is lost.
     */
    static int lastBallSpeed = 0;
    /**
     * Speed returned while the ramp after a lost life runs. State 5 seeds it with 832 when the
     * life is lost, and baseBallSpeed raises it each second.
     */
    static int rampSpeed = 0;
    static int savedBrickCount = 0;
    /**
     * Set by state 5 when a life is lost. baseBallSpeed then ramps from the level's floor for 15 s
     * and clears it again.
     */
    static boolean speedRampActive = false;
    /**
     * Set when baseBallSpeed cut a rise short. State 5 treats it like a brick-count change and
     * recomputes ball speeds each frame.
     */
    static boolean speedStepCapped = false;
    /**
     * Millisecond stamp behind both the 200 ms cache and the 15 s ramp in baseBallSpeed. 0 means
     * not started; loadLevel and a lost life reset it, and the first launch press stamps it.
     */
    static long speedClockStart = 0L;
    /**
     * Signed nudge applied by baseBallSpeed in steps of 256 before clamping into minSpeed..1408. A
     * lost life resets it to 0.
     */
    static int speedAdjustSteps = 0;
    static int ballLost = 0;
    static int backgroundColor = 0;
    static String buttonLabels[] = new String[5];
    /**
     * Backdrop colour per stage 0..4, used by renderBackground for stage pictures and by the stage
     * intro in state 49. drawStatusBar uses entry 0 for its strip.
     */
    static int[] levelColors = new int[] {
            9700036, 131821, 701718, 13303808, 14907656
    };
    /**
     * Paddle width in pixels for paddle.size 0..4. Play and the level end shift it left by 8 to
     * match fixed-point positions, so size 2 gives 31 << 8 = 7936.
     */
    static int[] paddleSizes = new int[] {
            19, 22, 31, 35, 39
    };
    /**
     * Top-left pixel of each of the eight level-select buttons, indexed by stage cursor 0..7.
     * drawLevelSelect centres the arrow over a button using that button sprite's width.
     */
    static int[][] buttonPositions = {
            {62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112},
            {82, 85}, {78, 122}, {92, 50}
    };
    static String[] strings;
    static Sprite[] bossSprites;
    static Sprite headSprite;
    static Sprite wingSprite = null;
    static int sceneX;
    static int sceneY;
    static int speedLimit;
    static int difficulty3 = 1;
    static int phase;
    static int sceneTick;
    static boolean playerHitLast;
    static boolean introDone = false;
    static int invulnerableTicks;
    static Sprite bossBaseSprite = null;
    static Sprite bossBodySprite = null;
    static Sprite bossHeadSprite = null;
    static Sprite bossArmSprite = null;
    static Sprite bossEyeSprite = null;
    static Sprite reelSprite = null;
    static int buttonCount;
    static int bestCombo;
    static int[] reelValues;
    static Sprite backgroundSprite;
    static Sprite iconSprite;
    static Sprite borderTiles;
    static Sprite[] tileSprites;
    static boolean sfxEnabled = true;
    static boolean inputEnabled = true;
    Sprite shopPreviewSprite;
    int marginTop = 95;
    int padding = 10;
    int rowSpacing = 20;
    int lineHeight = 15;
    int cursorPos[] = new int[3];
    static int idleTicks = 0;
    static int hitCount2 = 0;
    static boolean vibrationEnabled = true;
    static boolean bonusUnlocked = false;
    int returnState = 0;
    static int confirmReturnState = 0;
    int confirmStatus = -1;
    String messageText = null;
    static long animTick = 0L;
    static boolean confirmYes = true;
    static int retryCount = 0;
    static int missCount = 0;
    static String[] hintLines;
    static int modeFlag = 0;
    static boolean hasBonus;
    static boolean storyShown;
    static boolean endFlag;
    static int resultCounter = 0;
    static int enemyCount = 0;
    static boolean dialogTrigger = false;
    static int bestLevel = 0;
    static boolean leftSoftKeyPressed = false;
    static int progressValue = -1;
    static String[] challengeTexts;
    static int challengeIndex;
    static int challengeReward;
    static int activePowerUps = 0;
    static boolean allCleared = false;
    static int ammoCount = 0;
    static int bombCount = 0;
    static int currentTrack = -1;
    /**
     * One slot per track number below 20. playTrack stops the current track before filling the
     * slot of the new one, and stopTrack closes its player and clears the slot.
     */
    private static Player musicPlayers[] = new Player[20];
    /**
     * Volume control of each started player; playTrack sets it to level 100 before start.
     */
    private static VolumeControl volumeControls[] = new VolumeControl[20];
    static boolean musicOn = true;
    static Sprite[] fonts;
    static Sprite lifeSprite;
    static int bossHealth;
    static int stageCursor;
    static Sprite buttonSprite;
    static Actor[] animators;
    static int animatorCount = 0;
    static boolean[] levelLocked;
    static Sprite[] debrisSprites;
    static Animation[] particles;
    static int idleCounter;
    static Sprite creditsChunk;
    static Sprite debrisSprite;
    static Animation[] debris = new Animation[5];
    static boolean[] itemOwned;
    static boolean[] giftShown;
    static boolean[] setCompleted;
    static Sprite activeBallSprite;
    static Sprite[] itemSprites;
    static int energy;
    static int activeEvent;
    static Sprite board;
    static Sprite ballSprite;
    static Random random = new Random();
    static int randomRoll = 0;
    static int stageTimer;
    static int menuIndex;
    static int animFrame;
    static Level levelScreen;
    static int currentLevel;
    static boolean level49DialogShown = false;
    static Paddle paddle;
    static Paddle bossPaddle;
    /**
     * Opponent paddle move per frame for bossDifficulty 0..4, in fixed point with 8 fraction bits:
     * 768 is 3 px and 1024 is 4 px.
     */
    static int[] bossSteps = { 768, 768, 768, 768, 1024 };
    /**
     * Frames the opponent paddle waits after each contact between a ball and the player's paddle,
     * per bossDifficulty; higher difficulty waits less.
     */
    static int[] bossCooldowns = { 8, 7, 7, 6, 6 };
    /**
     * How far to one side of its centre the opponent aims at the ball, per bossDifficulty: 512 is
     * 2 px and 1536 is 6 px. facingRight picks the side and flips on each player contact.
     */
    static int[] bossRanges = { 512, 768, 1024, 1280, 1536 };
    static int bossDifficulty = 0;
    static boolean challengeSelected = false;
    static int cooldown = 0;
    static int currentStage = 0;
    static boolean facingRight = true;
    static boolean challengeMode = false;
    static int moveCount = 0;
    static boolean challengeRun = false;
    static int stageCounter = 0;
    static int bossHits = 0;
    static boolean pendingAlert = false;
    static int waitTicks = 0;
    /**
     * Ten slots. Indices below ballCount hold the live balls, kept packed by swap-removal in state
     * 5, and spawnExtraBalls stops adding at 9.
     */
    static Ball[] balls;
    static int ballCount;
    /**
     * One bit per level-select cursor 0..7; a set bit makes that button selectable. resetProgress
     * and boot set bits 0 and 1, restoreProgress ORs the saved bits on top, the shop sets bit 7
     * and state 27 sets the bits that follow a cleared stage.
     */
    static int unlockBits = 0;
    static boolean confirmed;
    Animation hero;
    int dragStart = 0;
    int effectTimer = 0;
    int holdSteps;
    int finalY = 0;
    int fadeWidth = 0;
    int fadeSpeed = 0;
    static int lives;
    static int lastFrame = -1;
    static long lastTime = -1L;
    static long money = 100L;
    static boolean playerFacingLeft;
    /**
     * Ten best money totals, highest first. recordHighScore keeps the order, and saveProgress and
     * restoreProgress store them after the progress fields.
     */
    static long[] highScores;
    static int difficulty = 1;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    static Graphics screenGraphics;
    static int[] pointerXs;
    static int[] pointerYs;
    static int[][] levelGrid;
    static boolean keyLocked = false;
    static boolean holdFire = false;
    static int holdTicks;
    /**
     * State that state 33 returns to when its dialog ends. It goes back to 5 afterwards, so a
     * caller that wants another state sets it after openDialog.
     */
    static int dialogReturnState = 5;
    static boolean bossActive = false;
    static boolean alertShown = false;
    static String dialogLines[] = new String[3];
    static int dialogLine;
    static int dialogLineCount;
    static boolean blinkOn = false;
    static boolean menuOpen = false;
    static boolean exiting = false;
    static int recordCount = 0;
    static long money2 = 0L;
    static int bonusCount2;
    static int fadeEndTimer;
    static String currentText;
    static boolean cheatOn = false;
    static Image backgroundImage;
    static Sprite stageButtonSprites[];
    /**
     * Set each play frame after launch. The run loop then subtracts the time since its previous
     * pass from timeLeft and clears the flag, so the clock runs only while play keeps setting it.
     */
    static boolean timeChargePending = true;
    static boolean ballLaunched = false;
    /**
     * Level time left in milliseconds: 180000 (3 minutes) after each loadLevel. State 14 turns
     * what is left into money at $10 per second.
     */
    static long timeLeft = 180000L;
    static long startMillis;
    boolean running = true;
    static boolean combo = true;
    static boolean stage4MoneyDoubled = false;
    static Sprite[] stagePortraits = null;
    static Sprite backdropSprite = null;
    static String softKeyLeft = "";
    static String softKeyRight = "";
    /**
     * Values drawHud last drew for money, seconds digit, versus points and lives. hudChanged
     * compares them with the live values to decide whether the HUD must be drawn again.
     */
    static long lastShownMoney;
    static int lastShownSecond;
    static int lastShownBossHits;
    static int lastShownStageCounter;
    static int lastShownLives;
    static long elapsedMillis = 0L;
    static boolean redrawHud = false;
    static boolean isPausedByUser = false;
    static boolean overlayShown = false;
    static boolean timerChanged = false;
    static boolean outlineText = false;
    static int blinkTicks = 0;
    static int gridStep = 0;
    static int lineCount = 0;
    static int bonusDropTimer = 0;
    static int fontScale = 1;
    static String pendingText = "";
    static boolean isSuspended = false;
    static boolean bonusDropFlag = false;
    static int hintIndex = 0;
    static int scoreMultiplier = 1;
    static int comboTimer = 0;
    static int fireDelay = 0;
    static int releasedKeys = 0;
    static int waveCount = 0;
    static boolean isFirstRun = true;
    /**
     * Four rows of five colours for the barrier line. State 5 picks the row from frameCounter >> 1
     * & 3 and the column from each line offset -2..2, so the colours cycle every two frames.
     */
    static int[][] flashColors = { { 3182832, 53488, 15790320, 53488, 3182832 }, { 61552, 11595824, 15790288, 11595824, 61552 },
            { 12644352, 15790112, 15790288, 15790112, 12644352 }, { 61552, 11595824, 15790288, 11595824, 61552 } };
    int res;
    int holdTimer;
    /**
     * One slot per wrapText slot, 0..16.
     */
    static StringBuffer lineBuffers[] = new StringBuffer[17];
    /**
     * Set once wrapText has marked a screen's text, so drawIntro and drawStoryIntro do not wrap it
     * again every frame. State 27 clears it before sending the player to the story screen.
     */
    static boolean textWrapped = false;
    static long drawCount = 0L;
    int[] leftOffsets = { 0, 25, 40, 57, 66 };
    static boolean isCheatMode = false;
    static int colorIndex = -1;
    static int[] fadeColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
    static int[] fadeRow = new int[320];
    static long trackDuration = 0L;
    static long timerSpent = 0L;
    static boolean isFirstFrame = true;
    static Image logoImage = null;
    static boolean isBallLost;
    static boolean isStageCleared = true;
    /**
     * Offscreen page the same 128x160 size as the screen, used by drawHelp.
     */
    Image buffer = Image.createImage(128, 160);
    static String footerText = null;
    static int footerTimer = 0;
    static int keyRepeat;
    static int activeKey = 0;
    static int keysPressed = 0;
    static int pointerX = 0;
    static int pointerY = 0;
    static int menuScroll = 0;
    /**
     * Current screen; the game starts in 10, the logo step. Setting -1 ends the run loop, which
     * then destroys the MIDlet.
     */
    static int gameState = 10;
    static int nextScreen = 0;
    static boolean highlight = false;
    static int helpPage = 0;
    static boolean button1Pressed = false;
    static boolean button2Pressed = false;
    static boolean leftPressed = false;
    static long lastFrameTime = 0L;
    static long lastState = -1L;
    static long frameMillis;
    static long delayMillis = 5000L;
    static long frameStart = -1L;
    static int soundIndex = 0;
    static int soundLoops = 0;
    static long lastRenderMillis = 0L;
    static int eventIndex = 0;
    long holdMillis = 0L;
    static boolean painting = false;
    static long roundStart = 0L;
    static long pauseStart = 0L;
    static long pauseTotal = 0L;
    static long lastSoundTime = 0L;
    /**
     * Saved record as raw bytes, held between loadRecords and restoreProgress. restoreProgress
     * clears it after decoding.
     */
    static byte[] recordData;
    int byteIndex = 0;
    int bitIndex = 0;
    public String[] lines = null;
    public int lineTotal = 0;
    static int tokenIndex = 0;
    static byte[] tokenData;
    String token = "";
    private static String base64Chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    /** Current movement speed, kept between the level's minimum and 1408. */
    static int baseBallSpeed() {
        // The floor rises 5 per level: level 0 gives 832 and level 20 gives 932, while 1408 is the
        // ceiling on every path.
        int minSpeed = 832 + 5 * currentLevel;
        // Normal play path. Challenge mode, challenge runs and Level.fixedSpeed levels skip to the
        // fixed 1280 base at the end of the method.
        if (!challengeMode && !challengeRun && !Level.fixedSpeed) {
            int progress = Level.brickCount;
            // Once bricks have been cleared, progress is pulled further down by four fifths of the
            // cleared amount. Peak 10 with 6 left gives 6 - 4 * 4 / 5 = 6 - 3 = 3, so speed rises
            // faster than bricks fall.
            if (progress != Level.peakBrickCount) {
                progress = Level.brickCount - (Level.peakBrickCount - Level.brickCount) * 4 / 5;
            }
            // Level.peakBrickCount must not be zero here or the division throws. At level 0 with progress
            // 1 of 10, speed is 1408 - 576 * 1 / 10 = 1351.
            int speed = 1408 - (1408 - minSpeed) * progress / Level.peakBrickCount;
            // progress goes negative late in a level. Peak 10 with 2 left gives 2 - 8 * 4 / 5 =
            // -4, and at level 0 the speed would be 1408 + 576 * 4 / 10 = 1638, which this clamps
            // to 1408.
            if (speed > 1408) {
                speed = 1408;
            }
            // Limits each rise to one brick's share per recompute. At level 0 with peak 10 the
            // share is 576 / 10 = 57, so a jump from 1100 to 1236 returns 1157 and sets
            // speedStepCapped, and state 5 recomputes again next frame. The limit is skipped while
            // the ramp runs.
            if (speed - lastBallSpeed > (1408 - minSpeed) / Level.peakBrickCount && !speedRampActive) {
                speed = lastBallSpeed + (1408 - minSpeed) / Level.peakBrickCount;
                speedStepCapped = true;
            }
            // This is the per-second ramp used while auto-scrolling, from minSpeed up to speed in 15
            // seconds. Speed 1351 at level 0 gives 519 / 15 = 34.
            speedRampPerSecond = (speed - minSpeed) / 15;
            // Normal path: within 200 ms of the last stamp the cached lastBallSpeed is served;
            // otherwise the speed is recomputed and the clock stamped again.
            if (!speedRampActive) {
                // Recompute at most every 200 ms
                if (System.currentTimeMillis() - speedClockStart <= 200 && speedClockStart != 0) {
                    // A cached value below the floor, such as 0 before any recompute, is raised to
                    // minSpeed before it is returned.
                    if (lastBallSpeed < minSpeed) {
                        lastBallSpeed = minSpeed;
                    }
                    return lastBallSpeed;
                }
                speedClockStart = System.currentTimeMillis();
                if (speedAdjustSteps != 0) {
                    // Each unit of speedAdjustSteps shifts speed by 256 either way. The result is
                    // clamped back into minSpeed..1408.
                    speed += speedAdjustSteps * 256;
                    if (speed < minSpeed) {
                        speed = minSpeed;
                    }
                    if (speed > 1408) {
                        speed = 1408;
                    }
                }
                lastBallSpeed = speed;
                return speed;
            }
            // Ramp path with no launch yet. After a lost life speedClockStart stays 0 until the
            // next launch press in state 5, so balls created meanwhile start at the floor.
            if (speedClockStart == 0) {
                return minSpeed;
            }
            int seconds = 1;
            if (speedClockStart != 0) {
                // speedClockStart is non-zero at this point, so seconds is always measured from it.
                seconds = (int) ((System.currentTimeMillis() - speedClockStart) / 1000);
            }
            // Ramp up for 15 seconds, then fall back to the normal computation
            if (seconds <= 15) {
                // Linear climb from the floor. At level 0 with 34 per second, 5 s after launch
                // gives 34 * 5 + 832 = 1002.
                rampSpeed = speedRampPerSecond * seconds + 832 + 5 * currentLevel;
                lastBallSpeed = rampSpeed;
            } else {
                // After 15 s the ramp ends and the clock is stamped again. This call still returns
                // the last ramp value, and the next call takes the normal path.
                speedRampActive = false;
                speedClockStart = System.currentTimeMillis();
            }
            return rampSpeed;
        }
        // In challenge mode, after a lost ball, or when stopped, the base is 1280, adjusted only
        // by speedAdjustSteps.
        int speed = 1280;
        // Example at level 0: speedAdjustSteps -1 gives 1024, inside 832..1408, while -2 gives
        // 768, which is raised to 832.
        if (speedAdjustSteps != 0) {
            speed += speedAdjustSteps * 256;
            if (speed < minSpeed) {
                speed = minSpeed;
            }
            if (speed > 1408) {
                speed = 1408;
            }
        }
        return speed;
    }

    /**
     * Zero counts as positive, so the result is only ever 1 or -1.
     */
    public static int sign(int value) { return value >= 0 ? 1 : -1; }

    /**
     * Two bytes, low byte first: {0x34, 0x12} gives 0x1234. Each byte is masked with 0xFF so a
     * negative byte does not spread sign bits into the result.
     */
    public static int readShortLE(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
    }

    /**
     * Same as readShortLE, starting at offset; offset + 1 must lie inside the array.
     */
    public static int readShortLEAt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    /**
     * Four bytes, low byte first. bytes[3] lands in the sign bit, so a top byte of 0x80 or more
     * gives a negative int.
     */
    public static int readIntLE(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }

    /**
     * Moves the menu cursor for this frame's presses and reports a choice. It returns true on a
     * confirm key and also on the key mapped to 0x100000, which callers test again to treat it as
     * back.
     */
    static boolean pollInput(int itemCount) {
        // Mask 0x505 holds the bits keyMask gives to codes -1, -3, '2' and '4'; any of them moves
        // the cursor one entry up.
        if ((keysPressed & 0x505) != 0)
            --menuIndex;
        // Mask 0x500a holds codes -2, -4, '6' and '8' and moves one entry down; pressing keys from
        // both groups in one frame cancels out.
        if ((keysPressed & 0x500a) != 0)
            ++menuIndex;

        // Wraps the cursor into 0..itemCount - 1: with 5 items, -1 becomes 4 and 5 becomes 0.
        // itemCount must be above 0 or the modulo throws.
        menuIndex = (menuIndex + itemCount) % itemCount;
        // Confirm is any of codes -5, '5' or -7, the three bits in mask 0x80810.
        boolean pressed = ((keysPressed & 0x80810) != 0);

        leftSoftKeyPressed = false;

        if ((keysPressed & 0x100000) != 0) {
            pressed = true;
            leftSoftKeyPressed = true;
        }
        // The confirm sound is skipped for the first two entries of any menu that uses this.
        if (pressed && (menuIndex != 0 && menuIndex != 1)) {
            playEffect(5, 1);
        }
        return pressed;
    }

    /**
     * Draws the left and right soft-key labels on the bottom 8-pixel row, left-aligned at x 1 and
     * right-aligned at x 127. paint calls it after every state except play, which draws its own
     * labels.
     */
    static void drawStatusBar(Graphics graphics) {
        if (softKeyLeft.compareTo("") == 0 && softKeyRight.compareTo("") == 0) {
            return;
        }
        // Labels use font 0 with palette 0, and Sprite.graphics is pointed at this frame's
        // Graphics before any text is drawn.
        fonts[0].paletteIndex = 0;
        Sprite.graphics = graphics;
        // Since gameState must be 40, the gameState >= 42 branch can never hold. The strip is drawn only
        // when confirmReturnState is not 20, 47 or 49.
        if (gameState == 40 && confirmReturnState != 20 && confirmReturnState != 49 && ((gameState >= 42 && gameState != 43 && gameState != 47 && gameState != 45
                && gameState != 21 && gameState != 50 && gameState != 49 && gameState != 60) || gameState == 40 && confirmReturnState != 47)) {
            if (gameState == 40 && confirmReturnState == 39) {
                graphics.setColor(levelColors[0]);
            } else if (currentStage >= 0 && currentStage < 5) {
                graphics.setColor(0xFF0000);
            } else {
                graphics.setColor(levelColors[0]);
            }
            // The 35x8 strip sits at the bottom-left corner, behind the left label.
            graphics.fillRect(0, 152, 35, 8);
        }

        // An empty label is skipped; a label of one space, as several states set, still counts as
        // present and keeps the row drawn.
        if (softKeyLeft.compareTo("") != 0) {
            drawText(graphics, 0, 1, 152, softKeyLeft, 0);
        }

        if (softKeyRight.compareTo("") != 0) {
            drawText(graphics, 0, 127, 152, softKeyRight, 1);
        }
    }

    /**
     * Draws the between-levels loading screen; beginLoadScreen calls it with 50 and then moves to
     * state 53. Both labels are cleared first so drawStatusBar draws nothing over it.
     */
    static void drawProgressBar(Graphics graphics, int value) {
        softKeyRight = "";
        softKeyLeft = "";
        int y = 0;
        int x = 0;
        // progressValue starts at -1, which selects the full-screen version: a red fill,
        // strings[95] centred at y 78 and the large bar. Any other value draws only a small bar at
        // x 70, y 199.
        if (progressValue == -1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0xFF0000);
            graphics.fillRect(0, 0, 128, 160);
            fonts[1].paletteIndex = 0;
            drawText(graphics, 1, 64, 78, strings[95], 2);
            fonts[1].paletteIndex = 1;
        } else {
            y = 104;
            x = 70;
            strings[95].indexOf(".");
        }

        if (progressValue != -1) {
            graphics.setColor(0);
            graphics.drawRect(x - 1, 95 + y - 1, 37, 4);
            graphics.setColor(16730112);

            graphics.drawRect(x, 95 + y, 35, 2);

            graphics.setColor(0xFFFF);
            // Small bar fill is 35 px at 100 %, less one for the border: value 50 gives 50 * 35 /
            // 100 - 1 = 16 px.
            graphics.fillRect(x + 1, 95 + 1 + y, (value * 35 / 100 - 1), 1);
        } else {
            // Large bar: three nested outlines, then a 2-px fill with single lines above and below
            // it; value 50 gives 50 * 50 / 100 - 3 = 22 px of fill.
            graphics.setColor(7995628);
            graphics.drawRect(40, 98 + y, 48, 7);
            graphics.setColor(3724031);
            graphics.drawRect(40 - 1, 98 + 1 + y - 2, 48 + 2, 7 + 2);
            graphics.setColor(2765820);
            graphics.drawRect(40 - 2, 98 + 2 + y - 4, 48 + 4, 7 + 4);

            graphics.setColor(0xFFFF);
            graphics.fillRect(41, 101 + y, (value * 50 / 100 - 3), 2);

            graphics.setColor(0xFFFF);
            graphics.drawLine(41, 100 + y, 40 + value * 50 / 100 - 3, 100 + y);
            graphics.drawLine(41, 103 + y, 40 + value * 50 / 100 - 3, 103 + y);

            graphics.setColor(0xFFFF);
            graphics.drawLine(41, 99 + y, 40 + value * 50 / 100 - 3, 99 + y);
            graphics.drawLine(41, 104 + y, 40 + value * 50 / 100 - 3, 104 + y);
        }
    }

    /**
     * Decides whether the HUD must be drawn this frame. State 5 asks only while needsRedraw is
     * false, and a true answer also sets redrawHud.
     */
    static boolean hudChanged() {
        // The cast applies before the division; 180000 ms fits in an int. This is the last digit
        // of the seconds, the same digit drawHud stores in lastShownSecond.
        int second = (int) timeLeft / 1000 % 10;

        // Normal play watches the seconds digit, money and lives; challenge mode watches bossHits
        // and stageCounter instead.
        if (!challengeMode) {
            // Redraw only when the shown seconds digit, money or lives changed, or a flag
            // forces it.
            if (lastShownSecond == second && lastShownMoney == money && lastShownLives == lives && !bonusDropFlag && !timerChanged) {
                return false;
            }
        } else if (lastShownBossHits == bossHits && lastShownStageCounter == stageCounter) {
            // Unchanged challenge counters still return true once, the first time this is reached,
            // so the challenge HUD is drawn at least once.
            if (!overlayShown) {
                overlayShown = true;
                return true;
            }
            return false;
        }
        redrawHud = true;
        return true;
    }

    /**
     * Maps a direction to an iconSprite frame: 1 to 2, 2 to 1, 3 to 3 and 4 to 0. Callers use 1
     * and 2 for the marks above and below the menu lists and 3 and 4 for the pair either side of
     * the pause entry.
     */
    public static void drawArrow(Graphics g, int x, int y, int direction, int color) {
        // The colour argument only changes the Graphics colour left behind: 0x00FF00FF (passed as
        // 16711935) selects -1, and anything else selects 0xFF000000.
        g.setColor(color != 0x00FF00FF ? 0xFF000000 : -1);
        switch (direction) {
            case 1:
                iconSprite.paintFrame(2, x, y, 0);
                break;
            case 2:
                iconSprite.paintFrame(1, x, y, 0);
                break;
            case 3:
                iconSprite.paintFrame(3, x, y, 0);
                break;
            case 4:
                iconSprite.paintFrame(0, x, y, 0);
                break;
            // Directions outside 1..4 draw nothing.
            default:
                break;
        }
    }

    /**
     * Draws the top HUD row in normal play (lives at x 11, money at x 62, time at x 111), or the
     * large centred time and money when levelCleared is set for the results screen. Challenge
     * stages draw their own counters. It stores what it drew so that hudChanged can compare.
     */
    static void drawHud(Graphics graphics, boolean levelCleared) {
        graphics.setClip(0, 0, 128, 160);

        fonts[1].paletteIndex = 1;
        fonts[0].paletteIndex = 3;
        // The footer message shows while footerTimer is non-zero; state 5 counts the timer down.
        if (footerTimer != 0 && footerText != null && !challengeMode) {
            drawText(graphics, 0, 64, 141, footerText, 2);
        }

        // timeLeft 95000 gives 95 s, which is 1 minute and 35 seconds, so the four digits are 0,
        // 1, 3 and 5.
        int seconds = (int) timeLeft / 1000;
        int minutes = seconds / 60;
        int secondsInMinute = seconds % 60;

        int minuteTens = minutes / 10 % 10;
        int minuteOnes = minutes % 10;
        int secondTens = secondsInMinute / 10 % 10;
        int secondOnes = secondsInMinute % 10;

        String time = "" + (minuteTens + minuteOnes) + ":" + secondTens + secondOnes;
        if (!challengeMode) {
            // Results layout: larger text centred at y 30 and y 55 after the labels strings[96]
            // and strings[97], with the outline off.
            if (levelCleared) {
                outlineText = false;
                drawText(graphics, 0, 64, 30, strings[96] + time, 2);
                drawText(graphics, 1, 64, 55, strings[97] + money, 2);
            } else {
                outlineText = true;
                // Play layout: outlined text on the top row so it stays readable over the table.
                drawText(graphics, 1, 111, 1, time, 2);
                drawText(graphics, 1, 62, 1, "$" + money, 2);
            }

            drawText(graphics, 1, 11, 1, "" + lives, 0);
            outlineText = false;

            // Recorded so that hudChanged can tell when the HUD is stale.
            lastShownSecond = secondOnes;
            lastShownMoney = money;
            lastShownLives = lives;
        } else if (currentStage != 2) {
            outlineText = true;
            // Stages 0, 1 and 3 show one life icon for each hit still needed.
            if (currentStage != 4 && currentStage < 5) {
                lifeSprite.paletteIndex = 1;
                // Centres 6 - bossHits digits. With 8-pixel digits and offset 2: (128 -
                // 32) / 2 = 48.
                int startX = (128 - (6 - bossHits) * lifeSprite.getWidth()) / 2;
                for (int i = 0; i < 6 - bossHits; i++) {
                    lifeSprite.paintFrame(0, startX + lifeSprite.getWidth() * i, 2, 0);
                }
                lifeSprite.paletteIndex = 0;
            } else {
                // currentStage 4 or 5 and above show "bossHits:stageCounter" as text. When
                // currentStage is 2, nothing is drawn and the stored counters are not updated.
                drawText(graphics, 1, 64, 0, "" + bossHits + ":" + stageCounter, 2);
                outlineText = false;
            }
            outlineText = false;

            lastShownBossHits = bossHits;
            lastShownStageCounter = stageCounter;
        }
    }

    /** Marks line breaks in the text with '\' so that no line is longer than maxLineLength characters. */
    static void wrapText(String text, int maxLineLength, int slot) {
        // lineStart is the start of the current line in the buffer.
        int lineStart = 0;

        // The buffer keeps the input's length, because characters are only replaced with breaks
        // and never inserted.
        int length = text.length();
        // The result goes in lineBuffers[slot], so slot must be 0..16.
        lineBuffers[slot] = new StringBuffer(text);

        // Worked case with max 4 and text ab cd ef: the limit lands on 'd' at index 4 and backs up
        // to the space at 2, giving ab\cd ef. The next limit lands on 'f' at 7 and backs up to 5.
        // The last pass runs past the end and turns 'f' into the final break, giving ab\cd\e\ with
        // 'f' lost.
        boolean done = false;
        while (!done) {
            // A break already inside the next maxLineLength characters restarts the count just
            // after it, so earlier breaks and ones placed in the text by hand are kept.
            for (int offset = 0; offset < maxLineLength; offset++) {
                if (lineStart + offset < length && lineBuffers[slot].charAt(lineStart + offset) == '\\') {
                    lineStart += offset + 1;
                }
            }
            // Jumps a full line ahead; the character there is the first one that would not fit.
            lineStart += maxLineLength;
            // Past the end, the final character is replaced by a break so that drawLines prints
            // the last line; that character itself is not drawn. drawIntro appends ". ", whose
            // space is the one replaced.
            if (lineStart >= length) {
                lineBuffers[slot].setCharAt(length - 1, '\\');
                done = true;
            }
            if (!done) {
                // A space exactly at the limit becomes the break, and the next line starts right
                // after it.
                if (lineBuffers[slot].charAt(lineStart) == ' ') {
                    lineBuffers[slot].setCharAt(lineStart, '\\');
                    continue;
                }
                // Otherwise it backs up to the last space before the limit and breaks there, so a
                // word that would cross the limit moves to the next line.
                while (lineBuffers[slot].charAt(lineStart) != ' ') {
                    lineStart--;
                }
                lineBuffers[slot].setCharAt(lineStart, '\\');
            }
        }
    }

    /**
     * Prints a text marked by wrapText, one row per '\'. Only text before a '\' is printed, so
     * anything after the final break is dropped, which is why wrapText always ends the text with
     * one.
     */
    static void drawLines(String text, int x, int y, int align, int font) {
        String line;
        int lineStart = 0;
        int row = 0;
        int rowHeight = 8;
        if (font == 1) {
            // Rows are 11 pixels apart when font is 1, otherwise 8.
            rowHeight = 11;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                line = text.substring(lineStart, i);

                lineStart = i + 1;
                // x is the x position and y is the top row's y; each later row moves down by
                // rowHeight.
                drawText(Sprite.graphics, font, x, y + row * rowHeight, line, align);

                row++;
            }
        }
    }

    /** Draws a framed message; a '*' in it splits the message into two lines. */
    void drawMessageBox(String message) {
        int extraHeight = 0;
        int breakIndex = message.indexOf('*');
        // 4 px per character plus 10 px of margin: a 10-character message gives a 50-px box,
        // centred at x 64 - 25 = 39.
        int boxWidth = message.length() * 4 + 10;

        if (breakIndex != -1) {
            extraHeight = 10;
            // With a '*' the width follows the first part only, and the box grows 10 px to hold
            // the second line.
            boxWidth = breakIndex * 4 + 10;
        }
        drawCount++;

        // The box is 15 px tall at y 90, or 25 px with a second line; the text rows sit at y 95
        // and y 105.
        drawFrame(Sprite.graphics, 64 - boxWidth / 2, 90, boxWidth, 15 + extraHeight);
        if (extraHeight == 0) {
            drawText(Sprite.graphics, 0, 64, 95, message, 2);
        } else {
            drawText(Sprite.graphics, 0, 64, 95, message.substring(0, breakIndex), 2);
            drawText(Sprite.graphics, 0, 64, 105, message.substring(breakIndex + 1), 2);
        }
    }

    /**
     * Fills the menu backdrop: a solid fill, a header in two halves at x 0 and x 64, and border
     * pieces down both sides. renderBackground(5) draws it into an image once for the menus.
     */
    void drawBackground() {
        Graphics g = Sprite.graphics;
        g.setClip(0, 0, 128, 160);

        g.setColor(16775314);
        g.fillRect(0, 0, 128, 160);
        backdropSprite.paintFrame(0, 0, 0, 0);
        backdropSprite.paintFrame(1, 64, 0, 0);
        // 38 pieces 3 px apart run from y 37 to y 148 on each side, at x 0 and x 125.
        for (int i = 0; i < 38; i++) {
            backdropSprite.paintFrame(2, 0, 37 + i * 3, 0);
            backdropSprite.paintFrame(2, 125, 37 + i * 3, 0);
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.drawLine(1, 158, 126, 158);
    }

    /**
     * Title and the wrapped money text on the backdrop; state 34 calls it every frame.
     */
    void drawIntro() {
        drawBackground();
        drawText(Sprite.graphics, 1, 64, 42, strings[102], 2);
        // The text is wrapped once, so the money shown stays at its value from the first draw
        // until textWrapped is cleared.
        if (!textWrapped) {
            wrapText(strings[103] + "$" + money + ". ", 30, 6);
        }
        // The wrapped text lives in slot 6 and is printed from x 6, y 58 with font 0.
        drawLines(new String(lineBuffers[6]), 6, 58, 0, 0);
        textWrapped = true;
    }
    /**
     * Money at the moment the high-score screen was opened from the main menu; drawHighScores
     * highlights the first entry equal to it.
     */
    static long moneySnapshot = -1L;
    /**
     * How state 50 ends and where it routes: 0 a normal clear (challenge check in state 42), 1 a
     * beaten boss (state 27), 2 the end of a challenge run or the secret table (credits in state
     * 54).
     */
    static int levelEndMode = 0;
    static String[] pauseMenuItems;
    static String[] highScoreNames;
    static int sceneRange;
    static int sceneDir = 1;
    static boolean sceneInit;
    static boolean catchCounted;
    static boolean sceneActive = false;
    static int sceneFrame;
    static int bossFrame;
    static int leverFrame;
    static Sprite[] extraSprites;
    static boolean menuReady = true;
    /**
     * Which of the three visible shop rows holds the cursor: 0 at the top of the list, 2 at the
     * bottom, 1 everywhere else.
     */
    static int shopCursorRow = 0;
    static long blinkCounter = 0L;
    static int chapterIndex = 0;
    static int shopIndex = 0;
    static String[] itemNames;
    static boolean dialogPending;
    static int previousStage = 0;
    static int powerUpCount = 0;
    static int menuTick;
    static Sprite walkerSprite;
    static Sprite itemSprite;
    /**
     * Counts play frames; every 129th frame adds 64 to each free ball's velX and restarts the
     * count.
     */
    static int speedUpTimer;
    /**
     * Reward for winning a challenge-run stage, (bossDifficulty + 1) * 10000. It is shown on the
     * stage's intro card and added when the stage is won.
     */
    static int bossBonus = 0;
    static boolean purchaseFailed = false;
    Animation walkerAnim;
    int walkerX = 0;
    int walkerY = 0;
    int walkerPhase;
    int walkerDirX = 0;
    int verticalDirection = 0;
    int introCounter = 0;
    /**
     * Side the paddle leaves by in state 50. It is set at level clear from the paddle's x: right
     * of 88 px the paddle leaves left.
     */
    static boolean exitToRight;
    static Graphics overlayGraphics;
    static boolean challengeOffered = false;
    static boolean challengeActive = false;
    /**
     * Phase of play inside state 5: 0 shows the intro card, 1 waits for launch, 2 and above is
     * play. loadLevel resets it to 0.
     */
    static int introStep;
    static boolean levelRunning = false;
    static boolean ballsFrozen = false;
    static boolean levelStarted = false;
    static long launchCount = 0L;
    /**
     * Dialogs shown since loadLevel. The story dialogs that state 5 opens fire only while it is 0,
     * so each fires once per load.
     */
    static int dialogsSeen;
    static int spawnPeriod;
    static String giftText;
    /**
     * One-shot floor at y 132 px from power-up 5. The first ball to reach it bounces back and
     * clears it.
     */
    static boolean barrierActive = false;
    /**
     * Asks state 5 to draw the full level and the HUD this frame; cleared once the HUD has been
     * drawn.
     */
    static boolean needsRedraw = false;
    static boolean redrawDone = false;
    static boolean cheatMode = false;
    static int frameCounter = 0;
    static int cheatTicks = 0;
    /**
     * Lives taken per lost ball in normal play.
     */
    static int lifeCost = 1;
    static String cheatText = "";
    /**
     * Set when a ball is lost on this level. It blocks the 2000 no-loss bonus and fails challenge
     * 0 in state 42.
     */
    static boolean ballLostThisLevel = false;
    static boolean forceRedraw = false;
    static int dpadScale = 1;
    static int cheatStep = 0;
    static int eventDuration = 0;
    static int eventColumns = 0;
    static int eventRows = 0;
    int firstLane;
    int secondLane;

    /**
     * Runs one frame. It clamps money to 99999999 and lives to 99, stamps lastTickMillis, and lets
     * the gameState branch draw the screen and pick the next state; states without a case go to
     * renderScreen. Afterwards the soft-key bits are dropped from keysHeld and the thread sleeps
     * out the rest of 55 ms.
     */
    void renderState(Graphics graphics) {
        // Wraps at 256; the barrier flash takes its colour row from it.
        frameCounter = frameCounter + 1 & 0xff;
        if (money > 99999999) {
            money = 99999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        lastTickMillis = System.currentTimeMillis();
        // The label lets the boot and loading steps leave the whole switch from inside their own
        // inner switch.
        stateSwitch: switch (gameState) {
            // Play. Each frame runs speed upkeep, the level draw, the intro card or launch wait,
            // paddle input, falling items, balls and collisions, the challenge boss logic, the
            // paddle draw, then the clear and life-loss checks.
            case 5:
                {
                    // Except in challenge stage 1, every 129th frame nudges each free ball's velX
                    // by 64, a quarter of a pixel per frame.
                    if ((currentStage != 1 || !challengeMode) && ++speedUpTimer > 128) {
                        for (int index = 0; index < ballCount; index++) {
                            if (paddle != null && balls[index] != paddle.heldBall) {
                                balls[index].velX += 64;
                            }
                        }
                        speedUpTimer = 0;
                    }
                    // The brick count changed, or a life was just lost, or a refresh was forced: track
                    // the peak count and reset each free, uncaught ball to the base speed.
                    if (lastSeenBrickCount != Level.brickCount || speedRampActive || speedStepCapped) {
                        lastSeenBrickCount = Level.brickCount;
                        if (Level.brickCount > Level.peakBrickCount) {
                            Level.peakBrickCount = Level.brickCount;
                        }
                        for (int index = 0; index < ballCount; index++) {
                            if (balls[index] != paddle.heldBall && !balls[index].caught && balls[index] != null) {
                                balls[index].speed = baseBallSpeed();
                            }
                        }
                    }
                    inputEnabled = true;
                    animFrame++;
                    // introStep 0 shows the intro card and ends the frame through the breaks
                    // below; introStep 1 waits for launch.
                    if (introStep == 0) {
                        // Outside a challenge selection the stage number is clamped to 4, the last
                        // normal stage.
                        if (currentStage > 4 && !challengeSelected) {
                            currentStage = 4;
                        }
                        softKeyLeft = "";
                        if (!challengeMode) {
                            softKeyRight = strings[132];
                        } else {
                            softKeyRight = "";
                        }
                    }
                    inputEnabled = true;
                    if (!needsRedraw) {
                        needsRedraw = hudChanged();
                    }
                    levelScreen.draw(graphics, introStep == 0 || needsRedraw);
                    if (barrierActive) {
                        int colorRow = frameCounter >> 1 & 3;
                        for (int line = -2; line <= 2; line++) {
                            graphics.setColor(flashColors[colorRow][line + 2]);
                            graphics.drawLine(9, 132 + line, 118, 132 + line);
                        }
                    }
                    // The first level of each group of seven (currentLevel % 7 == 0) opens a
                    // two-line story dialog. Since loadLevel resets dialogsSeen, it fires once per
                    // load.
                    if (currentLevel < 60 && !challengeMode && currentLevel % 7 == 0 && dialogsSeen < 1) {
                        openDialog(2);
                        dialogActive = true;
                        dialogLines[0] = strings[52 + currentStage * 2];
                        dialogLines[1] = strings[52 + currentStage * 2 + 1];
                        gameState = 33;
                    }
                    // On Level.autoSpawn levels spawnItem(17) runs every spawnPeriod frames after
                    // launch; spawnPeriod must not be 0 on such levels.
                    if (Level.autoSpawn && animFrame % spawnPeriod == 0 && ballLaunched) {
                        levelScreen.spawnItem(17);
                    }
                    if (Level.scrolling) {
                        levelScreen.scroll();
                    }
                    // The footer counts down while it is set. Paddle.alertActive keeps it running
                    // and supplies strings[184] once it has run out.
                    if (footerText != null && footerTimer != 0 || Paddle.alertActive) {
                        if (footerText == null || footerTimer == 0) {
                            footerText = strings[184];
                        }
                        footerTimer--;
                    }
                    if (introStep == 0 && !dialogActive) {
                        softKeyRight = "";
                        fonts[0].paletteIndex = 0;
                        // Challenge stages above 4 are challenge-run stages and show the reward
                        // card: difficulty 2 gives (2 + 1) * 10000 = 30000. Lower challenge stages
                        // go straight to the launch wait.
                        if (challengeMode) {
                            if (currentStage > 4) {
                                softKeyRight = strings[132];
                                bossBonus = (bossDifficulty + 1) * 10000;
                                challengeActive = false;
                                drawFrame(graphics, 25, 40, 78, 48);
                                drawText(graphics, 1, 64, 45, strings[217], 2);
                                fonts[0].paletteIndex = 1;
                                drawText(graphics, 0, 64, 70,
                                        strings[218]
                                        + "$" + bossBonus, 2);
                                if (keysPressed != 0) {
                                    introStep++;
                                    challengeOffered = false;
                                }
                            } else {
                                introStep++;
                            }
                        } else {
                            // Normal card: the stage title (strings[242] for the bought table),
                            // the level number within its group of seven, and the money.
                            drawHud(graphics, false);
                            if (!challengeOffered) {
                                challengeActive = false;
                                drawFrame(graphics, 15, 40, 98, 48);
                                fonts[1].paletteIndex = 0;
                                drawText(graphics, 1, 64, 45, strings[Level.customTable ? 242 : 25 + cursorForStage(currentStage)], 2);
                                fonts[0].paletteIndex = 0;
                                if (!Level.customTable) {
                                    if (secretTable) {
                                        drawText(graphics, 1, 64, 55, "Secret table", 2);
                                    } else {
                                        drawText(graphics, 1, 64, 55,
                                                strings[35]
                                                + " " + (currentLevel % 7 + 1), 2);
                                    }
                                }
                                drawText(graphics, 0, 64, 70,
                                        strings[97]
                                        + money, 2);
                                // Any key leaves the card. In one case out of three (the roll is
                                // 0..2 and must be 1) a challenge card comes first.
                                if (keysPressed != 0) {
                                    if (!challengeMode) {
                                        randomRoll = Math.abs(random.nextInt() % 3);
                                        if (randomRoll == 1) {
                                            challengeOffered = true;
                                            challengeActive = true;
                                            if (challengeTexts == null) {
                                                challengeTexts = new String[3];
                                                challengeTexts[0] = strings[186];
                                                challengeTexts[1] = strings[187];
                                                challengeTexts[2] = strings[188];
                                            }
                                            // Picks one of three challenges that state 42 checks
                                            // at clear: 0 needs no ball lost, 1 needs at least 120
                                            // s left, 2 needs no item caught.
                                            challengeIndex = Math.abs(random.nextInt() % 3);
                                        } else {
                                            introStep++;
                                        }
                                    } else {
                                        introStep++;
                                    }
                                }
                            } else {
                                drawFrame(graphics, 20, 35, 88, 58);
                                fonts[0].paletteIndex = 1;
                                fonts[1].paletteIndex = 1;
                                drawText(graphics, 1, 64, 38, strings[189], 2);
                                // The reward grows with level and stage: level 12 in stage 1 gives
                                // 500 + 100 * (12 + 10) = 2700.
                                challengeReward = 500 + 100 * (currentLevel + currentStage * 10);
                                String challengeText = challengeTexts[challengeIndex] + "!";
                                int starIndex = challengeText.indexOf("*");
                                if (starIndex != -1) {
                                    drawText(graphics, 0, 64, 53, challengeText.substring(0, starIndex), 2);
                                }
                                drawText(graphics, 0, 64, 61, challengeText.substring(starIndex + 1, challengeText.length() - 1), 2);
                                drawText(graphics, 1, 64, 73, strings[190], 2);
                                drawText(graphics, 1, 64, 83, "$" + challengeReward, 2);
                                if (keysPressed != 0) {
                                    introStep++;
                                    challengeOffered = false;
                                }
                            }
                        }
                        // Once past the card, the frame ends with the arrow drawn, and the launch
                        // wait starts next frame.
                        if (introStep > 0) {
                            drawArrow(graphics, 118, 153, 2, 0);
                            break;
                        }
                        fonts[0].paletteIndex = 0;
                        drawText(graphics, 0, 127, 152, strings[132], 1);
                        break;
                    }
                    // introStep 1 waits for the launch mask. Paddle input is off and ballLaunched
                    // stays false until the press. Each launch is counted in launchCount.
                    if (introStep == 1) {
                        softKeyLeft = "";
                        softKeyRight = "";
                        fonts[0].paletteIndex = 1;
                        drawText(graphics, 0, 64, 102, strings[36], 2);
                        drawArrow(graphics, 118, 153, 2, 0);
                        inputEnabled = false;
                        ballLaunched = false;
                        if ((keysPressed & 0x810) != 0) {
                            launchCount += 1L;
                            ballLaunched = true;
                            introStep++;
                        }
                    }
                    // needsRedraw or forceRedraw draws the HUD over the level this frame.
                    if (needsRedraw || forceRedraw) {
                        redrawDone = true;
                        drawHud(graphics, false);
                        needsRedraw = false;
                    }
                    if (ballLaunched) {
                        timeChargePending = true;
                    }
                    // Moves the table toward its target scroll offset.
                    if (Level.targetOffset != Level.offset) {
                        levelScreen.updateScroll();
                    }
                    // Paddle bit 0x2000 is the value setState(8192) uses and marks the paddle as
                    // out; while it is clear the player steers and launches.
                    if ((paddle.state & 0x2000) == 0) {
                        // XOR means that holding both directions moves neither. Mask 0x404 is
                        // codes -3 and '4', and 0x1008 is codes -4 and '6'.
                        if ((((keysHeld & 0x404) != 0 ? 1 : 0) ^ ((keysHeld & 0x1008) != 0 ? 1 : 0)) != 0) {
                            if ((keysHeld & 0x404) != 0) {
                                paddle.move(false);
                            }
                            if ((keysHeld & 0x1008) != 0) {
                                paddle.move(true);
                            }
                        }
                        // Launch codes -5 and '5' (mask 0x810) also fire the laser and release a
                        // held ball.
                        if ((keysPressed & 0x810) != 0) {
                            // speedClockStart is set only on the first press. 0 means unset, and
                            // losing a life resets it to 0.
                            if (speedClockStart == 0) {
                                speedClockStart = System.currentTimeMillis();
                            }
                            ballLaunched = true;
                            Paddle.firePressed = true;
                            paddle.fireLaser();
                            if (paddle.heldBall != null) {
                                playerHitLast = true;
                                paddle.releaseBall();
                            }
                        }
                    } else if (paddle.delay == 0) {
                        // Out paddle whose delay has run down: a new ball at (64, 120) px is
                        // created on the paddle, the paddle returns to state 1 and is centred at x
                        // 64.
                        if ((paddle.state & 0x2000) != 0) {
                            balls[ballCount] = new Ball(16384, 30720, baseBallSpeed() / 3, baseBallSpeed());
                            paddle.heldBall = balls[ballCount++];
                        }
                        paddle.state = 1;
                        paddle.pendingState = 1;
                        paddle.x = 16384;
                    }
                    // For the rest of this frame menuIndex holds the paddle velocity; bounceOffPaddle()
                    // receives it as menuIndex >> 1. Other states use menuIndex as a cursor, which
                    // is why each way out of play resets it to 0.
                    menuIndex = paddle.velocity;
                    paddle.update();
                    updateBonuses(true);
                    drawBonuses(graphics);
                    updateParticles();
                    levelScreen.update();
                    levelScreen.animate();
                    // ballsFrozen, or a boss that cleared ballsActive, skips all ball movement
                    // this frame.
                    if (!ballsFrozen && ballsActive) {
                        for (int index = 0; index < ballCount; index++) {
                            if (balls[index] != paddle.heldBall) {
                                balls[index].update();
                                levelScreen.collide(balls[index]);
                                // reachedPaddleLine turns true once the ball's bottom comes within 512 (2
                                // px) of the paddle top, and stays true until a normal bounce
                                // clears it.
                                balls[index].reachedPaddleLine |= balls[index].posY + balls[index].halfSize > paddle.y - 512;
                                // The ball overlaps the paddle. Each contact flips facingRight and
                                // restarts the opponent's cooldown; both matter only in versus
                                // stages.
                                if (balls[index].collidesWith(paddle)) {
                                    facingRight = !facingRight;
                                    cooldown = bossCooldowns[bossDifficulty];
                                    // If the ball was already below the paddle's top line before
                                    // this frame's move, this is a side hit. velX is reversed once
                                    // per descent, guarded by reachedPaddleLine; without the guard it would
                                    // flip again every frame while overlapping.
                                    if (balls[index].posY - balls[index].velY - balls[index].halfSize > paddle.y - 512) {
                                        if (!balls[index].reachedPaddleLine && balls[index].velY > 0) {
                                            balls[index].reachedPaddleLine = true;
                                            balls[index].velX = -balls[index].velX;
                                        }
                                    } else if ((paddle.state & 2) != 0 && paddle.heldBall == null && (keysReleased & 0x800) == 0) {
                                        // With the catch power (state bit 2) and no ball already
                                        // held, the ball is kept unless '5' (bit 0x800) was
                                        // released this frame. velX then stores the offset from
                                        // the paddle centre, and the held-ball branch below keeps
                                        // it within the paddle.
                                        paddle.heldBall = balls[index];
                                        balls[index].velX = balls[index].posX - paddle.x;
                                        balls[index].velY = 0;
                                    } else {
                                        balls[index].reachedPaddleLine = false;
                                        // The first argument scales the hit point to between
                                        // -speed and +speed: half a paddle width right of centre
                                        // gives (w / 2) * 2 * speed / w = speed, and the centre
                                        // gives 0.
                                        if (balls[index]
                                                .bounceOffPaddle((balls[index].posX - paddle.x) * 2 * balls[index].speed / paddle.width, menuIndex >> 1, true)) {
                                            paddle.hit = true;
                                            if (index == 0) {
                                                playerHitLast = true;
                                            }
                                            paddle.recoil = -3;
                                            paddle.recoilDir = 1;
                                        }
                                    }
                                }
                                if (balls[index] != null) {
                                    balls[index].draw(graphics);
                                }
                                // Barrier line at 33792 (132 px): the ball is put back just above
                                // it and sent up, and the barrier is spent.
                                if (barrierActive && balls[index].posY + balls[index].halfSize > 33792) {
                                    barrierActive = false;
                                    balls[index].velY = -balls[index].velY;
                                    balls[index].posY = 33792 - balls[index].halfSize;
                                }
                                // A ball whose top passes 32768 (128 px) is lost.
                                if (balls[index].posY - balls[index].halfSize > 32768) {
                                    // In challenge mode losing ball 0 ends the rally: every ball
                                    // goes, stageCounter counts a loss, and the frame ends early.
                                    if (challengeMode && index == 0) {
                                        for (int other = 1; other < ballCount; other++) {
                                            balls[other] = null;
                                        }
                                        ballCount = 0;
                                        stageCounter++;
                                        return;
                                    }
                                    // When the last ball is lost, $1000 is fined while bricks
                                    // remain, floored at 0, and the ball loop stops; the life-loss
                                    // check further down handles the rest.
                                    if (--ballCount <= 0) {
                                        if (Level.bricksLeft > 0) {
                                            money -= 1000;
                                        }
                                        if (money < 0) {
                                            money = 0L;
                                        }
                                        break;
                                    }
                                    // Otherwise swap-removal: the last ball fills this slot, and
                                    // index-- makes the loop run the moved ball this frame.
                                    balls[index] = balls[ballCount];
                                    balls[ballCount] = null;
                                    index--;
                                }
                            } else if (balls[index].caught) {
                                balls[index].draw(graphics);
                            } else {
                                // keep the held ball on the paddle
                                int minX = paddle.x - (paddleSizes[paddle.size] / 2 << 8);
                                // A held ball's x is kept within half the paddle width of the
                                // centre, for example 31 / 2 = 15 px either side at size 2.
                                int maxX = paddle.x + (paddleSizes[paddle.size] / 2 << 8);
                                if (minX > balls[index].posX) {
                                    balls[index].posX = minX;
                                }
                                if (maxX < balls[index].posX) {
                                    balls[index].posX = maxX;
                                }
                                balls[index].draw(graphics);
                            }
                        }
                    }
                    // Set again every frame after the ball loop, so a boss that clears it in the
                    // stage logic below stops ball movement only on the next frame unless it
                    // clears it again.
                    ballsActive = true;
                    // Challenge boss logic. Stages 0..3 leave with break stageLogic; stages 4..9
                    // break only the inner switch and fall through to the opponent paddle code.
                    stageLogic: {
                        if (challengeMode) {
                            // A one-line message at level 49 outside a challenge selection, shown
                            // once while level49DialogShown stays set.
                            if (currentLevel == 49 && !level49DialogShown && !challengeSelected) {
                                level49DialogShown = true;
                                openDialog(1);
                                dialogLines[0] = strings[75];
                                gameState = 33;
                                dialogReturnState = 5;
                                dialogTrigger = true;
                            }
                            switch (currentStage) {
                                case 0:
                                    {
                                        // Stage 0 boss: the walker is set up on first use
                                        // (loadLevel nulls walkerAnim), starting at (12, 20) px
                                        // and moving right.
                                        if (walkerSprite == null) {
                                            walkerSprite = bossSprites[8];
                                        }
                                        if (walkerAnim == null) {
                                            walkerAnim = new Animation(walkerSprite);
                                            walkerAnim.setSequence(0);
                                            introCounter = 0;
                                            walkerX = 3072;
                                            walkerY = 5120;
                                            walkerDirX = 0;
                                            verticalDirection = 0;
                                            walkerPhase = 0;
                                        }
                                        if (walkerPhase != 3) {
                                            walkerAnim.setPosition(walkerX + 2304, walkerY + 3840 - 256);
                                            walkerAnim.draw(0, 0, 0, true, false);
                                        }
                                        // Grid cell under the walker: cells are 10 px wide (2560)
                                        // and 5 px tall (1280).
                                        int column = walkerX / 2560;
                                        int row = walkerY / 1280;
                                        // walkerPhase: 0 waits for launch, 1 writes a cell, 2 is
                                        // the hurt flash, 3 the explosion, 4 walking.
                                        switch (walkerPhase) {
                                            case 0:
                                                if ((keysPressed & 0x810) != 0) {
                                                    walkerPhase = 4;
                                                }
                                                break;
                                            case 1:
                                                walkerAnim.setSequence(1);
                                                // After 10 frames it sets the cell to its left and
                                                // four rows up to 1, or steps 4 px right when it is
                                                // at column 0, then walks on.
                                                if (animFrame >= 10) {
                                                    if (column - 1 >= 0) {
                                                        levelScreen.cells[column - 1][row - 4] = 1;
                                                    } else {
                                                        walkerX += 1024;
                                                    }
                                                    Level.dirty = true;
                                                    walkerPhase = 4;
                                                }
                                                break;
                                            case 2:
                                                walkerAnim.setSequence(2);
                                                // The palette flips every frame until frame 20, then
                                                // walking resumes.
                                                walkerAnim.sprite.paletteIndex = 1 - walkerAnim.sprite.paletteIndex;
                                                if (animFrame >= 20) {
                                                    walkerPhase = 4;
                                                    walkerAnim.sprite.paletteIndex = 0;
                                                }
                                                break;
                                            case 3:
                                                if (animFrame == 4) {
                                                    spawnDebris(0, walkerX + 2304, walkerY + 3840);
                                                    break;
                                                }
                                                if (animFrame == 6) {
                                                    spawnDebris(1, walkerX + 2304, walkerY + 3840);
                                                    break;
                                                }
                                                if (animFrame == 8) {
                                                    spawnDebris(2, walkerX + 2304, walkerY + 3840);
                                                    break;
                                                }
                                                if (animFrame == 10) {
                                                    spawnDebris(3, walkerX + 2304, walkerY + 3840);
                                                    break;
                                                }
                                                // Debris bursts on frames 4, 6, 8 and 10; frame 11
                                                // is the first to reach this test, and it ends the
                                                // stage as a win through state 50 in mode 1.
                                                if (animFrame >= 10) {
                                                    playEffect(1, 1);
                                                    menuIndex = 0;
                                                    if (!challengeRun) {
                                                        money += 0;
                                                    }
                                                    walkerSprite = null;
                                                    walkerAnim = null;
                                                    System.gc();
                                                    unloadBossGraphics();
                                                    walkerAnim = null;
                                                    walkerSprite = null;
                                                    startMillis = 0L;
                                                    levelEndMode = 1;
                                                    gameState = 50;
                                                }
                                                break;
                                            case 4:
                                                // Any lost rally (stageCounter above 0) ends the
                                                // stage through state 29 into the retry box.
                                                if (stageCounter > 0) {
                                                    playEffect(4, 1);
                                                    menuIndex = 0;
                                                    levelStarted = false;
                                                    gameState = 29;
                                                    return;
                                                }
                                                walkerAnim.setSequence(0);
                                                // Walking moves 2 px per frame: walkerDirX 0 is
                                                // right, 1 left, and 2 vertical, where
                                                // verticalDirection 0 is down and 1 is up.
                                                if (walkerDirX == 0) {
                                                    walkerX += 512;
                                                } else if (walkerDirX == 1) {
                                                    walkerX -= 512;
                                                } else if (verticalDirection == 0) {
                                                    walkerY += 512;
                                                } else if (verticalDirection == 1) {
                                                    walkerY -= 512;
                                                }
                                                // While climbing, it turns sideways only when
                                                // walkerY sits exactly on a row edge.
                                                if (walkerDirX == 2 && verticalDirection == 1 && walkerY == row * 1280) {
                                                    walkerDirX = column == 1 ? 0 : 1;
                                                }
                                                // At column 9 it turns vertical. Going left past
                                                // column 1 it steps back 4 px to the right and turns
                                                // vertical too.
                                                if (walkerDirX == 0 && column >= 9) {
                                                    walkerDirX = 2;
                                                }
                                                if (walkerDirX == 1 && column < 1) {
                                                    column++;
                                                    walkerX += 1024;
                                                    walkerDirX = 2;
                                                }
                                                if (walkerDirX == 2 && verticalDirection == 0 && row != walkerY / 1280) {
                                                    walkerDirX = column == 1 ? 0 : 1;
                                                }
                                                // Row 19 is the bottom turning point and row 4 the
                                                // top one.
                                                if (verticalDirection == 0 && row + 1 >= 20) {
                                                    verticalDirection = 1;
                                                }
                                                if (walkerDirX < 2 && verticalDirection == 1 && row == 4) {
                                                    verticalDirection = 0;
                                                }
                                                // An empty cell under it starts phase 1 with the
                                                // frame counter reset.
                                                if (levelScreen.cellAt(column, row) == 0) {
                                                    walkerPhase = 1;
                                                    animFrame = 0;
                                                }
                                                if (ballCount == 0) {
                                                    paddle.setState(8192);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Ball 0 bounces off a 27x28-px box around the walker.
                                        // Each hit outside phases 2 and 3 counts, and the sixth
                                        // starts the explosion.
                                        if (levelScreen.bounceBallOffRect(balls[0], walkerX - 3456, walkerY - 7168, 6912, 7168) && walkerPhase != 2 && walkerPhase != 3) {
                                            bossHits++;
                                            if (bossHits >= 6) {
                                                walkerPhase = 3;
                                                startExplosion();
                                                spawnDebris(0, walkerX + 2304, walkerY + 3840);
                                            } else {
                                                walkerPhase = 2;
                                            }
                                            animFrame = 2;
                                        }
                                        animFrame++;
                                        break stageLogic;
                                    }
                                case 1:
                                    Sprite.graphics = graphics;
                                    // Stage 1 boss, set up on first use at (40, 40) px with a
                                    // 30-px catch radius, in phase -1 waiting for launch.
                                    if (headSprite == null) {
                                        headSprite = bossSprites[0];
                                        needsRedraw = true;
                                        sceneActive = true;
                                        sceneX = 10240;
                                        sceneY = 10240;
                                        sceneRange = 7680;
                                        sceneDir = 1;
                                        phase = -1;
                                        verticalDirection = 1;
                                        bossHits = 0;
                                        lastShownBossHits = 1;
                                        catchCounted = false;
                                    }
                                    if (wingSprite == null) {
                                        wingSprite = bossSprites[1];
                                    }
                                    // Drawing starts on the second frame after setup, and the wing
                                    // sprite bobs 2 px on even ticks.
                                    if (sceneInit) {
                                        int wingY = (sceneY >> 8) + 23;
                                        if ((sceneTick & 1) == 0) {
                                            wingY += 2;
                                        }
                                        wingSprite.paintFrame(0, sceneX >> 8, wingY, 0);
                                        // The head palette follows sceneFrame: frames 0 and 1 use
                                        // palette 0, and frames 2 and 3 use palettes 1 and 2.
                                        headSprite.paletteIndex = sceneFrame < 2 ? 0 : sceneFrame - 1;
                                        headSprite.paintFrame(0, sceneX >> 8, sceneY >> 8, 0);
                                    } else {
                                        sceneInit = true;
                                    }
                                    sceneTick++;
                                    switch (phase) {
                                        case -1:
                                            bossHits = 0;
                                            if ((keysPressed & 0x810) != 0) {
                                                phase = 0;
                                            }
                                            break stageLogic;
                                        // Moving: half a pixel per frame sideways between 40 and
                                        // 98 px, and 1 px per frame vertically.
                                        case 0:
                                            if ((sceneTick & 1) == 0) {
                                                sceneFrame = 0;
                                            } else {
                                                sceneFrame = 1;
                                            }
                                            wingSprite.paletteIndex = 0;
                                            sceneX += 128 * sceneDir;
                                            sceneY += 256 * verticalDirection;
                                            if (sceneDir == 1 && sceneX >= 25088) {
                                                sceneDir = -1;
                                            } else if (sceneDir == -1 && sceneX <= 10240) {
                                                sceneDir = 1;
                                            }
                                            if (sceneY <= 12800) {
                                                verticalDirection = -verticalDirection;
                                            }
                                            // With every ball gone the paddle goes out, and phase
                                            // 3 ends the stage through state 29.
                                            if (ballCount == 0) {
                                                paddle.setState(8192);
                                                sceneTick = 0;
                                                phase = 3;
                                                resetBossState();
                                                menuIndex = 0;
                                                gameState = 29;
                                            }
                                            if (balls[0] != paddle.heldBall) {
                                                // A catch happens when the ball's centre (position +
                                                // 3 px) is within 30 px. Squares are compared, and
                                                // 7680 * 7680 = 58982400 fits in an int.
                                                if (withinRange(sceneX, sceneY, balls[0].posX + 768, balls[0].posY + 768, sceneRange)) {
                                                    if (!balls[0].caught) {
                                                        sceneFrame = 2;
                                                        wingSprite.paletteIndex = 1;
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].caught = true;
                                                        sceneTick = 0;
                                                        bossHits++;
                                                        catchCounted = true;
                                                        // The sixth catch leaves the ball held by the paddle
                                                        // and starts the explosion; fewer hits start the
                                                        // beam attack.
                                                        if (bossHits >= 6) {
                                                            paddle.heldBall = balls[0];
                                                            phase = 2;
                                                            balls[0].caught = false;
                                                            startExplosion();
                                                            spawnDebris(0, sceneX, sceneY);
                                                            ballsActive = false;
                                                        } else {
                                                            phase = 1;
                                                        }
                                                    }
                                                } else if (withinRange(sceneX, sceneY, balls[0].posX + 768, balls[0].posY + 768, sceneRange)) {
                                                    if (!balls[0].caught) {
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].caught = true;
                                                        sceneTick = 0;
                                                        catchCounted = false;
                                                        phase = 1;
                                                    }
                                                } else {
                                                    balls[0].caught = false;
                                                }
                                            }
                                            break stageLogic;
                                        case 1:
                                            // On the first beam tick the ball is placed at one of
                                            // three spots below the head, with a launch velocity
                                            // of 1086 on each axis (about 1536 overall) or 1535
                                            // straight down.
                                            if (sceneTick == 1) {
                                                switch ((int) Math.abs(random.nextLong() % 3)) {
                                                    case 0:
                                                        balls[0].posX = sceneX - 4608;
                                                        balls[0].posY = sceneY + 3072;
                                                        launchVelX = -1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    case 1:
                                                        balls[0].posX = sceneX - 256;
                                                        balls[0].posY = sceneY + 4608;
                                                        launchVelX = 0;
                                                        launchVelY = 1535;
                                                        break;
                                                    case 2:
                                                        balls[0].posX = sceneX + 3584;
                                                        balls[0].posY = sceneY + 3072;
                                                        launchVelX = 1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Ticks 2..9 draw the charge-up, 10..19 the beam,
                                            // 20..29 a flashing beam that can hit the paddle, and
                                            // from tick 40 the ball flies off with the chosen
                                            // velocity.
                                            if (sceneTick >= 2 && sceneTick < 10) {
                                                graphics.setColor(255, sceneTick * 25, sceneTick * 25);
                                                graphics.fillRect((sceneX >> 8) - 4, (sceneY >> 8) + 20, 8, 4);
                                                for (int step = 0; step < 3; step++) {
                                                    graphics.drawLine((sceneX >> 8) - 19 + step - 2, (sceneY >> 8) + 15 - step,
                                                            (sceneX >> 8) - 14 + step - 2, (sceneY >> 8) + 19 - step);
                                                    graphics.drawLine((sceneX >> 8) - 19 + step - 2, (sceneY >> 8) + 15 - step - 1,
                                                            (sceneX >> 8) - 14 + step - 2, (sceneY >> 8) + 19 - step - 1);
                                                    graphics.drawLine((sceneX >> 8) + 17 - step + 4, (sceneY >> 8) + 15 - step,
                                                            (sceneX >> 8) + 13 - step + 4, (sceneY >> 8) + 19 - step);
                                                    graphics.drawLine((sceneX >> 8) + 17 - step + 4, (sceneY >> 8) + 15 - step - 1,
                                                            (sceneX >> 8) + 13 - step + 4, (sceneY >> 8) + 19 - step - 1);
                                                }
                                            }
                                            if (sceneTick >= 10 && sceneTick < 20) {
                                                if (catchCounted) {
                                                    sceneFrame = 3;
                                                    wingSprite.paletteIndex = 0;
                                                }
                                                graphics.setColor((sceneTick - 10) * 25, 255, (sceneTick - 10) * 25);
                                                graphics.setClip(9, 15, 110, 120);
                                                drawBeamEdge(graphics, -18, 11, -112, 105, 1);
                                                graphics.fillRect((sceneX >> 8) - 4, (sceneY >> 8) + 41 - 23, 8, 120);
                                                drawBeamEdge(graphics, 18, 12, 112, 106, -1);
                                                graphics.setClip(0, 0, 128, 160);
                                            }
                                            if (sceneTick >= 20 && sceneTick < 30) {
                                                graphics.setColor(sceneTick % 2 == 0 ? 16777215 : 16711680);
                                                graphics.setClip(9, 15, 110, 120);
                                                drawBeamEdge(graphics, -18, 11, -112, 105, 1);
                                                graphics.fillRect((sceneX >> 8) - 4, (sceneY >> 8) + 41 - 23, 8, 120);
                                                drawBeamEdge(graphics, 18, 12, 112, 106, -1);
                                                graphics.setClip(0, 0, 128, 160);
                                                checkBeamHit();
                                            }
                                            if (sceneTick >= 40) {
                                                balls[0].velX = launchVelX;
                                                balls[0].velY = launchVelY;
                                                phase = 0;
                                            }
                                            balls[0].draw(graphics);
                                            break stageLogic;
                                        // Explosion: debris on ticks 3..6; tick 7 is the first to
                                        // reach the end test, which ends the stage as a win.
                                        case 2:
                                            ballsActive = false;
                                            sceneInit = false;
                                            if (sceneTick == 3) {
                                                spawnDebris(0, sceneX, sceneY);
                                                break stageLogic;
                                            }
                                            if (sceneTick == 4) {
                                                spawnDebris(1, sceneX, sceneY);
                                                break stageLogic;
                                            }
                                            if (sceneTick == 5) {
                                                spawnDebris(2, sceneX, sceneY);
                                                break stageLogic;
                                            }
                                            if (sceneTick == 6) {
                                                spawnDebris(3, sceneX, sceneY);
                                                break stageLogic;
                                            }
                                            if (sceneTick >= 5) {
                                                resetBossState();
                                                unloadBossGraphics();
                                                levelEndMode = 1;
                                                startMillis = 0L;
                                                gameState = 50;
                                            }
                                            break stageLogic;
                                        // Lost: after 5 ticks the boss is reset and play goes to
                                        // the retry box through state 29.
                                        case 3:
                                            if (sceneTick == 5) {
                                                resetBossState();
                                                menuIndex = 0;
                                                gameState = 29;
                                                introStep = 0;
                                            }
                                            break stageLogic;
                                        default:
                                            break stageLogic;
                                    }
                                // Stage 2 pushes rows down. stageCounter here is the push period
                                // in frames, 120 at the start and 3 shorter after each push, and
                                // bossHits counts the pushes.
                                case 2:
                                    if (introStep <= 2) {
                                        stageCounter = 120;
                                    }
                                    // A push is armed at frame 2 and afterwards whenever animFrame
                                    // + 2 is a multiple of the period after launch. It happens
                                    // only once ball 0 is below 26500, about 103 px.
                                    if (!rowPending) {
                                        rowPending = (animFrame + 2) % stageCounter == 0 && ballLaunched || animFrame == 2;
                                    }
                                    if (rowPending && balls[0].posY > 26500) {
                                        bossHits++;
                                        rowPending = false;
                                        stageCounter -= 3;
                                        // push every row one step down
                                        for (int row = Level.rows - 1; row > 0; row--) {
                                            for (int column = 0; column < Level.columns; column++) {
                                                levelScreen.cells[column][row] = levelScreen.cells[column][row - 1];
                                                levelScreen.cellStates[column][row] = levelScreen.cellStates[column][row - 1];
                                            }
                                        }
                                        Level.dirty = true;
                                        Level.rowShift++;
                                        // The first 19 pushes bring in a full row of cell 4; from
                                        // the 20th on, empty rows come in.
                                        if (bossHits < 20) {
                                            for (int column = 0; column < Level.columns; column++) {
                                                levelScreen.cells[column][0] = 4;
                                                levelScreen.cellStates[column][0] = 0;
                                            }
                                            int previousLane = this.firstLane;
                                            this.firstLane = (int) Math.abs(random.nextLong() % Level.columns);
                                            // Every fourth push also places cell 9 with state 4 in
                                            // a random column, and cell 24 goes in a second random
                                            // column.
                                            if (bossHits % 4 == 0) {
                                                levelScreen.cells[this.firstLane][0] = 9;
                                                levelScreen.cellStates[this.firstLane][0] = 4;
                                            }
                                            secondLane = this.firstLane;
                                            // This loop needs a column that differs from firstLane
                                            // and sits at least 2 columns from previousLane, or it
                                            // never ends. Level.columns must be large enough.
                                            while (secondLane == this.firstLane || Math.abs(secondLane - previousLane) < 2) {
                                                secondLane = (int) Math.abs(random.nextLong() % Level.columns);
                                            }
                                            levelScreen.cells[secondLane][0] = 24;
                                        } else {
                                            for (int column = 0; column < Level.columns; column++) {
                                                levelScreen.cells[column][0] = 0;
                                                levelScreen.cellStates[column][0] = 0;
                                            }
                                        }
                                        Level.dirty = true;
                                    }
                                    // The stage is lost when no balls remain or the bottom-left
                                    // cell fills: $10000 is fined, floored at 0, and the retry box
                                    // opens.
                                    if (ballCount == 0 || levelScreen.cells[0][Level.rows - 1] != 0) {
                                        paddle.setState(8192);
                                        playEffect(4, 1);
                                        menuIndex = 0;
                                        levelStarted = false;
                                        gameState = 8;
                                        money -= 10000;
                                        if (money < 0) {
                                            money = 0L;
                                        }
                                    }
                                    // Won once 20 pushes have happened, no bricks remain, no items
                                    // fall and no event is running.
                                    if (bossHits >= 20 && Level.bricksLeft == 0 && animatorCount == 0 && activeEvent == -1) {
                                        playEffect(1, 1);
                                        money += 0;
                                        menuIndex = 0;
                                        startMillis = 0L;
                                        levelEndMode = 1;
                                        gameState = 50;
                                    }
                                    break stageLogic;
                                case 3:
                                    // Stage 3 boss, set up on first use at (30, 50) px with all
                                    // three reels showing 2.
                                    if (bossBaseSprite == null) {
                                        bossBaseSprite = bossSprites[2];
                                        bossHits = 0;
                                        lastShownBossHits = 1;
                                        needsRedraw = true;
                                        sceneActive = true;
                                        sceneX = 7680;
                                        sceneY = 12800;
                                        phase = -1;
                                        sceneDir = 1;
                                        sceneFrame = 0;
                                        bossFrame = 0;
                                        leverFrame = 0;
                                        reelValues = new int[3];
                                        reelValues[0] = reelValues[1] = reelValues[2] = 2;
                                    }
                                    if (bossBodySprite == null) {
                                        bossBodySprite = bossSprites[3];
                                    }
                                    if (bossHeadSprite == null) {
                                        bossHeadSprite = bossSprites[4];
                                    }
                                    if (bossArmSprite == null) {
                                        bossArmSprite = bossSprites[5];
                                    }
                                    if (bossEyeSprite == null) {
                                        bossEyeSprite = bossSprites[6];
                                    }
                                    if (reelSprite == null) {
                                        reelSprite = bossSprites[7];
                                    }
                                    // The body parts are drawn only before the explosion phase.
                                    if (phase < 3) {
                                        bossBaseSprite.paletteIndex = 0;
                                        bossBaseSprite.paintFrame(0, sceneX >> 8, sceneY >> 8, 0);
                                        bossBodySprite.paintFrame(bossFrame, sceneX >> 8, (sceneY >> 8) - 15 + 3, 0);
                                        bossHeadSprite.paintFrame(bossFrame, sceneX >> 8, (sceneY >> 8) - 26 + 6, 0);
                                        bossEyeSprite.paintFrame(bossFrame, sceneX >> 8, (sceneY >> 8) - 2 - 2, 0);
                                        bossArmSprite.paintFrame(leverFrame / 2, (sceneX >> 8) + 24 - 6, (sceneY >> 8) - 5 + 2, 0);
                                        reelSprite.paintFrame(reelValues[0], (sceneX >> 8) - 8, (sceneY >> 8) + 2, 0);
                                        reelSprite.paintFrame(reelValues[1], (sceneX >> 8) - 1, (sceneY >> 8) + 2, 0);
                                        reelSprite.paintFrame(reelValues[2], (sceneX >> 8) + 6, (sceneY >> 8) + 2, 0);
                                    }
                                    sceneTick++;
                                    switch (phase) {
                                        case -1:
                                            if ((keysPressed & 0x810) != 0) {
                                                phase = 0;
                                            }
                                            break;
                                        // Moving 1 px per frame between 40 and 98 px, switching
                                        // between two frames every two ticks.
                                        case 0:
                                            if (sceneTick % 4 < 2) {
                                                bossFrame = 0;
                                            } else {
                                                bossFrame = 1;
                                            }
                                            sceneX += 256 * sceneDir;
                                            if (sceneDir == 1 && sceneX >= 25088) {
                                                sceneDir = -1;
                                                break;
                                            }
                                            if (sceneDir == -1 && sceneX <= 10240) {
                                                sceneDir = 1;
                                            }
                                            break;
                                        // Response to a hit: the lever advances every 3 ticks,
                                        // frames 3..7 spin the reels and frame 8 picks a result.
                                        case 1:
                                            // spin the reels, then settle on a random result
                                            if (sceneTick % 3 == 0) {
                                                leverFrame++;
                                            }
                                            if (leverFrame > 2 && leverFrame < 8) {
                                                for (int reel = 0; reel < 3; reel++) {
                                                    reelValues[reel] = (reelValues[reel] + reel + 1) % 4;
                                                }
                                                break;
                                            }
                                            if (leverFrame == 8) {
                                                // roll is 0..99: 10 % shows 2-0-2, 15 % shows 2-2-2,
                                                // and 25 % each shows 0-0-0, 0-0-2 and 0-2-0, each
                                                // result with its own jingle.
                                                int roll = Math.abs(random.nextInt() % 100);
                                                if (roll < 10) {
                                                    reelValues[0] = 2;
                                                    reelValues[1] = 0;
                                                    reelValues[2] = 2;
                                                    playJingle(7);
                                                } else if (roll < 25) {
                                                    reelValues[0] = 2;
                                                    reelValues[1] = 2;
                                                    reelValues[2] = 2;
                                                    playJingle(9);
                                                } else if (roll < 50) {
                                                    reelValues[0] = 0;
                                                    reelValues[1] = 0;
                                                    reelValues[2] = 0;
                                                    playJingle(11);
                                                } else if (roll < 75) {
                                                    reelValues[0] = 0;
                                                    reelValues[1] = 0;
                                                    reelValues[2] = 2;
                                                    playJingle(5);
                                                } else {
                                                    reelValues[0] = 0;
                                                    reelValues[1] = 2;
                                                    reelValues[2] = 0;
                                                    playJingle(2);
                                                }
                                                leverFrame = 0;
                                                phase = 0;
                                            }
                                            break;
                                        // Hurt: a jingle on tick 1, blinking for 20 ticks, then
                                        // moving again.
                                        case 2:
                                            if (sceneTick == 1) {
                                                playJingle(12);
                                            }
                                            if (sceneTick % 4 < 2) {
                                                sceneFrame = 0;
                                            } else {
                                                sceneFrame = 1;
                                            }
                                            if (sceneTick > 20) {
                                                sceneFrame = 0;
                                                phase = 0;
                                            }
                                            break;
                                        case 3:
                                            if (sceneTick == 3) {
                                                spawnDebris(0, sceneX, sceneY);
                                                break;
                                            }
                                            if (sceneTick == 4) {
                                                spawnDebris(1, sceneX, sceneY);
                                                break;
                                            }
                                            if (sceneTick == 5) {
                                                spawnDebris(2, sceneX, sceneY);
                                                break;
                                            }
                                            if (sceneTick == 6) {
                                                spawnDebris(3, sceneX, sceneY);
                                                break;
                                            }
                                            // Explosion: debris on ticks 3..6 and the win on tick
                                            // 7.
                                            if (sceneTick > 5) {
                                                playEffect(1, 1);
                                                menuIndex = 0;
                                                resetBossState();
                                                unloadBossGraphics();
                                                if (!challengeRun) {
                                                    money += 0;
                                                }
                                                levelEndMode = 1;
                                                startMillis = 0L;
                                                gameState = 50;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Ball 0 bounces off a 33x46-px box around the boss, and every
                                    // bounce counts a hit. A laser-armed paddle with shots left
                                    // makes it phase 2, otherwise the reels spin, and the sixth
                                    // hit explodes it.
                                    if (levelScreen.bounceBallOffRect(balls[0], sceneX - 4224 - 2304, sceneY - 5888 - 3840, 8448, 11776)) {
                                        if ((paddle.state & 0x10) != 0 && Paddle.laserShots != 0 && phase != 2) {
                                            if (bossHits >= 6) {
                                                phase = 3;
                                                sceneTick = 0;
                                                startExplosion();
                                                spawnDebris(0, sceneX, sceneY);
                                            } else {
                                                sceneTick = 0;
                                                phase = 2;
                                            }
                                        } else {
                                            phase = 1;
                                        }
                                        bossHits++;
                                        if (bossHits >= 6) {
                                            phase = 3;
                                            sceneTick = 0;
                                            startExplosion();
                                            spawnDebris(0, sceneX, sceneY);
                                        }
                                    }
                                    // No balls left: the boss is reset and play goes to the retry
                                    // box through state 29.
                                    if (ballCount == 0) {
                                        menuIndex = 0;
                                        introStep = 0;
                                        resetBossState();
                                        gameState = 29;
                                    }
                                    break stageLogic;
                                case 4:
                                    // Stage 4 versus: while the player leads (bossHits above
                                    // stageCounter) the opponent gets harder, difficulty 3 at 1 or
                                    // 2 points and 4 from 3 points.
                                    if (bossHits > stageCounter) {
                                        bossDifficulty = 2;
                                        if (bossHits > 0 && bossHits < 3) {
                                            bossDifficulty = 3;
                                        }
                                        if (bossHits > 2) {
                                            bossDifficulty = 4;
                                        }
                                        if (bossDifficulty > 4) {
                                            bossDifficulty = 4;
                                        }
                                    }
                                    // Difficulty 3 while waiting for launch.
                                    if (introStep == 1) {
                                        bossDifficulty = 3;
                                    }
                                    break;
                                // Challenge-run stages 5..9 keep the difficulty loadLevel set,
                                // which is stage - 5.
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    break;
                                default:
                                    break stageLogic;
                            }
                            // opponent paddle at the top of the table
                            if (bossPaddle != null) {
                                // The opponent's out state with its delay run down brings a new
                                // ball onto the player's paddle, and the opponent returns to state
                                // 1.
                                if (bossPaddle.delay == 0 && bossPaddle.state == 8192) {
                                    balls[ballCount] = new Ball(16384, 30720, baseBallSpeed() / 3, baseBallSpeed());
                                    paddle.heldBall = balls[ballCount++];
                                    bossPaddle.state = bossPaddle.pendingState = 1;
                                    bossPaddle.x = 16384;
                                }
                                bossPaddle.update();
                                // The opponent moves only after its cooldown. It aims at a point
                                // bossRanges to one side of its centre, steps toward the ball when
                                // more than 2 px off, and is kept between 8 and 121 px (2048 and
                                // 30976).
                                if (cooldown <= 0) {
                                    if (bossPaddle.state != 8192) {
                                        int targetX = facingRight ? bossPaddle.x - bossRanges[bossDifficulty] : bossPaddle.x + bossRanges[bossDifficulty];
                                        if (targetX - balls[0].posX > 512) {
                                            bossPaddle.x += -bossSteps[bossDifficulty];
                                            bossPaddle.velocity = -1;
                                        } else if (targetX - balls[0].posX < -512) {
                                            bossPaddle.x += bossSteps[bossDifficulty];
                                            bossPaddle.velocity = 1;
                                        }
                                        if (bossPaddle.x - bossPaddle.width / 2 < 2048) {
                                            bossPaddle.x = bossPaddle.width / 2 + 2304 - 256;
                                            bossPaddle.velocity = 0;
                                        }
                                        if (bossPaddle.x + bossPaddle.width / 2 > 30976) {
                                            bossPaddle.x = 30464 - bossPaddle.width / 2 + 512;
                                            bossPaddle.velocity = 0;
                                        }
                                    }
                                } else {
                                    cooldown--;
                                }
                                bossPaddle.draw(graphics, true);
                                // Only an upward-moving ball bounces off the opponent, and the
                                // bounce is scaled by the player's paddle width.
                                if (ballCount > 0 && balls[0].velY < 0 && balls[0].collidesWith(bossPaddle)
                                        && balls[0].bounceOffPaddle((balls[0].posX - bossPaddle.x) * 2 * balls[0].speed / paddle.width, menuIndex >> 1, false)) {
                                    playerHitLast = false;
                                    bossPaddle.hit = true;
                                    bossPaddle.recoil = 3;
                                    bossPaddle.recoilDir = -1;
                                }
                            }
                            // A ball past the top at 17 px scores for the player: every ball goes,
                            // the opponent goes out, and the frame ends.
                            if (ballCount > 0 && balls[0].posY - balls[0].halfSize < 4352) {
                                for (int other = 1; other < ballCount; other++) {
                                    balls[other] = null;
                                }
                                ballCount = 0;
                                bossHits++;
                                bossPaddle.setState(8192);
                                ballLaunched = false;
                                return;
                            }
                            // With no balls, either the player's paddle is recentred for the
                            // opponent's serve, or the player's paddle goes out to serve.
                            if (ballCount == 0) {
                                if (bossPaddle.pendingState == 8192) {
                                    paddle.x = 16384;
                                } else {
                                    ballLaunched = false;
                                    paddle.setState(8192);
                                }
                            }
                            // First to five: five points win, five lost rallies lose. Outside a
                            // run a win goes to state 50 in mode 1; in a run it loads the next
                            // stage up to 9, then ends the run, and the bonus is added in both
                            // cases.
                            if (bossHits >= 5) {
                                playEffect(1, 1);
                                menuIndex = 0;
                                if (!challengeRun) {
                                    startMillis = 0L;
                                    levelEndMode = 1;
                                    gameState = 50;
                                } else {
                                    if (currentStage < 9) {
                                        currentStage++;
                                        loadLevel(6 + currentStage);
                                        gameState = 5;
                                    } else {
                                        startMillis = 0L;
                                        levelEndMode = 2;
                                        gameState = 50;
                                    }
                                    money += bossBonus;
                                }
                            } else if (stageCounter >= 5) {
                                playEffect(4, 1);
                                menuIndex = 0;
                                levelStarted = false;
                                gameState = 29;
                            }
                        }
                    }
                    // The player's paddle is drawn after every ball and boss.
                    paddle.draw(graphics, false);
                    // The level is clear once no bricks, falling items or events remain and
                    // Level.clearDelay is negative; challenge stages end through their own code.
                    if (Level.bricksLeft == 0 && animatorCount == 0 && activeEvent == -1 && Level.clearDelay < 0 && !challengeMode) {
                        // Levels 2, 3 and 4 of each group of seven show one story dialog before
                        // the clear. The dialog returns to state 5 with dialogsSeen at 1, so a
                        // later frame takes the final branch.
                        if (currentLevel % 7 == 2 && dialogsSeen < 1) {
                            openDialog(1);
                            dialogLines[0] = strings[248 + currentStage * 3];
                            gameState = 33;
                        } else if (currentLevel % 7 == 3 && dialogsSeen < 1) {
                            openDialog(1);
                            String text = strings[248 + currentStage * 3 + 1];
                            int starIndex = text.indexOf('*');
                            if (starIndex > 0) {
                                dialogLines[0] = text.substring(0, starIndex);
                                dialogLines[1] = text.substring(starIndex + 1, text.length());
                            } else {
                                dialogLines[0] = text;
                            }
                            gameState = 33;
                        } else if (currentLevel % 7 == 4 && dialogsSeen < 1) {
                            openDialog(1);
                            dialogLines[0] = strings[62 + currentStage];
                            gameState = 33;
                        } else if (currentLevel % 7 == 0 && !giftShown[currentStage]) {
                            openDialog(1);
                            // Levels at position 0 of a group show the stage's gift message once
                            // per stage through giftShown, which is saved at once.
                            dialogLines[0] = itemOwned[currentLevel] ? strings[81 + currentStage] : "No gift! No secret table!";
                            gameState = 33;
                            dialogPending = true;
                            giftShown[currentStage] = true;
                            saveProgress();
                        } else {
                            // The actual clear: the 2000 bonus, the end mode, the exit side and
                            // emptied power-up slots, then state 50 plays the ending.
                            levelRunning = false;
                            startMillis = 0L;
                            playEffect(1, 1);
                            // 2000 bonus only if no ball was lost on this level. The secret table
                            // ends the run with levelEndMode 2.
                            if (!ballLostThisLevel) {
                                money += 2000;
                            }
                            if (secretTable) {
                                levelEndMode = 2;
                                gameState = 50;
                            } else {
                                levelEndMode = 0;
                                gameState = 50;
                            }
                            // Right of 88 px the paddle leaves to the left, otherwise to the
                            // right.
                            if (paddle.x > 22528) {
                                exitToRight = false;
                            } else {
                                exitToRight = true;
                            }
                            for (int slot = 0; slot < 4; slot++) {
                                Paddle.slotTypes[slot] = -1;
                                Paddle.slotTimers[slot] = -1;
                            }
                            startMillis = 0L;
                            drawText(graphics, 0, 64, 153, strings[184], 2);
                            softKeyLeft = " ";
                            softKeyRight = " ";
                        }
                    }
                    // A life is lost when no balls remain and the paddle is not already on its way
                    // out.
                    if (ballCount == 0 && (paddle.pendingState & 0x2000) == 0) {
                        playEffect(4, 1);
                        animatorCount = 0;
                        activeEvent = -1;
                        if (!challengeMode) {
                            // A life is charged only while bricks remain. The speed ramp restarts
                            // from 832, and speedClockStart waits for the next launch.
                            if (Level.bricksLeft != 0) {
                                lives -= lifeCost;
                                speedAdjustSteps = 0;
                                // Computed before speedRampActive is set, so it takes the normal
                                // path.
                                lastBallSpeed = baseBallSpeed();
                                speedRampActive = true;
                                rampSpeed = 832;
                                savedBrickCount = Level.brickCount;
                                speedClockStart = 0L;
                            }
                            footerText = null;
                            Paddle.alertActive = false;
                            // Power-ups are reset: normal paddle size, no timed slots, and bits 2
                            // and 8 cleared from both state words.
                            paddle.size = 2;
                            forceRedraw = false;
                            dpadScale = 1;
                            ballLostThisLevel = true;
                            for (int slot = 0; slot < 4; slot++) {
                                Paddle.slotTypes[slot] = -1;
                                Paddle.slotTimers[slot] = -1;
                            }
                            paddle.state &= ~2;
                            paddle.state &= ~8;
                            paddle.pendingState &= ~2;
                            paddle.pendingState &= ~8;
                            paddle.setState(8192);
                            // State 51 sinks the paddle and then decides between resuming and game
                            // over.
                            gameState = 51;
                            ballLaunched = false;
                        }
                    }
                    // Code -7 (mask 0x80000) opens the pause menu.
                    if ((keysPressed & 0x80000) != 0) {
                        setPaused(true);
                    }
                    if ((keysPressed & 0x1000) != 0) {
                        exiting = false;
                    }
                    break;
                }
            // Pause menu over the frozen level. Entries 0..4 resume, toggle sound, toggle
            // vibration, go to the main menu, and quit through the confirm box with return state
            // 7.
            case 7:
                {
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    confirmStatus = -1;
                    levelScreen.draw(graphics, true);
                    drawHud(graphics, false);
                    for (int index = 0; index < balls.length; index++) {
                        if (balls[index] != null) {
                            balls[index].draw(graphics);
                        }
                    }
                    paddle.draw(graphics, false);
                    animFrame++;
                    // The sound and vibration entries show their on or off word after the label.
                    String optionState = "";
                    if (menuIndex == 1) {
                        optionState = soundOn ? strings[182] : strings[183];
                    }
                    if (menuIndex == 2) {
                        optionState = vibrationOn ? strings[182] : strings[183];
                    }
                    fonts[1].paletteIndex = 1;
                    drawText(graphics, 1, 64, 100,
                            pauseMenuItems[menuIndex] + optionState, 2);
                    int arrowShift;
                    // The side arrows move 3 px in and out every two frames.
                    if (animFrame % 4 < 2) {
                        arrowShift = 3;
                    } else {
                        arrowShift = 0;
                    }
                    drawArrow(graphics, 19 + arrowShift, 100, 3, 16711935);
                    drawArrow(graphics, 109 - arrowShift, 100, 4, 16711935);
                    if (pollInput(5)) {
                        // Back (code -6) always resumes, because the cursor is forced to 0 first.
                        if ((keysPressed & 0x100000) != 0) {
                            menuIndex = 0;
                        }
                        System.gc();
                        switch (menuIndex) {
                            case 0:
                                inputEnabled = true;
                                setPaused(false);
                                drawHud(graphics, false);
                                break;
                            case 1:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopTrack(currentTrack);
                                }
                                break;
                            case 2:
                                vibrationOn = !vibrationOn;
                                break;
                            case 3:
                                gameState = 20;
                                menuIndex = 0;
                                break;
                            case 4:
                                if (confirmStatus == -1) {
                                    confirmYes = false;
                                    softKeyLeft = "";
                                    gameState = 40;
                                    confirmReturnState = 7;
                                }
                                break;
                            default:
                                break;
                        }
                        playEffect(2, 1);
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        setPaused(false);
                    }
                    System.gc();
                    break;
                }
            // States 8 and 60 share one yes/no box over the level; only state 8 draws the title
            // lines and the fine. Yes (index 0) replays and No returns to the main menu, and both
            // pay the fine and, outside challenge mode, reset lives to 10.
            case 8:
            case 60:
                {
                    levelScreen.draw(graphics, true);
                    int padding = 0;
                    softKeyRight = strings[131];
                    drawFrame(graphics, 20, 35, 88, 58 + padding);
                    fonts[0].paletteIndex = 1;
                    fonts[1].paletteIndex = 0;
                    int textY = 42;
                    // Normal play fines 200000, capped at the money held; challenge mode fines
                    // nothing.
                    long penalty;
                    if (!challengeMode) {
                        penalty = 200000L;
                        if (penalty > money) {
                            penalty = money;
                        }
                    } else {
                        penalty = 0L;
                    }
                    // show the money as it will be after the penalty
                    money -= penalty;
                    // drawHud runs with the fine already taken off and money is restored right
                    // after, so the top row previews the result: with money 150000 it shows $0.
                    drawHud(graphics, false);
                    money += penalty;
                    if (gameState == 8) {
                        fonts[1].paletteIndex = 0;
                        drawText(graphics, 1, 64, textY, strings[37], 2);
                        drawText(graphics, 1, 64, textY + 20 + padding, strings[38], 2);
                        fonts[1].paletteIndex = 1;
                        if (penalty != 0) {
                            drawText(graphics, 0, 64, textY + 12,
                                    strings[173]
                                    + " $" + penalty, 2);
                        }
                    }
                    fonts[0].paletteIndex = 1;
                    fonts[1].paletteIndex = 2;
                    // The selected answer is drawn in font 1 and 2 px higher.
                    if (menuIndex == 0) {
                        drawText(graphics, 1, 44, textY + 35 + padding, strings[39], 0);
                    } else {
                        drawText(graphics, 0, 44, textY + 35 + 2 + padding, strings[39], 0);
                    }
                    if (menuIndex == 1) {
                        drawText(graphics, 1, 84, textY + 35 + padding, strings[40], 1);
                    } else {
                        drawText(graphics, 0, 84, textY + 35 + 2 + padding, strings[40], 1);
                    }
                    saveProgress();
                    // Either direction toggles between the two answers.
                    if ((keysPressed & 0x404) != 0) {
                        playEffect(2, 1);
                        if (menuIndex == 1) {
                            menuIndex = 0;
                        } else {
                            menuIndex = 1;
                        }
                    }
                    if ((keysPressed & 0x1008) != 0) {
                        playEffect(2, 1);
                        if (menuIndex == 1) {
                            menuIndex = 0;
                        } else {
                            menuIndex = 1;
                        }
                    }
                    // Confirm: the fine is paid, then the level is replayed through loadLevel (6 +
                    // stage in challenge mode) or the boss data is dropped on the way to the menu.
                    if ((keysPressed & 0x80810) != 0) {
                        money -= penalty;
                        playEffect(5, 1);
                        if (!challengeMode) {
                            lives = 10;
                        }
                        if (menuIndex == 1) {
                            gameState = 20;
                            walkerSprite = null;
                            resetBossState();
                            unloadBossGraphics();
                            System.gc();
                        } else {
                            if (challengeMode) {
                                loadLevel(6 + currentStage);
                            } else {
                                loadLevel(currentLevel);
                            }
                            gameState = 5;
                        }
                        saveProgress();
                    }
                    break;
                }
            // Boot: a white screen, the logo set up, the first pack read and dropped, the logo
            // image loaded, then on to state 36 in the same frame.
            case 10:
                Sprite.graphics = graphics;
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                initLogo();
                // Reads /l0 into the shared buffer; rawBytes is dropped again a few lines below.
                loadResource("/l0", 1513);
                try {
                    logoImage = Image.createImage("/gmloft.png");
                } catch (Exception ex) {
                    System.out.println("EROARE LA LOGO." + ex.getMessage());
                }
                rawBytes = null;
                gameState = 36;
                lives = 10;
                // falls through to the logo screen
            case 36:
                // The logo shows for 29 frames, about 1.6 s at 55 ms per frame, then boot loading
                // continues in state 1002.
                logoTicks++;
                overlayGraphics = graphics;
                drawOverlay();
                if (logoTicks > 28) {
                    gameState = 1002;
                }
                break;
            // Level loading, one step per frame so the bar updates between steps: 5, 20, 40, 60
            // and 80, then 100 with the level loaded and play started.
            case 13:
                softKeyLeft = " ";
                softKeyRight = " ";
                try {
                    switch (menuIndex) {
                        case 0:
                            drawLoading(graphics, 5);
                            menuIndex++;
                            break stateSwitch;
                        case 1:
                            // Step 1 drops every particle.
                            particles = null;
                            System.gc();
                            drawLoading(graphics, 20);
                            menuIndex++;
                            break stateSwitch;
                        case 2:
                            drawLoading(graphics, 40);
                            menuIndex++;
                            break stateSwitch;
                        case 3:
                            debrisSprites[0].currentFrame = 0;
                            drawLoading(graphics, 60);
                            menuIndex++;
                            break stateSwitch;
                        case 4:
                            drawLoading(graphics, 80);
                            menuIndex++;
                            break stateSwitch;
                        // Last step: in challenge mode it loads 6, which loadLevel maps to layout
                        // 50 + currentStage.
                        case 5:
                            levelTimerOn = true;
                            drawLoading(graphics, 100);
                            if (challengeMode) {
                                loadLevel(6);
                            } else {
                                loadLevel(currentLevel);
                            }
                            previousState = 13;
                            gameState = 5;
                            menuIndex = 0;
                            break stateSwitch;
                        default:
                            break stateSwitch;
                    }
                } catch (Exception ex) {
                    // A step that threw is stepped back, so it runs again next frame.
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    break;
                }
            // Results after a normal clear, reached from state 42. The time left turns into money
            // while the frame and texts are drawn.
            case 14:
                {
                    levelScreen.draw(graphics, true);
                    softKeyLeft = "";
                    softKeyRight = strings[132];
                    drawHud(graphics, false);
                    fonts[0].paletteIndex = 0;
                    if (itemOwned[currentLevel] && !Level.customTable) {
                        itemSprite.currentFrame = currentLevel % 5;
                        int giftHeight = itemSprite.getHeight() + 4;
                    }
                    // count the remaining time into money
                    if (System.currentTimeMillis() - startMillis > 3000 && System.currentTimeMillis() - startMillis <= 7000) {
                        // Between 3 and 7 s after startMillis each frame converts 10 s into $100.
                        // With 95 s left, nine frames pay $900 and the tenth pays 5 * 10 = $50.
                        if ((int) (System.currentTimeMillis() - startMillis) > 0) {
                            int step = 10000;
                            if (timeLeft - step >= 0) {
                                timeLeft -= step;
                                money += 100;
                            } else {
                                int seconds = (int) (timeLeft / 1000);
                                money += 10 * seconds;
                                timeLeft = 0L;
                            }
                        } else {
                            timeLeft = 0L;
                        }
                    } else if (System.currentTimeMillis() - startMillis > 7000) {
                        // After 7 s whatever is left is paid at once at $10 per second.
                        // startMillis 0 from the challenge path makes this the branch on the first
                        // frame.
                        money += timeLeft / 1000 * 10;
                        timeLeft = 0L;
                    }
                    int frameHeight;
                    // The frame is taller when the level's gift is owned, to fit the item picture.
                    if (itemOwned[currentLevel]) {
                        frameHeight = 102;
                    } else {
                        frameHeight = 77;
                    }
                    drawFrame(graphics, 13, 15, 102, frameHeight);
                    fonts[0].paletteIndex = 0;
                    fonts[1].paletteIndex = 0;
                    drawText(graphics, 1, 64, 20, strings[121], 2);
                    if (!ballLostThisLevel) {
                        drawText(graphics, 1, 64, 40, strings[123], 2);
                    }
                    if (challengeReward == 0 && challengeActive) {
                        drawText(graphics, 1, 64, 65, strings[119], 2);
                    }
                    // The gift lines show only for currentLevel up to 7.
                    if (currentLevel <= 7) {
                        if (itemOwned[currentLevel] && !Level.customTable) {
                            drawText(graphics, 1, 64, 75, strings[124], 2);
                            drawText(graphics, 0, 64, 85, giftText, 2);
                            Sprite.graphics = graphics;
                            itemSprite.paintFrame(currentLevel % 5, (128 - itemSprite.getWidth()) / 2, 95, 0);
                        } else if (!Level.customTable) {
                            drawText(graphics, 1, 64, 75, strings[125], 2);
                        }
                    }
                    drawHud(graphics, true);
                    // Codes '5' or -7 (mask 0x80800) pay out the remaining time and start the next
                    // level through state 53.
                    if ((keysPressed & 0x80800) != 0) {
                        int seconds = (int) (timeLeft / 1000);
                        money += 10 * seconds;
                        timeLeft = 0L;
                        beginLoadScreen(graphics);
                    }
                    break;
                }
            // Main menu: three entries centred on the cursor, wrapping at both ends.
            case 20:
                {
                    confirmStatus = -1;
                    cheatMode = false;
                    softKeyLeft = "";
                    softKeyRight = strings[131];
                    cheatStep = 0;
                    Sprite.graphics = graphics;
                    backgroundSprite.paintFrame(0, 0, 0, 0);
                    drawArrow(graphics, 84, 84, 1, 16711935);
                    drawArrow(graphics, 84, 126, 2, 16711935);
                    // menuItemCount must match the shift below. With noSaveYet the list is one
                    // shorter, and every shown index gets +1 so that menuItems[1] is skipped.
                    if (!noSaveYet) {
                        menuItems[1] = strings[2];
                        menuItemCount = menuItems.length;
                    } else {
                        menuItems[1] = strings[1];
                        menuItemCount = menuItems.length - 1;
                    }
                    for (int offset = -1; offset < 2; offset++) {
                        // Entry for row offset -1..1. With 7 entries and cursor 0 the rows show
                        // entries 6, 0 and 1; with noSaveYet (6 entries, +1) they show 6, 1 and 2.
                        int itemIndex = (menuIndex + offset + menuItemCount) % menuItemCount;
                        if (offset == 0) {
                            fonts[1].paletteIndex = 1;
                        } else {
                            fonts[1].paletteIndex = 0;
                        }
                        if (noSaveYet) {
                            itemIndex++;
                        }
                        drawText(graphics, 1, 88, 103 + offset * 10, menuItems[itemIndex], 2);
                    }
                    // A cheat message shows while cheatTicks counts down.
                    if (cheatTicks > 0) {
                        drawText(graphics, 1, 64, 80, "Cheat activated: " + cheatText, 2);
                        cheatTicks--;
                    }
                    if (pollInput(menuItemCount)) {
                        // Back (code -6) only resets the cursor.
                        if ((keysPressed & 0x100000) != 0) {
                            menuIndex = 0;
                        } else {
                            cheatTicks = 0;
                            // With noSaveYet set, one entry is hidden and the list is shown
                            // shifted by one. A nonzero cursor is pushed up by one so each case
                            // keeps its meaning. Example: cursor 1 shows menuItems[2] and runs
                            // case 2. Cursor 0 still runs case 0.
                            if (noSaveYet && menuIndex != 0) {
                                menuIndex++;
                            }
                            // Case 0 starts a new run. When noSaveYet is clear it also resets
                            // and saves progress first.
                            switch (menuIndex) {
                                // New game: stage intro (state 49) with the level-select cursor at
                                // 0.
                                case 0:
                                    playEffect(16, 1);
                                    menuIndex = 0;
                                    stageCursor = 0;
                                    if (noSaveYet) {
                                        gameState = 49;
                                        break;
                                    }
                                    resetProgress();
                                    saveProgress();
                                    gameState = 49;
                                    break;
                                // Continue: advanceStage picks the next state from the saved stage
                                // and level.
                                case 1:
                                    playEffect(16, 1);
                                    advanceStage();
                                    break;
                                // The other entries open options (47), help (23, starting at page
                                // 3 because the cursor still holds 3), about (24, page 0), high
                                // scores (43) and the quit box (40).
                                case 2:
                                    menuIndex = 0;
                                    gameState = 47;
                                    break;
                                case 3:
                                    backgroundImage = renderBackground(5, false);
                                    gameState = 23;
                                    break;
                                case 4:
                                    backgroundImage = renderBackground(5, false);
                                    gameState = 24;
                                    menuIndex = 0;
                                    break;
                                // High scores: the current money is stored so the matching row can
                                // be highlighted.
                                case 5:
                                    nameEntryActive = false;
                                    moneySnapshot = money;
                                    gameState = 43;
                                    break;
                                case 6:
                                    if (confirmStatus == -1) {
                                        confirmYes = false;
                                        gameState = 40;
                                        confirmReturnState = 20;
                                    }
                                    break;
                                case 7:
                                    gameState = 62;
                                    break;
                                default:
                                    break;
                            }
                        }
                        keysPressed = 0;
                    }
                    break;
                }
            // Level select: eight buttons on a board. Cursor 1 opens the shop, 3 the challenge
            // summary, 7 the bought table, and the rest a stage intro.
            case 21:
                {
                    delayMillis = 2000L;
                    fonts[1].paletteIndex = 1;
                    fonts[0].paletteIndex = 1;
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    menuTick++;
                    // The stage cursor wraps between 0 and 7. Each position is tested against its
                    // bit in unlockBits.
                    if (stageCursor < 0) {
                        stageCursor = 7;
                    } else if (stageCursor > 7) {
                        stageCursor = 0;
                    }
                    drawLevelSelect(graphics, menuTick);
                    graphics.setColor(-16777216);
                    drawLevelLabel(graphics);
                    if ((keysPressed & 0x80810) != 0) {
                        // Confirm on a locked button does nothing.
                        if ((unlockBits & 1 << stageCursor) != 0) {
                            if (stageCursor == 1) {
                                itemSprite = itemSprites[0];
                                shopPreviewSprite = stageButtonSprites[7];
                                gameState = 37;
                                sfxEnabled = true;
                                menuReady = false;
                                backgroundImage = renderBackground(5, false);
                                break;
                            }
                            if (stageCursor == 7) {
                                menuIndex = 0;
                                purchaseFailed = false;
                                Level.customTable = true;
                                Level.originX = 0;
                                Level.originY = 0;
                                challengeMode = false;
                                challengeRun = false;
                                gameState = 13;
                                break;
                            }
                            if (stageCursor == 3) {
                                System.gc();
                                purchaseFailed = false;
                                prepareChallenge();
                                backgroundImage = renderBackground(5, false);
                                gameState = 45;
                                challengeSelected = true;
                                break;
                            }
                            playEffect(5, 1);
                            // Cursors 0, 2, 4, 5 and 6 give stages 0..4, so stageLevel is 0, 10,
                            // 20, 30 or 40.
                            int stageLevel = stageForCursor(stageCursor) * 10;
                            purchaseFailed = false;
                            backgroundImage = null;
                            challengeSelected = false;
                            challengeRun = false;
                            challengeMode = false;
                            Level.customTable = false;
                            gameState = 49;
                            // Level 40 costs 1000000 once unless bestLevel already reached it. Too
                            // little money shows strings[247] and returns to this screen.
                            if (stageLevel == 40 && bestLevel < 40) {
                                if (money < 1000000) {
                                    messageText = strings[247];
                                    returnState = 21;
                                    purchaseFailed = true;
                                    gameState = 38;
                                    break;
                                }
                                // Paid: a message, then the stage intro (returnState 49);
                                // lastStagePaid lets advanceStage go on into stage 4.
                                money -= (long) 1000000;
                                messageText = String.valueOf(String.valueOf(strings[173])).concat(" $1000000");
                                returnState = 49;
                                gameState = 38;
                                bestLevel = 40;
                                lastStagePaid = true;
                                purchaseFailed = false;
                            }
                        }
                        break;
                    }
                    // Mask 0x4405 (codes -1, -3, '4', '8') moves left and 0x110a (codes -2, -4,
                    // '2', '6') moves right; the cursor wraps at the top of the next frame.
                    if ((keysPressed & 0x4405) != 0) {
                        playEffect(2, 1);
                        stageCursor--;
                    }
                    if ((keysPressed & 0x110a) != 0) {
                        playEffect(2, 1);
                        stageCursor++;
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        gameState = 20;
                    }
                    break;
                }
            // Help pages 3 and 4 on the menu picture; stepping to 2 or 5 returns to the main menu.
            case 23:
                fonts[0].paletteIndex = 1;
                Sprite.graphics = graphics;
                Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                graphics.setColor(16384000);
                graphics.fillRect(0, 0, 10, 9);
                softKeyLeft = strings[126];
                softKeyLeft = strings[126];
                switch (menuIndex) {
                    case 3:
                        drawText(graphics, 1, 64, 18, strings[7], 2);
                        drawTextBlock(graphics, 210, 30, 10);
                        drawTextBlock(graphics, 226, 65, 10);
                        softKeyRight = strings[132];
                        break;
                    case 4:
                        drawTextBlock(graphics, 227, 30, 10);
                        softKeyRight = strings[209];
                        break;
                    default:
                        break;
                }
                if (keysPressed != 0) {
                    // Mask 0x100505 (back and the up or left codes) turns back a page, and 0x8500a
                    // turns forward.
                    if ((keysPressed & 0x100505) != 0) {
                        menuIndex--;
                    } else if ((keysPressed & 0x8500a) != 0) {
                        menuIndex++;
                    }
                    if (menuIndex == 2 || menuIndex == 5) {
                        menuIndex = 0;
                        gameState = 20;
                        keysPressed = 0;
                    }
                    keysPressed = 0;
                }
                break;
            // About pages 0..4; stepping to -1 or 5 returns to the menu.
            case 24:
                Sprite.graphics = graphics;
                softKeyLeft = strings[126];
                fonts[0].paletteIndex = 1;
                fonts[1].paletteIndex = 0;
                if (menuIndex < 4) {
                    softKeyRight = strings[132];
                } else {
                    softKeyRight = strings[209];
                }
                Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 10, 9);
                switch (menuIndex) {
                    case 0:
                        drawText(graphics, 1, 64, 33, strings[133], 2);
                        drawText(graphics, 0, 64, 48, strings[134], 2);
                        drawText(graphics, 0, 64, 58, strings[135], 2);
                        drawText(graphics, 1, 64, 83, strings[136], 2);
                        // The version comes from the MIDlet-Version attribute of the application's
                        // descriptor or manifest.
                        drawText(graphics, 0, 64, 93,
                                strings[137]
                                + " " + cMIDlet.instance.getAppProperty("MIDlet-Version"), 2);
                        drawText(graphics, 0, 64, 108, strings[138], 2);
                        break;
                    case 1:
                        drawText(graphics, 1, 64, 46, strings[139], 2);
                        drawText(graphics, 0, 64, 61, strings[143], 2);
                        drawText(graphics, 0, 64, 71, strings[140], 2);
                        drawText(graphics, 0, 64, 81, strings[141], 2);
                        drawText(graphics, 0, 64, 91, strings[142], 2);
                        break;
                    case 2:
                        drawText(graphics, 1, 64, 33, strings[153], 2);
                        drawText(graphics, 0, 64, 48, strings[154], 2);
                        drawText(graphics, 1, 64, 68, strings[144], 2);
                        drawText(graphics, 0, 64, 83, strings[211], 2);
                        drawText(graphics, 0, 64, 93, strings[145], 2);
                        drawText(graphics, 0, 64, 103, strings[212], 2);
                        break;
                    case 3:
                        drawText(graphics, 1, 64, 25, strings[146], 2);
                        drawText(graphics, 0, 64, 35, strings[147], 2);
                        drawText(graphics, 1, 64, 50, strings[148], 2);
                        drawText(graphics, 0, 64, 60, strings[149], 2);
                        drawText(graphics, 1, 64, 75, strings[213], 2);
                        drawText(graphics, 0, 64, 85, strings[214], 2);
                        drawText(graphics, 1, 64, 100, strings[150], 2);
                        drawText(graphics, 0, 64, 110, strings[151], 2);
                        drawText(graphics, 0, 64, 120, strings[152], 2);
                        break;
                    case 4:
                        drawText(graphics, 1, 64, 28, strings[230], 2);
                        drawText(graphics, 0, 64, 43, strings[231], 2);
                        drawText(graphics, 1, 64, 58, strings[232], 2);
                        drawText(graphics, 0, 64, 73, strings[233], 2);
                        drawText(graphics, 1, 64, 88, strings[215], 2);
                        drawText(graphics, 0, 64, 103, strings[234], 2);
                        drawText(graphics, 0, 64, 113, strings[235], 2);
                        drawText(graphics, 0, 64, 123, strings[236], 2);
                        break;
                    default:
                        break;
                }
                if (keysPressed != 0) {
                    if ((keysPressed & 0x100505) != 0) {
                        menuIndex--;
                    } else if ((keysPressed & 0x8500a) != 0) {
                        menuIndex++;
                    }
                    if (menuIndex != 5 && menuIndex != -1) {
                        break;
                    }
                    menuIndex = 0;
                    gameState = 20;
                    keysPressed = 0;
                }
                break;
            // Story dialog over the level. The test below skips dialogs for levels already passed
            // in the newest open stage and for older stages, unless a pending dialog or a
            // group-start level forces it.
            case 33:
                {
                    int stageGroup = currentLevel / 10;
                    // Highest stage 0..4 whose level-select bit is set, found through
                    // cursorForStage.
                    int highestStage = 0;
                    for (int stage = 0; stage < 5; stage++) {
                        int bit = cursorForStage(stage);
                        if ((unlockBits & 1 << bit) != 0) {
                            highestStage = stage;
                        }
                    }
                    // Example: with stage 2 the highest open, level 12 (group 1) and bestLevel 25,
                    // the middle test fails, so unless 12 % 7 == 0 or a dialog is pending the
                    // dialog is skipped.
                    if (dialogPending && !Level.customTable || (highestStage <= stageGroup || bestLevel == currentLevel) && (highestStage != stageGroup || bestLevel <= currentLevel) && !Level.customTable
                            || currentLevel % 7 == 0 && !Level.customTable) {
                        levelScreen.draw(graphics, true);
                        if (dialogReturnState == 5) {
                            drawHud(graphics, false);
                        }
                        softKeyLeft = strings[172];
                        softKeyRight = strings[239];
                        // A '*' in the first line splits it into two shown lines and raises the
                        // count by one, up to 2.
                        int starIndex = dialogLines[dialogLine].indexOf("*");
                        if (starIndex > 0) {
                            dialogLineCount++;
                            dialogLines[1] = new String(dialogLines[0].substring(starIndex + 1, dialogLines[0].length()));
                            dialogLines[0] = new String(dialogLines[0].substring(0, starIndex));
                        }
                        if (dialogLineCount > 2) {
                            dialogLineCount = 2;
                        }
                        drawDialog(graphics);
                        int skip = 0;
                        // Back (code -6), after the 10-frame guard, jumps to the last line and
                        // closes.
                        if (animFrame >= 10 && (keysPressed & 0x100000) != 0) {
                            dialogLine = dialogLineCount - 1;
                            skip = 1;
                        }
                        // Confirm after the 10-frame guard moves to the next line; the guard
                        // counts from openDialog's reset of animFrame.
                        if (animFrame >= 10 && (keysPressed & 0x80810) != 0 || skip != 0) {
                            dialogLine++;
                            if (dialogLine == dialogLineCount) {
                                dialogsSeen++;
                                dialogTrigger = false;
                                dialogActive = false;
                                // Finishing a dialog in the newest stage records the level as
                                // reached and saves.
                                if (highestStage == stageGroup && currentLevel > bestLevel) {
                                    bestLevel = currentLevel;
                                    saveProgress();
                                }
                                if (dialogPending) {
                                    dialogPending = false;
                                }
                                gameState = dialogReturnState;
                                if (gameState == 5) {
                                    needsRedraw = true;
                                }
                                // The challenge stage 2 dialog charges 250000, or all the money if
                                // less, through a message box.
                                if (challengeMode && currentStage == 2) {
                                    gameState = 38;
                                    int cost = 250000;
                                    if (money >= cost) {
                                        messageText = strings[173]
                                                + " $" + cost + " !";
                                        money -= cost;
                                    } else {
                                        messageText = strings[173]
                                                + " $" + money + " !";
                                        money = 0L;
                                    }
                                    returnState = dialogReturnState;
                                }
                                dialogReturnState = 5;
                            }
                        }
                        animFrame++;
                        break;
                    }
                    // Skipped dialog: back at once and counted as seen, so state 5 does not open
                    // it again.
                    gameState = dialogReturnState;
                    dialogActive = false;
                    dialogReturnState = 5;
                    dialogLine += 2;
                    dialogsSeen++;
                    if (gameState == 5) {
                        needsRedraw = true;
                    }
                    return;
                }
            // Intro text screen; confirm or back returns to the main menu.
            case 34:
                softKeyRight = strings[132];
                softKeyLeft = strings[126];
                drawIntro();
                if ((keysPressed & 0x80810) != 0) {
                    gameState = 20;
                }
                if ((keysPressed & 0x100000) != 0) {
                    gameState = 20;
                    menuIndex = 0;
                }
                break;
            // Shop entry: the first item sprite and a new name cache for rows 0..51, then the shop
            // itself.
            case 37:
                itemSprite = itemSprites[0];
                gameState = 39;
                itemNames = new String[52];
                break;
            // Message box; codes -6, -5, '5' or -7 (mask 0x180810) go to returnState.
            case 38:
                softKeyLeft = "";
                softKeyRight = strings[132];
                drawMessageBox(messageText);
                if ((keysPressed & 0x180810) != 0) {
                    gameState = returnState;
                }
                break;
            // Shop: row 0 buys a life, row 1 the bonus table, and rows 2..51 the 50 items, ten per
            // stage.
            case 39:
                {
                    Sprite.graphics = graphics;
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    drawLivesAndMoney();
                    fonts[1].paletteIndex = 1;
                    fonts[0].paletteIndex = 1;
                    drawText(graphics, 1, 64, 16, strings[42], 2);
                    if (shopIndex != 0) {
                        drawArrow(graphics, 60, 30, 1, 16711935);
                    }
                    if (shopIndex != 51) {
                        drawArrow(graphics, 60, 76, 2, 16711935);
                    }
                    int firstRow;
                    int lastRow;
                    // Three visible rows: index 0 shows rows 0..2 with the cursor on top, 51 shows
                    // rows 49..51 with it at the bottom, and any other index keeps it in the
                    // middle.
                    if (shopIndex >= 1 && shopIndex <= 50) {
                        firstRow = shopIndex - 1;
                        lastRow = shopIndex + 1;
                        shopCursorRow = 1;
                    } else if (shopIndex < 1) {
                        firstRow = 0;
                        lastRow = 2;
                        shopCursorRow = shopIndex;
                    } else {
                        firstRow = 49;
                        lastRow = 51;
                        shopCursorRow = shopIndex - 49;
                    }
                    int row = 0;
                    for (int entry = firstRow; entry <= lastRow; entry++) {
                        if (entry == 0) {
                            itemNames[0] = strings[163];
                        } else if (entry == 1) {
                            itemNames[entry] = strings[165];
                        } else if (itemNames[entry] == null) {
                            itemNames[entry] = getItemName(entry - 2);
                        }
                        if (shopIndex == entry) {
                            drawText(graphics, 1, 64, 34 + row * 12 + 4, itemNames[entry], 2);
                        } else {
                            drawText(graphics, 0, 64, 36 + row * 12 + 4, itemNames[entry], 2);
                        }
                        row++;
                    }
                    blinkCounter += 1L;
                    // The cursor outline turns white every fifth frame.
                    if (blinkCounter % 5 == 0) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16724471);
                    }
                    graphics.drawRect(9, 32 + shopCursorRow * 12 + 4, 109, 13);
                    // Stage sprite for the item. Rows 0 and 1 give (0 - 2) / 10 and (1 - 2) / 10,
                    // both 0 in Java, so itemSprites[0].
                    if ((shopIndex - 2) / 10 >= 0) {
                        itemSprite = itemSprites[(shopIndex - 2) / 10];
                    }
                    drawFrame(graphics, 15, 89, 30, 30);
                    itemSprite.currentFrame = (shopIndex - 2) % 10;
                    Sprite previewSprite;
                    int previewFrame;
                    if (shopIndex == 0) {
                        previewSprite = lifeSprite;
                        previewFrame = 0;
                    } else if (shopIndex == 1) {
                        previewSprite = shopPreviewSprite;
                        previewFrame = 0;
                    } else {
                        previewSprite = itemSprite;
                        previewFrame = (shopIndex - 2) % 10;
                    }
                    // frameTable[f * 4] and frameTable[f * 4 + 1] are halved to centre the frame
                    // around (30, 104).
                    previewSprite.paintFrame(previewFrame, 30 - previewSprite.frameTable[previewFrame * 4] / 2,
                            100 - previewSprite.frameTable[previewFrame * 4 + 1] / 2 + 4, 0);
                    // Items cost 1500 per row past row 1: row 2 costs 1500, row 12 costs 16500 and
                    // row 51 costs 75000.
                    int price = 1500 * (shopIndex - 2 + 1);
                    if (shopIndex == 0) {
                        price = 10000;
                    } else if (shopIndex == 1) {
                        price = 1500000;
                    }
                    drawText(graphics, 0, 85, 96, strings[174], 2);
                    drawText(graphics, 1, 85, 104, "$" + price + " ", 2);
                    int stageBitIndex = -1;
                    if (shopIndex > 1) {
                        // The item's stage must be open: row 25 is item 23 of stage 2, whose bit
                        // is cursorForStage(2) = 4.
                        stageBitIndex = cursorForStage((shopIndex - 2) / 10);
                        if ((unlockBits & 1 << stageBitIndex) == 0) {
                            drawText(graphics, 1, 64, 140, strings[175], 2);
                        } else if (itemOwned[shopIndex - 2]) {
                            drawText(graphics, 1, 64, 140, strings[176], 2);
                        } else {
                            drawText(graphics, 1, 64, 140, strings[177], 2);
                        }
                    }
                    // Mask 0x101 (codes -1, '2') moves up and 0x4002 (codes -2, '8') moves down,
                    // both wrapping.
                    if ((keysPressed & 0x101) != 0) {
                        if (shopIndex > 0) {
                            shopIndex--;
                        } else {
                            shopIndex = 51;
                        }
                    }
                    if ((keysPressed & 0x4002) != 0) {
                        if (shopIndex < 51) {
                            shopIndex++;
                        } else {
                            shopIndex = 0;
                        }
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        gameState = 21;
                        itemSprite = null;
                        keysPressed = 0;
                    }
                    chapterIndex = (shopIndex - 2) / 10;
                    // The shop confirmation comes back through this line. State 40 sets
                    // confirmStatus to 0 and returns here, so the branch below runs again without
                    // a key press. On that pass it reads confirmYes; confirmStatus -1 means the
                    // player hasn't confirmed yet.
                    if ((keysPressed & 0x80810) == 0 && confirmStatus == -1) {
                        break;
                    }
                    if (shopIndex == 0) {
                        // A life is refused at 99 and needs more than $10000, not exactly that.
                        if (lives >= 99) {
                            messageText = strings[169];
                            returnState = 39;
                            gameState = 38;
                            break;
                        }
                        if (money > 10000) {
                            money -= (long) 10000;
                            lives++;
                            playEffect(5, 0);
                            messageText = strings[167];
                            // Returning through state 37 rebuilds the name cache before the shop
                            // draws again.
                            returnState = 37;
                            gameState = 38;
                            saveProgress();
                            break;
                        }
                        messageText = String.valueOf(String.valueOf(strings[168])).concat("!");
                        returnState = 39;
                        gameState = 38;
                        break;
                    }
                    if (shopIndex == 1) {
                        // Bonus table: needs more than $1500000 and a yes in the confirm box. Bit
                        // 7 (0x80) then opens cursor 7 on level select.
                        if (money > 1500000) {
                            if (!bonusUnlocked) {
                                if (confirmStatus == -1) {
                                    confirmYes = false;
                                    gameState = 40;
                                    confirmReturnState = 39;
                                    break;
                                }
                                confirmStatus = -1;
                                if (confirmYes) {
                                    bonusUnlocked = true;
                                    money -= (long) 1500000;
                                    playEffect(5, 0);
                                    messageText = strings[170];
                                    returnState = 39;
                                    gameState = 38;
                                    unlockBits |= 0x80;
                                    saveProgress();
                                }
                                break;
                            }
                            messageText = strings[171];
                            returnState = 39;
                            gameState = 38;
                            break;
                        }
                        messageText = String.valueOf(String.valueOf(strings[168])).concat("!");
                        returnState = 39;
                        gameState = 38;
                        break;
                    }
                    if ((unlockBits & 1 << stageBitIndex) != 0) {
                        if (money >= price) {
                            // An owned item only shows a message.
                            if (itemOwned[shopIndex - 2]) {
                                messageText = strings[178];
                                returnState = 39;
                                gameState = 38;
                                break;
                            }
                            // First pass: open the yes/no box with confirmReturnState 39 and stop.
                            // Second pass, after the box sets confirmStatus to 0: reset
                            // confirmStatus to -1 and act on confirmYes. Buying also needs a fresh
                            // key press.
                            if (confirmStatus == -1) {
                                confirmYes = true;
                                gameState = 40;
                                confirmReturnState = 39;
                                break;
                            }
                            confirmStatus = -1;
                            if (confirmYes) {
                                itemOwned[shopIndex - 2] = true;
                                money -= (long) price;
                                messageText = String.valueOf(String.valueOf(getItemName(shopIndex - 2)))
                                        .concat(String.valueOf(String.valueOf(strings[180])));
                                playEffect(5, 0);
                                returnState = 39;
                                gameState = 38;
                                // Owning all ten items of a stage shows its set dialog once,
                                // guarded by setCompleted; stage 4 gets a message box instead.
                                boolean allOwned = true;
                                for (int item = 0; item < 10; item++) {
                                    allOwned &= itemOwned[item + chapterIndex * 10];
                                }
                                if (allOwned && !setCompleted[chapterIndex]) {
                                    if (chapterIndex != 4) {
                                        openDialog(2);
                                        dialogPending = true;
                                        gameState = 41;
                                        dialogLines[0] = strings[86 + chapterIndex * 2];
                                        dialogLines[1] = strings[86 + chapterIndex * 2 + 1];
                                        setCompleted[chapterIndex] = true;
                                        // The set dialog borrows currentStage for its portrait;
                                        // state 41 restores it from previousStage.
                                        previousStage = currentStage;
                                        currentStage = chapterIndex;
                                    } else {
                                        messageText = strings[86 + chapterIndex * 2];
                                        returnState = 39;
                                        gameState = 38;
                                        setCompleted[chapterIndex] = true;
                                    }
                                }
                                saveProgress();
                            }
                            break;
                        }
                        // Too little money shows the short-of-money text, or the owned text when
                        // the item is already owned.
                        messageText = String.valueOf(String.valueOf(strings[168])).concat("!");
                        if (itemOwned[shopIndex - 2]) {
                            messageText = strings[178];
                        }
                        returnState = 39;
                        gameState = 38;
                        break;
                    }
                    // The item belongs to a locked stage.
                    messageText = strings[181];
                    returnState = 39;
                    gameState = 38;
                    break;
                }
            // Yes/no box. confirmReturnState chooses the text and the outcome: from 20 and 7 a yes
            // quits, from 47 and 49 a yes resets progress through state 52, and the shop gets its
            // answer through confirmStatus.
            case 40:
                {
                    softKeyRight = strings[131];
                    softKeyLeft = "";
                    drawFrame(graphics, 14, 34, 100, 50);
                    fonts[1].paletteIndex = 2;
                    fonts[0].paletteIndex = 1;
                    int shift = 0;
                    // From options (47) the text takes two more lines split at '*', so the answers
                    // sit 7 px lower.
                    if (confirmReturnState == 47) {
                        drawText(Sprite.graphics, 0, 64, 40, strings[157] + " ?", 2);
                        int starIndex = strings[237].indexOf("*");
                        drawText(Sprite.graphics, 0, 64, 50, strings[237].substring(0, starIndex), 2);
                        drawText(Sprite.graphics, 0, 64, 60, strings[237].substring(starIndex + 1, strings[237].length()), 2);
                        shift = 7;
                    } else if (confirmReturnState == 20 || confirmReturnState == 7) {
                        drawText(Sprite.graphics, 0, 64, 40, strings[157], 2);
                        drawText(Sprite.graphics, 0, 64, 50, strings[216], 2);
                    } else if (confirmReturnState == 49) {
                        drawText(Sprite.graphics, 0, 64, 40, "Your save will be lost.", 2);
                        drawText(Sprite.graphics, 0, 64, 50, strings[157] + " ?", 2);
                    } else {
                        drawText(Sprite.graphics, 0, 64, 40, strings[157] + " ?", 2);
                    }
                    // The selected answer is drawn in font 1 and 2 px higher.
                    if (confirmYes) {
                        drawText(graphics, 1, 41, 67 + shift - 2, strings[158], 0);
                    } else {
                        drawText(graphics, 0, 41, 67 + shift, strings[158], 0);
                    }
                    if (!confirmYes) {
                        drawText(graphics, 1, 87, 67 + shift - 2, strings[159], 1);
                    } else {
                        drawText(graphics, 0, 87, 67 + shift, strings[159], 1);
                    }
                    // Codes -3, -4, '4' and '6' (mask 0x140c) switch the answer.
                    if ((keysPressed & 0x140c) != 0) {
                        confirmYes = !confirmYes;
                        playEffect(2, 1);
                    }
                    if ((keysPressed & 0x80810) != 0) {
                        playEffect(5, 1);
                        if (confirmReturnState == 20 || confirmReturnState == 7 || confirmReturnState == 47 || confirmReturnState == 49) {
                            System.out.println(" + oldConfirmState = " + confirmReturnState);
                            if (confirmYes) {
                                // A yes from 20 or 7 sets -1, which ends run's loop and destroys
                                // the MIDlet.
                                if (confirmReturnState == 47 || confirmReturnState == 49) {
                                    gameState = 52;
                                } else {
                                    gameState = -1;
                                }
                            } else {
                                // A no goes back: to the menu from 20 or 49, to the pause menu
                                // from 7, and to options from 47.
                                if (confirmReturnState == 20 || confirmReturnState == 49) {
                                    gameState = 20;
                                    menuIndex = 0;
                                } else {
                                    gameState = 7;
                                }
                                if (confirmReturnState == 47) {
                                    gameState = confirmReturnState;
                                }
                            }
                        } else {
                            // Every other caller goes back with confirmStatus 0, which tells the
                            // shop the choice has been made.
                            gameState = confirmReturnState;
                        }
                        confirmStatus = 0;
                    }
                    break;
                }
            // Set dialog over the shop picture; the shop resumes when the last line is confirmed.
            case 41:
                {
                    softKeyLeft = strings[172];
                    softKeyRight = strings[239];
                    Sprite.graphics = graphics;
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    drawDialog(graphics);
                    int skip = 0;
                    if (animFrame >= 10 && (keysPressed & 0x100000) != 0) {
                        dialogLine = dialogLineCount - 1;
                        skip = 1;
                    }
                    if (animFrame >= 10 && (keysPressed & 0x80810) != 0 || skip != 0) {
                        dialogLine++;
                        if (dialogLine == dialogLineCount) {
                            dialogsSeen++;
                            gameState = 39;
                            resultCounter = 0;
                            // The chapter dialog ends: back to the shop with the player's stage
                            // restored (the shop moved currentStage to the chapter for the dialog).
                            currentStage = previousStage;
                        }
                    }
                    animFrame++;
                    break;
                }
            // Challenge check after a normal clear. A failed or absent challenge goes to the
            // results; a passed one shows its card and pays the reward on confirm.
            case 42:
                footerText = null;
                levelScreen.draw(graphics, true);
                drawHud(graphics, false);
                softKeyRight = strings[132];
                if (challengeActive) {
                    switch (challengeIndex) {
                        case 0:
                            if (ballLostThisLevel) {
                                challengeReward = 0;
                            }
                            break;
                        case 1:
                            // Challenge 1 needs at least 120 s left.
                            if ((int) timeLeft / 1000 < 120) {
                                challengeReward = 0;
                            }
                            break;
                        case 2:
                            if (powerUpCount != 0) {
                                challengeReward = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (challengeReward == 0) {
                        gameState = 14;
                        break;
                    }
                    drawFrame(graphics, 15, 35, 98, 58);
                    fonts[1].paletteIndex = 0;
                    fonts[0].paletteIndex = 0;
                    System.out.println("___________challenge complete");
                    drawText(graphics, 1, 64, 38, strings[120], 2);
                    String challengeText = challengeTexts[challengeIndex];
                    int starIndex = challengeText.indexOf("*");
                    if (starIndex != -1) {
                        drawText(graphics, 0, 64, 53, challengeText.substring(0, starIndex), 2);
                    }
                    drawText(graphics, 0, 64, 61, challengeText.substring(starIndex + 1, challengeText.length()), 2);
                    drawText(graphics, 1, 64, 73, strings[190], 2);
                    drawText(graphics, 1, 64, 83, "$" + challengeReward, 2);
                    if ((keysPressed & 0x80810) != 0) {
                        gameState = 14;
                        System.gc();
                        // startMillis 0 makes state 14 pay out the remaining time at once.
                        startMillis = 0L;
                        levelEndMode = 0;
                        money += challengeReward;
                    }
                    break;
                }
                // No challenge: results, with the 3 s and 7 s payout windows counted from now.
                gameState = 14;
                levelEndMode = 0;
                startMillis = System.currentTimeMillis();
                break;
            // High scores; back returns to the main menu.
            case 43:
                drawHighScores();
                softKeyLeft = strings[126];
                softKeyRight = "";
                if ((keysPressed & 0x100000) != 0) {
                    gameState = 20;
                    menuIndex = 0;
                }
                break;
            // Story screen, shown once per save: storyShown is saved, so later visits go straight
            // to level select.
            case 44:
                softKeyLeft = "";
                softKeyRight = strings[132];
                if (!storyShown) {
                    drawStoryIntro();
                }
                // The story screen is shown once. After that storyShown makes this state go
                // straight to stage select.
                if ((keysPressed & 0x80810) == 0 && !storyShown) {
                    break;
                }
                storyShown = true;
                saveProgress();
                gameState = 21;
                itemSprite = null;
                storyShown = true;
                gameState = 21;
                saveProgress();
                gameState = 21;
                break;
            // Options: sound and vibration, each with its on or off word; leaving saves both.
            case 47:
                {
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    confirmStatus = -1;
                    menuItems[0] = strings[116];
                    menuItems[1] = strings[206];
                    backgroundSprite.paintFrame(0, 0, 0, 0);
                    drawArrow(graphics, 84, 84, 1, 16711935);
                    drawArrow(graphics, 84, 126, 2, 16711935);
                    // Draws the entry before the cursor and the cursor entry, wrapping: cursor 0
                    // shows entry 1, then entry 0.
                    for (int offset = -1; offset < 1; offset++) {
                        String optionState = "";
                        int itemIndex = menuIndex + offset;
                        if (itemIndex < 0) {
                            itemIndex = 1;
                        } else if (itemIndex >= 2) {
                            itemIndex = 0;
                        }
                        if (itemIndex == 0) {
                            optionState = soundOn ? strings[5] : strings[6];
                        }
                        if (itemIndex == 1) {
                            optionState = vibrationOn ? strings[5] : strings[6];
                        }
                        if (offset == 0) {
                            fonts[1].paletteIndex = 1;
                        } else {
                            fonts[1].paletteIndex = 0;
                        }
                        drawText(graphics, 1, 88, 94 + 16 * (offset + 1),
                                menuItems[itemIndex] + optionState, 2);
                    }
                    // Back restores the two main-menu labels this state overwrote.
                    if ((keysPressed & 0x100000) != 0) {
                        gameState = 20;
                        menuItems[0] = strings[1];
                        menuItems[1] = strings[2];
                        saveProgress();
                        menuIndex = 0;
                    }
                    if ((keysPressed & 0x4002) != 0) {
                        playEffect(2, 1);
                        if (menuIndex < 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }
                    if ((keysPressed & 0x101) != 0) {
                        playEffect(2, 1);
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 1;
                        }
                    }
                    // Confirm toggles the chosen entry; turning sound off stops the current track.
                    if ((keysPressed & 0x80810) != 0) {
                        switch (menuIndex) {
                            case 0:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopTrack(currentTrack);
                                }
                                break;
                            case 1:
                                vibrationOn = !vibrationOn;
                                break;
                            case 2:
                                if (confirmStatus == -1) {
                                    confirmYes = false;
                                    softKeyLeft = "";
                                    gameState = 40;
                                    confirmReturnState = 47;
                                }
                                break;
                            default:
                                break;
                        }
                        playEffect(2, 1);
                    }
                    break;
                }
            // Stage intro: portrait, title, three lines of text and two labels; confirm starts
            // level stage * 10 through the loading state.
            case 49:
                {
                    int stage = stageForCursor(stageCursor);
                    softKeyLeft = strings[126];
                    softKeyRight = strings[132];
                    // The picture is drawn once and kept until backgroundImage is cleared.
                    if (backgroundImage == null) {
                        backgroundImage = renderBackground(stage, false);
                    }
                    Sprite.graphics = graphics;
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    // stage indexes levelColors, stagePortraits and the string tables, so
                    // stageForCursor must return 0..4 here.
                    stagePortraits[stage].paintFrame(0, 83, 80, 0);
                    // Text starts 20 px above the space the portrait takes: a portrait 30 px wide
                    // gives 101 - 30 - 20 = 51.
                    int textTop = 101 - stagePortraits[stage].getWidth() - 20;
                    graphics.setColor(levelColors[stage]);
                    fonts[1].paletteIndex = 1;
                    drawText(graphics, 1, 12, textTop - 5, strings[25 + cursorForStage(stage)], 0);
                    fonts[0].paletteIndex = 1;
                    drawText(graphics, 0, 12, textTop + 10, strings[263 + stage * 3], 0);
                    drawText(graphics, 0, 12, textTop + 10 + 10, strings[263 + stage * 3 + 1], 0);
                    drawText(graphics, 0, 12, textTop + 20 + 10, strings[263 + stage * 3 + 2], 0);
                    drawText(graphics, 0, 75, 115, strings[280], 1);
                    drawText(graphics, 0, 75, 125, strings[281 + stage], 1);
                    if ((keysPressed & 0x80810) != 0) {
                        currentStage = stageForCursor(stageCursor);
                        challengeSelected = false;
                        menuIndex = 0;
                        challengeRun = false;
                        challengeMode = false;
                        Level.customTable = false;
                        // For example, stage 2 starts at level 20.
                        currentLevel = currentStage * 10;
                        gameState = 13;
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        gameState = 20;
                    }
                    break;
                }
            // Level end in four phases keyed on startMillis: below 1000 the leftover bricks burst
            // one per frame, then for 4 s a message with sparks, then the paddle slides off, then
            // routing by levelEndMode.
            case 50:
                if (startMillis < 1000) {
                    // clear the remaining bricks one by one, bottom row first
                    int noBrickFound = 1;
                    // Scans rows bottom-up and clears the first non-empty cell it finds with a
                    // debris burst; when none is left the clock is stamped.
                    for (int row = Level.rows - 1; row >= 0; row--) {
                        if (noBrickFound != 0) {
                            for (int column = 0; column < Level.columns; column++) {
                                if (levelScreen.cells[column][row] != 0) {
                                    noBrickFound = 0;
                                    Level.dirty = true;
                                    levelScreen.cells[column][row] = 0;
                                    Animation particle = new Animation(debrisSprites[0]);
                                    // Cells are 10x5 px from the table origin; +2304 and +3840 put
                                    // the burst 9 px right and 15 px down from the cell's corner.
                                    particle.setPosition((column + Level.originX) * 2560 + 2304, (row + Level.originY) * 1280 + 3840);
                                    addParticle(particle);
                                    break;
                                }
                            }
                        }
                    }
                    if (noBrickFound != 0) {
                        startMillis = System.currentTimeMillis();
                    }
                    levelScreen.draw(graphics, true);
                    paddle.draw(graphics, false);
                } else if (System.currentTimeMillis() - startMillis < 4000) {
                    levelScreen.draw(graphics, true);
                    switch (levelEndMode) {
                        case 0:
                            drawText(graphics, 1, 64, 60, strings[290], 2);
                            drawText(graphics, 1, 64, 70, strings[121], 2);
                            break;
                        case 1:
                            drawText(graphics, 1, 64, 64, strings[194], 2);
                            break;
                        // Mode 2 goes straight to the credits.
                        case 2:
                            gameState = 54;
                            startMillis = System.currentTimeMillis();
                            break;
                        default:
                            break;
                    }
                    // Adds 1 ms per frame, and its parity alternates debris and spark particles.
                    startMillis += 1L;
                    Animation particle;
                    if (startMillis % 2 == 0) {
                        particle = new Animation(debrisSprites[0]);
                    } else {
                        particle = new Animation(Level.sparkSprite);
                        particle.frameDelay = 0;
                        particle.setSequence(4);
                    }
                    // A random spot 15..112 px across and 15..127 px down.
                    particle.setPosition(3840 + Math.abs(random.nextInt() % 98) * 256, 3840 + Math.abs(random.nextInt() % 113) * 256);
                    addParticle(particle);
                    paddle.velocity = 0;
                    paddle.draw(graphics, false);
                } else if (paddle.x >= 2304 && paddle.x <= 30464) {
                    // slide the paddle off the table
                    levelScreen.draw(graphics, true);
                    // Paddle width in fixed point for the slide; the clip keeps drawing inside x
                    // 9..118.
                    int paddleWidth = paddleSizes[paddle.size] << 8;
                    graphics.setClip(9, 0, 110, 160);
                    startMillis += 1L;
                    if (startMillis < 4) {
                        paddle.move(!exitToRight);
                        if (exitToRight) {
                            paddle.x -= 1536;
                            if (paddle.x - paddleWidth > 2304) {
                                paddle.x = 2304 + paddleWidth;
                                paddle.velocity = 0;
                            }
                        } else {
                            paddle.x += 1536;
                            if (paddle.x + paddleWidth < 30464) {
                                paddle.x = 30464 - paddleWidth;
                                paddle.velocity = 0;
                            }
                        }
                    } else if (startMillis < 10) {
                        paddle.move(true);
                    } else {
                        // Slides 24 px (6144) per frame toward the exit side until the paddle
                        // leaves the 9..119-px span.
                        paddle.move(exitToRight);
                        if (!exitToRight) {
                            paddle.x -= 6144;
                        } else {
                            paddle.x += 6144;
                        }
                    }
                    paddle.draw(graphics, false);
                } else {
                    graphics.setClip(0, 0, 128, 160);
                    // Routing: mode 0 goes to the challenge check (42), 1 to the boss-beaten
                    // screen (27), 2 to the menu.
                    switch (levelEndMode) {
                        case 0:
                            gameState = 42;
                            break;
                        case 1:
                            gameState = 27;
                            break;
                        case 2:
                            gameState = 20;
                            break;
                        default:
                            break;
                    }
                    startMillis = System.currentTimeMillis();
                }
                // Particles and the end text are drawn on top in every phase.
                updateParticles();
                switch (levelEndMode) {
                    case 0:
                        drawText(graphics, 1, 64, 60, strings[290], 2);
                        drawText(graphics, 1, 64, 70, strings[121], 2);
                        break;
                    case 1:
                        drawText(graphics, 1, 64, 64, strings[194], 2);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 128, 160);
                drawHud(graphics, false);
                break;
            // The paddle sinks half a pixel per frame with debris until y 130 px (33280).
            case 51:
                softKeyRight = "";
                softKeyLeft = "";
                levelScreen.draw(graphics, true);
                drawHud(graphics, false);
                if (paddle.y < 33280) {
                    Animation particle = new Animation(debrisSprites[0]);
                    // Debris from 14 px left to 6 px right of the paddle centre and within 4 px up
                    // or down.
                    particle.setPosition(paddle.x - 1024 + random.nextInt() % 2560, paddle.y + random.nextInt() % 1024);
                    addParticle(particle);
                    updateParticles();
                    paddle.y += 128;
                    break;
                }
                gameState = 5;
                // Game over once no lives are left (a save taken in the game-over box holds 0), which
                // also records the high score. Otherwise play resumes.
                if (lives <= 0) {
                    // No lives left: the game-over box with the cursor on Yes, and the score is
                    // recorded.
                    playEffect(4, 1);
                    menuIndex = 0;
                    gameState = 8;
                    recordHighScore();
                }
                idleTicks = 0;
                break;
            // After a confirmed reset: fresh progress is saved, the challenge flags are cleared,
            // and play returns to the caller's state.
            case 52:
                resetProgress();
                saveProgress();
                stageCursor = 0;
                gameState = confirmReturnState;
                prepareChallenge();
                System.gc();
                break;
            // Loading bar at 90, then the next level through startNextLevel.
            case 53:
                drawLoading(graphics, 90);
                System.gc();
                startNextLevel();
                break;
            // Credits after a run; confirm is ignored for the first 1.5 s.
            case 54:
                {
                    fonts[1].paletteIndex = 1;
                    fonts[1].getWidth();
                    levelScreen.draw(graphics, true);
                    drawHud(graphics, false);
                    softKeyRight = strings[132];
                    drawCredits(graphics, 10, 25, 108, 109);
                    if (System.currentTimeMillis() - startMillis > 1500 && (keysPressed & 0x80810) != 0) {
                        gameState = 20;
                        saveProgress();
                    }
                    break;
                }
            case 1001:
                drawLoading(graphics, 0);
                menuIndex = 0;
                gameState = 1002;
                break;
            // Boot loading, one step per frame with the bar: 0 arrays and sound, 1 sprite packs, 2
            // saved progress (step 3 is skipped), 4 menu pack, 5 strings and labels, 6 on to the
            // sound prompt.
            case 1002:
                overlayGraphics.setColor(12593);
                switch (menuIndex) {
                    case 0:
                        // The slot arrays are created only when missing.
                        if (Paddle.slotValues == null) {
                            Paddle.slotValues = new int[4];
                            Paddle.slotTypes = new int[4];
                            Paddle.slotFrames = new int[4];
                            Paddle.slotTimers = new int[4];
                        }
                        if (highScores == null) {
                            highScores = new long[10];
                            levelLocked = new boolean[23];
                            itemOwned = new boolean[50];
                            giftShown = new boolean[5];
                            setCompleted = new boolean[5];
                        }
                        initSound();
                        menuIndex++;
                        drawLoading(graphics, 20);
                        break stateSwitch;
                    case 1:
                        loadSprites();
                        menuIndex++;
                        drawLoading(graphics, 40);
                        break stateSwitch;
                    case 2:
                        loadRecords();
                        // Items are cleared before restoreProgress, so without a save none are
                        // owned.
                        for (int item = 0; item < 50; item++) {
                            itemOwned[item] = false;
                        }
                        // Cursors 0 and 1 start open; restoreProgress ORs the saved bits on top.
                        unlockBits |= 1;
                        unlockBits |= 2;
                        restoreProgress();
                        eventColumns = 4;
                        eventRows = 4;
                        eventDuration = 100;
                        menuIndex += 2;
                        drawLoading(graphics, 60);
                        break stateSwitch;
                    case 4:
                        softKeyLeft = "";
                        softKeyRight = "";
                        loadMenuPack();
                        itemSprite = null;
                        backgroundImage = renderBackground(5, false);
                        drawLoading(graphics, 70);
                        menuIndex++;
                        break stateSwitch;
                    case 5:
                        System.gc();
                        // Strings must be loaded before any state draws text; later states index
                        // strings up to 349.
                        loadStrings("/strings.str");
                        if (itemNames == null) {
                            itemNames = new String[50];
                            for (int item = 0; item < 50; item++) {
                                itemNames[item] = getItemName(item);
                            }
                        }
                        // Seven entries, with entries 0 and 1 both set to strings[1]; state 20
                        // replaces entry 1 depending on noSaveYet.
                        menuItemCount = 7;
                        menuItems = new String[menuItemCount];
                        menuItems[0] = strings[1];
                        menuItems[1] = strings[1];
                        menuItems[2] = strings[208];
                        menuItems[3] = strings[8];
                        menuItems[4] = strings[9];
                        menuItems[5] = strings[113];
                        menuItems[6] = strings[10];
                        levelLabels = new String[5];
                        levelLabels[0] = strings[46];
                        levelLabels[1] = strings[47];
                        levelLabels[2] = strings[48];
                        levelLabels[3] = strings[49];
                        levelLabels[4] = strings[50];
                        pauseMenuItems = new String[5];
                        pauseMenuItems[0] = strings[115];
                        pauseMenuItems[1] = strings[116];
                        pauseMenuItems[2] = strings[206];
                        pauseMenuItems[3] = strings[117];
                        pauseMenuItems[4] = strings[118];
                        errorTexts = new String[2];
                        errorTexts[0] = strings[294];
                        errorTexts[1] = strings[295];
                        highScoreNames = new String[10];
                        menuIndex++;
                        drawLoading(graphics, 80);
                        break stateSwitch;
                    case 6:
                        gameState = 1006;
                        // Preselects the saved sound setting: 1 means on.
                        menuIndex = soundOn ? 1 : 0;
                        drawLoading(graphics, 90);
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
            // Sound prompt: menuIndex doubles as each line's font, so with menuIndex 1 the
            // sound-on line is drawn in font 1 and the sound-off line in font 0.
            case 1006:
                {
                    softKeyLeft = "";
                    softKeyRight = strings[132];
                    fonts[1].paletteIndex = 2;
                    fonts[0].paletteIndex = 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    // The 52x40 box is centred at x 38, y 60.
                    int boxHeight = 40;
                    int boxWidth = 52;
                    int boxX = (128 - boxWidth) / 2;
                    int boxY = (160 - boxHeight) / 2;
                    int lineHeight = fonts[1].getHeight();
                    graphics.setColor(16711680);
                    graphics.fillRect((128 - boxWidth) / 2, (160 - boxHeight) / 2, boxWidth + 1, boxHeight + 1);
                    graphics.setColor(16777215);
                    graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
                    drawText(graphics, menuIndex, boxX + 25 + 1, boxY + (boxHeight - 2 * lineHeight) / 3,
                            strings[4]
                            + " " + strings[5], 2);
                    drawText(graphics, (menuIndex + 1) % 2, boxX + 25 + 1, boxY + 2 * (boxHeight - 2 * lineHeight) / 3 + lineHeight,
                            strings[4]
                            + " " + strings[6], 2);
                    // confirmStatus starts at -1, so the first confirm counts; setting it to 0
                    // makes the choice once.
                    if ((keysPressed & 0x80810) != 0 && confirmStatus != 0) {
                        soundOn = menuIndex != 0;
                        if (soundOn) {
                            playEffect(6, 1);
                            startMillis = System.currentTimeMillis();
                        }
                        confirmStatus = 0;
                    }
                    // Choosing sound on plays an effect and waits 3 s before the menu. Sound off
                    // goes on at once. confirmStatus 0 marks the choice as made.
                    if (confirmStatus == 0) {
                        if (soundOn) {
                            if (System.currentTimeMillis() - startMillis > 3000) {
                                gameState = 20;
                                menuIndex = 0;
                            }
                        } else {
                            gameState = 20;
                        }
                    } else {
                        // Until a choice is made, the cursor moves between the two entries.
                        pollInput(2);
                    }
                    drawStatusBar(graphics);
                    break;
                }
            // States without a case here go to renderScreen, which handles 27, 28, 45 and 29 and
            // draws nothing for the rest.
            default:
                renderScreen(graphics);
                break;
        }
        // Clears the two soft-key bits so each press acts once. The next frame sees them as
        // released, and a key still down registers again only through keyRepeated.
        if ((keysHeld & 0x100000) != 0) {
            keysHeld -= 1048576;
        }
        if ((keysHeld & 0x80000) != 0) {
            keysHeld -= 524288;
        }
        // keep a steady frame time of about 55 ms
        long sleepMillis = 55 + lastTickMillis - System.currentTimeMillis();
        // Only the remainder up to 55 ms is slept; a slow frame is not made up.
        if (sleepMillis > 0) {
            try {
                Thread.sleep(sleepMillis);
            } catch (Exception ex) {}
        }
        Thread.yield();
    }
  static int pendingCount = 0;
  static boolean bonusActive = false;
  static int[] scoreTable;
  Sprite overlaySprite;
  static int bonusLevel = 0;
  static boolean fastMode = false;
  static int scoreBonus;
  int frameCounter2 = 0;
  static int playCount = 1;
  static int levelCount;
  /**
   * Absolute byte offset of each layout in levels.dat, read from its header by loadLevels.
   */
  static int[] levelOffsets;
  static int[] levelScores;
  static int[][] levelLayouts;
  static boolean ready = false;
  static boolean timeExpired = false;
  static int dialogPortraitX = 0;
  static int dialogBoxY = 0;
  /**
   * Key bits as of the last updateKeyEdges, that is, the previous frame.
   */
  static int previousKeysHeld = 0;
  /**
   * Bits that went up since the previous frame, set by updateKeyEdges.
   */
  static int keysReleased = 0;
  /**
   * Bits of keys now down: keyPressed and keyRepeated set them; keyReleased, applyReleasedKeys and
   * renderState's soft-key clearing remove them.
   */
  static int keysHeld = 0;
  static long lastLoopMillis = -1L;
  static long delayMs = 5000L;
  /**
   * The whole of s.dat, sliced per track at TRACK_OFFSETS.
   */
  static byte[] soundData;
  /**
   * Raw code of the last key pressed.
   */
  static int lastKeyCode = 0;
  /**
   * Buffer of the current resource pack, also shared as Sprite.data.
   */
  static byte[] rawBytes;

  /**
   * Stage unlocks are kept as bits of unlockBits, where bit n set means stage n is open on the
   * level-select screen.
   */
  static void resetProgress() {
    // Resets every progress field for a new game; called from the main menu's new game and from
    // state 52.
    try {
      currentLevel = 0;
      playCount = 0;
      // the first two stages start unlocked
      unlockBits = 0;
      unlockBits |= 1;
      unlockBits |= 2;
      // A new game starts with $100 and 10 lives.
      money = 100L;
      menuIndex = 0;
      challengeMode = false;
      timeExpired = false;
      lives = 10;
      currentStage = 0;
      // Only entries 0..13 of levelLocked are cleared.
      for (int i = 0; i <= 13; i++) {
        levelLocked[i] = false;
      }
      for (int i = 0; i < 50; i++) {
        itemOwned[i] = false;
      }
      bonusUnlocked = false;
      for (int i = 0; i < 5; i++) {
        giftShown[i] = false;
        setCompleted[i] = false;
      }
      allCleared = false;
      hasBonus = false;
      storyShown = false;
      bonusLevel = 0;
      currentLevel = 0;
      lastStagePaid = false;
      // Last, since it throws when nothing has been saved yet.
      RecordStore.deleteRecordStore("BlockBreaker");
    } catch (Exception exception) {
    }
  }

  // integer square root, computed recursively
  static int intSqrt(int value) {
    if (value == 0) {
      return 0;
    }
    // Example 10: intSqrt(2) gives 1, so root = 2 * 1 + 1 = 3 and 10 < 9 is false, giving 3. value
    // must not be negative, since -1 >> 2 stays -1 and never reaches 0.
    int root = (intSqrt(value >> 2) << 1) + 1;
    return value < root * root ? root - 1 : root;
  }

  /**
   * Builds the canvas, makes it the current display and starts the loop thread.
   */
  Game() {
    // false keeps the normal key callbacks working, which keyPressed and the others rely on.
    super(false);

    Display display = Display.getDisplay(cMIDlet.instance);
    display.setCurrent(this);

    // The loop starts before full-screen mode is set; its first frames run boot state 10.
    Thread thread = new Thread(this);
    thread.start();

    setFullScreenMode(true);
  }

  /**
   * Key events are ignored while suspended.
   */
  protected void keyPressed(int key) {
    if (isSuspended)
      return;

    // keysHeld holds the bits of every key currently down. previousKeysHeld holds the same bits as seen
    // at the previous frame.
    lastKeyCode = key;
    keysHeld |= keyMask(key);
  }

  protected void keyRepeated(int key) {
    if (isSuspended)
      return;

    keysHeld |= keyMask(key);
  }

  protected void keyReleased(int key) {
    if (isSuspended) {
      return;
    }

    // Any release stops the paddle's movement.
    Paddle.moving = false;

    // A key already seen down in a frame is cleared at once. A key pressed and released between
    // two frames is only marked in releasedKeys, so the next frame still sees it as pressed before
    // applyReleasedKeys drops it.
    if ((previousKeysHeld & keyMask(key)) != 0)
      keysHeld &= ~keyMask(key);
    else
      releasedKeys |= keyMask(key);
  }

  /**
   * Each key gets one bit. Number keys use their character codes ('0' to '9' are 48..57, '*' 42,
   * '#' 35), plus a set of negative codes; any other code gives 0 and is ignored.
   */
  private int keyMask(int keyCode) {
    switch (keyCode) {
    case -1:
      return 1;
    case -2:
      return 2;
    case -3:
      return 4;
    case -4:
      return 8;
    case -5:
      return 16;
    case 35:
      return 262144;
    case 42:
      return 131072;
    case 48:
      return 65536;
    case 49:
      return 128;
    case 50:
      return 256;
    case 51:
      return 512;
    case 52:
      return 1024;
    case 53:
      return 2048;
    case 54:
      return 4096;
    case 55:
      return 8192;
    case 56:
      return 16384;
    case 57:
      return 32768;
    case -11:
      return 64;
    case -10:
      return 32;
    case -7:
      return 524288;
    case -6:
      return 1048576;
    }
    return 0;
  }

  // keys newly pressed and newly released since the previous frame
  private void updateKeyEdges() {
    // Example: previous 0x10 and now 0x18 gives pressed 0x08 and released 0.
    keysPressed = (keysHeld & ~previousKeysHeld);
    keysReleased = (previousKeysHeld & ~keysHeld);
    previousKeysHeld = keysHeld;
  }

  private void applyReleasedKeys() {
    keysHeld &= ~releasedKeys;
    releasedKeys = 0;
  }

  /**
   * Reads only the levels.dat header: a 2-byte little-endian count, then that many 4-byte
   * little-endian offsets. If it fails, levelOffsets may stay null, and loadLevel tries again on
   * its next call.
   */
  public void loadLevels()
  {
    try {
      levelScores = new int[3];
      levelLayouts = new int[3][];

      DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
      byte[] buffer = new byte[2];
      inputStream.readFully(buffer);
      levelCount = readShortLE(buffer);
      levelOffsets = new int[levelCount];
      buffer = new byte[4];

      for (int i = 0; i < levelCount; i++) {
        inputStream.readFully(buffer);
        levelOffsets[i] = readIntLE(buffer);
      }

      inputStream.close();
      inputStream = null;
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Leaves suspension by showing the canvas again, then asks for a repaint.
   */
  public void resume() {
    if (isSuspended) {
      isSuspended = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    repaint();
  }

  public void suspend() {
    isSuspended = true;
  }

  /**
   * Saves progress when the application closes.
   */
  public void saveOnExit() {
    saveProgress();
  }

  public void run()
  {
    // Runs until gameState becomes -1 from the confirm box, then destroys the MIDlet.
    while (gameState != -1) {
      long startTime = System.currentTimeMillis();
      delayMs = (gameState == 5) && (lastState == gameState) ? 1000 : 5000L;
      lastState = gameState;
      Thread.yield();
      frameStart = startTime;
      lastLoopMillis = 0L;
      // Play time is charged once per pass when play flagged it: the time since the previous pass
      // started, or 0 on the first charge ever. Passes 60 ms apart take 60 ms off timeLeft.
      if (timeChargePending) {
        int elapsed = (int)(startTime - lastFrameTime);
        if (lastFrameTime == 0L) {
          elapsed = 0;
          lastFrameTime = System.currentTimeMillis();
        }
        timeLeft -= elapsed;
        if (timeLeft < 0L) {
          timeLeft = 0L;
        }
        timeChargePending = false;
      }

      // Stamped every pass, so time spent outside play is never charged later.
      lastFrameTime = startTime;

      // serviceRepaints blocks until paint has run, so each pass is one full frame on this thread.
      repaint();
      serviceRepaints();

      // At least 16 ms per pass; renderState's own sleep usually makes a pass 55 ms.
      while (System.currentTimeMillis() - startTime < 16L) {
        Thread.yield();
      }
    }

    cMIDlet.instance.destroyApp(true);
  }

  /**
   * Frame entry: key edges, one renderState, the play arrow, the soft-key row, then the releases
   * seen between frames are applied.
   */
  public void paint(Graphics graphics) {
    painting = true;

    // Edges are computed before drawing, so renderState sees this frame's presses in keysPressed and
    // releases in keysReleased.
    updateKeyEdges();

    Sprite.graphics = graphics;
    renderState(graphics);

    // Once the intro card is gone, the play screen keeps the arrow at the bottom right.
    if ((introStep >= 1) && (gameState == 5)) {
      fonts[0].paletteIndex = 0;
      drawArrow(graphics, 118, 153, 2, 0);
    }

    if (gameState != 5) {
      drawStatusBar(graphics);
    }
    // Keys released before any frame saw them are dropped only now, after this frame counted them
    // as pressed.
    applyReleasedKeys();

    painting = false;
  }

  /**
   * Indices below 20 are sounds and play only with sound on; 20 and above vibrate for 500 ms if
   * vibration is on; -1 plays nothing.
   */
  static void playEffect(int index, int duration) {
    if (index < 20) {
      if (index != -1) {
        if (soundOn)
          playTrack(index);
      }
    }
    else if (vibrationOn)
      Display.getDisplay(cMIDlet.instance).vibrate(500);
  }

  /**
   * Plays a track cut from soundData. It returns false if s.dat could not be read or a sound
   * started less than 100 ms ago, and true otherwise, even when playback failed.
   */
  static boolean playTrack(int index)
  {
    // s.dat is read once into soundData and kept. Every track is later played from a slice of it.
    if (soundData == null) {
      try {
        loadSoundData();
      }
      catch (Exception exception) {
        return false;
      }
    }

    // A sound within 100 ms of the last start is dropped.
    if (System.currentTimeMillis() - lastSoundTime < 100L) {
      return false;
    }

    if (index < 20) {
      try {
        // Whatever played before is stopped first, so one track plays at a time.
        stopTrack(currentTrack);
        synchronized (musicPlayers) {
          // Track 4 is WAV and every other track MIDI. The slice runs from TRACK_OFFSETS[index] to
          // the next entry, so index must be 0..16.
          if (index == 4)
            musicPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData, TRACK_OFFSETS[index], TRACK_OFFSETS[(index + 1)] - TRACK_OFFSETS[index]), "audio/x-wav");
          else {
            musicPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData, TRACK_OFFSETS[index], TRACK_OFFSETS[(index + 1)] - TRACK_OFFSETS[index]), "audio/midi");
          }
          currentTrack = index;
          // realize and prefetch come before start, so the volume control can be fetched.
          musicPlayers[index].realize();
          musicPlayers[index].prefetch();
          volumeControls[index] = (VolumeControl) musicPlayers[index].getControl("VolumeControl");

          volumeControls[index].setLevel(100);

          musicPlayers[index].start();
          currentTrack = index;

          // getDuration reports microseconds in the media API.
          trackDuration = musicPlayers[index].getDuration();
          lastSoundTime = System.currentTimeMillis();
        }
      } catch (IOException exception) {
      } catch (MediaException exception) {
      } catch (Exception exception) {
      }
    }
    return true;
  }

  /**
   * With nothing playing, index is -1. The resulting exception is caught, and currentTrack ends as -1
   * either way.
   */
  public static void stopTrack(int index)
  {
    try
    {
      musicPlayers[index].stop();
      musicPlayers[index].deallocate();
      musicPlayers[index].close();
      musicPlayers[index] = null;
    } catch (Exception exception) {
    }
    currentTrack = -1;
  }

  /**
   * True when (x2, y2) lies within radius of (x1, y1), comparing squares: dx 3, dy 4 and radius 5
   * give 25 <= 25, true. The squares overflow past 46340 units apart, which is 181 px in 8.8 fixed
   * point.
   */
  boolean withinRange(int x1, int y1, int x2, int y2, int radius) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    return dx * dx + dy * dy <= radius * radius;
  }

  /**
   * Draws the board and buttons: locked buttons in palette 2, the selected open button blinking
   * between palettes 0 and 1 with a bobbing arrow, and a selected locked button blinking in and
   * out, all on a 4-frame beat.
   */
  void drawLevelSelect(Graphics graphics, int tick) {
    graphics.setColor(-15958595);

    graphics.fillRect(0, 20, 128, 130);

    graphics.setColor(-13358494);
    graphics.fillRect(0, 0, 128, 20);
    graphics.fillRect(0, 150, 128, 10);

    board.paintFrame(0, 0, 20, 0);

    buttonCount = 0;

    for (int button = 0; button < 8; button++) {
      boolean drawSprite = true;
      boolean showArrow = false;

      if ((unlockBits & 1 << button) != 0)
        stageButtonSprites[button].paletteIndex = 0; else {
        stageButtonSprites[button].paletteIndex = 2;
      }

      int x = buttonPositions[button][0];
      int y = buttonPositions[button][1];

      if (button == stageCursor) {
        if ((unlockBits & 1 << button) != 0) {
          showArrow = true;

          if (tick % 8 < 4)
            stageButtonSprites[button].paletteIndex = 0;
          else
            stageButtonSprites[button].paletteIndex = 1;
        }
        else
        {
          drawSprite = tick % 8 < 4;
        }
      }

      if (drawSprite) {
        stageButtonSprites[button].paintFrame(0, x, y, 0);
      }
      if (showArrow)
        if (tick % 8 < 4)
          drawArrow(graphics, buttonPositions[button][0] + stageButtonSprites[button].getWidth() / 2, buttonPositions[button][1] - 1 - (button == 1 ? 2 : 0), 2, 65280);
        else
          drawArrow(graphics, buttonPositions[button][0] + stageButtonSprites[button].getWidth() / 2, buttonPositions[button][1] - 3 - (button == 1 ? 2 : 0), 2, 65280);
    }
  }

  /**
   * Starts a dialog of lineCount lines in state 33, with the portrait off to the right at x 99 and
   * the box at y 15; drawDialog slides the portrait to 83 through 99, 89, 83.
   */
  void openDialog(int lineCount)
  {
    dialogLine = 0;
    animFrame = 0;
    dialogLineCount = lineCount;

    dialogPortraitX = 99;
    dialogBoxY = 15;

    gameState = 33;
  }

  /**
   * Level-select cursor of stage 0..4 (0, 2, 4, 5 or 6), whose unlockBits bit marks the stage
   * open; it reverses stageForCursor for those cursors.
   */
  int cursorForStage(int stage) {
    switch (stage) {
    case 3:
      return 5;
    case 1:
      return 2;
    case 2:
      return 4;
    case 4:
      return 6;
    case 0:
      return 0;
    }
    return 0;
  }

  /**
   * Draws one beam edge 4 steps wide, measured from the head's position in pixels.
   */
  void drawBeamEdge(Graphics graphics, int x1, int y1, int x2, int y2, int dx) {
    for (int i = 0; i < 4; i++) {
      // Positions are fixed point with 8 fraction bits, so sceneX >> 8 is whole pixels. Each of
      // the 4 steps draws two rows and moves dx pixels sideways.
      graphics.drawLine((sceneX >> 8) + x1 + i * dx, (sceneY >> 8) + y1 + i, (sceneX >> 8) + x2 + i * dx, (sceneY >> 8) + y2 + i);

      graphics.drawLine((sceneX >> 8) + x1 + i * dx, (sceneY >> 8) + y1 + i + 1, (sceneX >> 8) + x2 + i * dx, (sceneY >> 8) + y2 + i + 1);
    }
  }

  /**
   * Five fresh debris animations sharing debrisSprites[0]; spawnDebris places them one at a time.
   */
  void startExplosion() {
    releaseDebris();
    debrisSprite = debrisSprites[0];
    for (int i = 0; i < 5; i++)
      debris[i] = new Animation(debrisSprite);
  }

  void spawnDebris(int index, int originX, int originY) {
    // nextInt() % 15 falls in -14..14, so after << 8 the fragment starts up to 14 pixels off in either
    // axis.
    int x = originX - ((random.nextInt() % 15 << 8));
    int y = originY - ((random.nextInt() % 15 << 8));
    // The animation is rewound before it goes into the particle list again.
    debris[index].frameIndex = 0;
    debris[index].setSequence(0);
    debris[index].setPosition(x, y);
    addParticle(debris[index]);
  }

  void unloadBossGraphics() {
    headSprite = null;
    wingSprite = null;
    bossBaseSprite = null;
    bossBodySprite = null;
    bossHeadSprite = null;
    bossArmSprite = null;
    bossEyeSprite = null;
  }

  void releaseDebris() {
    debrisSprite = null;
    if (debris != null)
      for (int i = 0; i < 5; i++)
        debris[i] = null;
  }

  /**
   * Stage for a cursor: 0..4 for the stage buttons, 5, 6 and 7 for the shop, challenge and
   * bought-table buttons, and 5 for anything else.
   */
  int stageForCursor(int cursor) {
    switch (cursor) {
    case 0:
      return 0;
    case 1:
      return 5;
    case 2:
      return 1;
    case 3:
      return 6;
    case 4:
      return 2;
    case 5:
      return 3;
    case 6:
      return 4;
    case 7:
      return 7;
    }
    return 5;
  }

  /**
   * Top row of level select: the title, and for open stage buttons the count of owned items; the
   * other buttons show money or their own label, and locked buttons show a locked label.
   */
  void drawLevelLabel(Graphics graphics) {
    if ((unlockBits & 1 << stageCursor) != 0) {
      if ((stageCursor != 1) && (stageCursor != 3) && (stageCursor != 7)) {
        int count = 0;

        int stage = stageForCursor(stageCursor);

        // Each stage owns 10 consecutive itemOwned slots, starting at its block index times 10.
        // Stages 1, 3 and 7 show other labels, so their indices 5, 6 and 7 are never used to
        // count.
        for (int i = 0; i < 10; i++)
        {
          count += (itemOwned[(i + stage * 10)] ? 1 : 0);
        }
        drawText(graphics, 0, 61, 11, strings[202] + count, 2);
      }

      if (stageCursor == 1) {
        drawText(graphics, 0, 61, 11, "$" + money + " ", 2);
      }

      if (stageCursor == 3) {
        drawText(graphics, 0, 64, 11, strings[241], 2);
      }

      if (stageCursor == 7) {
        drawText(graphics, 0, 64, 11, strings[240], 2);
      }

      drawText(graphics, 1, 64, 1, strings[(25 + stageCursor)], 2);
    } else {
      drawText(graphics, 1, 64, 1, strings[204], 2);

      if ((stageCursor != 7) && (stageCursor != 3))
        drawText(graphics, 0, 64, 11, strings[34], 2);
      else if (stageCursor == 7)
        drawText(graphics, 0, 64, 11, strings[243], 2);
      else
        drawText(graphics, 0, 64, 11, strings[244], 2);
    }
  }

  /**
   * Drops three items of one kind below the head: about 20 px left, centred, and 15 px right, at
   * 31, 23 and 38 px below it.
   */
  void spawnHeadDrops(int kind)
  {
    spawnPowerUp(kind, sceneX - 5120, sceneY + 5888 + 2048);
    spawnPowerUp(kind, sceneX, sceneY + 5888);
    spawnPowerUp(kind, sceneX + 3840, sceneY + 5888 + 3840);
  }

  /**
   * Beam hit test at the paddle's height: the beam centre and both slanted edges are tested
   * against the paddle's span.
   */
  void checkBeamHit()
  {
    int beamTopY = sceneY + 5120;
    int paddleY = paddle.y;

    int beamCenterX = sceneX;

    // The edges spread with depth. With the head at y 50 px the beam top is at 70 px, and with the
    // paddle at 123 px each edge is 26 + 53 = 79 px from the centre.
    int leftEdgeX = beamCenterX - 6656 + beamTopY - paddleY;
    int rightEdgeX = beamCenterX + 6656 - beamTopY + paddleY;

    if (((paddle.getMinX() <= beamCenterX) && (paddle.getMaxX() >= beamCenterX)) || ((paddle.getMinX() <= leftEdgeX) && (paddle.getMaxX() >= leftEdgeX)) || ((paddle.getMinX() <= rightEdgeX) && (paddle.getMaxX() >= rightEdgeX)))
    {
      // A hit loses the rally: paddle out, no balls, and the head's phase 3 ends the stage.
      paddle.setState(8192);
      ballCount = 0;
      sceneTick = ballCount;
      phase = 3;
    }
  }

  static void spawnExtraBalls(int count, boolean isPlayer) {
    // At most 9 balls exist. ballCount must be at least 1 on entry, because it is a
    // divisor when picking a random existing entry to copy velocity from.
    for (int i = 0; i < count; i++)
      if (ballCount < 9)
      {
        // Each copy takes ball 0's state, then the velX of a random earlier ball plus a random
        // spread.
        balls[ballCount] = new Ball(balls[0]);
        // Masking with 0xFFF keeps both random values in 0..4095, so the modulo results are never
        // negative. The added spread stays between 1 - s and s, where s is multiballSpread().
        balls[ballCount].velX = (balls[(random.nextInt() & 0xFFF) % (ballCount - i)].velX + (multiballSpread() - (random.nextInt() & 0xFFF) % (multiballSpread() << 1)));

        // A new ball always starts moving upward.
        balls[ballCount].velY = (-Math.abs(balls[0].velY));
        balls[ballCount].normalizeVelocity();
        balls[ballCount].isPlayer = isPlayer;
        ballCount += 1;
      }
  }

  /**
   * One size step up, at most 4, then the paddle state code for that size; at size 4 the same code
   * is set again.
   */
  static void growPaddle(Paddle target)
  {
    if (target.size < 4)
      target.size += 1;
    switch (target.size) {
    case 1:
      target.setState(4096);
      break;
    case 2:
      target.setState(128);
      break;
    case 3:
      target.setState(1024);
      break;
    case 4:
      target.setState(512);
    }
  }

  /**
   * One size step down, at least 0, then the state code for the new size.
   */
  static void shrinkPaddle(Paddle target)
  {
    if (target.size > 0)
      target.size -= 1;
    switch (target.size) {
    case 0:
      target.setState(32);
      break;
    case 1:
      target.setState(64);
      break;
    case 2:
      target.setState(2048);
      break;
    case 3:
      target.setState(256);
    }
  }

  /**
   * Versus stages: whoever hit the ball last grows and the other paddle shrinks.
   */
  static void resizeByLastHit()
  {
    if (playerHitLast) {
      growPaddle(paddle);
      shrinkPaddle(bossPaddle);
    } else {
      growPaddle(bossPaddle);
      shrinkPaddle(paddle);
    }
  }

  /**
   * Chooses what follows a finished level or Continue: usually loading the current level through
   * state 13, or a challenge at a stage's tenth level or in a challenge run.
   */
  static void advanceStage() {
    Level.customTable = false;
    challengeRun = false;
    // Stages above 4 are challenge-run stages, with difficulty stage - 5.
    if (currentStage > 4) {
      bossDifficulty = (currentStage - 5);
      challengeMode = true;
      challengeRun = true;
      challengeSelected = true; stageCursor = 3;
    }
    // Levels ending in 9 (9, 19, ...) are played as the stage's challenge; state 13 then loads
    // layout 50 + currentStage.
    if (currentLevel % 10 == 9) { stageCursor = 0;
      challengeMode = true;
    }
    // Later assignments override earlier ones. With exactly 4 stages done and no pause, state 13
    // becomes 21 and stageCursor becomes 6.
    gameState = 13; buttonSprite.currentFrame = 0;

    if (currentLevel % 10 == 9)
      challengeMode = true;
    // Stage 4 needs the paid flag; without it play goes to level select at cursor 6 to buy it.
    if ((currentStage != 4) || (lastStagePaid))
    {
      menuIndex = 0;
    }
    else {
      gameState = 21; stageCursor = 6;
    }
  }

  static void drawTextBlock(Graphics graphics, int stringIndex, int y, int lineSpacing)
  {
    int start = -1;
    int end;
    // '*' separates lines, each drawn lineSpacing pixels below the previous one. "A*B" draws two
    // lines, and text after the last '*' is drawn too, even when empty.
    while ((end = strings[stringIndex].indexOf("*", start + 1)) != -1) {
      drawText(graphics, 0, 64, y, strings[stringIndex].substring(start + 1, end), 2);

      start = end;
      y += lineSpacing;
    }
    drawText(graphics, 0, 64, y, strings[stringIndex].substring(start + 1, strings[stringIndex].length()), 2);
  }

  /**
   * Red panel with three outlines 2, 1 and 0 px outside it.
   */
  static void drawFrame(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.setColor(16711680);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(16726329);
    graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
    graphics.setColor(16777215);
    graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
    graphics.setColor(16756025);
    graphics.drawRect(x, y, width, height);
  }

  /**
   * Fixed credits panel: the message is split at '*', rows are glyphWidth + 4 px apart, row 3 is
   * left blank, and row 8 is drawn last in two colours.
   */
  static void drawCredits(Graphics graphics, int x, int y, int width, int height)
  {
    String firstPart = "than ";
    String secondPart = "50 levels";
    String message = "Like*Christmas*Blockbreaker?*Download and*play the whole*BlockBreaker Deluxe*game with more*than 50 levels,*on your portal.*";

    int i = 0;
    int start = 0;
    int row = 0;

    int splitRowY = 0;
    int glyphWidth = fonts[1].getWidth();

    fonts[1].paletteIndex = 1;
    drawFrame(graphics, x, y - 5, width, height);

    for (i = 0; i < message.length(); i++) {
      if (message.charAt(i) == '*') {
        String line = message.substring(start, i);
        start = i + 1;

        // this line is drawn afterwards in two colours
        if (row == 8) {
          line = "";
          splitRowY = y + row * (glyphWidth + 4);
        }

        drawText(graphics, 1, 64, y + row * (glyphWidth + 4), line, 2);

        // Rows after 5 and after 9 switch to palette 0 and the rest use palette 1, so only row 6
        // is drawn in palette 0.
        if ((row == 5) || (row == 9))
          fonts[1].paletteIndex = 0;
        else {
          fonts[1].paletteIndex = 1;
        }

        // Row 3 is skipped after row 2.
        row += (row == 2 ? 2 : 1);
      }
    }

    // Shifts the two-colour row by half the width difference. With glyphWidth 6, widthDifference
    // is (5 - 9) * 6 = -24, so both parts are placed at x 52.
    int widthDifference = (firstPart.length() - secondPart.length()) * glyphWidth;

    fonts[1].paletteIndex = 1;
    drawText(graphics, 1, 64 + widthDifference / 2, splitRowY, firstPart, 1);

    fonts[1].paletteIndex = 0;
    drawText(graphics, 1, 64 + widthDifference / 2, splitRowY, secondPart, 0);
  }

  /**
   * Reads exactly size bytes of a resource into a new rawBytes and shares it as Sprite.data. Each
   * pack loader builds its Sprites right after this call and then drops rawBytes; after a read
   * error the bytes not read stay 0.
   */
  void loadResource(String fileName, int size)
  {
    rawBytes = new byte[size];
    try {
      InputStream inputStream = fileName.getClass().getResourceAsStream(fileName);
      new DataInputStream(inputStream).readFully(rawBytes);
      inputStream.close();
      inputStream = null;

      System.gc();
    } catch (Exception exception) {
    }
    Sprite.data = rawBytes;
  }

    /**
     * Story screen for state 44: two title lines, the wrapped text in slot 5 and the money.
     */
    void drawStoryIntro()
    {
        drawBackground();

        fonts[1].paletteIndex = 1;
        drawText(Sprite.graphics, 1, 64, 42, strings[104], 2);
        drawText(Sprite.graphics, 1, 64, 52, strings[205], 2);
        if (!textWrapped)
            wrapText(strings[105], 30, 5);
        drawText(Sprite.graphics, 1, 64, 130, "$" + money, 2);
        
        String storyText = new String(lineBuffers[5]);
        fonts[0].paletteIndex = 2;
        fonts[1].paletteIndex = 0;
        drawLines(storyText, 8, 75, 0, 0);
        textWrapped = true;
    }

    /**
     * Challenge summary for state 45: for each completed set its word from strings[76..80] is
     * placed over the dotted line at leftOffsets, with a count of the sets still missing.
     */
    void drawStageSummary()
    {
        Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);

        int index = strings[106].indexOf("*");
        drawText(Sprite.graphics, 1, 64, 20, strings[106].substring(0, index), 2);
        drawText(Sprite.graphics, 1, 64, 30, strings[106].substring(index + 1, strings[106].length() - 1), 2);

        drawText(Sprite.graphics, 1, 64, 60, strings[107], 2);

        fonts[0].paletteIndex = 1;
        drawText(Sprite.graphics, 0, 10, 85, "........... ...... ....... ... .....................", 0);

        // count of entries not yet marked active
        int wordsLeft = 5;
        for (int i = 0; i < 5; i++)
            if (setCompleted[i])
            {
                drawText(Sprite.graphics, 0, 10 + leftOffsets[i], 83, strings[76 + i], 0);
                wordsLeft--;
            }
        // The first else binds to the inner test: wordsLeft == 1 uses the singular text, other counts
        // build "strings[108] wordsLeft strings[109]" (three active flags give wordsLeft = 2), and only wordsLeft == 0
        // reaches the final branch and sets allCleared.
        if (wordsLeft != 0)
        if (wordsLeft == 1)
        {
            drawText(Sprite.graphics, 1, 64, 110, strings[110], 2);
        } else
        {
            drawText(Sprite.graphics, 1, 64, 110,
                    strings[108] + " " + wordsLeft + " " + strings[109], 2);
        }
        else
        {
            drawText(Sprite.graphics, 1, 64, 110, strings[111], 2);
            allCleared = true;
        }
    }

    /**
     * Two help pages, drawn once into the offscreen buffer while dialogPending is false.
     */
    void drawHelp()
    {
        // the page is rendered once into the offscreen buffer, then reused
        if (!dialogPending)
        {
            // Drawing is sent to the buffer and the screen Graphics restored afterwards.
            Graphics bufferGraphics = buffer.getGraphics();
            Graphics screenGraphics = Sprite.graphics;
            Sprite.graphics = bufferGraphics;
            int savedPaletteIndex = fonts[0].paletteIndex;
            drawBackground();

            fonts[0].paletteIndex = 2;
            switch (menuIndex)
            {
            case 0:
                drawText(Sprite.graphics, 1, 64, 40, strings[112], 2);
                wrapText(strings[98], 32, 0);
                drawLines(new String(lineBuffers[0]), 6, 64, 0, 0);
                wrapText(strings[99], 32, 1);
                drawLines(new String(lineBuffers[1]), 6, 108, 0, 0);
                break;

            case 1:
                wrapText(strings[100], 31, 2);
                drawLines(new String(lineBuffers[2]), 6, 44, 0, 0);
                wrapText(strings[101], 31, 3);
                drawLines(new String(lineBuffers[3]), 6, 95, 0, 0);
                textWrapped = true;
                break;
            }
            fonts[0].paletteIndex = savedPaletteIndex;
            Sprite.graphics = screenGraphics;
            dialogPending = true;
        }
        Sprite.graphics.drawImage(buffer, 0, 0, 0);
        if (keysPressed != 0)
        {
            dialogPending = false;
            // Bit 0x100000 moves one page back and any other key moves one forward; keysPressed is
            // cleared below so one press turns exactly one page.
            if ((keysPressed & 0x100000) != 0)
                menuIndex--;
            else
                menuIndex++;
            
            if (menuIndex == 2)
            {
                menuIndex = 0;
                gameState = 21;
            } else
            if (menuIndex == -1)
            {
                menuIndex = 0;
                gameState = 20;
            }
            keysPressed = 0;
        }
    }

    /**
     * Lives icon, lives and money on the top row, outlined.
     */
    static void drawLivesAndMoney()
    {
        lifeSprite.paintFrame(0, 1, 2, 0);
        fonts[1].paletteIndex = 1;
        // outlineText is true only during these two drawText calls and is reset to false after them.
        outlineText = true;
        drawText(Sprite.graphics, 1, 11, 1, String.valueOf(lives), 0);
        drawText(Sprite.graphics, 1, 64, 1, "$" + money, 2);
        outlineText = false;
    }

    /**
     * Dialog frame: the portrait slides in 10 px per frame, then the current line is wrapped into
     * slot 4 and drawn.
     */
    void drawDialog(Graphics graphic)
    {
        if (dialogPortraitX > 83)
        {
            dialogPortraitX -= 10;
            if (dialogPortraitX < 83)
                dialogPortraitX = 83;
        }
        // The portrait is the current stage's, so currentStage must be 0..4 while a dialog shows.
        stagePortraits[currentStage].paintFrame(0, dialogPortraitX, 104, 0);
        graphic.setColor(0xff0000);
        // Filled box 50 pixels tall at y = dialogBoxY, then three outlines, each inset one pixel
        // from the last.
        graphic.fillRoundRect(2, dialogBoxY, 123, 50, 20, 20);
        graphic.setColor(16726329);
        graphic.drawRoundRect(2, dialogBoxY, 123, 50, 20, 20);
        graphic.setColor(255, 255, 255);
        graphic.drawRoundRect(3, dialogBoxY + 1, 121, 48, 20, 20);
        graphic.setColor(16756025);
        graphic.drawRoundRect(4, dialogBoxY + 2, 119, 46, 19, 19);
        fonts[0].paletteIndex = 3;
        if (dialogPortraitX <= 83)
        {
            wrapText(dialogLines[dialogLine], 30, 4);
            String dialogText = new String(lineBuffers[4]);
            drawLines(dialogText, 9, dialogBoxY + 5, 0, 0);
        }
        fonts[0].paletteIndex = 1;
    }

    static void drawOverlay()
    {
        // State 10 blanks the whole 128x160 screen; state 19 draws logoImage at y 16, anchor 20
        // being TOP | LEFT.
        if (overlayState == 10)
        {
            overlayGraphics.setColor(0);
            overlayGraphics.fillRect(0, 0, 128, 160);
        }
        if (overlayState == 19 && logoImage != null)
            overlayGraphics.drawImage(logoImage, 0, 16, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loading text and bar at the bottom: loaded 60 fills 88 * 60 / 100 = 52 px.
     */
    void drawLoading(Graphics g, int loaded)
    {
        g.setColor(16730112);
        g.drawString("loading...", 64, 139, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16739121);
        g.drawRect(20, 154, 88, 3);
        g.setColor(0xffffff);
        g.fillRect(21, 155, 88 * loaded / 100, 2);
    }

    /**
     * Reads /l1 and builds the icon, life, border, font, portrait, item and button sprites; fonts
     * has room for 7, and 2 are filled.
     */
    void loadFontPack()
    {
        loadResource("/l1", 0x4b4a);
        iconSprite = new Sprite(0);
        lifeSprite = new Sprite(0xc6);
        borderTiles = new Sprite(279);
        fonts = new Sprite[7];
        fonts[0] = new Sprite(0x1f5);
        fonts[1] = new Sprite(2247);

        stagePortraits = new Sprite[5];
        stagePortraits[0] = new Sprite(4461);
        stagePortraits[1] = new Sprite(6052);
        stagePortraits[2] = new Sprite(7199);
        stagePortraits[3] = new Sprite(9056);
        stagePortraits[4] = new Sprite(10397);

        itemSprites = new Sprite[5];
        itemSprites[0] = new Sprite(0x2e20);
        itemSprites[1] = new Sprite(13025);
        itemSprites[2] = new Sprite(14042);
        itemSprites[3] = new Sprite(15466);
        itemSprites[4] = new Sprite(16699);
        buttonSprite = new Sprite(0x4632);
        rawBytes = null;
        System.gc();
    }

    /**
     * Reads /l2: the menu backdrop, the board, the intro backdrop and the eight level-select
     * buttons.
     */
    void loadMenuPack()
    {
        loadResource("/l2", 0x8002);
        backgroundSprite = new Sprite(0);
        board = new Sprite(22548);
        backdropSprite = new Sprite(20798);

        stageButtonSprites = new Sprite[8];
        stageButtonSprites[0] = new Sprite(28507);
        stageButtonSprites[1] = new Sprite(31161);
        stageButtonSprites[2] = new Sprite(30044);
        stageButtonSprites[3] = new Sprite(31655);
        stageButtonSprites[4] = new Sprite(30549);
        stageButtonSprites[5] = new Sprite(29441);
        stageButtonSprites[6] = new Sprite(32304);
        stageButtonSprites[7] = new Sprite(29044);

        rawBytes = null;
        System.gc();
    }

    /**
     * Reads /l3: five tile sprites, the spark, ball and debris sprites, and lets Paddle set itself
     * up.
     */
    void loadGameplayPack()
    {
        loadResource("/l3", 0x7556);
        tileSprites = new Sprite[5];
        tileSprites[0] = new Sprite(0);
        tileSprites[1] = new Sprite(7074);
        tileSprites[2] = new Sprite(13028);
        tileSprites[3] = new Sprite(16844);
        tileSprites[4] = new Sprite(21629);

        Level.sparkSprite = new Sprite(25745);
        // The animation is built from Level.sparkSprite, so the sprite has to be assigned first.
        Level.animation = new Animation(Level.sparkSprite);

        ballSprite = new Sprite(27286);
        Paddle.init();

        debrisSprites = new Sprite[1];
        debrisSprites[0] = new Sprite(29607);
        rawBytes = null;
        System.gc();
    }

    /**
     * Reads /l4: nine sprites for the challenge bosses.
     */
    void loadBossPack()
    {
        loadResource("/l4", 6205);
        bossSprites = new Sprite[9];
        bossSprites[0] = new Sprite(4780);
        bossSprites[1] = new Sprite(6034);
        bossSprites[2] = new Sprite(2985);
        bossSprites[3] = new Sprite(3538);
        bossSprites[4] = new Sprite(3819);
        bossSprites[5] = new Sprite(3962);
        bossSprites[6] = new Sprite(4495);
        bossSprites[7] = new Sprite(4357);
        bossSprites[8] = new Sprite(0);

        rawBytes = null;
        System.gc();
    }

    /**
     * Loading screen now; state 53 loads the next level on the next frame.
     */
    void beginLoadScreen(Graphics g)
    {
        gameState = 53;
        drawProgressBar(g, 50);
    }

    /**
     * Handles states 27, 28, 45 and 29; any other state draws nothing here.
     */
    void renderScreen(Graphics g)
    {
        switch (gameState)
        {
            // Boss beaten: a message, then confirm opens the next stage's story or moves on.
            case 27: {
                softKeyLeft = "";
                softKeyRight = strings[132];
                levelScreen.draw(g, true);
                
                // stage4MoneyDoubled guards the doubling so money is doubled only once at stage 4, although
                // this runs every frame.
                if (currentStage == 4 && !stage4MoneyDoubled) {
                    money *= 2;
                    stage4MoneyDoubled = true;
                }
                drawText(g, 1, 64, 64, strings[194], 2);
                // Mask 0x80810 groups the confirm keys; the switch maps stage 0..4 to bit 2, 4, 5,
                // 6, 7 of unlockBits, and any other stage keeps bit 2.
                if ((keysPressed & 0x80810) != 0) {
                    int unlockBit = 2;
                    switch (currentStage)
                    {
                        case 0:
                            unlockBit = 2;
                            break;

                        case 1:
                            unlockBit = 4;
                            break;

                        case 2:
                            unlockBit = 5;
                            break;

                        case 3:
                            unlockBit = 6;
                            break;

                        case 4:
                            unlockBit = 7;
                            break;
                    }
                    // Stage 1 also sets bit 3 in unlockBits.
                    if (unlockBit == 4) unlockBits |= 8;
                    // A clear bit means this stage's dialog has not been shown yet: stages below 4
                    // show it and set the bit, stage 4 goes to state 44. dialogPending keeps state
                    // 33 from skipping it as a story of a stage below the newly opened one.
                    if ((unlockBits & 1 << unlockBit) == 0) {
                        if (currentStage < 4) {
                            openDialog(1);
                            dialogLines[0] = strings[67 + currentStage * 2];
                            dialogReturnState = 28;
                            dialogTrigger = true;
                            dialogPending = true;
                            unlockBits |= 1 << unlockBit;
                        } else {
                                textWrapped = false;
                                storyShown = false;
                                gameState = 44;
                        }
                    } else if (currentStage == 3 && !lastStagePaid) {
                        gameState = 21;
                        currentLevel++;
                        stageCursor = 6;
                    } else if (currentStage < 4) {
                        // Already seen: stages 0..2 go on with the next level in order.
                        challengeMode = false;
                        Level.customTable = false;
                        loadLevel(currentLevel + 1);
                        gameState = 5;
                    } else {
                        textWrapped = false;
                        gameState = 44;
                    }
                    // Saves after whichever branch ran.
                    saveProgress();
                }
                break;
            }
            // After a stage-story dialog: the secret table if the first five items are owned,
            // otherwise the credits. Confirm plays the table or returns to the menu.
            case 28: {
                System.gc();
                int allClear = 1;
                fonts[1].paletteIndex = 0;
                softKeyLeft = " ";
                levelScreen.draw(g, true);
                // allClear stays 1 only when all five itemOwned entries are true.
                for (int i = 0; i < 5; i++)
                    if (!itemOwned[i])
                        allClear = 0;
                if (allClear != 0) {
                    drawFrame(g, 12, 45, 104, 68);
                    drawText(g, 1, 64, 50, "Congratulations!!!", 2);
                    drawText(g, 1, 64, 65, "You unlocked", 2);
                    drawText(g, 1, 64, 80, "our secret", 2);
                    drawText(g, 1, 64, 95, "Block Breaker table!", 2);
                } else {
                    drawCredits(g, 10, 25, 108, 109);
                }
                if ((keysPressed & 0x80810) != 0) {
                    playEffect(5, 1);
                    challengeMode = false;
                    Level.customTable = false;
                    clearLevelState();
                    // loadLevel(5) with secretTable set loads layout 60.
                    if (allClear != 0) {
                        secretTable = true;
                        loadLevel(5);
                        gameState = 5;
                    } else {
                        gameState = 20;
                    }
                    saveProgress();
                }
                break;
            }
            // Challenge summary: back returns to level select, and confirm, once every set is
            // complete, starts challenge-run stage 5.
            case 45: {
                drawStageSummary();
                
                softKeyLeft = strings[126];
                if (allCleared)
                    softKeyRight = strings[132];
                else
                    softKeyRight = "";
                if ((keysPressed & 0x100000) != 0)
                {
                    gameState = 21;
                    menuIndex = 0;
                }
                // Confirm is ignored until allCleared; challenge mode then runs as stage 5 +
                // bossDifficulty, which is 5 since bossDifficulty was just zeroed.
                if ((keysPressed & 0x80810) != 0 && allCleared)
                {
                    bossDifficulty = 0;
                    currentStage = 5 + bossDifficulty;
                    challengeMode = true;
                    Level.customTable = false;
                    challengeRun = true;
                    gameState = 13;
                    allCleared = true;
                }
                break;
            }
            case 29: {
                softKeyLeft = "";
                softKeyRight = "";
                // State 29 lasts one frame: it clears both labels and introStep and moves
                // straight to state 8.
                gameState = 8;
                introStep = 0;
                break;
            }
        }
    }
    static long timestamp = -1L;
    static String[] extraStrings;
    static String[] auxStrings;
    static boolean enabled = true;
    static boolean started = false;
    static Sprite extraSprite;
    Sprite currentSprite;
    int[] slots = new int[3];
    static boolean stopped = false;
    int selection = -1;
    String message = null;
    static boolean finished = false;
    /**
     * Logo overlay mode read by drawOverlay; initLogo sets it to 19.
     */
    static int overlayState = -1;


    /**
     * True while a story dialog opened during play is still to be shown; state 5's card code waits
     * for it to clear.
     */
    static boolean dialogActive = false;
    static boolean ballsActive = true;
    /**
     * Ball velocity the stage 1 head gives ball 0 when its beam attack ends.
     */
    static int launchVelX;
    static int launchVelY;
    /**
     * Stage 2's armed row push.
     */
    static boolean rowPending = false;
    /**
     * Frames the logo has shown.
     */
    static int logoTicks;
    static int previousState;
    static boolean nameEntryActive = false;
    static boolean levelTimerOn = false;

    /**
     * Draws with font 0 (normal) or 1 (highlight); align 0 is left, 1 right and 2 centred on x.
     * While outlineText is set the text first gets a black outline one pixel wide.
     */
    static void drawText(Graphics g, int font, int x, int y, String text, int align) {
        // Sprite.graphics is pointed at g on every call, so later sprite drawing uses the same
        // target.
        Sprite.graphics = g;
        Sprite sprite = fonts[font];
        int anchor = align == 1 ? Graphics.RIGHT : (align == 2 ? Graphics.HCENTER : 0);
        if (outlineText) {
            // Palette entry 1 is swapped for black for the four offset copies, then restored.
            int ink = sprite.palettes[sprite.paletteIndex][1];
            sprite.palettes[sprite.paletteIndex][1] = 0xFF000000;
            sprite.drawString(g, text, x - 1, y, anchor);
            sprite.drawString(g, text, x + 1, y, anchor);
            sprite.drawString(g, text, x, y - 1, anchor);
            sprite.drawString(g, text, x, y + 1, anchor);
            sprite.palettes[sprite.paletteIndex][1] = ink;
        }
        sprite.drawString(g, text, x, y, anchor);
    }

    // Boot step 1: the font, gameplay and boss packs; the menu pack comes at step 4.
    void loadSprites() {
        // Each pack replaces rawBytes and Sprite.data, so the packs load one after another.
        loadFontPack();
        loadGameplayPack();
        loadBossPack();
    }

    // State 10: the logo screen shows logoImage through drawOverlay.
    void initLogo() {
        logoTicks = 0;
        overlayState = 19;
    }

    /**
     * The picture behind the menus (5) or a stage's intro page (0..4), drawn once into an image.
     */
    Image renderBackground(int id, boolean unused) {
        // A fresh 128x160 image; Sprite.graphics is pointed at it and restored afterwards.
        Image image = Image.createImage(128, 160);
        Graphics screenGraphics = Sprite.graphics;
        Sprite.graphics = image.getGraphics();
        if (id == 5) {
            drawBackground();
        } else {
            Sprite.graphics.setColor(levelColors[id]);
            Sprite.graphics.fillRect(0, 0, 128, 160);
        }
        Sprite.graphics = screenGraphics;
        return image;
    }

    // The right soft key in play pauses (state 7); the pause menu resumes play.
    void setPaused(boolean paused) {
        // The cursor is reset, and leaving the pause forces a full redraw.
        menuIndex = 0;
        if (paused) {
            gameState = 7;
        } else {
            gameState = 5;
            needsRedraw = true;
        }
    }

    // Particles live in particles until their sequence has run once; state 13 drops them all.
    static void addParticle(Animation particle) {
        // 24 slots, allocated on first use; when all are taken the new particle is dropped.
        if (particles == null) {
            particles = new Animation[24];
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null) {
                particles[i] = particle;
                return;
            }
        }
    }

    static void updateParticles() {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
                particles[i].draw(0, 0, 0, true, false);
                // A particle is drawn at least once, then freed when its animation reports
                // finished.
                if (particles[i].finished) {
                    particles[i] = null;
                }
            }
        }
    }

    // After a boss is beaten or lost: its explosion and sprites go, so the next start re-arms it.
    void resetBossState() {
        // Puts every boss phase and counter back to its first-use value.
        releaseDebris();
        unloadBossGraphics();
        walkerAnim = null;
        phase = -1;
        sceneTick = 0;
        sceneInit = false;
        sceneActive = false;
        sceneFrame = 0;
        bossFrame = 0;
        leverFrame = 0;
    }

    // Leaving a finished stage for the secret table or the menu.
    void clearLevelState() {
        // Also drops the particles and the falling items.
        resetBossState();
        particles = null;
        animators = null;
        animatorCount = 0;
    }

    // State 45, the stage summary, recomputes allCleared and the challenge starts at difficulty 0.
    void prepareChallenge() {
        allCleared = false;
        bossDifficulty = 0;
    }

    // State 53, after the results: the next level (advanceStage makes a stage's last level its boss); after the
    // bought table, the level the player was on, as Continue goes on.
    void startNextLevel() {
        if (!Level.customTable) {
            currentLevel++;
        }
        advanceStage();
    }

    // Callers: states 27/28, 5 (gift dialog), 8/60 (every frame and on confirm), 20 (new game), 33, 39 (shop x3),
    // 44 (x2), 47 (leaving options), 52, 54, recordHighScore; saveOnExit (exitGame from cMIDlet.destroyApp).
    static void saveProgress() {
        // Writes 174 bytes: money (8), five ints (20), 50 item flags, 10 gift and set flags, 6
        // flags and ten 8-byte scores. The order must match restoreProgress.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(money);
            out.writeInt(lives);
            out.writeInt(currentLevel);
            out.writeInt(currentStage);
            out.writeInt(unlockBits);
            out.writeInt(bestLevel);
            for (int i = 0; i < 50; i++) {
                out.writeBoolean(itemOwned[i]);
            }
            for (int i = 0; i < 5; i++) {
                out.writeBoolean(giftShown[i]);
                out.writeBoolean(setCompleted[i]);
            }
            out.writeBoolean(lastStagePaid);
            out.writeBoolean(bonusUnlocked);
            out.writeBoolean(storyShown);
            out.writeBoolean(stage4MoneyDoubled);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            for (int i = 0; i < 10; i++) {
                out.writeLong(highScores[i]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            // A save now exists, so the main menu shows Continue and a new game resets first.
            noSaveYet = false;
        } catch (Exception ex) {
        }
    }

    // Caller: boot state 1002 step 2. Only reads the record; restoreProgress decodes it after the item reset.
    static void loadRecords() {
        recordData = null;
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", false);
            // Record 1 is read when any record exists; a missing store throws and leaves
            // recordData null.
            if (store.getNumRecords() > 0) {
                recordData = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Caller: boot state 1002 step 2, after loadRecords, the itemOwned reset and the default unlock bits.
    static void restoreProgress() {
        if (recordData == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
            money = in.readLong();
            lives = in.readInt();
            currentLevel = in.readInt();
            currentStage = in.readInt();
            // ORed, so the default open stages stay open.
            unlockBits |= in.readInt();
            bestLevel = in.readInt();
            // A short or damaged record stops reading at the failure, and the fields read so far
            // keep their new values.
            for (int i = 0; i < 50; i++) {
                itemOwned[i] = in.readBoolean();
            }
            for (int i = 0; i < 5; i++) {
                giftShown[i] = in.readBoolean();
                setCompleted[i] = in.readBoolean();
            }
            lastStagePaid = in.readBoolean();
            bonusUnlocked = in.readBoolean();
            storyShown = in.readBoolean();
            stage4MoneyDoubled = in.readBoolean();
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            for (int i = 0; i < 10; i++) {
                highScores[i] = in.readLong();
            }
            in.close();
            noSaveYet = false;
        } catch (Exception ex) {
        }
        recordData = null;
    }

    // Caller: state 51 when lives reach 0, on entering game over (state 8).
    static void recordHighScore() {
        // Inserts money at the first place it beats and shifts the rest down: scores 500, 300, 100
        // with money 400 give 500, 400, 300, 100. Ties are not inserted.
        for (int i = 0; i < 10; i++) {
            if (money > highScores[i]) {
                for (int j = 9; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                }
                highScores[i] = money;
                break;
            }
        }
        saveProgress();
    }

    // Caller: state 43 (main menu "high scores"). The first row equal to moneySnapshot (set on entry) is drawn in font 1.
    static void drawHighScores() {
        Graphics g = Sprite.graphics;
        backgroundSprite.paintFrame(0, 0, 0, 0);
        drawFrame(g, 14, 20, 100, 122);
        fonts[0].paletteIndex = 1;
        fonts[1].paletteIndex = 1;
        drawText(g, 1, 64, 24, strings[113], 2);
        boolean marked = false;
        // Rows are 10 px apart from y 38: the number at x 20 and the score right-aligned at x 108.
        for (int i = 0; i < 10; i++) {
            int font = 0;
            if (!marked && highScores[i] == moneySnapshot) {
                font = 1;
                marked = true;
            }
            drawText(g, font, 20, 38 + i * 10, String.valueOf(i + 1) + ".", 0);
            drawText(g, font, 108, 38 + i * 10, "$" + highScores[i], 1);
        }
    }

    // Ball constructor: when set, the next new ball starts at the level's base speed 832 + 5 * currentLevel and
    // clears it. Nothing sets it yet.
    static boolean levelSpeedPending = false;
    // Ball.bounceOffPaddle, Ball.reflect and the right and top walls in Ball.update set it to 1; nothing reads it.
    static int bounceState = 0;
    // Ball.update copies wallBounceValues[wallBounceIndex] into wallBounceValue on each wall bounce of a non-player
    // ball; nothing else reads or changes them. One entry, so the lookup is always in range.
    static int wallBounceValue = 0;
    static int[] wallBounceValues = {0};
    static int wallBounceIndex = 0;

    // Level (a broken brick that drops an item), spawnHeadDrops: drop an item of the given kind (0..9) from x,y (8.8,
    // top-left). At most 16 fall at once.
    static void spawnPowerUp(int kind, int x, int y) {
        // Sixteen packed slots for falling items; when all are used, new drops are ignored.
        if (animators == null) {
            animators = new Actor[16];
        }
        if (animatorCount >= animators.length) {
            return;
        }
        // Items use tileSprites[1] with the kind as their sequence.
        Actor item = new Actor(tileSprites[1]);
        item.x = x;
        item.y = y;
        item.animation.setSequence(kind);
        animators[animatorCount++] = item;
    }

    // State 5, every play frame after paddle.update(): the items fall and are drawn; one that touches the live paddle
    // takes effect, and one that lands is lost. Then the timed effects run down.
    static void updateBonuses(boolean fall) {
        for (int i = 0; i < animatorCount; i++) {
            Actor item = animators[i];
            item.update(fall);
            // Items are caught only while the paddle is in play.
            boolean caught = (paddle.state & 0x2000) == 0 && item.intersects(paddle);
            if (caught) {
                powerUpCount++;
                // setSequence stores the kind doubled
                applyPowerUp(item.animation.sequence / 2);
            }
            if (caught || item.onGround()) {
                // Swap-removal with i-- so the moved item is still updated this frame.
                animators[i] = animators[--animatorCount];
                animators[animatorCount] = null;
                i--;
            }
        }
        // A slot is running while its timer is above 0; Game empties slots with -1, and boot leaves them at 0.
        for (int slot = 0; slot < 4; slot++) {
            // A running slot counts down. At 0, catch clears bit 2 and every other type sets balls
            // back to normal speed, then the slot is emptied.
            if (Paddle.slotTimers[slot] > 0 && --Paddle.slotTimers[slot] == 0) {
                if (Paddle.slotTypes[slot] == 2) {
                    paddle.state &= ~2;
                    paddle.pendingState &= ~2;
                } else {
                    setBallType(1536);
                }
                Paddle.slotTypes[slot] = -1;
                Paddle.slotTimers[slot] = -1;
            }
        }
        // The ball effect blinks (sequence 5) in its last 50 frames.
        if (Paddle.effectTimer > 0) {
            Paddle.effectTimer--;
            // Blinks on and off every 4 frames during the last 50.
            Paddle.effectAlternate = Paddle.effectTimer < 50 && (Paddle.effectTimer & 4) != 0;
        } else {
            Paddle.effectPending = false;
            Paddle.effectAlternate = false;
        }
    }

    // updateBonuses: the effect of a caught item. 0 grow and 1 shrink the paddle (in versus both trade one size step
    // to whoever hit the ball last), 2 catch, 3 laser (10 shots), 4 two more balls, 5 barrier, 6 ball effect,
    // 7 fast balls, 8 balls that pass through bricks, 9 money. Catch and the ball types are timed in the slots.
    static void applyPowerUp(int kind) {
        // Timed effects last 300 frames, about 16.5 s at 55 ms per frame.
        int frames = 300;
        switch (kind) {
            case 0:
            case 1:
                if (bossPaddle != null) {
                    resizeByLastHit();
                } else if (kind == 0) {
                    growPaddle(paddle);
                } else {
                    shrinkPaddle(paddle);
                }
                return;
            case 2:
                // Catch sets bit 2 in both paddle state words.
                paddle.state |= 2;
                paddle.pendingState |= 2;
                break;
            case 3:
                paddle.state |= 0x10;
                paddle.pendingState |= 0x10;
                Paddle.laserShots = 10;
                return;
            case 4:
                if (ballCount > 0) {
                    spawnExtraBalls(2, false);
                }
                return;
            case 5:
                barrierActive = true;
                return;
            case 6:
                Paddle.effectTimer = 200;
                Paddle.effectPending = true;
                return;
            case 7:
            case 8:
                setBallType(kind == 7 ? 2304 : 2305);
                break;
            case 9:
                money += 1000;
                return;
            default:
                return;
        }
        // The slot already running this effect starts again (7 and 8 share one, as a ball has one type); otherwise
        // the free slot, or the one closest to running out, is taken.
        int slot = 0;
        // Example: timers 120, -1, 300, 50 with no matching type pick slot 1, the lowest timer.
        for (int i = 0; i < 4; i++) {
            int type = Paddle.slotTimers[i] > 0 ? Paddle.slotTypes[i] : -1;
            if (type == kind || type >= 7 && kind >= 7) {
                slot = i;
                break;
            }
            if (Paddle.slotTimers[i] < Paddle.slotTimers[slot]) {
                slot = i;
            }
        }
        Paddle.slotTypes[slot] = kind;
        Paddle.slotTimers[slot] = frames;
        Paddle.slotValues[slot] = frames;
        Paddle.slotFrames[slot] = kind;
    }

    // applyPowerUp, updateBonuses: 1536 normal, 2304 fast, 2305 pass-through. The new speed takes hold at each
    // ball's next bounce.
    static void setBallType(int type) {
        // Every live ball gets the new type.
        for (int i = 0; i < ballCount; i++) {
            balls[i].type = type;
        }
    }

    // State 5, every play frame: the running timed effects as item icons (tileSprites[1] frame = kind) at the foot of
    // the table (y 135, which Level.draw clears every frame), blinking in their last 50 frames.
    static void drawBonuses(Graphics g) {
        for (int slot = 0; slot < 4; slot++) {
            // Icons 10 px apart from x 10; in the last 50 frames bit 4 of the timer hides them
            // every other 4 frames.
            if (Paddle.slotTimers[slot] > 0 && (Paddle.slotTimers[slot] >= 50 || (Paddle.slotTimers[slot] & 4) == 0)) {
                tileSprites[1].paintFrame(Paddle.slotFrames[slot], 10 + slot * 10, 135, 0);
            }
        }
    }

    // spawnExtraBalls: half the range of the random velX spread given to new multiball balls (1 px per frame); at least 1,
    // as spawnExtraBalls divides by twice it.
    static int multiballSpread() {
        return 256;
    }

    // Ball.collidesWith, on every ball/paddle overlap. Game's paddle code already handles the contact (bounce,
    // catch, side hit), and nothing visible needs more, so this does nothing.
    static void registerHit(int a, int b) {
    }

    // Called by renderState, boot (state 1002) step 0: reads /s.dat into soundData as
    // playTrack does, so the first sound does not wait for the file. Nothing is playing yet.
    static void initSound() {
        currentTrack = -1;
        // Loaded once; later calls leave soundData as it is.
        if (soundData == null) {
            try {
                loadSoundData();
            } catch (Exception e) {
                // playTrack tries again on its first call.
                soundData = null;
            }
        }
    }

    // Reads the whole of /s.dat into soundData; used by initSound and playTrack.
    static void loadSoundData() throws IOException {
        InputStream inputStream = "".getClass().getResourceAsStream("/s.dat");
        // The buffer size is the last offset, so s.dat must be at least that long.
        soundData = new byte[TRACK_OFFSETS[(TRACK_OFFSETS.length - 1)]];
        new DataInputStream(inputStream).readFully(soundData);
        inputStream.close();
    }

    // Called by renderState, boot (state 1002) step 5 with "/strings.str": the file is UTF-8 with
    // one text per line, and line i becomes strings[i]. Missing lines are empty texts.
    static void loadStrings(String resourcePath) {
        strings = new String[350];
        String text = "";
        try {
            InputStream inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            // Read in 512-byte chunks until the stream ends.
            while ((count = inputStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            inputStream.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
        }
        int start = 0;
        for (int i = 0; i < strings.length; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Lines past the end of the file become empty strings, so every entry of strings is
            // set.
            strings[i] = start < end ? text.substring(start, end) : "";
            start = end + 1;
        }
    }

    // Called by renderState, boot (state 1002) step 5 (itemNames cache) and the shop (state 39:
    // item rows and the purchase message). Item index (0..49, ten per stage) is line 300 + index of
    // strings.str.
    static String getItemName(int index) {
        return strings[300 + index];
    }

    // Called by renderState, play (state 5): the slot-machine boss of challenge stage 3, for the
    // reel results and the hurt sound. A jingle is an s.dat track like any effect, so the sound
    // setting applies.
    static void playJingle(int track) {
        playEffect(track, 1);
    }

    // State 28 sets it right before loadLevel(5) (the secret table); loadLevel clears it for any other level, so
    // a later stage-0 level 5 is the normal one again and a retry of the secret table keeps it.
    static boolean secretTable = false;

    // Callers: state 13 (6 in challenge mode, else currentLevel), the retry in state 8/60
    // (6 + currentStage or currentLevel), the challenge-run win (6 + currentStage); states 27
    // (currentLevel + 1) and 28 (5). The caller sets gameState = 5 afterwards.
    // Challenge mode reads the layout of currentStage and keeps currentLevel, so the stage's last level is
    // still current after the boss (the level-49 check, then currentLevel + 1 in state 27). Every other
    // load sets currentLevel = level; a stage level also sets currentStage.
    void loadLevel(int level) {
        // Layout offsets are read on first use.
        if (levelOffsets == null) {
            loadLevels();
        }
        if (level != 5) {
            secretTable = false;
        }
        int layout = level;
        // Layout: 50 + stage for challenges, 61 for the bought table, 60 for the secret table,
        // otherwise the level number itself.
        if (challengeMode) {
            layout = 50 + currentStage;
            // A challenge run's stage s plays at difficulty s - 5, as state 45 and advanceStage set it.
            if (currentStage > 4) {
                bossDifficulty = currentStage - 5;
            }
        } else if (Level.customTable) {
            layout = 61;
        } else if (secretTable) {
            layout = 60;
        } else {
            currentStage = level / 10;
        }
        // Normal loads set the current level and its gift name, so itemNames must already be
        // loaded.
        if (!challengeMode) {
            currentLevel = level;
            // the results screen shows this level's gift
            itemSprite = itemSprites[currentStage];
            giftText = itemNames[currentLevel];
        }
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
            // Offsets count from the start of the file.
            in.skipBytes(levelOffsets[layout]);
            levelScreen = new Level(in);
            in.close();
        } catch (Exception ex) {
        }
        // Per-level state returns to its starting values.
        introStep = 0;
        animFrame = 0;
        dialogsSeen = 0;
        ballLostThisLevel = false;
        powerUpCount = 0;
        animatorCount = 0;
        activeEvent = -1;
        speedUpTimer = 0;
        // Each level gets 3 minutes.
        timeLeft = 180000L;
        speedClockStart = 0L;
        barrierActive = false;
        ballLaunched = false;
        challengeOffered = false;
        needsRedraw = true;
        // The challenge stages set up their boss on first use: stage 0 when walkerAnim is null, 1 and 3 when their
        // sprites are null. bossHits and stageCounter count hits and losses, and rowPending is stage 2's push.
        walkerAnim = null;
        unloadBossGraphics();
        bossHits = 0;
        stageCounter = 0;
        rowPending = false;
        paddle = new Paddle(31488);
        // Only challenge stages 4 and up get an opponent paddle.
        bossPaddle = challengeMode && currentStage >= 4 ? new Paddle(4864) : null;
        balls = new Ball[10];
        // The first ball sits on the paddle at (64, 120) px, and its speed comes from
        // baseBallSpeed with the clock just reset to 0.
        balls[0] = new Ball(16384, 30720, baseBallSpeed() / 3, baseBallSpeed());
        paddle.heldBall = balls[0];
        ballCount = 1;
    }
}
