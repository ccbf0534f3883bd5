import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Game extends GameCanvas implements Runnable {

    static final short[] ROW_OFFSETS = { 0, 2407, 3061, 3168, 3246, 6314, 6433, 11007, 11175, 11303, 11423, 11423, 11612, 11840, 11961, 12063, 12171, 12326 };
    static boolean soundEnabled = true;
    static boolean paused = false;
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
    static int comboCount = 0;
    static int pixelsPerSecond = 0;
    static int hitOffset = 0;
    static int displayX = 0;
    static int bonusCount3 = 0;
    static boolean autoScrolling = false;
    static boolean forceRefresh = false;
    static long holdStartTime = 0L;
    static int bonusTimer2 = 0;
    static int ballLost = 0;
    static int backgroundColor = 0;
    static String buttonLabels[] = new String[5];
    static int[] levelColors = new int[] {
            9700036, 131821, 701718, 13303808, 14907656
    };
    static int[] bonusSteps = new int[] {
            19, 22, 31, 35, 39
    };
    static int[][] buttonPositions = {
            {62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112},
            {82, 85}, {78, 122}, {92, 50}
    };
    static String[] strings;
    static Sprite[] levelChunks;
    static Sprite heroSprite;
    static Sprite activeSprite = null;
    static int cameraX;
    static int cameraY;
    static int speedLimit;
    static int difficulty3 = 1;
    static int phase;
    static int hintShown;
    static boolean soundOn;
    static boolean hitFlag;
    static boolean introDone = false;
    static int invulnerableTicks;
    static Sprite bonusScreen = null;
    static Sprite bodySprite = null;
    static Sprite cursorSprite = null;
    static Sprite armSprite = null;
    static Sprite eyeSprite = null;
    static Sprite bulletSprite = null;
    static int buttonCount;
    static int bestCombo;
    static int[] blockCounts;
    static Sprite backgroundSprite;
    static Sprite iconSprite;
    static Sprite borderTiles;
    static Sprite[] tileSprites;
    static boolean sfxEnabled = true;
    static boolean inputEnabled = true;
    Sprite background;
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
    static int previousScreen = 0;
    int selectedIndex = -1;
    String messageText = null;
    static long animTick = 0L;
    static boolean confirmYes = true;
    static int retryCount = 0;
    static int missCount = 0;
    static String[] hintLines;
    static int modeFlag = 0;
    static boolean hasBonus;
    static boolean challengeActive;
    static boolean endFlag;
    static int resultCounter = 0;
    static int enemyCount = 0;
    static boolean endingShown = false;
    static int bestLevel = 0;
    static boolean isGameOver = false;
    static int progressValue = -1;
    static String[] challengeTexts;
    static int challengeIndex;
    static int challengeReward;
    static int activePowerUps = 0;
    static boolean allCleared = false;
    static int ammoCount = 0;
    static int bombCount = 0;
    static int lastLevel = -1;
    private static Player musicPlayers[] = new Player[20];
    private static VolumeControl volumeControls[] = new VolumeControl[20];
    static boolean musicOn = true;
    static Sprite[] uiSprites;
    static Sprite digitSprite;
    static int bossHealth;
    static int enemyHealth;
    static Sprite buttonSprite;
    static Actor[] animators;
    static int powerUpCount = 0;
    static boolean[] levelLocked;
    static Sprite[] ballFrames;
    static Animation[] effects;
    static int idleCounter;
    static Sprite creditsChunk;
    static Sprite ball2;
    static Animation[] balls = new Animation[5];
    static boolean[] brickAlive;
    static boolean[] collisionFlags;
    static boolean[] activeFlags;
    static Sprite activeBallSprite;
    static Sprite[] ballSprites;
    static int energy;
    static int activeEvent;
    static Sprite board;
    static Sprite coinSprite;
    static Random random = new Random();
    static int randomRoll = 0;
    static int stageTimer;
    static int menuIndex;
    static int animFrame;
    static Config levelScreen;
    static int currentLevel;
    static boolean bossDefeated = false;
    static Bounds ball;
    static Bounds extraBall;
    static int[] frameDurations = { 768, 768, 768, 768, 1024 };
    static int[] frameRates = { 8, 7, 7, 6, 6 };
    static int[] scrollSteps = { 512, 768, 1024, 1280, 1536 };
    static int difficulty2 = 0;
    static boolean dialogOpen = false;
    static int cooldown = 0;
    static int completedStages = 0;
    static boolean facingRight = true;
    static boolean challengeMode = false;
    static int moveCount = 0;
    static boolean ballLostFlag = false;
    static int backgroundFrame = 0;
    static int backgroundOffset = 0;
    static boolean pendingAlert = false;
    static int waitTicks = 0;
    static Ball[] debris;
    static int cursorRow;
    static int dropCount = 0;
    static boolean confirmed;
    Animation hero;
    int dragStart = 0;
    int effectTimer = 0;
    int holdSteps;
    int finalY = 0;
    int fadeWidth = 0;
    int fadeSpeed = 0;
    static int bestScore;
    static int lastFrame = -1;
    static long lastTime = -1L;
    static long money = 100L;
    static boolean playerFacingLeft;
    static long[] highScores;
    static int difficulty = 1;
    static boolean vibrateOn = true;
    static boolean showHints = true;
    static Graphics screenGraphics;
    static int scrollX;
    static int[] pointerXs;
    static int[] pointerYs;
    static int[][] levelGrid;
    static boolean keyLocked = false;
    static boolean holdFire = false;
    static int holdTicks;
    static int maxLevel = 5;
    static boolean bossActive = false;
    static boolean alertShown = false;
    static String dialogLines[] = new String[3];
    static int animStep;
    static int dialogCount;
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
    static Sprite endingChunks[];
    static boolean firstFrame = true;
    static boolean fireKeyDown = false;
    /**
     * 180000 ms is three minutes.
     */
    static long timeLeft = 180000L;
    static long startMillis;
    boolean running = true;
    static boolean combo = true;
    static boolean aiEnabled = false;
    static Sprite[] flashColorsSprites = null;
    static Sprite backdropSprite = null;
    static String softKeyLeft = "";
    static String bottomLabel = "";
    static long lastShownTime;
    static int lastShownSecond;
    static int hitCount;
    static int lastHitBrick;
    static int lastShownScore;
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
    static boolean fadeOut = false;
    static boolean bonusDropFlag = false;
    static int hintIndex = 0;
    static int scoreMultiplier = 1;
    static int comboTimer = 0;
    static int fireDelay = 0;
    static int bonusTimer = 0;
    static int gameState = 0;
    static int waveCount = 0;
    static boolean isFirstRun = true;
    static int[][] flashColors = { { 3182832, 53488, 15790320, 53488, 3182832 }, { 61552, 11595824, 15790288, 11595824, 61552 },
            { 12644352, 15790112, 15790288, 15790112, 12644352 }, { 61552, 11595824, 15790288, 11595824, 61552 } };
    int res;
    int holdTimer;
    /**
     * One slot per wrapText OffSet, 0..16.
     */
    static StringBuffer lineBuffers[] = new StringBuffer[17];
    static boolean introDrawn = false;
    static long drawCount = 0L;
    int[] leftOffsets = { 0, 25, 40, 57, 66 };
    static boolean isCheatMode = false;
    static int colorIndex = -1;
    static int[] fadeColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
    static int[] fadeRow = new int[320];
    static long timerOffset = 0L;
    static long timerSpent = 0L;
    static boolean isFirstFrame = true;
    static Image bgImage = null;
    static boolean isBallLost;
    static boolean isStageCleared = true;
    Image buffer = Image.createImage(128, 160);
    static String footerText = null;
    static int footerTimer = 0;
    static int keyRepeat;
    static int activeKey = 0;
    static int keyState = 0;
    static int pointerX = 0;
    static int pointerY = 0;
    static int menuScroll = 0;
    static int screen = 10;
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
    static boolean holdActive = false;
    static long roundStart = 0L;
    static long pauseStart = 0L;
    static long pauseTotal = 0L;
    static long lastSoundTime = 0L;
    static byte[] recordData;
    int byteIndex = 0;
    int bitIndex = 0;
    public String[] lines = null;
    public int lineTotal = 0;
    static int tokenIndex = 0;
    static byte[] tokenData;
    String token = "";
    /**
     * 64 characters, so every 6-bit value 0..63 maps to one.
     */
    private static String base64Chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    /** Current movement speed, kept between the level's minimum and 1408. */
    static int computeSpeed() {
        int minSpeed = 832 + 5 * currentLevel;
        if (!challengeMode && !ballLostFlag && !Config.stopped) {
            int progress = Config.current;
            if (progress != Config.total) {
                // While the level is unfinished, progress is pulled back by four fifths of what
                // remains. With total 10 and current 5 this gives 5 - 4 = 1; with current 2 it
                // gives -4, which can push speed above 1408.
                progress = Config.current - (Config.total - Config.current) * 4 / 5;
            }
            // Config.total must not be zero here or the division throws. At level 0 with progress
            // 1 of 10, speed is 1408 - 576 * 1 / 10 = 1351.
            int speed = 1408 - (1408 - minSpeed) * progress / Config.total;
            // A negative progress from the pull-back lands here.
            if (speed > 1408) {
                speed = 1408;
            }
            // Outside auto-scroll, speed may rise by at most one step of (1408 - minSpeed) / total
            // above the last returned value. That is 57 at level 0 with total 10.
            if (speed - hitOffset > (1408 - minSpeed) / Config.total && !autoScrolling) {
                speed = hitOffset + (1408 - minSpeed) / Config.total;
                forceRefresh = true;
            }
            // This is the per-second ramp used while auto-scrolling. Speed 1351 at level 0 gives
            // 519 / 15 = 34.
            pixelsPerSecond = (speed - 832 + 5 * currentLevel) / 15;
            if (!autoScrolling) {
                // Recompute at most every 200 ms
                if (System.currentTimeMillis() - holdStartTime <= 200 && holdStartTime != 0) {
                    if (hitOffset < minSpeed) {
                        hitOffset = minSpeed;
                    }
                    return hitOffset;
                }
                holdStartTime = System.currentTimeMillis();
                if (bonusTimer2 != 0) {
                    // Each unit of bonusTimer2 shifts speed by 256 either way. The result is
                    // clamped back into minSpeed..1408.
                    speed += bonusTimer2 * 256;
                    if (speed < minSpeed) {
                        speed = minSpeed;
                    }
                    if (speed > 1408) {
                        speed = 1408;
                    }
                }
                hitOffset = speed;
                return speed;
            }
            // In auto-scroll with no start time yet, return the floor without starting the clock.
            if (holdStartTime == 0) {
                return minSpeed;
            }
            int seconds = 1;
            if (holdStartTime != 0) {
                // holdStartTime is non-zero at this point, so seconds is always measured from it.
                seconds = (int) ((System.currentTimeMillis() - holdStartTime) / 1000);
            }
            // Ramp up for 15 seconds, then fall back to the normal computation
            if (seconds <= 15) {
                // The ramp is not clamped to 1408. With 34 per second at level 0, ten seconds
                // gives 340 + 832 = 1172.
                displayX = pixelsPerSecond * seconds + 832 + 5 * currentLevel;
                hitOffset = displayX;
            } else {
                // Restarting the clock means the next call falls inside the 200 ms window and
                // returns the last ramp value.
                autoScrolling = false;
                holdStartTime = System.currentTimeMillis();
            }
            return displayX;
        }
        // In challenge mode, after a lost ball, or when stopped, the base is 1280, adjusted only
        // by bonusTimer2.
        int speed = 1280;
        if (bonusTimer2 != 0) {
            speed += bonusTimer2 * 256;
            if (speed < minSpeed) {
                speed = minSpeed;
            }
            if (speed > 1408) {
                speed = 1408;
            }
        }
        return speed;
    }

    public static int sign(int n) { return n >= 0 ? 1 : -1; }

    public static int readShortLE(byte[] buff) {
        // Bytes are signed, so each is masked before shifting. Without the mask, a byte of 0x80 or
        // above would sign-extend over the high bits. The result is 0..65535 and needs two bytes.
        return (buff[0] & 0xFF) | ((buff[1] & 0xFF) << 8);
    }

    public static int readShortLEAt(byte[] buff, int idx) {
        return (buff[idx] & 0xFF) | ((buff[idx + 1] & 0xFF) << 8);
    }

    /**
     * Reads four bytes. The result is negative when the top bit of the last byte is set.
     */
    public static int readIntLE(byte[] buff) {
        return (buff[0] & 0xFF) | ((buff[1] & 0xFF) << 8)
                | ((buff[2] & 0xFF) << 16) | ((buff[3] & 0xFF) << 24);
    }

    static boolean pollInput(int itemCount) {
        if ((keyState & 0x505) != 0)
            --menuIndex;
        if ((keyState & 0x500a) != 0)
            ++menuIndex;

        // Wraps -1 to itemCount - 1 and itemCount to 0. itemCount must be positive or the modulo
        // throws.
        menuIndex = (menuIndex + itemCount) % itemCount;
        boolean pressed = ((keyState & 0x80810) != 0);

        // Cleared on every poll, so it stays true only for the poll that saw bit 0x100000.
        isGameOver = false;

        if ((keyState & 0x100000) != 0) {
            pressed = true;
            isGameOver = true;
        }
        // No sound effect for the first two menu items.
        if (pressed && (menuIndex != 0 && menuIndex != 1)) {
            playEffect(5, 1);
        }
        return pressed;
    }

    static void drawStatusBar(Graphics artist) {
        // With both labels empty nothing is drawn, which is what drawProgressBar relies on.
        if (softKeyLeft.compareTo("") == 0 && bottomLabel.compareTo("") == 0) {
            return;
        }
        uiSprites[0].paletteIndex = 0;
        Sprite.graphics = artist;
        // Since screen must be 40, the screen >= 42 branch can never hold. The strip is drawn only
        // when previousScreen is not 20, 47 or 49.
        if (screen == 40 && previousScreen != 20 && previousScreen != 49 && ((screen >= 42 && screen != 43 && screen != 47 && screen != 45
                && screen != 21 && screen != 50 && screen != 49 && screen != 60) || screen == 40 && previousScreen != 47)) {
            if (screen == 40 && previousScreen == 39) {
                artist.setColor(levelColors[0]);
            } else if (completedStages >= 0 && completedStages < 5) {
                artist.setColor(0xFF0000);
            } else {
                artist.setColor(levelColors[0]);
            }
            // Fills the 35 x 8 strip behind the left label at the bottom of the 128 x 160 screen.
            artist.fillRect(0, 152, 35, 8);
        }

        if (softKeyLeft.compareTo("") != 0) {
            drawText(artist, 0, 1, 152, softKeyLeft, 0);
        }

        if (bottomLabel.compareTo("") != 0) {
            drawText(artist, 0, 127, 152, bottomLabel, 1);
        }
    }

    static void drawProgressBar(Graphics artist, int value) {
        // Clearing both labels makes drawStatusBar skip drawing.
        bottomLabel = "";
        softKeyLeft = "";
        int y = 0;
        int x = 0;
        if (progressValue == -1) {
            artist.setClip(0, 0, 128, 160);
            artist.setColor(0xFF0000);
            artist.fillRect(0, 0, 128, 160);
            uiSprites[1].paletteIndex = 0;
            drawText(artist, 1, 64, 78, strings[95], 2);
            // Palette 0 is used only for this text, then 1 is restored.
            uiSprites[1].paletteIndex = 1;
        } else {
            y = 104;
            x = 70;
            strings[95].indexOf(".");
        }

        if (progressValue != -1) {
            artist.setColor(0);
            artist.drawRect(x - 1, 95 + y - 1, 37, 4);
            artist.setColor(16730112);

            artist.drawRect(x, 95 + y, 35, 2);

            artist.setColor(0xFFFF);
            // value is a percentage. At 100 the fill is 34 pixels wide inside the 35-wide frame;
            // at 0 the width is -1 and nothing is filled.
            artist.fillRect(x + 1, 95 + 1 + y, (value * 35 / 100 - 1), 1);
        } else {
            artist.setColor(7995628);
            artist.drawRect(40, 98 + y, 48, 7);
            artist.setColor(3724031);
            artist.drawRect(40 - 1, 98 + 1 + y - 2, 48 + 2, 7 + 2);
            artist.setColor(2765820);
            artist.drawRect(40 - 2, 98 + 2 + y - 4, 48 + 4, 7 + 4);

            artist.setColor(0xFFFF);
            // At value 100 the fill is 47 wide, ending inside the 48-wide frame. Below 6 the width
            // is not positive.
            artist.fillRect(41, 101 + y, (value * 50 / 100 - 3), 2);

            artist.setColor(0xFFFF);
            artist.drawLine(41, 100 + y, 40 + value * 50 / 100 - 3, 100 + y);
            artist.drawLine(41, 103 + y, 40 + value * 50 / 100 - 3, 103 + y);

            artist.setColor(0xFFFF);
            artist.drawLine(41, 99 + y, 40 + value * 50 / 100 - 3, 99 + y);
            artist.drawLine(41, 104 + y, 40 + value * 50 / 100 - 3, 104 + y);
        }
    }

    static boolean needsRedraw() {
        // The cast applies before the division; 180000 ms fits in an int. This is the last digit
        // of the seconds, the same digit drawTimer stores in lastShownSecond.
        int second = (int) timeLeft / 1000 % 10;

        if (!challengeMode) {
            // Redraw only when the shown seconds digit, money or best score changed, or a flag
            // forces it.
            if (lastShownSecond == second && lastShownTime == money && lastShownScore == bestScore && !bonusDropFlag && !timerChanged) {
                return false;
            }
        } else if (hitCount == backgroundOffset && lastHitBrick == backgroundFrame) {
            // In challenge mode, unchanged counters still yield one redraw, the first time only.
            // overlayShown is not cleared here.
            if (!overlayShown) {
                overlayShown = true;
                return true;
            }
            return false;
        }
        redrawHud = true;
        return true;
    }

    public static void drawIcon(Graphics g, int x, int y, int id, int color) {
        // MIDP setColor ignores the top byte, so the colour 0x00FF00FF paints white and any other
        // colour paints black.
        g.setColor(color != 0x00FF00FF ? 0xFF000000 : -1);
        switch (id) {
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
            // Ids outside 1..4 draw nothing.
            default:
                break;
        }
    }

    static void drawTimer(Graphics z, boolean clear) {
        z.setClip(0, 0, 128, 160);

        uiSprites[1].paletteIndex = 1;
        uiSprites[0].paletteIndex = 3;
        if (footerTimer != 0 && footerText != null && !challengeMode) {
            drawText(z, 0, 64, 141, footerText, 2);
        }

        int seconds = (int) timeLeft / 1000;
        int minutes = seconds / 60;
        int seconds2 = seconds % 60;

        int ssb_minutes1 = minutes / 10 % 10;
        int ssb_minutes2 = minutes % 10;
        int ssb_seconds1 = seconds2 / 10 % 10;
        int ssb_seconds2 = seconds2 % 10;

        // The two minute digits are added, not joined. Under ten minutes the tens digit is 0, so
        // 180000 ms shows "3:00".
        String time = "" + (ssb_minutes1 + ssb_minutes2) + ":" + ssb_seconds1 + ssb_seconds2;
        if (!challengeMode) {
            if (clear) {
                outlineText = false;
                drawText(z, 0, 64, 30, strings[96] + time, 2);
                drawText(z, 1, 64, 55, strings[97] + money, 2);
            } else {
                outlineText = true;
                drawText(z, 1, 111, 1, time, 2);
                drawText(z, 1, 62, 1, "$" + money, 2);
            }

            drawText(z, 1, 11, 1, "" + bestScore, 0);
            outlineText = false;

            // Recorded so that needsRedraw can tell when the HUD is stale.
            lastShownSecond = ssb_seconds2;
            lastShownTime = money;
            lastShownScore = bestScore;
        } else if (completedStages != 2) {
            outlineText = true;
            if (completedStages != 4 && completedStages < 5) {
                digitSprite.paletteIndex = 1;
                // Centres 6 - backgroundOffset digits. With 8-pixel digits and offset 2: (128 -
                // 32) / 2 = 48.
                int startX = (128 - (6 - backgroundOffset) * digitSprite.getWidth()) / 2;
                for (int i = 0; i < 6 - backgroundOffset; i++) {
                    digitSprite.paintFrame(0, startX + digitSprite.getWidth() * i, 2, 0);
                }
                digitSprite.paletteIndex = 0;
            } else {
                // completedStages 4 or 5 and above show "offset:frame" as text. When
                // completedStages is 2, nothing is drawn and the stored counters are not updated.
                drawText(z, 1, 64, 0, "" + backgroundOffset + ":" + backgroundFrame, 2);
                outlineText = false;
            }
            outlineText = false;

            hitCount = backgroundOffset;
            lastHitBrick = backgroundFrame;
        }
    }

    /** Marks line breaks in the text with '\' so that no line is longer than LPO characters. */
    static void wrapText(String text, int LPO, int OffSet) {
        // XP is the start of the current line in the buffer.
        int XP = 0;

        int length = text.length();
        // The result goes in lineBuffers[OffSet], so OffSet must be 0..16.
        lineBuffers[OffSet] = new StringBuffer(text);

        boolean arrow = false;
        while (!arrow) {
            for (int xo = 0; xo < LPO; xo++) {
                if (XP + xo < length && lineBuffers[OffSet].charAt(XP + xo) == '\\') {
                    // Skips past breaks already present in the text.
                    XP += xo + 1;
                }
            }
            XP += LPO;
            if (XP >= length) {
                // The final character is overwritten with the terminator, so callers end the text
                // with a spare character, as drawIntro does with ". ". Empty text throws here.
                lineBuffers[OffSet].setCharAt(length - 1, '\\');
                arrow = true;
            }
            if (!arrow) {
                if (lineBuffers[OffSet].charAt(XP) == ' ') {
                    lineBuffers[OffSet].setCharAt(XP, '\\');
                    continue;
                }
                // Steps back to the last space before the limit. A line with no space from its
                // start back to here runs the index below zero and throws.
                while (lineBuffers[OffSet].charAt(XP) != ' ') {
                    XP--;
                }
                lineBuffers[OffSet].setCharAt(XP, '\\');
            }
        }
    }

    static void drawLines(String str, int pivot, int X, int Y, int XP) {
        String temp;
        int LastXP = 0;
        int startY = 0;
        int yptr = 8;
        if (XP == 1) {
            // Rows are 11 pixels apart when XP is 1, otherwise 8.
            yptr = 11;
        }
        // Only text followed by a '\' is drawn; anything after the last one is dropped.
        for (int xo = 0; xo < str.length(); xo++) {
            if (str.charAt(xo) == '\\') {
                temp = str.substring(LastXP, xo);

                LastXP = xo + 1;
                // pivot is the x position and X is the top row's y; each later row moves down by
                // yptr.
                drawText(Sprite.graphics, XP, pivot, X + startY * yptr, temp, Y);

                startY++;
            }
        }
    }

    /** Draws a framed message; a '*' in it splits the message into two lines. */
    void drawMessageBox(String message) {
        int yOffSet = 0;
        int breakPointValue = message.indexOf('*');
        // Width allows 4 pixels per character plus 10. "PAUSED" gives 34, so the box starts at x =
        // 47.
        int smlen2 = message.length() * 4 + 10;

        if (breakPointValue != -1) {
            yOffSet = 10;
            // With a '*', only the text before it sets the width, and the box grows 10 pixels for
            // the second line at y = 105.
            smlen2 = breakPointValue * 4 + 10;
        }
        drawCount++;

        drawFrame(Sprite.graphics, 64 - smlen2 / 2, 90, smlen2, 15 + yOffSet);
        if (yOffSet == 0) {
            drawText(Sprite.graphics, 0, 64, 95, message, 2);
        } else {
            drawText(Sprite.graphics, 0, 64, 95, message.substring(0, breakPointValue), 2);
            drawText(Sprite.graphics, 0, 64, 105, message.substring(breakPointValue + 1), 2);
        }
    }

    void drawBackground() {
        Graphics g = Sprite.graphics;
        g.setClip(0, 0, 128, 160);

        g.setColor(16775314);
        g.fillRect(0, 0, 128, 160);
        backdropSprite.paintFrame(0, 0, 0, 0);
        backdropSprite.paintFrame(1, 64, 0, 0);
        // 38 strips, 3 pixels apart, run down both edges from y = 37 to y = 148.
        for (int i = 0; i < 38; i++) {
            backdropSprite.paintFrame(2, 0, 37 + i * 3, 0);
            backdropSprite.paintFrame(2, 125, 37 + i * 3, 0);
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.drawLine(1, 158, 126, 158);
    }

    void drawIntro() {
        drawBackground();
        drawText(Sprite.graphics, 1, 64, 42, strings[102], 2);
        // The text is wrapped once, so the money shown stays at its value from the first draw
        // until introDrawn is cleared.
        if (!introDrawn) {
            // The trailing space is the spare character that wrapText replaces with the last
            // break.
            wrapText(strings[103] + "$" + money + ". ", 30, 6);
        }
        // Draws slot 6 at x = 6, starting at y = 58.
        drawLines(new String(lineBuffers[6]), 6, 58, 0, 0);
        introDrawn = true;
    }
}
