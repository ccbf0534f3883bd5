import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen and the main loop of states. Nearly all state is static and shared between
 * states. Each call to renderState runs one frame for the current gameState.
 */
public final class Game extends GameCanvas implements Runnable {
    static boolean soundEnabled = true;
    static boolean paused = false;
    static long moneySnapshot = -1L;
    static int levelEndMode = 0;
    static int menuItemCount;
    static String[] menuItems;
    static String[] levelLabels;
    static String[] pauseMenuItems;
    static String[] errorTexts;
    static String[] highScoreNames;
    static boolean inputEnabled = true;
    static int comboCount = 0;
    static int hitOffset = 0;
    static int pauseOffset = 0;
    static int savedScore = 0;
    static boolean lifeLost = false;
    static boolean forceRefresh = false;
    static long holdStartTime = 0L;
    static int holdCounter = 0;
    /**
     * One colour per stage 0..4, used for the stage intro text.
     */
    static int[] levelColors = {9700036, 131821, 701718, 13303808, 14907656};
    /**
     * Paddle widths in pixels, indexed by paddle.size 0..4.
     */
    static int[] paddleSizes = {19, 22, 31, 35, 39};
    static String[] strings;
    static Sprite[] levelChunks;
    static Sprite headSprite;
    static Sprite wingSprite = null;
    static int sceneX;
    static int sceneY;
    static int sceneRange;
    static int sceneDir = 1;
    static int phase;
    static int sceneTick;
    static boolean sceneInit;
    static boolean sceneFlag;
    static boolean sceneActive = false;
    static int sceneFrame;
    static Sprite bossBaseSprite = null;
    static Sprite bossBodySprite = null;
    static Sprite bossHeadSprite = null;
    static Sprite bossArmSprite = null;
    static Sprite bossEyeSprite = null;
    static Sprite reelSprite = null;
    static int bossFrame;
    static int leverFrame;
    static int[] reelValues;
    static Sprite menuBackground;
    static Sprite[] extraSprites;
    static boolean sfxEnabled = true;
    static boolean menuReady = true;
    Sprite background;
    int[] cursorPos = new int[3];
    static int shopCursorRow = 0;
    static boolean bonusUnlocked = false;
    int returnState = 0;
    static int confirmReturnState = 0;
    int selectedIndex = -1;
    String messageText = null;
    static long blinkCounter = 0L;
    static boolean confirmYes = true;
    static int chapterIndex = 0;
    static int shopIndex = 0;
    static String[] itemNames;
    static int modeFlag = 0;
    static boolean hasBonus;
    static boolean introLoaded;
    static boolean dialogPending;
    static int resultCounter = 0;
    static int previousStage = 0;
    static boolean dialogTrigger = false;
    static int bestLevel = 0;
    static boolean isGameOver = false;
    static String[] challengeTexts;
    static int challengeIndex;
    static int challengeReward;
    static int powerUpCount = 0;
    static int lastLevel = -1;
    private static Player[] musicPlayers = new Player[20];
    private static VolumeControl[] volumeControls = new VolumeControl[20];
    static Sprite[] fonts;
    static Sprite lifeIcon;
    static int menuTick;
    static int menuCursor;
    static Sprite iconSprite;
    static int pendingEffects = 0;
    static boolean[] levelLocked;
    static Sprite[] particleSprites;
    static Animation[] effects;
    static int idleTicks;
    static Sprite introSprite;
    static boolean[] itemOwned;
    static boolean[] giftShown;
    static boolean[] setCompleted;
    static Sprite itemSprite;
    static Sprite[] itemSprites;
    static int activeEvent;
    static Random random = new Random();
    static int randomRoll = 0;
    static int spawnTimer;
    static int menuIndex;
    static int animFrame;
    static Level levelScreen;
    static int currentLevel;
    static boolean bossDefeated = false;
    static Paddle paddle;
    static Paddle bossPaddle;
    /**
     * The opponent's step, cooldown and aim offset, each indexed by bossDifficulty 0..4.
     */
    static int[] bossSteps = {768, 768, 768, 768, 1024};
    static int[] bossCooldowns = {8, 7, 7, 6, 6};
    static int[] bossRanges = {512, 768, 1024, 1280, 1536};
    static int bossDifficulty = 0;
    static boolean challengeSelected = false;
    static int cooldown = 0;
    static int currentStage = 0;
    static boolean facingRight = true;
    static boolean challengeMode = false;
    static int bossBonus = 0;
    static boolean challengeRun = false;
    static int stageCounter = 0;
    static int bossHits = 0;
    static boolean purchaseFailed = false;
    static Ball[] balls;
    static int ballCount;
    static int unlockedStages = 0;
    static boolean hitFlag;
    Animation introAnim;
    int scrollX = 0;
    int scrollY = 0;
    int introPhase;
    int scrollDirX = 0;
    int scrollDirY = 0;
    int introCounter = 0;
    static int lives;
    /**
     * Money is kept at or below 99999999 each frame and floored at 0 after penalties.
     */
    static long money = 100L;
    static boolean lastDirRight;
    static long[] highScores;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    static Graphics backBuffer;
    static boolean challengeOffered = false;
    static boolean challengeActive = false;
    static int introStep;
    static int dialogReturnState = 5;
    static boolean levelRunning = false;
    static boolean ballsFrozen = false;
    /**
     * Up to three dialog lines; a '*' splits a stored line into two.
     */
    static String[] dialogLines = new String[3];
    static int dialogLine;
    static int dialogLineCount;
    static boolean exiting = false;
    static boolean levelStarted = false;
    static long launchCount = 0L;
    static int dialogsSeen;
    static int spawnPeriod;
    static String giftText;
    static boolean barrierActive = false;
    static Image backgroundImage;
    static Sprite[] backgroundSprites;
    static boolean redrawHud = true;
    static boolean fireKeyDown = false;
    /**
     * Time left on a level in ms; 180000 is 3 minutes, paid out at 10 money per second.
     */
    static long timeLeft = 180000L;
    static long startMillis;
    static Sprite[] stageSprites = null;
    static String softKeyLeft = "";
    static String softKeyRight = "";
    static int hitCount;
    static boolean needsRedraw = false;
    static boolean redrawDone = false;
    static boolean cheatMode = false;
    static int frameCounter = 0;
    static int cheatTicks = 0;
    static int lifeCost = 1;
    static String cheatText = "";
    static boolean ballLostThisLevel = false;
    static boolean forceRedraw = false;
    static int dpadScale = 1;
    static int cheatStep = 0;
    static int eventDuration = 0;
    static int eventColumns = 0;
    static int eventRows = 0;
    /**
     * Four colour rows of five lines each, for the barrier flash.
     */
    static int[][] flashColors = {{3182832, 53488, 15790320, 53488, 3182832}, {61552, 11595824, 15790288, 11595824, 61552},
            {12644352, 15790112, 15790288, 15790112, 12644352}, {61552, 11595824, 15790288, 11595824, 61552}};
    int hitLane;
    int laneIndex;

