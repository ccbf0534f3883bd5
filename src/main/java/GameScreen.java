import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that drives its own loop thread. Each pass repaints synchronously, and paint turns the
 * raw key bits into per-frame edges before drawing. Setting gameState to -1 ends the loop and
 * destroys the MIDlet.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
  /**
   * Byte offsets into s.dat. Track i covers bytes from ROW_OFFSETS[i] up to ROW_OFFSETS[i + 1],
   * and the last entry is the whole file size read into dataBuffer, so a new track needs one more
   * entry here.
   */
  static final short[] ROW_OFFSETS = { 0, 2407, 3061, 3168, 3246, 6314, 6433, 11007, 11175, 11303, 11423, 11423, 11612, 11840, 11961, 12063, 12171, 12326 };
  static boolean showIntro = true;
  static boolean paused = false;
  static int pendingCount = 0;
  static int[] blockCounts = { 19, 22, 31, 35, 39 };
  static int[][] buttonPositions = { { 62, 31 }, { 14, 39 }, { 53, 66 }, { 0, 78 }, { 27, 112 }, { 82, 85 }, { 78, 122 }, { 92, 50 } };
  static String[] strings;
  static Sprite heroSprite;
  static Sprite background = null;
  static int cameraX;
  static int cameraY;
  static int difficulty = 1;
  static int difficulty2;
  static int hintShown;
  static boolean bonusActive = false;
  static int comboCount;
  static Sprite activeSprite = null;
  static Sprite bonusScreen = null;
  static Sprite bodySprite = null;
  static Sprite cursorSprite = null;
  static Sprite armSprite = null;
  static int[] scoreTable;
  Sprite overlaySprite;
  static boolean bonusUnlocked = false;
  static boolean hasBonus;
  static boolean bossFlag;
  static int bonusLevel = 0;
  static boolean fastMode = false;
  static int scoreBonus;
  static boolean allCleared = false;
  static int lastLevel = -1;
  private static Player[] musicPlayers = new Player[20];
  private static VolumeControl[] volumeControls = new VolumeControl[20];
  static Sprite[] uiSprites;
  static int enemyHealth;
  static Sprite buttonSprite;
  static boolean[] levelLocked;
  static Sprite[] ballFrames;
  static Sprite ball2;
  static Animation[] balls = new Animation[5];
  static boolean[] brickAlive;
  static boolean[] collisionFlags;
  static boolean[] activeFlags;
  static Sprite board;
  static Random random = new Random();
  static int menuIndex;
  static int animStep;
  static int currentLevel;
  static Bounds ball;
  static Bounds extraBall;
  static int challengeLevel = 0;
  static boolean dialogOpen = false;
  static int completedStages = 0;
  static boolean challengeMode = false;
  static boolean ballLost = false;
  static Ball[] debris;
  static int cursorRow;
  static int dropCount = 0;
  static boolean firstBallFaster;
  int frameCounter2 = 0;
  int dragStart = 0;
  static int lives;
  static long money = 100L;
  static int playCount = 1;
  static boolean soundEnabled = true;
  static boolean useVibration = true;
  static int levelCount;
  static int[] levelOffsets;
  static int[] levelScores;
  static int[][] levelLayouts;
  static int bonusCount;
  static boolean ready = false;
  static int animFrame;
  static int dialogCount;
  static Sprite[] endingChunks;
  static boolean firstFrame = true;
  static long timeLeft = 180000L;
  static boolean timeExpired = false;
  static int buttonCount = 0;
  static int centerX = 0;
  static int delayTimer = 0;
  static int hitStreak = 0;
  static int keyState = 0;
  static int releasedKeys = 0;
  static int fireDelay = 0;
  static int bonusTimer = 0;
  static int gameState = 10;
  static boolean fadeOut = false;
  static long lastFrameTime = 0L;
  static long lastLoopMillis = -1L;
  static long frameStart;
  static long delayMs = 5000L;
  static long lastState = -1L;
  static boolean holdActive = false;
  static long lastSoundTime = 0L;
  static long timerOffset = 0L;
  static byte[] dataBuffer;
  static int dataOffset = 0;
  static byte[] rawBytes;

  /**
   * Stage unlocks are kept as bits of dropCount, where bit n set means stage n is open on the
   * level-select screen.
   */
  static void resetProgress() {
    try {
      RecordStore.deleteRecordStore("BlockBreaker");
      currentLevel = 0;
      playCount = 0;
      // the first two stages start unlocked
      dropCount = 0;
      dropCount |= 1;
      dropCount |= 2;
      money = 100L;
      menuIndex = 0;
      challengeMode = false;
      timeExpired = false;
      lives = 10;
      completedStages = 0;
      for (int i = 0; i <= 13; i++) {
        levelLocked[i] = false;
      }
      for (int i = 0; i < 50; i++) {
        brickAlive[i] = false;
      }
      bonusUnlocked = false;
      for (int i = 0; i < 5; i++) {
        collisionFlags[i] = false;
        activeFlags[i] = false;
      }
      allCleared = false;
      hasBonus = false;
      bossFlag = false;
      bonusLevel = 0;
      currentLevel = 0;
      paused = false;
    } catch (Exception localException) {
    }
  }

  // integer square root, computed recursively
  static int intSqrt(int value) {
    // The value must not be negative. -1 >> 2 stays -1, so the recursion would never reach this
    // base case.
    if (value == 0) {
      return 0;
    }
    // Takes the root of value/4, doubles it and tries one more, then steps back by one if that
    // overshoots. For 10: intSqrt(2) is 1, the candidate is 3, and 10 >= 9 gives 3. For 8 the
    // candidate is 3, and 8 < 9 gives 2.
    int root = (intSqrt(value >> 2) << 1) + 1;
    return value < root * root ? root - 1 : root;
  }

  GameScreen() {
    super(false);

    Display display = Display.getDisplay(cMIDlet.instance);
    display.setCurrent(this);

    Thread thread = new Thread(this);
    thread.start();

    setFullScreenMode(true);
  }

  protected void keyPressed(int key) {
    if (fadeOut)
      return;

    // fireDelay holds the bits of every key currently down. hitStreak holds the same bits as seen
    // at the previous frame.
    dataOffset = key;
    fireDelay |= keyMask(key);
  }

  protected void keyRepeated(int key) {
    if (fadeOut)
      return;

    fireDelay |= keyMask(key);
  }

  protected void keyReleased(int key) {
    if (fadeOut) {
      return;
    }

    Bounds.moving = false;

    // A key already seen down in a frame is cleared at once. A key pressed and released between
    // two frames is only marked in bonusTimer, so the next frame still sees it as pressed before
    // clearKeyRepeats drops it.
    if ((hitStreak & keyMask(key)) != 0)
      fireDelay &= (keyMask(key) ^ 0xFFFFFFFF);
    else
      bonusTimer |= keyMask(key);
  }

  /**
   * Maps a key code to one bit of the input masks, or 0 for unmapped keys. 35 is '#', 42 is '*',
   * 48 to 57 are '0' to '9', and the negative codes are device key codes.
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
  private void clearKeyMask() {
    keyState = (fireDelay & (hitStreak ^ 0xFFFFFFFF));
    releasedKeys = (hitStreak & (fireDelay ^ 0xFFFFFFFF));
    // Must run once per frame, otherwise the same press would be reported as new again.
    hitStreak = fireDelay;
  }

  /**
   * Runs after the frame is drawn, so keys whose release was deferred count as down for exactly
   * one frame.
   */
  private void clearKeyRepeats() {
    fireDelay &= (bonusTimer ^ 0xFFFFFFFF);
    bonusTimer = 0;
  }

  public void loadLevels()
  {
    try {
      levelScores = new int[3];
      levelLayouts = new int[3][];

      InputStream inputStream = getClass().getResourceAsStream("levels.dat");
      byte[] arrayOfByte = new byte[2];
      inputStream.read(arrayOfByte);
      // levels.dat starts with a two-byte level count, followed by one four-byte offset per level.
      levelCount = readShortLE(arrayOfByte);
      levelOffsets = new int[levelCount];
      arrayOfByte = new byte[4];

      for (int i = 0; i < levelCount; i++) {
        inputStream.read(arrayOfByte);
        levelOffsets[i] = readIntLE(arrayOfByte);
      }

      inputStream.close();
      inputStream = null;
    }
    catch (Exception localException)
    {
    }
  }

  public void resume() {
    if (fadeOut) {
      fadeOut = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    repaint();
  }

  public void suspend() {
    fadeOut = true;
  }

  public void restartGame() {
    saveProgress();
  }

  public void run()
  {
    while (gameState != -1) {
      long startTime = System.currentTimeMillis();
      // After two passes in a row in state 5, delayMs drops to 1000.
      delayMs = (gameState == 5) && (lastState == gameState) ? 1000 : 5000L;
      lastState = gameState;
      Thread.yield();
      frameStart = startTime;
      lastLoopMillis = 0L;
      long startTime2 = startTime;
      // timeLeft is charged only on the first pass. When no earlier frame time exists, the elapsed
      // time is taken as 0.
      if (firstFrame) {
        int l = (int)(startTime - lastFrameTime);
        if (lastFrameTime == 0L) {
          l = 0;
          lastFrameTime = System.currentTimeMillis();
        }
        timeLeft -= l;
        if (timeLeft < 0L) {
          timeLeft = 0L;
        }
        firstFrame = false;
      }

      lastFrameTime = startTime;

      repaint();
      serviceRepaints();

      // Each pass lasts at least 16 ms, which caps the loop at about 60 frames per second.
      while (System.currentTimeMillis() - startTime2 < 16L) {
        Thread.yield();
      }
    }

    cMIDlet.instance.destroyApp(true);
  }

  public void paint(Graphics graphics) {
    holdActive = true;

    // Edges are computed before drawing, so renderState sees this frame's presses in keyState and
    // releases in releasedKeys.
    clearKeyMask();

    Sprite.graphics = graphics;
    renderState(graphics);

    if ((bonusCount >= 1) && (gameState == 5)) {
      uiSprites[0].paletteIndex = 0;
      drawIcon(graphics, 118, 153, 2, 0);
    }

    if (gameState != 5) {
      drawStatusBar(graphics);
    }
    clearKeyRepeats();

    holdActive = false;
  }

  /**
   * Indices below 20 are sound tracks and -1 means silence. Any index of 20 or more vibrates for
   * 500 ms instead.
   */
  static void playEffect(int index, int duration) {
    if (index < 20) {
      if (index != -1) {
        if (soundEnabled)
          playTrack(index);
      }
    }
    else if (useVibration)
      Display.getDisplay(cMIDlet.instance).vibrate(500);
  }

  static boolean playTrack(int index)
  {
    // s.dat is read once into dataBuffer and kept. Every track is later played from a slice of it.
    if (dataBuffer == null) {
      try {
        InputStream inputStream = "".getClass().getResourceAsStream("/s.dat");

        dataBuffer = new byte[ROW_OFFSETS[(ROW_OFFSETS.length - 1)]];
        inputStream.read(dataBuffer);
        inputStream.close();
      }
      catch (Exception localException1) {
        return false;
      }
    }

    // Starts are throttled to one per 100 ms. A throttled call, or a failed load, returns false,
    // while every other call returns true even if the player cannot be created.
    if (System.currentTimeMillis() - lastSoundTime < 100L) {
      return false;
    }

    if (index < 20) {
      try {
        // Only one player is live at a time. The previous track is stopped and released before the
        // new one is built.
        stopTrack(lastLevel);
        synchronized (musicPlayers) {
          // Track 4 is stored as WAV, and all the other tracks as MIDI.
          if (index == 4)
            musicPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(dataBuffer, ROW_OFFSETS[index], ROW_OFFSETS[(index + 1)] - ROW_OFFSETS[index]), "audio/x-wav");
          else {
            musicPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(dataBuffer, ROW_OFFSETS[index], ROW_OFFSETS[(index + 1)] - ROW_OFFSETS[index]), "audio/midi");
          }
          musicPlayers[index].realize();
          lastLevel = index;
          musicPlayers[index].prefetch();
          volumeControls[index] = ((VolumeControl)((Controllable)musicPlayers[index]).getControl("VolumeControl"));

          volumeControls[index].setLevel(100);

          musicPlayers[index].start();
          lastLevel = index;

          // MMAPI reports the duration in microseconds, or -1 when it is unknown.
          timerOffset = musicPlayers[index].getDuration();
          lastSoundTime = System.currentTimeMillis();
        }
      } catch (IOException localIOException) {
      } catch (MediaException localMediaException) {
      } catch (Exception localException2) {
      }
    }
    return true;
  }

  /**
   * With nothing playing, index is -1. The resulting exception is caught, and lastLevel ends as -1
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
    } catch (Exception localException) {
    }
    lastLevel = -1;
  }

  boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    // Squared distances are compared, so no root is needed. A point exactly on the radius counts
    // as inside.
    return dx * dx + dy * dy <= radius * radius;
  }

  void drawLevelSelect(Graphics graphics, int tick) {
    graphics.setColor(-15958595);

    graphics.fillRect(0, 20, 128, 130);

    graphics.setColor(-13358494);
    graphics.fillRect(0, 0, 128, 20);
    graphics.fillRect(0, 150, 128, 10);

    board.paintFrame(0, 0, 20, 0);

    buttonCount = 0;

    for (int ch = 0; ch < 8; ch++) {
      boolean drawSprite = true;
      boolean drawArrow = false;

      if ((dropCount & 1 << ch) != 0)
        endingChunks[ch].paletteIndex = 0; else {
        endingChunks[ch].paletteIndex = 2;
      }

      int xx = buttonPositions[ch][0];
      int yy = buttonPositions[ch][1];

      if (ch == enemyHealth) {
        if ((dropCount & 1 << ch) != 0) {
          drawArrow = true;

          // The selected stage blinks on an 8-tick cycle, 4 ticks in each state. A locked stage is
          // hidden in its off phase, while an open one switches palette and gets a bobbing arrow.
          if (tick % 8 < 4)
            endingChunks[ch].paletteIndex = 0;
          else
            endingChunks[ch].paletteIndex = 1;
        }
        else
        {
          drawSprite = tick % 8 < 4;
        }
      }

      if (drawSprite) {
        endingChunks[ch].paintFrame(0, xx, yy, 0);
      }
      if (drawArrow)
        if (tick % 8 < 4)
          drawIcon(graphics, buttonPositions[ch][0] + endingChunks[ch].getWidth() / 2, buttonPositions[ch][1] - 1 - (ch == 1 ? 2 : 0), 2, 65280);
        else
          drawIcon(graphics, buttonPositions[ch][0] + endingChunks[ch].getWidth() / 2, buttonPositions[ch][1] - 3 - (ch == 1 ? 2 : 0), 2, 65280);
    }
  }

  void enterLevel(int level)
  {
    animStep = 0;
    animFrame = 0;
    dialogCount = level;

    centerX = 99;
    delayTimer = 15;

    gameState = 33;
  }

  int toSpeedIndex(int level) {
    switch (level) {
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

  void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int dx) {
    for (int i = 0; i < 4; i++) {
      // Positions are fixed point with 8 fraction bits, so cameraX >> 8 is whole pixels. Each of
      // the 4 steps draws two rows and moves dx pixels sideways.
      graphics.drawLine((cameraX >> 8) + x1 + i * dx, (cameraY >> 8) + y1 + i, (cameraX >> 8) + x2 + i * dx, (cameraY >> 8) + y2 + i);

      graphics.drawLine((cameraX >> 8) + x1 + i * dx, (cameraY >> 8) + y1 + i + 1, (cameraX >> 8) + x2 + i * dx, (cameraY >> 8) + y2 + i + 1);
    }
  }

  void resetBalls() {
    releaseBalls();
    ball2 = ballFrames[0];
    for (int i = 0; i < 5; i++)
      balls[i] = new Animation(ball2);
  }

  void launchBall(int index, int rx, int ry) {
    // nextInt() % 15 falls in -14..14, so after << 8 the ball starts up to 14 pixels off in either
    // axis.
    int j = rx - ((random.nextInt() % 15 << 8));
    int k = ry - ((random.nextInt() % 15 << 8));
    balls[index].frameIndex = 0;
    balls[index].setSequence(0);
    balls[index].setPosition(j, k);
    addParticle(balls[index]);
  }

  void releaseResources() {
    heroSprite = null;
    background = null;
    activeSprite = null;
    bonusScreen = null;
    bodySprite = null;
    cursorSprite = null;
    armSprite = null;
  }

  void releaseBalls() {
    ball2 = null;
    if (balls != null)
      for (int i = 0; i < 5; i++)
        balls[i] = null;
  }

  int levelToBlockIndex(int levelIndex) {
    switch (levelIndex) {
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

  void drawLevelLabel(Graphics graphics) {
    if ((dropCount & 1 << enemyHealth) != 0) {
      if ((enemyHealth != 1) && (enemyHealth != 3) && (enemyHealth != 7)) {
        int count = 0;

        int brickSet = levelToBlockIndex(enemyHealth);

        // Each stage owns 10 consecutive brickAlive slots, starting at its block index times 10.
        // Stages 1, 3 and 7 show other labels, so their indices 5, 6 and 7 are never used to
        // count.
        for (int i = 0; i < 10; i++)
        {
          count += (brickAlive[(i + brickSet * 10)] ? 1 : 0);
        }
        drawText(graphics, 0, 61, 11, String.valueOf(String.valueOf(strings[202])).concat(String.valueOf(String.valueOf(count))), 2);
      }

      if (enemyHealth == 1) {
        drawText(graphics, 0, 61, 11, String.valueOf(String.valueOf(new StringBuffer("$").append(money).append(" "))), 2);
      }

      if (enemyHealth == 3) {
        drawText(graphics, 0, 64, 11, strings[241], 2);
      }

      if (enemyHealth == 7) {
        drawText(graphics, 0, 64, 11, strings[240], 2);
      }

      drawText(graphics, 1, 64, 1, strings[(25 + enemyHealth)], 2);
    } else {
      drawText(graphics, 1, 64, 1, strings[204], 2);

      if ((enemyHealth != 7) && (enemyHealth != 3))
        drawText(graphics, 0, 64, 11, strings[34], 2);
      else if (enemyHealth == 7)
        drawText(graphics, 0, 64, 11, strings[243], 2);
      else
        drawText(graphics, 0, 64, 11, strings[244], 2);
    }
  }

  void spawnBricks(int direction)
  {
    // Offsets are in 1/256 pixel, so 5120 is 20 pixels and 5888 is 23.
    spawnPowerUp(direction, cameraX - 5120, cameraY + 5888 + 2048);
    spawnPowerUp(direction, cameraX, cameraY + 5888);
    spawnPowerUp(direction, cameraX + 3840, cameraY + 5888 + 3840);
  }

  void checkPaddleHit()
  {
    int xCut = cameraY + 5120;
    int yCut = ball.offset;

    int rX = cameraX;

    int lX = rX - 6656 + xCut - yCut;
    int hX = rX + 6656 - xCut + yCut;

    if (((ball.getMinX() >= rX) && (ball.getMaxX() <= rX)) || ((ball.getMinX() >= lX) && (ball.getMaxX() <= lX)) || ((ball.getMinX() >= hX) && (ball.getMaxX() <= hX)))
    {
      ball.boost(8192);
      cursorRow = 0;
      hintShown = cursorRow;
      difficulty2 = 3;
    }
  }

  static void spawnDrops(int rate, boolean extraFlag) {
    // At most 9 debris entries exist. cursorRow must be at least 1 on entry, because it is a
    // divisor when picking a random existing entry to copy velocity from.
    for (int i = 0; i < rate; i++)
      if (cursorRow < 9)
      {
        debris[cursorRow] = new Ball(debris[0]);
        // Masking with 0xFFF keeps both random values in 0..4095, so the modulo results are never
        // negative. The added spread stays between 1 - s and s, where s is getScrollOffset().
        debris[cursorRow].velX = (debris[(random.nextInt() & 0xFFF) % (cursorRow - i)].velX + (getScrollOffset() - (random.nextInt() & 0xFFF) % (getScrollOffset() << 1)));

        // New debris always starts moving upward.
        debris[cursorRow].velY = (-Math.abs(debris[0].velY));
        debris[cursorRow].normalizeVelocity();
        debris[cursorRow].isPlayer = extraFlag;
        cursorRow += 1;
      }
  }

  static void increaseSpeed(Bounds player)
  {
    // Tier stays within 0..4, and each tier applies its own boost argument.
    if (player.tier < 4)
      player.tier += 1;
    switch (player.tier) {
    case 1:
      player.boost(4096);
      break;
    case 2:
      player.boost(128);
      break;
    case 3:
      player.boost(1024);
      break;
    case 4:
      player.boost(512);
    }
  }

  static void decreaseSpeed(Bounds player)
  {
    if (player.tier > 0)
      player.tier -= 1;
    switch (player.tier) {
    case 0:
      player.boost(32);
      break;
    case 1:
      player.boost(64);
      break;
    case 2:
      player.boost(2048);
      break;
    case 3:
      player.boost(256);
    }
  }

  static void swapPaddles()
  {
    if (firstBallFaster) {
      increaseSpeed(ball);
      decreaseSpeed(extraBall);
    } else {
      increaseSpeed(extraBall);
      decreaseSpeed(ball);
    }
  }

  static void advanceStage() {
    Stage.fastBall = false;
    ballLost = false;
    if (completedStages > 4) {
      challengeLevel = (completedStages - 5);
      challengeMode = true;
      ballLost = true;
      dialogOpen = true; enemyHealth = 3;
    }
    if (currentLevel == 6) { enemyHealth = 0;
      challengeMode = true;
    }
    // Later assignments override earlier ones. With exactly 4 stages done and no pause, state 13
    // becomes 21 and enemyHealth becomes 6.
    gameState = 13; buttonSprite.currentFrame = 0;

    if (currentLevel == 6)
      challengeMode = true;
    if ((completedStages != 4) || (paused))
    {
      menuIndex = 0;
    }
    else {
      gameState = 21; enemyHealth = 6;
    }
  }

  static void drawStringBullets(Graphics graphics, int value, int indent, int space)
  {
    int start = -1;
    int end;
    // '*' separates lines, each drawn space pixels below the previous one. "A*B" draws two lines,
    // and text after the last '*' is drawn too, even when empty.
    while ((end = strings[value].indexOf("*", start + 1)) != -1) {
      drawText(graphics, 0, 64, indent, strings[value].substring(start + 1, end), 2);

      start = end;
      indent += space;
    }
    drawText(graphics, 0, 64, indent, strings[value].substring(start + 1, strings[value].length()), 2);
  }

  static void drawFrame(Graphics graphics, int x, int y, int w, int h)
  {
    graphics.setColor(16711680);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(16726329);
    graphics.drawRect(x - 2, y - 2, w + 4, h + 4);
    graphics.setColor(16777215);
    graphics.drawRect(x - 1, y - 1, w + 2, h + 2);
    graphics.setColor(16756025);
    graphics.drawRect(x, y, w, h);
  }

  static void drawCredits(Graphics graphics, int x, int y, int w, int h)
  {
    String ln2 = "than ";
    String ln1 = "50 levels";
    String msg = "Like*Christmas*Blockbreaker?*Download and*play the whole*BlockBreaker Deluxe*game with more*than 50 levels,*on your portal.*";

    int i = 0;
    int start = 0;
    int lines = 0;

    int star = y;
    int hg2 = 0;
    int hg = uiSprites[1].getWidth();

    uiSprites[1].paletteIndex = 1;
    drawFrame(graphics, x, y - 5, w, h);

    for (i = 0; i < msg.length(); i++) {
      if (msg.charAt(i) == '*') {
        String line = msg.substring(start, i);
        start = i + 1;

        // this line is drawn afterwards in two colours
        if (lines == 8) {
          line = "";
          hg2 = star + lines * (hg + 4);
        }

        drawText(graphics, 1, 64, star + lines * (hg + 4), line, 2);

        // The colour is set after a line is drawn, so it applies to the next line. The lines after
        // rows 5 and 9 use palette 0.
        if ((lines == 5) || (lines == 9))
          uiSprites[1].paletteIndex = 0;
        else {
          uiSprites[1].paletteIndex = 1;
        }

        // After row 2, row 3 is skipped, leaving a blank gap.
        lines += (lines == 2 ? 2 : 1);
      }
    }

    // Shifts the two-colour row by half the width difference. With hg 6, diff2 is (5 - 9) * 6 =
    // -24, so both parts are placed at x 52.
    int diff2 = (ln2.length() - ln1.length()) * hg;

    uiSprites[1].paletteIndex = 1;
    drawText(graphics, 1, 64 + diff2 / 2, hg2, ln2, 1);

    uiSprites[1].paletteIndex = 0;
    drawText(graphics, 1, 64 + diff2 / 2, hg2, ln1, 0);
  }

  void loadResource(String fileName, int size)
  {
    rawBytes = new byte[size];
    try {
      InputStream inputStream = fileName.getClass().getResourceAsStream(fileName);
      inputStream.read(rawBytes);
      inputStream.close();
      inputStream = null;

      System.gc();
    } catch (Exception localException) {
    }
    // The buffer is handed to Sprite even when the read fails, in which case it stays zero-filled.
    Sprite.dataBuffer = rawBytes;
  }
}