    void renderState(Graphics graphics) {
        // + binds tighter than &, so this is (frameCounter + 1) & 0xff. The counter wraps from 255
        // to 0.
        frameCounter = frameCounter + 1 & 0xff;
        // Clamp every frame, before any state draws or spends: money stays at or below 99999999
        // and lives at or below 99. Purchases and rewards rely on this cap instead of checking it
        // themselves.
        if (money > 99999999) {
            money = 99999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        // Stamp the start of the frame before any work. The sleep at the end then subtracts this
        // frame's own cost from the 55 ms budget.
        lastTickMillis = System.currentTimeMillis();
        stateSwitch: switch (gameState) {
            case 5:
                {
                    // Every 129 frames (about 7 s at 55 ms per frame) each free ball gets 64 added
                    // to velX. This does not happen in challenge stage 1.
                    if ((currentStage != 1 || !challengeMode) && ++spawnTimer > 128) {
                        for (int index = 0; index < ballCount; index++) {
                            if (paddle != null && balls[index] != paddle.heldBall) {
                                balls[index].velX += 64;
                            }
                        }
                        spawnTimer = 0;
                    }
                    // The score changed, or a life was just lost, or a refresh was forced: track
                    // the best score and reset each free, uncaught ball to the base speed.
                    if (comboCount != Level.score || lifeLost || forceRefresh) {
                        comboCount = Level.score;
                        if (Level.score > Level.topScore) {
                            Level.topScore = Level.score;
                        }
                        for (int index = 0; index < ballCount; index++) {
                            if (balls[index] != paddle.heldBall && !balls[index].caught && balls[index] != null) {
                                balls[index].speed = baseBallSpeed();
                            }
                        }
                    }
                    inputEnabled = true;
                    animFrame++;
                    if (introStep == 0) {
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
                    Object placeholder = null;
                    int counter = 0;
                    inputEnabled = true;
                    if (!needsRedraw) {
                        needsRedraw = checkRedraw();
                    }
                    levelScreen.draw(graphics, introStep == 0 || needsRedraw);
                    if (barrierActive) {
                        // (frameCounter >> 1) & 3 moves to the next colour row every two frames,
                        // cycling through all four. Column line + 2 gives one colour per line from
                        // y 130 to 134.
                        int colorRow = frameCounter >> 1 & 3;
                        for (int line = -2; line <= 2; line++) {
                            graphics.setColor(flashColors[colorRow][line + 2]);
                            graphics.drawLine(9, 132 + line, 118, 132 + line);
                        }
                    }
                    // Every seventh level index below 60 opens a two-line story dialog from
                    // strings[52 + stage*2] the first time. The dialog state raises dialogsSeen,
                    // which stops this from repeating.
                    if (currentLevel < 60 && !challengeMode && currentLevel % 7 == 0 && dialogsSeen < 1) {
                        openDialog(2);
                        dialogActive = true;
                        dialogLines[0] = strings[52 + currentStage * 2];
                        dialogLines[1] = strings[52 + currentStage * 2 + 1];
                        gameState = 33;
                    }
                    // spawnPeriod must be nonzero whenever Level.autoSpawn is set, because % by
                    // zero throws ArithmeticException.
                    if (Level.autoSpawn && animFrame % spawnPeriod == 0 && fireKeyDown) {
                        levelScreen.spawnItem(17);
                    }
                    if (Level.scrolling) {
                        levelScreen.scroll();
                    }
                    if (bottomLabel != null && labelTimer != 0 || Paddle.alertActive) {
                        if (bottomLabel == null || labelTimer == 0) {
                            bottomLabel = strings[184];
                        }
                        labelTimer--;
                    }
                    if (introStep == 0 && !dialogActive) {
                        softKeyRight = "";
                        fonts[0].palette = 0;
                        if (challengeMode) {
                            if (currentStage > 4) {
                                softKeyRight = strings[132];
                                bossBonus = (bossDifficulty + 1) * 10000;
                                challengeActive = false;
                                drawFrame(graphics, 25, 40, 78, 48);
                                drawText(graphics, 1, 64, 45, strings[217], 2);
                                fonts[0].palette = 1;
                                drawText(graphics, 0, 64, 70,
                                        String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[218])))
                                        .append("$").append(bossBonus))), 2);
                                // Challenge boss panel: bonus = (difficulty + 1) * 10000, so
                                // difficulty 2 gives 30000. Any key continues.
                                if (keysPressed != 0) {
                                    introStep++;
                                    challengeOffered = false;
                                }
                            } else {
                                introStep++;
                            }
                        } else {
                            drawHud(graphics, false);
                            if (!challengeOffered) {
                                challengeActive = false;
                                drawFrame(graphics, 15, 40, 98, 48);
                                fonts[1].palette = 0;
                                drawText(graphics, 1, 64, 45, strings[Level.customTable ? 242 : 25 + stageBit(currentStage)], 2);
                                fonts[0].palette = 0;
                                if (!Level.customTable) {
                                    if (currentLevel == 5) {
                                        drawText(graphics, 1, 64, 55, "Secret table", 2);
                                    } else {
                                        drawText(graphics, 1, 64, 55,
                                                String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[35])))
                                                .append(" ").append(currentLevel % 7 + 1))), 2);
                                    }
                                }
                                drawText(graphics, 0, 64, 70,
                                        String.valueOf(String.valueOf(strings[97]))
                                        .concat(String.valueOf(String.valueOf(money))), 2);
                                if (keysPressed != 0) {
                                    if (!challengeMode) {
                                        // nextInt() % 3 can be negative; Math.abs folds it into
                                        // 0..2. One roll in three offers a challenge.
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
                                fonts[0].palette = 1;
                                fonts[1].palette = 1;
                                drawText(graphics, 1, 64, 38, strings[189], 2);
                                // Reward grows with level and stage. Example: level 12, stage 1
                                // gives 500 + 100 * 22 = 2700.
                                challengeReward = 500 + 100 * (currentLevel + currentStage * 10);
                                // The "!" added here is removed by the length-1 bound below. With
                                // no '*', starIndex is -1 and the whole text goes on the second
                                // line.
                                String challengeText = String.valueOf(String.valueOf(challengeTexts[challengeIndex])).concat("!");
                                int starIndex = challengeText.indexOf("*");
                                if (starIndex != -1) {
                                    drawText(graphics, 0, 64, 53, challengeText.substring(0, starIndex), 2);
                                }
                                // The second line always starts at starIndex + 1. That is index 0
                                // when there is no '*'.
                                drawText(graphics, 0, 64, 61, challengeText.substring(starIndex + 1, challengeText.length() - 1), 2);
                                drawText(graphics, 1, 64, 73, strings[190], 2);
                                drawText(graphics, 1, 64, 83, "$".concat(String.valueOf(String.valueOf(challengeReward))), 2);
                                if (keysPressed != 0) {
                                    introStep++;
                                    challengeOffered = false;
                                }
                            }
                        }
                        // Both exits leave the state switch. During introStep 0 only the intro
                        // panel is drawn; no ball or paddle update runs.
                        if (introStep > 0) {
                            drawArrow(graphics, 118, 153, 2, 0);
                            break;
                        }
                        fonts[0].palette = 0;
                        drawText(graphics, 0, 127, 152, strings[132], 1);
                        break;
                    }
                    // introStep 1 waits for the launch mask. Paddle input is off and fireKeyDown
                    // stays false until the press. Each launch is counted in launchCount.
                    if (introStep == 1) {
                        softKeyLeft = "";
                        softKeyRight = "";
                        fonts[0].palette = 1;
                        drawText(graphics, 0, 64, 102, strings[36], 2);
                        drawArrow(graphics, 118, 153, 2, 0);
                        inputEnabled = false;
                        fireKeyDown = false;
                        if ((keysPressed & 0x810) != 0) {
                            launchCount += 1L;
                            fireKeyDown = true;
                            introStep++;
                        }
                    }
                    if (needsRedraw || forceRedraw) {
                        redrawDone = true;
                        drawHud(graphics, false);
                        needsRedraw = false;
                    }
                    if (fireKeyDown) {
                        redrawHud = true;
                    }
                    if (Level.targetOffset != Level.offset) {
                        levelScreen.updateScroll();
                    }
                    // Bit 0x2000 (8192) is the respawn state that setState(8192) enters elsewhere.
                    // Input moves the paddle only while it is clear.
                    if ((paddle.state & 0x2000) == 0) {
                        // The XOR moves the paddle only when exactly one of the two masks is held,
                        // so holding both keeps it still.
                        if ((((keysHeld & 0x404) != 0 ? 1 : 0) ^ ((keysHeld & 0x1008) != 0 ? 1 : 0)) != 0) {
                            if ((keysHeld & 0x404) != 0) {
                                paddle.move(false);
                            }
                            if ((keysHeld & 0x1008) != 0) {
                                paddle.move(true);
                            }
                        }
                        if ((keysPressed & 0x810) != 0) {
                            // holdStartTime is set only on the first press. 0 means unset, and
                            // losing a life resets it to 0.
                            if (holdStartTime == 0) {
                                holdStartTime = System.currentTimeMillis();
                            }
                            fireKeyDown = true;
                            Paddle.firePressed = true;
                            paddle.launch();
                            if (paddle.heldBall != null) {
                                hitFlag = true;
                                paddle.releaseBall();
                            }
                        }
                    } else if (paddle.delay == 0) {
                        if ((paddle.state & 0x2000) != 0) {
                            balls[ballCount] = new Ball(16384, 30720, baseBallSpeed() / 3, baseBallSpeed());
                            paddle.heldBall = balls[ballCount++];
                        }
                        paddle.state = 1;
                        paddle.pendingState = 1;
                        paddle.x = 16384;
                    }
                    // For the rest of this frame menuIndex holds the paddle velocity; bounce()
                    // receives it as menuIndex >> 1. Other states use menuIndex as a cursor, which
                    // is why each way out of play resets it to 0.
                    menuIndex = paddle.velocity;
                    paddle.update();
                    updateBonuses(true);
                    drawBonuses(graphics);
                    updateParticles();
                    levelScreen.update();
                    levelScreen.animate();
                    if (!ballsFrozen && ballsActive) {
                        for (int index = 0; index < ballCount; index++) {
                            if (balls[index] != paddle.heldBall) {
                                balls[index].move();
                                levelScreen.collide(balls[index]);
                                // bounced turns true once the ball's bottom comes within 512 (2
                                // px) of the paddle top, and stays true until a normal bounce
                                // clears it.
                                balls[index].bounced |= balls[index].y + balls[index].radius > paddle.y - 512;
                                // Every paddle contact, even a side hit, flips the opponent's aim
                                // side and restarts its cooldown.
                                if (balls[index].collides(paddle)) {
                                    facingRight = !facingRight;
                                    cooldown = bossCooldowns[bossDifficulty];
                                    // If the ball is already below the paddle's top line this is a
                                    // side hit. velX is reversed once per descent, guarded by
                                    // bounced; without the guard it would flip again every frame
                                    // while overlapping.
                                    if (balls[index].y - balls[index].height > paddle.y - 512) {
                                        if (!balls[index].bounced && balls[index].velY > 0) {
                                            balls[index].bounced = true;
                                            balls[index].velX = -balls[index].velX;
                                        }
                                    } else if ((paddle.state & 2) != 0 && paddle.heldBall == null && (keysReleased & 0x800) == 0) {
                                        paddle.heldBall = balls[index];
                                        balls[index].velX = balls[index].x - paddle.x;
                                        balls[index].velY = 0;
                                    } else {
                                        balls[index].bounced = false;
                                        // Horizontal factor = offset * 2 * speed / width. A hit a
                                        // quarter of the width from centre gives speed/2, and a
                                        // hit at the edge gives the full speed.
                                        if (balls[index]
                                                .bounce((balls[index].x - paddle.x) * 2 * balls[index].speed / paddle.width, menuIndex >> 1, true)) {
                                            paddle.hit = true;
                                            if (index == 0) {
                                                hitFlag = true;
                                            }
                                            paddle.recoil = -3;
                                            paddle.recoilDir = 1;
                                        }
                                    }
                                }
                                if (balls[index] != null) {
                                    balls[index].draw(graphics);
                                }
                                // The barrier line is drawn at y 130..134 px. The first ball to
                                // reach 33792 (132 px) is reflected and placed on the line, and
                                // the barrier is used up.
                                if (barrierActive && balls[index].y + balls[index].radius > 33792) {
                                    barrierActive = false;
                                    balls[index].velY = -balls[index].velY;
                                    balls[index].y = 33792 - balls[index].radius;
                                }
                                // A ball is lost once its top edge passes 32768 (128 px). In
                                // challenge mode, losing ball 0 drops every ball and counts a loss
                                // in stageCounter. It then returns at once, which skips the rest
                                // of this frame, the key-bit cleanup and the frame-pacing sleep.
                                if (balls[index].y - balls[index].radius > 32768) {
                                    if (challengeMode && index == 0) {
                                        for (int other = 1; other < ballCount; other++) {
                                            balls[other] = null;
                                        }
                                        ballCount = 0;
                                        stageCounter++;
                                        return;
                                    }
                                    // Removal swaps in the last ball and steps index back, so the
                                    // moved ball is processed in this same pass. When the count
                                    // reaches 0 the loop ends. If bricks remain, 1000 is charged,
                                    // and money is floored at 0.
                                    if (--ballCount <= 0) {
                                        if (Level.bricksLeft > 0) {
                                            money -= (long) 1000;
                                        }
                                        if (money < 0) {
                                            money = 0L;
                                        }
                                        break;
                                    }
                                    balls[index] = balls[ballCount];
                                    balls[ballCount] = null;
                                    index--;
                                }
                            } else if (balls[index].caught) {
                                balls[index].draw(graphics);
                            } else {
                                // keep the held ball on the paddle
                                int minX = paddle.x - (paddleSizes[paddle.size] / 2 << 8);
                                // Integer division comes before the shift. Size 2 gives 31 / 2 =
                                // 15 px, so 3840 units on each side of the paddle centre.
                                int maxX = paddle.x + (paddleSizes[paddle.size] / 2 << 8);
                                if (minX > balls[index].x) {
                                    balls[index].x = minX;
                                }
                                if (maxX < balls[index].x) {
                                    balls[index].x = maxX;
                                }
                                balls[index].draw(graphics);
                            }
                        }
                    }
                    // Set again every frame, so when a boss clears ballsActive the balls pause
                    // only until that code runs again. The boss keeps clearing it each frame it
                    // needs them stopped.
                    ballsActive = true;
                    stageLogic: {
                        if (challengeMode) {
                            if (currentLevel == 49 && !bossDefeated && !challengeSelected) {
                                bossDefeated = true;
                                openDialog(1);
                                dialogLines[0] = strings[75];
                                gameState = 33;
                                dialogReturnState = 5;
                                dialogTrigger = true;
                            }
                            switch (currentStage) {
                                case 0:
                                    {
                                        // Challenge stage 0: a creature walks a grid of 2560 x
                                        // 1280 cells, 10 x 5 px. Phase 0 waits for launch, 1 fills
                                        // a brick, 2 flashes after a hit, 3 dies and 4 walks.
                                        if (introSprite == null) {
                                            introSprite = levelChunks[8];
                                        }
                                        if (introAnim == null) {
                                            introAnim = new Animation(introSprite);
                                            introAnim.setAnimation(0);
                                            introCounter = 0;
                                            scrollX = 3072;
                                            scrollY = 5120;
                                            scrollDirX = 0;
                                            scrollDirY = 0;
                                            introPhase = 0;
                                        }
                                        if (introPhase != 3) {
                                            introAnim.setPosition(scrollX + 2304, scrollY + 3840 - 256);
                                            introAnim.render(0, 0, 0, true, false);
                                        }
                                        // Grid cell under the creature, computed before this
                                        // frame's move.
                                        int column = scrollX / 2560;
                                        int row = scrollY / 1280;
                                        switch (introPhase) {
                                            case 0:
                                                if ((keysPressed & 0x810) != 0) {
                                                    introPhase = 4;
                                                }
                                                break;
                                            case 1:
                                                introAnim.setAnimation(1);
                                                if (animFrame >= 10) {
                                                    // The brick goes one column left and four rows up.
                                                    // Walking keeps row at 4 or more, so row - 4 stays
                                                    // in range.
                                                    if (column - 1 >= 0) {
                                                        levelScreen.cells[column - 1][row - 4] = 1;
                                                    } else {
                                                        scrollX += 1024;
                                                    }
                                                    Level.dirty = true;
                                                    introPhase = 4;
                                                }
                                                break;
                                            case 2:
                                                introAnim.setAnimation(2);
                                                introAnim.sprite.palette = 1 - introAnim.sprite.palette;
                                                if (animFrame >= 20) {
                                                    introPhase = 4;
                                                    introAnim.sprite.palette = 0;
                                                }
                                                break;
                                            case 3:
                                                // Debris comes out at frames 4, 6, 8 and 10. Each of
                                                // those frames breaks early, so the end test below
                                                // first fires at frame 11.
                                                if (animFrame == 4) {
                                                    spawnDebris(0, scrollX + 2304, scrollY + 3840);
                                                    break;
                                                }
                                                if (animFrame == 6) {
                                                    spawnDebris(1, scrollX + 2304, scrollY + 3840);
                                                    break;
                                                }
                                                if (animFrame == 8) {
                                                    spawnDebris(2, scrollX + 2304, scrollY + 3840);
                                                    break;
                                                }
                                                if (animFrame == 10) {
                                                    spawnDebris(3, scrollX + 2304, scrollY + 3840);
                                                    break;
                                                }
                                                if (animFrame >= 10) {
                                                    playEffect(1, 1);
                                                    menuIndex = 0;
                                                    if (!challengeRun) {
                                                        money += (long) 0;
                                                    }
                                                    introSprite = null;
                                                    introAnim = null;
                                                    System.gc();
                                                    unloadBossGraphics();
                                                    introAnim = null;
                                                    introSprite = null;
                                                    startMillis = 0L;
                                                    levelEndMode = 1;
                                                    gameState = 50;
                                                }
                                                break;
                                            case 4:
                                                // stageCounter goes up when ball 0 is lost, so any
                                                // loss ends this stage.
                                                if (stageCounter > 0) {
                                                    playEffect(4, 1);
                                                    menuIndex = 0;
                                                    levelStarted = false;
                                                    gameState = 29;
                                                    return;
                                                }
                                                introAnim.setAnimation(0);
                                                // The walk moves 512 (2 px) per frame: dirX 0 right,
                                                // 1 left, 2 vertical; dirY 0 down, 1 up. It snakes
                                                // between columns 1 and 9 and rows 4 and 19.
                                                if (scrollDirX == 0) {
                                                    scrollX += 512;
                                                } else if (scrollDirX == 1) {
                                                    scrollX -= 512;
                                                } else if (scrollDirY == 0) {
                                                    scrollY += 512;
                                                } else if (scrollDirY == 1) {
                                                    scrollY -= 512;
                                                }
                                                // While climbing, it turns sideways only when
                                                // scrollY sits exactly on a row edge.
                                                if (scrollDirX == 2 && scrollDirY == 1 && scrollY == row * 1280) {
                                                    scrollDirX = column == 1 ? 0 : 1;
                                                }
                                                if (scrollDirX == 0 && column >= 9) {
                                                    scrollDirX = 2;
                                                }
                                                if (scrollDirX == 1 && column < 1) {
                                                    column++;
                                                    scrollX += 1024;
                                                    scrollDirX = 2;
                                                }
                                                if (scrollDirX == 2 && scrollDirY == 0 && row != scrollY / 1280) {
                                                    scrollDirX = column == 1 ? 0 : 1;
                                                }
                                                if (scrollDirY == 0 && row + 1 >= 20) {
                                                    scrollDirY = 1;
                                                }
                                                if (scrollDirX < 2 && scrollDirY == 1 && row == 4) {
                                                    scrollDirY = 0;
                                                }
                                                // Reaching an empty cell switches to phase 1, which
                                                // fills it.
                                                if (levelScreen.cellAt(column, row) == 0) {
                                                    introPhase = 1;
                                                    animFrame = 0;
                                                }
                                                if (ballCount == 0) {
                                                    paddle.setState(8192);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // A ball inside the creature's box counts a hit, except
                                        // while it is already flashing or dying. The sixth hit
                                        // starts the death.
                                        if (levelScreen.ballInRect(balls[0], scrollX - 3456, scrollY - 7168, 6912, 7168) && introPhase != 2 && introPhase != 3) {
                                            bossHits++;
                                            if (bossHits >= 6) {
                                                introPhase = 3;
                                                startExplosion();
                                                spawnDebris(0, scrollX + 2304, scrollY + 3840);
                                            } else {
                                                introPhase = 2;
                                            }
                                            animFrame = 2;
                                        }
                                        animFrame++;
                                        break stageLogic;
                                    }
                                case 1:
                                    Sprite.target = graphics;
                                    // Challenge stage 1: a flying head catches the ball within
                                    // sceneRange and shoots it back. Six catches end the stage. It
                                    // first appears centred at 10240 (40 px).
                                    if (headSprite == null) {
                                        headSprite = levelChunks[0];
                                        needsRedraw = true;
                                        sceneActive = true;
                                        sceneX = 10240;
                                        sceneY = 10240;
                                        sceneRange = 7680;
                                        sceneDir = 1;
                                        phase = -1;
                                        scrollDirY = 1;
                                        bossHits = 0;
                                        hitCount = 1;
                                        sceneFlag = false;
                                    }
                                    if (wingSprite == null) {
                                        wingSprite = levelChunks[1];
                                    }
                                    if (sceneInit) {
                                        int wingY = (sceneY >> 8) + 23;
                                        int wingOffset = 0;
                                        if ((sceneTick & 1) == 0) {
                                            wingY += 2;
                                            wingOffset++;
                                        }
                                        wingSprite.draw(0, sceneX >> 8, wingY, 0);
                                        headSprite.palette = sceneFrame < 2 ? 0 : sceneFrame - 1;
                                        headSprite.draw(0, sceneX >> 8, sceneY >> 8, 0);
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
                                        case 0:
                                            if ((sceneTick & 1) == 0) {
                                                sceneFrame = 0;
                                            } else {
                                                sceneFrame = 1;
                                            }
                                            wingSprite.palette = 0;
                                            // Horizontal sweep at 128 (0.5 px) per frame, turning
                                            // at 25088 and 10240 (98 and 40 px).
                                            sceneX += 128 * sceneDir;
                                            sceneY += 256 * scrollDirY;
                                            if (sceneDir == 1 && sceneX >= 25088) {
                                                sceneDir = -1;
                                            } else if (sceneDir == -1 && sceneX <= 10240) {
                                                sceneDir = 1;
                                            }
                                            if (sceneY <= 12800) {
                                                scrollDirY = -scrollDirY;
                                            }
                                            if (ballCount == 0) {
                                                paddle.setState(8192);
                                                sceneTick = 0;
                                                phase = 3;
                                                resetBossState();
                                                menuIndex = 0;
                                                gameState = 29;
                                            }
                                            if (balls[0] != paddle.heldBall) {
                                                // Each catch stops the ball, counts a hit and moves
                                                // to phase 1 (fire). The sixth goes to phase 2
                                                // (explode) instead.
                                                if (withinRange(sceneX, sceneY, balls[0].x + 768, balls[0].y + 768, sceneRange)) {
                                                    if (!balls[0].caught) {
                                                        sceneFrame = 2;
                                                        wingSprite.palette = 1;
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].caught = true;
                                                        sceneTick = 0;
                                                        bossHits++;
                                                        sceneFlag = true;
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
                                                } else if (withinRange(sceneX, sceneY, balls[0].x + 768, balls[0].y + 768, sceneRange)) {
                                                    if (!balls[0].caught) {
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].caught = true;
                                                        sceneTick = 0;
                                                        sceneFlag = false;
                                                        phase = 1;
                                                    }
                                                } else {
                                                    balls[0].caught = false;
                                                }
                                            }
                                            break stageLogic;
                                        case 1:
                                            if (sceneTick == 1) {
                                                // One of three exits, each with speed about 1535:
                                                // 1086 on both axes gives sqrt(2 * 1086²) ≈ 1536.
                                                switch ((int) Math.abs(random.nextLong() % 3)) {
                                                    case 0:
                                                        balls[0].x = sceneX - 4608;
                                                        balls[0].y = sceneY + 3072;
                                                        launchVelX = -1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    case 1:
                                                        balls[0].x = sceneX - 256;
                                                        balls[0].y = sceneY + 4608;
                                                        launchVelX = 0;
                                                        launchVelY = 1535;
                                                        break;
                                                    case 2:
                                                        balls[0].x = sceneX + 3584;
                                                        balls[0].y = sceneY + 3072;
                                                        launchVelX = 1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Ticks 2..9 brighten the charge from red toward
                                            // white, 25 per tick up to 225. Ticks 10..19 draw the
                                            // beam in green and ticks 20..29 flash it; the ball
                                            // flies at tick 40.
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
                                                if (sceneFlag) {
                                                    sceneFrame = 3;
                                                    wingSprite.palette = 0;
                                                }
                                                graphics.setColor((sceneTick - 10) * 25, 255, (sceneTick - 10) * 25);
                                                // The beam is clipped to the table (9,15 to 119,135
                                                // px), and the clip is put back to the full 128 x
                                                // 160 screen afterwards.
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
                                                flashScreen();
                                            }
                                            if (sceneTick >= 40) {
                                                balls[0].velX = launchVelX;
                                                balls[0].velY = launchVelY;
                                                phase = 0;
                                            }
                                            balls[0].draw(graphics);
                                            break stageLogic;
                                        case 2:
                                            ballsActive = false;
                                            sceneInit = false;
                                            if (sceneTick == 3) {
                                                spawnDebris(0, sceneX, sceneY);
                                                break stageLogic;
                                            }
                                            if (sceneTick == 3) {
                                                spawnDebris(1, sceneX, sceneY);
                                                break stageLogic;
                                            }
                                            if (sceneTick == 5) {
                                                spawnDebris(2, sceneX, sceneY);
                                                break stageLogic;
                                            }
                                            if (sceneTick == 7) {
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
                                        case 3:
                                            // After a lost ball, wait 5 ticks and return to state
                                            // 29 with the intro reset.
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
                                case 2:
                                    // Challenge stage 2: rows keep pushing in from the top.
                                    // stageCounter sets the push interval and is held at 120 while
                                    // introStep is 2 or less.
                                    if (introStep <= 2) {
                                        stageCounter = 120;
                                    }
                                    if (!rowPending) {
                                        rowPending = (animFrame + 2) % stageCounter == 0 && fireKeyDown || animFrame == 2;
                                    }
                                    // A push waits until ball 0 is below 26500 (about 103 px).
                                    if (rowPending && balls[0].y > 26500) {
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
                                        // For the first 20 pushes the new top row is full of type
                                        // 4. Every fourth push puts a type 9 in one lane, and a
                                        // second lane of type 24 is always at least two columns
                                        // from the previous one. After 20 pushes empty rows come
                                        // in.
                                        if (bossHits < 20) {
                                            for (int column = 0; column < Level.columns; column++) {
                                                levelScreen.cells[column][0] = 4;
                                                levelScreen.cellStates[column][0] = 0;
                                            }
                                            int previousLane = this.hitLane;
                                            this.hitLane = (int) Math.abs(random.nextLong() % Level.columns);
                                            if (bossHits % 4 == 0) {
                                                levelScreen.cells[this.hitLane][0] = 9;
                                                levelScreen.cellStates[this.hitLane][0] = 4;
                                            }
                                            laneIndex = this.hitLane;
                                            // This loop needs a column that differs from hitLane
                                            // and sits at least 2 columns from previousLane, or it
                                            // never ends. Level.columns must be large enough.
                                            while (laneIndex == this.hitLane || Math.abs(laneIndex - previousLane) < 2) {
                                                laneIndex = (int) Math.abs(random.nextLong() % Level.columns);
                                            }
                                            levelScreen.cells[laneIndex][0] = 24;
                                        } else {
                                            for (int column = 0; column < Level.columns; column++) {
                                                levelScreen.cells[column][0] = 0;
                                                levelScreen.cellStates[column][0] = 0;
                                            }
                                        }
                                        Level.dirty = true;
                                    }
                                    // The stage is lost when no balls remain or the bottom-left
                                    // cell fills. The loss costs 10000, floored at 0.
                                    if (ballCount == 0 || levelScreen.cells[0][Level.rows - 1] != 0) {
                                        paddle.setState(8192);
                                        playEffect(4, 1);
                                        menuIndex = 0;
                                        levelStarted = false;
                                        gameState = 8;
                                        money -= (long) 10000;
                                        if (money < 0) {
                                            money = 0L;
                                        }
                                    }
                                    if (bossHits >= 20 && Level.bricksLeft == 0 && pendingEffects == 0 && activeEvent == -1) {
                                        playEffect(1, 1);
                                        money += (long) 0;
                                        menuIndex = 0;
                                        startMillis = 0L;
                                        levelEndMode = 1;
                                        gameState = 50;
                                    }
                                    break stageLogic;
                                case 3:
                                    // Challenge stage 3: a slot-machine boss. Sprites load on
                                    // first use; the first entry also places it and sets all three
                                    // reels to 2.
                                    if (bossBaseSprite == null) {
                                        bossBaseSprite = levelChunks[2];
                                        bossHits = 0;
                                        hitCount = 1;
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
                                        bossBodySprite = levelChunks[3];
                                    }
                                    if (bossHeadSprite == null) {
                                        bossHeadSprite = levelChunks[4];
                                    }
                                    if (bossArmSprite == null) {
                                        bossArmSprite = levelChunks[5];
                                    }
                                    if (bossEyeSprite == null) {
                                        bossEyeSprite = levelChunks[6];
                                    }
                                    if (reelSprite == null) {
                                        reelSprite = levelChunks[7];
                                    }
                                    if (phase < 3) {
                                        bossBaseSprite.palette = 0;
                                        bossBaseSprite.draw(0, sceneX >> 8, sceneY >> 8, 0);
                                        bossBodySprite.draw(bossFrame, sceneX >> 8, (sceneY >> 8) - 15 + 3, 0);
                                        bossHeadSprite.draw(bossFrame, sceneX >> 8, (sceneY >> 8) - 26 + 6, 0);
                                        bossEyeSprite.draw(bossFrame, sceneX >> 8, (sceneY >> 8) - 2 - 2, 0);
                                        bossArmSprite.draw(leverFrame / 2, (sceneX >> 8) + 24 - 6, (sceneY >> 8) - 5 + 2, 0);
                                        reelSprite.draw(reelValues[0], (sceneX >> 8) - 8, (sceneY >> 8) + 2, 0);
                                        reelSprite.draw(reelValues[1], (sceneX >> 8) - 1, (sceneY >> 8) + 2, 0);
                                        reelSprite.draw(reelValues[2], (sceneX >> 8) + 6, (sceneY >> 8) + 2, 0);
                                    }
                                    sceneTick++;
                                    switch (phase) {
                                        case -1:
                                            if ((keysPressed & 0x810) != 0) {
                                                phase = 0;
                                            }
                                            break;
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
                                                // roll is 0..99: 10% 2-0-2, 15% 2-2-2, 25% 0-0-0,
                                                // 25% 0-0-2, 25% 0-2-0.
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
                                            // Debris at ticks 3..6; each breaks early, so the end
                                            // test fires from tick 7.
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
                                            if (sceneTick > 5) {
                                                playEffect(1, 1);
                                                menuIndex = 0;
                                                resetBossState();
                                                unloadBossGraphics();
                                                if (!challengeRun) {
                                                    money += (long) 0;
                                                }
                                                levelEndMode = 1;
                                                startMillis = 0L;
                                                gameState = 50;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (levelScreen.ballInRect(balls[0], sceneX - 4224 - 2304, sceneY - 5888 - 3840, 8448, 11776)) {
                                        // A hit with laser bit 0x10 and shots left hurts the boss
                                        // (phase 2); any other hit spins the reels. Every hit
                                        // counts, and the sixth starts the death whatever the
                                        // branch.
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
                                    // Losing every ball sends this stage to state 29 with the
                                    // intro reset.
                                    if (ballCount == 0) {
                                        menuIndex = 0;
                                        introStep = 0;
                                        resetBossState();
                                        gameState = 29;
                                    }
                                    break stageLogic;
                                case 4:
                                    // Difficulty rises with the player's lead: 2 by default, 3
                                    // after one or two points, 4 from three points. Step, range
                                    // and cooldown all index the tables with it, so it must stay
                                    // within 0..4.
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
                                    if (introStep == 1) {
                                        bossDifficulty = 3;
                                    }
                                    break;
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
                                if (bossPaddle.delay == 0 && bossPaddle.state == 8192) {
                                    balls[ballCount] = new Ball(16384, 30720, baseBallSpeed() / 3, baseBallSpeed());
                                    paddle.heldBall = balls[ballCount++];
                                    bossPaddle.state = bossPaddle.pendingState = 1;
                                    bossPaddle.x = 16384;
                                }
                                bossPaddle.update();
                                // The opponent moves only when cooldown has run out. Each player
                                // hit sets cooldown from bossCooldowns, e.g. 8 frames at
                                // difficulty 0 and 6 at difficulty 4.
                                if (cooldown <= 0) {
                                    if (bossPaddle.state != 8192) {
                                        int target = 0;
                                        // The opponent aims beside the ball, offset by bossRanges
                                        // on the side given by facingRight. facingRight flips on
                                        // every player hit. A dead zone of ±512 (2 px) stops it
                                        // jittering; outside it, the opponent moves bossSteps per
                                        // frame. Difficulty 4: 1536 offset, 1024 per step.
                                        int targetX = facingRight ? bossPaddle.x - bossRanges[bossDifficulty] : bossPaddle.x + bossRanges[bossDifficulty];
                                        if (targetX - balls[0].x > 512) {
                                            bossPaddle.x += -bossSteps[bossDifficulty];
                                            bossPaddle.velocity = -1;
                                        } else if (targetX - balls[0].x < -512) {
                                            bossPaddle.x += bossSteps[bossDifficulty];
                                            bossPaddle.velocity = 1;
                                        }
                                        // Clamp the opponent inside the table: its edges stay
                                        // within 2048..30976 (8..121 px), measured with half its
                                        // width.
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
                                // The opponent returns only balls travelling upward (velY < 0).
                                // The angle factor divides by the player's paddle width, not the
                                // opponent's.
                                if (ballCount > 0 && balls[0].velY < 0 && balls[0].collides(bossPaddle)
                                        && balls[0].bounce((balls[0].x - bossPaddle.x) * 2 * balls[0].speed / paddle.width, menuIndex >> 1, false)) {
                                    hitFlag = false;
                                    bossPaddle.hit = true;
                                    bossPaddle.recoil = 3;
                                    bossPaddle.recoilDir = -1;
                                }
                            }
                            // The ball's top passing 4352 (17 px) means it got past the opponent.
                            // All balls are dropped, a point is scored, and the opponent paddle
                            // enters the 8192 respawn state. The early return skips the
                            // end-of-frame pacing as well.
                            if (ballCount > 0 && balls[0].y - balls[0].radius < 4352) {
                                for (int other = 1; other < ballCount; other++) {
                                    balls[other] = null;
                                }
                                ballCount = 0;
                                bossHits++;
                                bossPaddle.setState(8192);
                                fireKeyDown = false;
                                return;
                            }
                            if (ballCount == 0) {
                                if (bossPaddle.pendingState == 8192) {
                                    paddle.x = 16384;
                                } else {
                                    fireKeyDown = false;
                                    paddle.setState(8192);
                                }
                            }
                            // The first side to 5 points wins. bossHits counts points against the
                            // opponent and stageCounter counts balls the player lost. In a
                            // challenge run, a win loads level 6 + stage until stage 9, then shows
                            // the ending (levelEndMode 2). bossBonus is paid either way.
                            if (bossHits >= 5) {
                                playEffect(1, 1);
                                menuIndex = 0;
                                if (!challengeRun) {
                                    startMillis = 0L;
                                    levelEndMode = 1;
                                    gameState = 50;
                                } else {
                                    if (currentStage < 9) {
                                        loadLevel(6 + currentStage);
                                        gameState = 5;
                                    } else {
                                        levelEndMode = 2;
                                        gameState = 50;
                                    }
                                    money += (long) bossBonus;
                                }
                            } else if (stageCounter >= 5) {
                                playEffect(4, 1);
                                menuIndex = 0;
                                levelStarted = false;
                                gameState = 29;
                            }
                        }
                    }
                    paddle.draw(graphics, false);
                    // A level is won only when no bricks, pending effects or active event remain,
                    // and clearDelay has gone negative. Challenge mode uses its own win tests.
                    if (Level.bricksLeft == 0 && pendingEffects == 0 && activeEvent == -1 && Level.clearDelay < 0 && !challengeMode) {
                        // Level indices with remainder 2, 3 or 4 mod 7 show one story line before
                        // the end screen, and remainder 0 shows the gift text. Any other level
                        // finishes straight away.
                        if (currentLevel % 7 == 2 && dialogsSeen < 1) {
                            openDialog(1);
                            dialogLines[0] = strings[248 + currentStage * 3];
                            gameState = 33;
                        } else if (currentLevel % 7 == 3 && dialogsSeen < 1) {
                            openDialog(1);
                            String text = strings[248 + currentStage * 3 + 1];
                            int starIndex = text.indexOf('*');
                            // A '*' splits the text across two dialog lines. It must come after
                            // index 0 to count.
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
                            dialogLines[0] = itemOwned[currentLevel] ? strings[81 + currentStage] : "No gift! No secret table!";
                            gameState = 33;
                            dialogPending = true;
                            giftShown[currentStage] = true;
                            saveProgress();
                        } else {
                            levelRunning = false;
                            startMillis = 0L;
                            playEffect(1, 1);
                            // 2000 bonus only if no ball was lost on this level. Level 5 ends the
                            // run with levelEndMode 2.
                            if (!ballLostThisLevel) {
                                money += (long) 2000;
                            }
                            if (currentLevel == 5) {
                                levelEndMode = 2;
                                gameState = 50;
                            } else {
                                levelEndMode = 0;
                                gameState = 50;
                            }
                            // Paddle past 22528 (88 px) means the end animation slides it off to
                            // the left, otherwise to the right.
                            if (paddle.x > 22528) {
                                lastDirRight = false;
                            } else {
                                lastDirRight = true;
                            }
                            // Clear all four power-up slots; -1 marks an empty slot in both
                            // arrays.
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
                    // Life loss: no balls left and the paddle not already respawning. A life is
                    // charged only while bricks remain.
                    if (ballCount == 0 && (paddle.pendingState & 0x2000) == 0) {
                        playEffect(4, 1);
                        pendingEffects = 0;
                        activeEvent = -1;
                        if (!challengeMode) {
                            if (Level.bricksLeft != 0) {
                                lives -= lifeCost;
                                holdCounter = 0;
                                hitOffset = baseBallSpeed();
                                lifeLost = true;
                                pauseOffset = 832;
                                savedScore = Level.score;
                                holdStartTime = 0L;
                            }
                            bottomLabel = null;
                            Paddle.alertActive = false;
                            paddle.size = 2;
                            forceRedraw = false;
                            dpadScale = 1;
                            ballLostThisLevel = true;
                            for (int slot = 0; slot < 4; slot++) {
                                Paddle.slotTypes[slot] = -1;
                                Paddle.slotTimers[slot] = -1;
                            }
                            // Bits 2 (catch) and 8 are cleared in both state and pendingState
                            // before respawn. Otherwise the pending state could bring them back.
                            paddle.state &= ~2;
                            paddle.state &= ~8;
                            paddle.pendingState &= ~2;
                            paddle.pendingState &= ~8;
                            paddle.setState(8192);
                            // State 51 sinks the paddle, then returns to play or goes to game
                            // over.
                            gameState = 51;
                            fireKeyDown = false;
                        }
                    }
                    if ((keysPressed & 0x80000) != 0) {
                        setSuspended(true);
                    }
                    if ((keysPressed & 0x1000) != 0) {
                        exiting = false;
                    }
                    break;
                }
            case 7:
                {
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    selectedIndex = -1;
                    levelScreen.draw(graphics, true);
                    drawHud(graphics, false);
                    for (int index = 0; index < balls.length; index++) {
                        if (balls[index] != null) {
                            balls[index].draw(graphics);
                        }
                    }
                    paddle.draw(graphics, false);
                    animFrame++;
                    String optionState = "";
                    if (menuIndex == 1) {
                        optionState = soundOn ? strings[182] : strings[183];
                    }
                    if (menuIndex == 2) {
                        optionState = vibrationOn ? strings[182] : strings[183];
                    }
                    fonts[1].palette = 1;
                    drawText(graphics, 1, 64, 100,
                            String.valueOf(String.valueOf(pauseMenuItems[menuIndex])).concat(String.valueOf(String.valueOf(optionState))), 2);
                    int arrowShift;
                    if (animFrame % 4 < 2) {
                        arrowShift = 3;
                    } else {
                        arrowShift = 0;
                    }
                    drawArrow(graphics, 19 + arrowShift, 100, 3, 16711935);
                    drawArrow(graphics, 109 - arrowShift, 100, 4, 16711935);
                    if (pollInput(5)) {
                        if ((keysPressed & 0x100000) != 0) {
                            menuIndex = 0;
                        }
                        System.gc();
                        switch (menuIndex) {
                            case 0:
                                inputEnabled = true;
                                setSuspended(false);
                                drawHud(graphics, false);
                                break;
                            case 1:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopTrack(lastLevel);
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
                                if (selectedIndex == -1) {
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
                        setSuspended(false);
                    }
                    System.gc();
                    break;
                }
            case 8:
            case 60:
                {
                    levelScreen.draw(graphics, true);
                    int padding = 0;
                    int top = 45;
                    softKeyRight = strings[131];
                    drawFrame(graphics, 20, 35, 88, 58 + padding);
                    fonts[0].palette = 1;
                    fonts[1].palette = 0;
                    int textY = 42;
                    long penalty;
                    if (!challengeMode) {
                        // The penalty is capped at current money, so a player with 50000 pays
                        // 50000 and ends at 0. Challenge mode charges nothing.
                        penalty = 200000L;
                        if (penalty > money) {
                            penalty = money;
                        }
                    } else {
                        penalty = 0L;
                    }
                    // show the money as it will be after the penalty
                    money -= penalty;
                    drawHud(graphics, false);
                    money += penalty;
                    if (gameState == 8) {
                        fonts[1].palette = 0;
                        drawText(graphics, 1, 64, textY, strings[37], 2);
                        drawText(graphics, 1, 64, textY + 20 + padding, strings[38], 2);
                        fonts[1].palette = 1;
                        if (penalty != 0) {
                            drawText(graphics, 0, 64, textY + 12,
                                    String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[173])))
                                    .append(" $").append(penalty))), 2);
                        }
                    }
                    fonts[0].palette = 1;
                    fonts[1].palette = 2;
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
                    // Saved on every frame this screen is shown, not only on confirm.
                    saveProgress();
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
                    // Confirm: commit the penalty. In normal mode lives go back to 10. Choosing
                    // the second entry returns to the menu and frees boss graphics; otherwise the
                    // same level reloads (challenge mode reloads level 6 + stage).
                    if ((keysPressed & 0x80810) != 0) {
                        money -= penalty;
                        playEffect(5, 1);
                        if (!challengeMode) {
                            lives = 10;
                        }
                        if (menuIndex == 1) {
                            gameState = 20;
                            introSprite = null;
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
            case 10:
                Sprite.target = graphics;
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                initLogo();
                loadResource("/l0", 1513);
                try {
                    logoImage = Image.createImage("/gmloft.png");
                } catch (Exception ex) {
                    System.out.println("EROARE LA LOGO.".concat(String.valueOf(String.valueOf(ex.getMessage()))));
                }
                rawBytes = null;
                gameState = 36;
                lives = 10;
                // falls through to the logo screen
            case 36:
                logoTicks++;
                backBuffer = graphics;
                drawLogo();
                // 29 ticks at about 55 ms is roughly 1.6 s of logo before boot starts.
                if (logoTicks > 28) {
                    gameState = 1002;
                }
                break;
            case 13:
                softKeyLeft = " ";
                softKeyRight = " ";
                // Loading is split over frames, one step per frame, so the progress bar is redrawn
                // between steps.
                try {
                    switch (menuIndex) {
                        case 0:
                            drawLoading(graphics, 5);
                            menuIndex++;
                            break stateSwitch;
                        case 1:
                            effects = null;
                            System.gc();
                            drawLoading(graphics, 20);
                            menuIndex++;
                            break stateSwitch;
                        case 2:
                            drawLoading(graphics, 40);
                            menuIndex++;
                            break stateSwitch;
                        case 3:
                            particleSprites[0].frame = 0;
                            drawLoading(graphics, 60);
                            menuIndex++;
                            break stateSwitch;
                        case 4:
                            drawLoading(graphics, 80);
                            menuIndex++;
                            break stateSwitch;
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
                    // On failure menuIndex steps back one, so the previous step and the one that
                    // failed both run again on later frames. At 0 the step simply repeats.
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    break;
                }
            case 14:
                {
                    levelScreen.draw(graphics, true);
                    softKeyLeft = "";
                    softKeyRight = strings[132];
                    drawHud(graphics, false);
                    fonts[0].palette = 0;
                    int padding = 0;
                    if (itemOwned[currentLevel] && !Level.customTable) {
                        itemSprite.frame = currentLevel % 5;
                        int giftHeight = itemSprite.getHeight() + 4;
                    }
                    // count the remaining time into money
                    if (System.currentTimeMillis() - startMillis > 3000 && System.currentTimeMillis() - startMillis <= 7000) {
                        if ((int) (System.currentTimeMillis() - startMillis) > 0) {
                            int step = 10000;
                            if (timeLeft - step >= 0) {
                                timeLeft -= (long) step;
                                money += (long) 100;
                            } else {
                                int seconds = (int) (timeLeft / 1000);
                                money += (long) (10 * seconds);
                                timeLeft = 0L;
                            }
                        } else {
                            timeLeft = 0L;
                        }
                    } else if (System.currentTimeMillis() - startMillis > 7000) {
                        money += timeLeft / 10000 * 100;
                        timeLeft = 0L;
                    }
                    int frameHeight;
                    if (itemOwned[currentLevel]) {
                        frameHeight = 102;
                    } else {
                        frameHeight = 77;
                    }
                    drawFrame(graphics, 13, 15, 102, frameHeight);
                    fonts[0].palette = 0;
                    fonts[1].palette = 0;
                    drawText(graphics, 1, 64, 20, strings[121], 2);
                    if (!ballLostThisLevel) {
                        drawText(graphics, 1, 64, 40, strings[123], 2);
                    }
                    if (challengeReward == 0 && challengeActive) {
                        drawText(graphics, 1, 64, 65, strings[119], 2);
                    }
                    if (currentLevel <= 7) {
                        if (itemOwned[currentLevel] && !Level.customTable) {
                            drawText(graphics, 1, 64, 75, strings[124], 2);
                            drawText(graphics, 0, 64, 85, giftText, 2);
                            Sprite.target = graphics;
                            itemSprite.draw(currentLevel % 5, (128 - itemSprite.getWidth()) / 2, 95, 0);
                        } else if (!Level.customTable) {
                            drawText(graphics, 1, 64, 75, strings[125], 2);
                        }
                    }
                    drawHud(graphics, true);
                    // Skipping pays all time left at 10 per second before leaving.
                    if ((keysPressed & 0x80800) != 0) {
                        int seconds = (int) (timeLeft / 1000);
                        money += (long) (10 * seconds);
                        timeLeft = 0L;
                        leaveResults(graphics);
                    }
                    break;
                }
            case 20:
                {
                    selectedIndex = -1;
                    cheatMode = false;
                    softKeyLeft = "";
                    softKeyRight = strings[131];
                    cheatStep = 0;
                    Sprite.target = graphics;
                    menuBackground.draw(0, 0, 0, 0);
                    drawArrow(graphics, 84, 84, 1, 16711935);
                    drawArrow(graphics, 84, 126, 2, 16711935);
                    int padding = 0;
                    // menuItemCount must match the shift below. With soundEnabled the list is one
                    // shorter, and every shown index gets +1 so that menuItems[1] is skipped.
                    if (!soundEnabled) {
                        menuItems[1] = strings[2];
                        menuItemCount = menuItems.length;
                    } else {
                        menuItems[1] = strings[1];
                        menuItemCount = menuItems.length - 1;
                    }
                    for (int offset = -1; offset < 2; offset++) {
                        // Adding menuItemCount before the modulo keeps the index non-negative when
                        // the cursor is 0 and offset is -1. Example: (0 - 1 + 6) % 6 = 5.
                        int itemIndex = (menuIndex + offset + menuItemCount) % menuItemCount;
                        if (offset == 0) {
                            fonts[1].palette = 1;
                        } else {
                            fonts[1].palette = 0;
                        }
                        if (soundEnabled) {
                            itemIndex++;
                        }
                        drawText(graphics, 1, 88, 103 + offset * 10, menuItems[itemIndex], 2);
                    }
                    if (cheatTicks > 0) {
                        drawText(graphics, 1, 64, 80, "Cheat activated: ".concat(String.valueOf(String.valueOf(cheatText))), 2);
                        cheatTicks--;
                    }
                    if (pollInput(menuItemCount)) {
                        if ((keysPressed & 0x100000) != 0) {
                            menuIndex = 0;
                        } else {
                            cheatTicks = 0;
                            // With soundEnabled set, one entry is hidden and the list is shown
                            // shifted by one. A nonzero cursor is pushed up by one so each case
                            // keeps its meaning. Example: cursor 1 shows menuItems[2] and runs
                            // case 2. Cursor 0 still runs case 0.
                            if (soundEnabled && menuIndex != 0) {
                                menuIndex++;
                            }
                            // Case 0 starts a new run. When soundEnabled is clear it also resets
                            // and saves progress first.
                            switch (menuIndex) {
                                case 0:
                                    playEffect(16, 1);
                                    menuIndex = 0;
                                    if (soundEnabled) {
                                        gameState = 49;
                                        break;
                                    }
                                    resetProgress();
                                    saveProgress();
                                    gameState = 49;
                                    break;
                                case 1:
                                    playEffect(16, 1);
                                    resumeSavedGame();
                                    break;
                                case 2:
                                    menuIndex = 0;
                                    gameState = 47;
                                    break;
                                // menuIndex is left at 3, so the help state 23 opens on its page
                                // 3.
                                case 3:
                                    backgroundImage = renderBackground(5, false);
                                    gameState = 23;
                                    break;
                                case 4:
                                    backgroundImage = renderBackground(5, false);
                                    gameState = 24;
                                    menuIndex = 0;
                                    break;
                                case 5:
                                    nameEntryActive = false;
                                    moneySnapshot = money;
                                    gameState = 43;
                                    break;
                                case 6:
                                    if (selectedIndex == -1) {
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
                        // The press is consumed so later code in this frame doesn't act on it
                        // again.
                        keysPressed = 0;
                    }
                    break;
                }
            case 21:
                {
                    delayMillis = 2000L;
                    fonts[1].palette = 1;
                    fonts[0].palette = 1;
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    int padding = 0;
                    menuTick++;
                    // The stage cursor wraps between 0 and 7. Each position is tested against its
                    // bit in unlockedStages.
                    if (menuCursor < 0) {
                        menuCursor = 7;
                    } else if (menuCursor > 7) {
                        menuCursor = 0;
                    }
                    drawLevelSelect(graphics, menuTick);
                    int top = 45;
                    int bottom = 107;
                    graphics.setColor(-16777216);
                    drawLevelLabel(graphics);
                    if ((keysPressed & 0x80810) != 0) {
                        if ((unlockedStages & 1 << menuCursor) != 0) {
                            // Cursor 1 opens the shop, 7 the custom table and 3 the challenge
                            // setup. Every other position starts a stage at stageForCursor * 10.
                            if (menuCursor == 1) {
                                itemSprite = itemSprites[0];
                                background = backgroundSprites[7];
                                gameState = 37;
                                sfxEnabled = true;
                                menuReady = false;
                                backgroundImage = renderBackground(5, false);
                                break;
                            }
                            if (menuCursor == 7) {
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
                            if (menuCursor == 3) {
                                System.gc();
                                purchaseFailed = false;
                                prepareChallenge();
                                backgroundImage = renderBackground(5, false);
                                gameState = 45;
                                challengeSelected = true;
                                break;
                            }
                            playEffect(5, 1);
                            int stageLevel = stageForCursor(menuCursor) * 10;
                            purchaseFailed = false;
                            backgroundImage = null;
                            challengeSelected = false;
                            challengeRun = false;
                            challengeMode = false;
                            Level.customTable = false;
                            gameState = 49;
                            // Stage level 40 costs 1000000 the first time. Setting bestLevel to 40
                            // means it is paid once. Without enough money, a message is shown and
                            // the cursor stays on this screen.
                            if (stageLevel == 40 && bestLevel < 40) {
                                if (money < 1000000) {
                                    messageText = strings[247];
                                    returnState = 21;
                                    purchaseFailed = true;
                                    gameState = 38;
                                    break;
                                }
                                money -= (long) 1000000;
                                messageText = String.valueOf(String.valueOf(strings[173])).concat(" $1000000");
                                returnState = 49;
                                gameState = 38;
                                bestLevel = 40;
                                paused = true;
                                purchaseFailed = false;
                            }
                        }
                        break;
                    }
                    if ((keysPressed & 0x4405) != 0) {
                        playEffect(2, 1);
                        menuCursor--;
                    }
                    if ((keysPressed & 0x110a) != 0) {
                        playEffect(2, 1);
                        menuCursor++;
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        gameState = 20;
                    }
                    break;
                }
            case 23:
                fonts[0].palette = 1;
                Sprite.target = graphics;
                Sprite.target.drawImage(backgroundImage, 0, 0, 0);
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
                    if ((keysPressed & 0x100505) != 0) {
                        menuIndex--;
                    } else if ((keysPressed & 0x8500a) != 0) {
                        menuIndex++;
                    }
                    // Page 2 or 5 ends this two-page help (pages 3 and 4) and returns to the main
                    // menu.
                    if (menuIndex == 2 || menuIndex == 5) {
                        menuIndex = 0;
                        gameState = 20;
                        keysPressed = 0;
                    }
                    keysPressed = 0;
                }
                break;
            case 24:
                Sprite.target = graphics;
                softKeyLeft = strings[126];
                fonts[0].palette = 1;
                fonts[1].palette = 0;
                if (menuIndex < 4) {
                    softKeyRight = strings[132];
                } else {
                    softKeyRight = strings[209];
                }
                Sprite.target.drawImage(backgroundImage, 0, 0, 0);
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 10, 9);
                switch (menuIndex) {
                    case 0:
                        drawText(graphics, 1, 64, 33, strings[133], 2);
                        drawText(graphics, 0, 64, 48, strings[134], 2);
                        drawText(graphics, 0, 64, 58, strings[135], 2);
                        drawText(graphics, 1, 64, 83, strings[136], 2);
                        drawText(graphics, 0, 64, 93,
                                String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[137])))
                                .append(" ").append(((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version")))), 2);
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
                    // Pages run 0 to 4; stepping to -1 or 5 leaves for the main menu.
                    if (menuIndex != 5 && menuIndex != -1) {
                        break;
                    }
                    menuIndex = 0;
                    gameState = 20;
                    keysPressed = 0;
                }
                break;
            case 33:
                {
                    int stageGroup = currentLevel / 10;
                    int highestStage = 0;
                    for (int stage = 0; stage < 5; stage++) {
                        int bit = stageBit(stage);
                        if ((unlockedStages & 1 << bit) != 0) {
                            highestStage = stage;
                        }
                    }
                    // The dialog is shown only when this test passes. Otherwise it is skipped
                    // below but still counted as seen.
                    if (dialogPending && !Level.customTable || (highestStage <= stageGroup || bestLevel == currentLevel) && (highestStage != stageGroup || bestLevel <= currentLevel) && !Level.customTable
                            || currentLevel % 7 == 0 && !Level.customTable) {
                        levelScreen.draw(graphics, true);
                        if (dialogReturnState == 5) {
                            drawHud(graphics, false);
                        }
                        softKeyLeft = strings[172];
                        softKeyRight = strings[239];
                        // A '*' in the current line splits it into lines 0 and 1. At most two
                        // lines are shown.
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
                        // Keys count only once animFrame reaches 10, so a press held from the
                        // previous screen doesn't skip the dialog. The mask 0x100000 jumps to the
                        // last line.
                        if (animFrame >= 10 && (keysPressed & 0x100000) != 0) {
                            dialogLine = dialogLineCount - 1;
                            skip = 1;
                        }
                        if (animFrame >= 10 && (keysPressed & 0x80810) != 0 || skip != 0) {
                            dialogLine++;
                            if (dialogLine == dialogLineCount) {
                                dialogsSeen++;
                                dialogTrigger = false;
                                dialogActive = false;
                                // Finishing a dialog on the highest unlocked stage records this
                                // level as the best reached, then saves.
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
                                // After a dialog in challenge stage 2, 250000 is charged, or all
                                // money if there is less, shown through the message box.
                                if (challengeMode && currentStage == 2) {
                                    gameState = 38;
                                    int cost = 250000;
                                    if (money >= cost) {
                                        messageText = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[173])))
                                                .append(" $").append(cost).append(" !")));
                                        money -= (long) cost;
                                    } else {
                                        messageText = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[173])))
                                                .append(" $").append(money).append(" !")));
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
                    // The dialog was skipped: return to the caller and count it as seen. The
                    // return leaves renderState straight away.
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
            case 34:
                softKeyRight = strings[132];
                softKeyLeft = strings[126];
                drawInfoScreen();
                if ((keysPressed & 0x80810) != 0) {
                    gameState = 20;
                }
                if ((keysPressed & 0x100000) != 0) {
                    gameState = 20;
                    menuIndex = 0;
                }
                break;
            case 37:
                itemSprite = itemSprites[0];
                gameState = 39;
                itemNames = new String[52];
                break;
            case 38:
                softKeyLeft = "";
                softKeyRight = strings[132];
                drawMessageBox(messageText);
                if ((keysPressed & 0x180810) != 0) {
                    // The message box goes back to whichever state set returnState.
                    gameState = returnState;
                }
                break;
            case 39:
                {
                    Sprite.target = graphics;
                    Sprite.target.drawImage(backgroundImage, 0, 0, 0);
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    drawShopBackground();
                    fonts[1].palette = 1;
                    fonts[0].palette = 1;
                    drawText(graphics, 1, 64, 16, strings[42], 2);
                    if (shopIndex != 0) {
                        drawArrow(graphics, 60, 30, 1, 16711935);
                    }
                    if (shopIndex != 51) {
                        drawArrow(graphics, 60, 76, 2, 16711935);
                    }
                    int firstRow;
                    int lastRow;
                    // A three-row window over 52 entries keeps the cursor in the middle row except
                    // at the ends. Example: index 0 shows rows 0..2 with the cursor on row 0;
                    // index 51 shows 49..51 with the cursor on row 2.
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
                    // Entry 0 is the extra life, entry 1 the bonus table, and entries 2..51 are
                    // items 0..49 in five chapters of ten. Item names are fetched once and cached
                    // in itemNames.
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
                    if (blinkCounter % 5 == 0) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16724471);
                    }
                    graphics.drawRect(9, 32 + shopCursorRow * 12 + 4, 109, 13);
                    // Java division truncates toward zero, so shopIndex 0 and 1 also give chapter
                    // 0 here.
                    if ((shopIndex - 2) / 10 >= 0) {
                        itemSprite = itemSprites[(shopIndex - 2) / 10];
                    }
                    drawFrame(graphics, 15, 89, 30, 30);
                    itemSprite.frame = (shopIndex - 2) % 10;
                    Sprite previewSprite;
                    int previewFrame;
                    if (shopIndex == 0) {
                        previewSprite = lifeIcon;
                        previewFrame = 0;
                    } else if (shopIndex == 1) {
                        previewSprite = background;
                        previewFrame = 0;
                    } else {
                        previewSprite = itemSprite;
                        previewFrame = (shopIndex - 2) % 10;
                    }
                    previewSprite.draw(previewFrame, 30 - previewSprite.frameBounds[previewFrame * 4] / 2,
                            100 - previewSprite.frameBounds[previewFrame * 4 + 1] / 2 + 4, 0);
                    // Item price = 1500 * (item + 1). Item 0 costs 1500 and item 49 costs 75000.
                    // Life and bonus table have fixed prices.
                    int price = 1500 * (shopIndex - 2 + 1);
                    if (shopIndex == 0) {
                        price = 10000;
                    } else if (shopIndex == 1) {
                        price = 1500000;
                    }
                    drawText(graphics, 0, 85, 96, strings[174], 2);
                    drawText(graphics, 1, 85, 104, String.valueOf(String.valueOf(new StringBuffer("$").append(price).append(" "))), 2);
                    int stageBitIndex = -1;
                    if (shopIndex > 1) {
                        stageBitIndex = stageBit((shopIndex - 2) / 10);
                        if ((unlockedStages & 1 << stageBitIndex) == 0) {
                            drawText(graphics, 1, 64, 140, strings[175], 2);
                        } else if (itemOwned[shopIndex - 2]) {
                            drawText(graphics, 1, 64, 140, strings[176], 2);
                        } else {
                            drawText(graphics, 1, 64, 140, strings[177], 2);
                        }
                    }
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
                    // selectedIndex to 0 and returns here, so the branch below runs again without
                    // a key press. On that pass it reads confirmYes; selectedIndex -1 means the
                    // player hasn't confirmed yet.
                    if ((keysPressed & 0x80810) == 0 && selectedIndex == -1) {
                        break;
                    }
                    if (shopIndex == 0) {
                        if (lives >= 99) {
                            messageText = strings[169];
                            returnState = 39;
                            gameState = 38;
                            break;
                        }
                        // Life needs strictly more than 10000; exactly 10000 is refused. Lives are
                        // capped at 99 before this.
                        if (money > 10000) {
                            money -= (long) 10000;
                            lives++;
                            playEffect(5, 0);
                            messageText = strings[167];
                            // Returning through state 37 rebuilds itemNames, so the name cache
                            // starts empty again.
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
                        // The bonus table needs strictly more than 1500000. Buying it sets unlock
                        // bit 0x80.
                        if (money > 1500000) {
                            if (!bonusUnlocked) {
                                // Same two-pass confirmation as for items, but the box opens with
                                // "no" highlighted (confirmYes false). Items open with "yes"
                                // highlighted.
                                if (selectedIndex == -1) {
                                    confirmYes = false;
                                    gameState = 40;
                                    confirmReturnState = 39;
                                    break;
                                }
                                selectedIndex = -1;
                                if (confirmYes) {
                                    bonusUnlocked = true;
                                    money -= (long) 1500000;
                                    playEffect(5, 0);
                                    messageText = strings[170];
                                    returnState = 39;
                                    gameState = 38;
                                    unlockedStages |= 0x80;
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
                    // Items can be bought only once their chapter's stage is unlocked, with money
                    // of at least the price, and only if not already owned.
                    if ((unlockedStages & 1 << stageBitIndex) != 0) {
                        if (money >= price) {
                            if (itemOwned[shopIndex - 2]) {
                                messageText = strings[178];
                                returnState = 39;
                                gameState = 38;
                                break;
                            }
                            // First pass: open the yes/no box with confirmReturnState 39 and stop.
                            // Second pass, after the box sets selectedIndex to 0: reset
                            // selectedIndex to -1 and act on confirmYes. Buying also needs a fresh
                            // key press.
                            if (selectedIndex == -1) {
                                confirmYes = true;
                                gameState = 40;
                                confirmReturnState = 39;
                                break;
                            }
                            selectedIndex = -1;
                            if (confirmYes) {
                                itemOwned[shopIndex - 2] = true;
                                money -= (long) price;
                                messageText = String.valueOf(String.valueOf(getItemName(shopIndex - 2)))
                                        .concat(String.valueOf(String.valueOf(strings[180])));
                                playEffect(5, 0);
                                returnState = 39;
                                gameState = 38;
                                // Owning all ten items of a chapter unlocks its story once,
                                // tracked by setCompleted. Chapters 0 to 3 play a two-line dialog
                                // in state 41 with currentStage moved to that chapter; chapter 4
                                // shows a message.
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
                        messageText = String.valueOf(String.valueOf(strings[168])).concat("!");
                        if (itemOwned[shopIndex - 2]) {
                            messageText = strings[178];
                        }
                        returnState = 39;
                        gameState = 38;
                        break;
                    }
                    messageText = strings[181];
                    returnState = 39;
                    gameState = 38;
                    break;
                }
            case 40:
                {
                    softKeyRight = strings[131];
                    softKeyLeft = "";
                    drawFrame(graphics, 14, 34, 100, 50);
                    fonts[1].palette = 2;
                    fonts[0].palette = 1;
                    int shift = 0;
                    if (confirmReturnState == 47) {
                        drawText(Sprite.target, 0, 64, 40, String.valueOf(String.valueOf(strings[157])).concat(" ?"), 2);
                        int starIndex = strings[237].indexOf("*");
                        drawText(Sprite.target, 0, 64, 50, strings[237].substring(0, starIndex), 2);
                        drawText(Sprite.target, 0, 64, 60, strings[237].substring(starIndex + 1, strings[237].length()), 2);
                        // Confirming from options needs an extra line, so the yes/no row moves
                        // down 7 px.
                        shift = 7;
                    } else if (confirmReturnState == 20 || confirmReturnState == 7) {
                        drawText(Sprite.target, 0, 64, 40, strings[157], 2);
                        drawText(Sprite.target, 0, 64, 50, strings[216], 2);
                    } else if (confirmReturnState == 49) {
                        drawText(Sprite.target, 0, 64, 40, "Your save will be lost.", 2);
                        drawText(Sprite.target, 0, 64, 50, String.valueOf(String.valueOf(strings[157])).concat(" ?"), 2);
                    } else {
                        drawText(Sprite.target, 0, 64, 40, String.valueOf(String.valueOf(strings[157])).concat(" ?"), 2);
                    }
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
                    if ((keysPressed & 0x140c) != 0) {
                        confirmYes = !confirmYes;
                        playEffect(2, 1);
                    }
                    if ((keysPressed & 0x80810) != 0) {
                        playEffect(5, 1);
                        // Quit and reset confirmations branch here. "Yes" from options (47) or
                        // stage intro (49) goes to state 52 to reset progress; "yes" from the main
                        // menu or pause goes to state -1. "No" goes back.
                        if (confirmReturnState == 20 || confirmReturnState == 7 || confirmReturnState == 47 || confirmReturnState == 49) {
                            System.out.println(" + oldConfirmState = ".concat(String.valueOf(String.valueOf(confirmReturnState))));
                            if (confirmYes) {
                                if (confirmReturnState == 47 || confirmReturnState == 49) {
                                    gameState = 52;
                                } else {
                                    gameState = -1;
                                }
                            } else {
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
                            // Every other caller goes back with selectedIndex 0, which tells the
                            // shop the choice has been made.
                            gameState = confirmReturnState;
                        }
                        selectedIndex = 0;
                    }
                    break;
                }
            case 41:
                {
                    softKeyLeft = strings[172];
                    softKeyRight = strings[239];
                    Sprite.target = graphics;
                    Sprite.target.drawImage(backgroundImage, 0, 0, 0);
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
                            // The chapter dialog ends: back to the shop with chapterIndex restored
                            // from currentStage.
                            chapterIndex = currentStage;
                        }
                    }
                    animFrame++;
                    break;
                }
            case 42:
                bottomLabel = null;
                levelScreen.draw(graphics, true);
                drawHud(graphics, false);
                softKeyRight = strings[132];
                if (challengeActive) {
                    // Challenge checks: 0 fails if a ball was lost, 1 fails with under 120 s left,
                    // 2 fails if any power-up was taken. A failure sets the reward to 0 and goes
                    // straight to results.
                    switch (challengeIndex) {
                        case 0:
                            if (ballLostThisLevel) {
                                challengeReward = 0;
                            }
                            break;
                        case 1:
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
                    fonts[1].palette = 0;
                    fonts[0].palette = 0;
                    System.out.println("___________challenge complete");
                    drawText(graphics, 1, 64, 38, strings[120], 2);
                    String challengeText = challengeTexts[challengeIndex];
                    int starIndex = challengeText.indexOf("*");
                    if (starIndex != -1) {
                        drawText(graphics, 0, 64, 53, challengeText.substring(0, starIndex), 2);
                    }
                    drawText(graphics, 0, 64, 61, challengeText.substring(starIndex + 1, challengeText.length()), 2);
                    drawText(graphics, 1, 64, 73, strings[190], 2);
                    drawText(graphics, 1, 64, 83, "$".concat(String.valueOf(String.valueOf(challengeReward))), 2);
                    if ((keysPressed & 0x80810) != 0) {
                        gameState = 14;
                        System.gc();
                        startMillis = 0L;
                        levelEndMode = 0;
                        money += (long) challengeReward;
                    }
                    break;
                }
                // Reached when no challenge is active. Starting startMillis now makes the time
                // count-in begin 3 s later.
                gameState = 14;
                levelEndMode = 0;
                startMillis = System.currentTimeMillis();
                break;
            case 43:
                drawHighScores();
                softKeyLeft = strings[126];
                softKeyRight = "";
                if ((keysPressed & 0x100000) != 0) {
                    gameState = 20;
                    menuIndex = 0;
                }
                break;
            case 44:
                softKeyLeft = "";
                softKeyRight = strings[132];
                if (!introLoaded) {
                    drawStory();
                }
                // The story screen is shown once. After that introLoaded makes this state go
                // straight to stage select.
                if ((keysPressed & 0x80810) == 0 && !introLoaded) {
                    break;
                }
                introLoaded = true;
                saveProgress();
                gameState = 21;
                itemSprite = null;
                introLoaded = true;
                gameState = 21;
                saveProgress();
                gameState = 21;
                break;
            case 47:
                {
                    softKeyLeft = strings[126];
                    softKeyRight = strings[131];
                    selectedIndex = -1;
                    menuItems[0] = strings[116];
                    menuItems[1] = strings[206];
                    menuBackground.draw(0, 0, 0, 0);
                    drawArrow(graphics, 84, 84, 1, 16711935);
                    drawArrow(graphics, 84, 126, 2, 16711935);
                    int padding = 0;
                    int count = 0;
                    for (int offset = -1; offset < 1; offset++) {
                        String optionState = "";
                        // Two entries that wrap, so the cursor only ever holds 0 or 1.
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
                            fonts[1].palette = 1;
                        } else {
                            fonts[1].palette = 0;
                        }
                        drawText(graphics, 1, 88, 94 + 16 * (offset + 1),
                                String.valueOf(String.valueOf(menuItems[itemIndex])).concat(String.valueOf(String.valueOf(optionState))), 2);
                    }
                    // Leaving restores the two menuItems slots borrowed for this screen and saves
                    // the toggles.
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
                    if ((keysPressed & 0x80810) != 0) {
                        switch (menuIndex) {
                            case 0:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopTrack(lastLevel);
                                }
                                break;
                            case 1:
                                vibrationOn = !vibrationOn;
                                break;
                            case 2:
                                if (selectedIndex == -1) {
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
            case 49:
                {
                    int stage = stageForCursor(menuCursor);
                    softKeyLeft = strings[126];
                    softKeyRight = strings[132];
                    if (backgroundImage == null) {
                        backgroundImage = renderBackground(stage, false);
                    }
                    Sprite.target = graphics;
                    Sprite.target.drawImage(backgroundImage, 0, 0, 0);
                    // stage indexes levelColors, stageSprites and the string tables, so
                    // stageForCursor must return 0..4 here.
                    stageSprites[stage].draw(0, 83, 80, 0);
                    int textTop = 101 - stageSprites[stage].getWidth() - 20;
                    graphics.setColor(levelColors[stage]);
                    fonts[1].palette = 1;
                    drawText(graphics, 1, 12, textTop - 5, strings[25 + stageBit(stage)], 0);
                    fonts[0].palette = 1;
                    drawText(graphics, 0, 12, textTop + 10, strings[263 + stage * 3], 0);
                    drawText(graphics, 0, 12, textTop + 10 + 10, strings[263 + stage * 3 + 1], 0);
                    drawText(graphics, 0, 12, textTop + 20 + 10, strings[263 + stage * 3 + 2], 0);
                    drawText(graphics, 0, 75, 115, strings[280], 1);
                    drawText(graphics, 0, 75, 125, strings[281 + stage], 1);
                    if ((keysPressed & 0x80810) != 0) {
                        currentStage = stageForCursor(menuCursor);
                        challengeSelected = false;
                        menuIndex = 0;
                        challengeRun = false;
                        challengeMode = false;
                        Level.customTable = false;
                        // A stage starts at its first level, stage * 10, and loads through state
                        // 13.
                        currentLevel = currentStage * 10;
                        gameState = 13;
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        gameState = 20;
                    }
                    break;
                }
            case 50:
                // Callers set startMillis to 0 to start this sequence. While it is under 1000,
                // each frame removes one brick from the lowest row that still has one. Cells are
                // 2560 x 1280 units (10 x 5 px) placed from 2304,3840 (9,15 px).
                if (startMillis < 1000) {
                    // clear the remaining bricks one by one, bottom row first
                    int clearing = 1;
                    for (int row = Level.rows - 1; row >= 0; row--) {
                        if (clearing != 0) {
                            for (int column = 0; column < Level.columns; column++) {
                                if (levelScreen.cells[column][row] != 0) {
                                    clearing = 0;
                                    Level.dirty = true;
                                    levelScreen.cells[column][row] = 0;
                                    Animation particle = new Animation(particleSprites[0]);
                                    particle.setPosition((column + Level.originX) * 2560 + 2304, (row + Level.originY) * 1280 + 3840);
                                    addParticle(particle);
                                    break;
                                }
                            }
                        }
                    }
                    // No bricks left: store the real time, which starts the 4 s celebration.
                    if (clearing != 0) {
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
                        case 2:
                            // Mode 2 skips the rest and goes straight to the ending screen.
                            gameState = 54;
                            startMillis = System.currentTimeMillis();
                            break;
                        default:
                            break;
                    }
                    // Adding 1 per frame switches between the two particle types and moves the
                    // timer by only 1 ms per frame.
                    startMillis += 1L;
                    Animation particle;
                    if (startMillis % 2 == 0) {
                        particle = new Animation(particleSprites[0]);
                    } else {
                        particle = new Animation(Level.sparkSprite);
                        particle.frameDelay = 0;
                        particle.setAnimation(4);
                    }
                    // Particles fall within x 15..112 px and y 15..127 px, inside the table.
                    particle.setPosition(3840 + Math.abs(random.nextInt() % 98) * 256, 3840 + Math.abs(random.nextInt() % 113) * 256);
                    addParticle(particle);
                    paddle.velocity = 0;
                    paddle.draw(graphics, false);
                } else if (paddle.x >= 2304 && paddle.x <= 30464) {
                    // slide the paddle off the table
                    levelScreen.draw(graphics, true);
                    int turnFlag = 0;
                    int halfWidth = paddleSizes[paddle.size] << 8;
                    graphics.setClip(9, 0, 110, 160);
                    startMillis += 1L;
                    if (startMillis < 4) {
                        paddle.move(!lastDirRight);
                        if (lastDirRight) {
                            paddle.x -= 1536;
                            if (paddle.x - halfWidth > 2304) {
                                paddle.x = 2304 + halfWidth;
                                paddle.velocity = 0;
                            }
                        } else {
                            paddle.x += 1536;
                            if (paddle.x + halfWidth < 30464) {
                                paddle.x = 30464 - halfWidth;
                                paddle.velocity = 0;
                            }
                        }
                    } else if (startMillis < 10) {
                        paddle.move(turnFlag == 0);
                    } else {
                        // The paddle moves 6144 (24 px) per frame toward the side chosen at level
                        // clear. Once it is outside 2304..30464, the branch below picks the next
                        // state.
                        paddle.move(lastDirRight);
                        if (!lastDirRight) {
                            paddle.x -= 6144;
                        } else {
                            paddle.x += 6144;
                        }
                    }
                    paddle.draw(graphics, false);
                } else {
                    graphics.setClip(0, 0, 128, 160);
                    // After the slide: mode 0 goes to the challenge check, 1 to state 27, 2 to the
                    // main menu.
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
            case 51:
                softKeyRight = "";
                softKeyLeft = "";
                levelScreen.draw(graphics, true);
                drawHud(graphics, false);
                // The paddle sinks 128 units (0.5 px) per frame with sparks until it reaches 33280
                // (130 px).
                if (paddle.y < 33280) {
                    Animation particle = new Animation(particleSprites[0]);
                    particle.setPosition(paddle.x - 1024 + random.nextInt() % 2560, paddle.y + random.nextInt() % 1024);
                    addParticle(particle);
                    updateParticles();
                    paddle.y += 128;
                    break;
                }
                gameState = 5;
                // Game over only when lives is exactly 0, which also records the high score.
                // Otherwise play resumes.
                if (lives == 0) {
                    playEffect(4, 1);
                    menuIndex = 0;
                    gameState = 8;
                    recordHighScore();
                }
                idleTicks = 0;
                break;
            case 52:
                resetProgress();
                saveProgress();
                menuCursor = 0;
                // After the reset, return to whichever screen asked for it (47 or 49).
                gameState = confirmReturnState;
                prepareChallenge();
                System.gc();
                break;
            case 53:
                drawLoading(graphics, 90);
                System.gc();
                finishLoading();
                break;
            case 54:
                {
                    fonts[1].palette = 1;
                    fonts[1].getWidth();
                    int padding = 0;
                    levelScreen.draw(graphics, true);
                    drawHud(graphics, false);
                    softKeyRight = strings[132];
                    drawEnding(graphics, 10, 25, 108, 109);
                    if (System.currentTimeMillis() - startMillis > 1500 && (keysPressed & 0x80810) != 0) {
                        gameState = 20;
                        saveProgress();
                    }
                    break;
                }
            case 1001:
                drawBootProgress(graphics, 0);
                menuIndex = 0;
                gameState = 1002;
                break;
            case 1002:
                backBuffer.setColor(12593);
                switch (menuIndex) {
                    case 0:
                        // Arrays are created only when still null, so running boot again keeps
                        // their contents.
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
                        drawBootProgress(graphics, 20);
                        break stateSwitch;
                    case 1:
                        loadSprites();
                        menuIndex++;
                        drawBootProgress(graphics, 40);
                        break stateSwitch;
                    case 2:
                        loadRecords();
                        for (int item = 0; item < 50; item++) {
                            itemOwned[item] = false;
                        }
                        // Stage bits 0 and 1 are always unlocked after boot.
                        unlockedStages |= 1;
                        unlockedStages |= 2;
                        applyUnlocks();
                        eventColumns = 4;
                        eventRows = 4;
                        eventDuration = 100;
                        // Jumps by two, so the next frame runs step 4.
                        menuIndex += 2;
                        drawBootProgress(graphics, 60);
                        break stateSwitch;
                    case 4:
                        softKeyLeft = "";
                        softKeyRight = "";
                        loadMenuImages();
                        itemSprite = null;
                        backgroundImage = renderBackground(5, false);
                        drawBootProgress(graphics, 70);
                        menuIndex++;
                        break stateSwitch;
                    case 5:
                        System.gc();
                        loadStrings("/strings.str");
                        if (itemNames == null) {
                            itemNames = new String[50];
                            for (int item = 0; item < 50; item++) {
                                itemNames[item] = getItemName(item);
                            }
                        }
                        // Seven main-menu entries; slot 1 is rewritten by the main menu on each
                        // frame.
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
                        drawBootProgress(graphics, 80);
                        break stateSwitch;
                    case 6:
                        gameState = 1006;
                        // The sound prompt opens with the cursor on the current soundOn setting.
                        menuIndex = soundOn ? 1 : 0;
                        drawBootProgress(graphics, 90);
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
            case 1006:
                {
                    softKeyLeft = "";
                    softKeyRight = strings[132];
                    fonts[1].palette = 2;
                    fonts[0].palette = 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    int boxHeight = 40;
                    int boxWidth = 52;
                    // The box is centred on the 128 x 160 screen: (128 - 52) / 2 = 38 and (160 -
                    // 40) / 2 = 60.
                    int boxX = (128 - boxWidth) / 2;
                    int boxY = (160 - boxHeight) / 2;
                    int lineHeight = fonts[1].getHeight();
                    graphics.setColor(16711680);
                    graphics.fillRect((128 - boxWidth) / 2, (160 - boxHeight) / 2, boxWidth + 1, boxHeight + 1);
                    graphics.setColor(16777215);
                    graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
                    // The font index marks the highlighted option; (menuIndex + 1) % 2 gives the
                    // other line the other font.
                    drawText(graphics, menuIndex, boxX + 25 + 1, boxY + (boxHeight - 2 * lineHeight) / 3,
                            String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[4])))
                            .append(" ").append(strings[5]))), 2);
                    drawText(graphics, (menuIndex + 1) % 2, boxX + 25 + 1, boxY + 2 * (boxHeight - 2 * lineHeight) / 3 + lineHeight,
                            String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[4])))
                            .append(" ").append(strings[6]))), 2);
                    if ((keysPressed & 0x80810) != 0 && selectedIndex != 0) {
                        soundOn = menuIndex != 0;
                        if (soundOn) {
                            playEffect(6, 1);
                            startMillis = System.currentTimeMillis();
                        }
                        selectedIndex = 0;
                    }
                    // Choosing sound on plays an effect and waits 3 s before the menu. Sound off
                    // goes on at once. selectedIndex 0 marks the choice as made.
                    if (selectedIndex == 0) {
                        if (soundOn) {
                            if (System.currentTimeMillis() - startMillis > 3000) {
                                gameState = 20;
                                menuIndex = 0;
                            }
                        } else {
                            gameState = 20;
                        }
                    } else {
                        pollInput(2);
                    }
                    drawSoftKeys(graphics);
                    break;
                }
            default:
                drawState(graphics);
                break;
        }
        // These two bits are stripped from keysHeld after every frame. The bit test must come
        // first: subtracting the value while the bit is clear would borrow from the other bits.
        if ((keysHeld & 0x100000) != 0) {
            keysHeld -= 1048576;
        }
        if ((keysHeld & 0x80000) != 0) {
            keysHeld -= 524288;
        }
        // keep a steady frame time of about 55 ms
        long sleepMillis = 55 + lastTickMillis - System.currentTimeMillis();
        if (sleepMillis > 0) {
            try {
                Thread.sleep(sleepMillis);
            } catch (Exception ex) {}
        }
        Thread.currentThread();
        Thread.yield();
    }
}
