import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable
{

    void drawIntro2()
    {
        drawBackground();

        ((Sprite) uiSprites[1]).paletteIndex = 1;
        drawText(Sprite.graphics, 1, 64, 42, strings[104], 2);
        drawText(Sprite.graphics, 1, 64, 52, strings[205], 2);
        // The text is wrapped into lineBuffers[5] only on the first call; later calls reuse that
        // buffer.
        if (!introDrawn)
            wrapText(strings[105], 30, 5);
        drawText(Sprite.graphics, 1, 64, 130, String.valueOf(new StringBuffer("$").append((long)money)), 2);
        
        String s = new String(lineBuffers[5]);
        ((Sprite) uiSprites[0]).paletteIndex = 2;
        ((Sprite) uiSprites[1]).paletteIndex = 0;
        drawLines(s, 8, 75, 0, 0);
        introDrawn = true;
    }

    void drawStageSummary()
    {
        Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);

        // strings[106] must contain "*", or substring(0, -1) throws; the text after it loses its
        // last character.
        int index = strings[106].indexOf("*");
        drawText(Sprite.graphics, 1, 64, 20, strings[106].substring(0, index), 2);
        drawText(Sprite.graphics, 1, 64, 30, strings[106].substring(index + 1, strings[106].length() - 1), 2);

        drawText(Sprite.graphics, 1, 64, 60, strings[107], 2);

        ((Sprite) uiSprites[0]).paletteIndex = 1;
        // Dotted row at y 85; each active entry's name is drawn over it at y 83, shifted right by
        // leftOffsets.
        drawText(Sprite.graphics, 0, 10, 85, "........... ...... ....... ... .....................", 0);

        // count of entries not yet marked active
        int a = 5;
        for (int i = 0; i < 5; i++)
            if (activeFlags[i])
            {
                drawText(Sprite.graphics, 0, 10 + leftOffsets[i], 83, strings[76 + i], 0);
                a--;
            }
        // The first else binds to the inner test: a == 1 uses the singular text, other counts
        // build "strings[108] a strings[109]" (three active flags give a = 2), and only a == 0
        // reaches the final branch and sets allCleared.
        if (a != 0)
        if (a == 1)
        {
            drawText(Sprite.graphics, 1, 64, 110, strings[110], 2);
        } else
        {
            drawText(Sprite.graphics, 1, 64, 110,
                    String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strings[108]))).append(" ").append(a).append(" ").append(strings[109]))), 2);
        }
        else
        {
            drawText(Sprite.graphics, 1, 64, 110, strings[111], 2);
            allCleared = true;
        }
    }

    void drawMenu()
    {
        // the page is rendered once into the offscreen buffer, then reused
        if (!dialogPending)
        {
            Graphics graphics1 = buffer.getGraphics();
            Graphics graphics = Sprite.graphics;
            Sprite.graphics = graphics1;
            int i = ((Sprite) uiSprites[0]).paletteIndex;
            drawBackground();

            ((Sprite) uiSprites[0]).paletteIndex = 2;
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
                introDrawn = true;
                break;
            }
            ((Sprite) uiSprites[0]).paletteIndex = i;
            Sprite.graphics = graphics;
            dialogPending = true;
        }
        // The cached page is copied to the screen on every call, whether or not it was just
        // rebuilt.
        Sprite.graphics.drawImage(buffer, 0, 0, 0);
        if (keyState != 0)
        {
            dialogPending = false;
            // Bit 0x100000 moves one page back and any other key moves one forward; keyState is
            // cleared below so one press turns exactly one page.
            if ((keyState & 0x100000) != 0)
                menuIndex--;
            else
                menuIndex++;
            
            // Only pages 0 and 1 exist: stepping past the last leaves for state 21, stepping
            // before the first leaves for state 20, and both reset the page to 0.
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
            keyState = 0;
        }
    }

    static void drawCoinCounter()
    {
        ((Sprite) digitSprite).paintFrame(0, 1, 2, 0);
        ((Sprite) uiSprites[1]).paletteIndex = 1;
        // hudMode is true only during these two drawText calls and is reset to false after them.
        hudMode = true;
        drawText(Sprite.graphics, 1, 11, 1, String.valueOf(new StringBuffer(String.valueOf(bestScore))), 0);
        drawText(Sprite.graphics, 1, 64, 1, String.valueOf(new StringBuffer("$").append((long)money)), 2);
        hudMode = false;
    }

    void drawPanel(Graphics graphic)
    {
        // The panel slides left 10 pixels per call and stops at 83; from 120 it goes 110, 100, 90,
        // 83.
        if (centerX > 83)
        {
            centerX -= 10;
            if (centerX < 83)
                centerX = 83;
        }
        ((Sprite) digitSprites[completedStages]).paintFrame(0, centerX, 104, 0);
        graphic.setColor(0xff0000);
        // Filled box 50 pixels tall at y = delayTimer, then three outlines, each inset one pixel
        // from the last.
        graphic.fillRoundRect(2, delayTimer, 123, 50, 20, 20);
        graphic.setColor(16726329);
        graphic.drawRoundRect(2, delayTimer, 123, 50, 20, 20);
        graphic.setColor(255, 255, 255);
        graphic.drawRoundRect(3, delayTimer + 1, 121, 48, 20, 20);
        graphic.setColor(16756025);
        graphic.drawRoundRect(4, delayTimer + 2, 119, 46, 19, 19);
        ((Sprite) uiSprites[0]).paletteIndex = 3;
        // Text is drawn only once the slide has finished.
        if (centerX <= 83)
        {
            wrapText(dialogLines[animStep], 30, 4);
            String s = new String(lineBuffers[4]);
            drawLines(s, 9, delayTimer + 5, 0, 0);
        }
        ((Sprite) uiSprites[0]).paletteIndex = 1;
    }

    static void drawOverlay()
    {
        // State 10 blanks the whole 128x160 screen; state 19 draws cachedImage at y 16, anchor 20
        // being TOP | LEFT.
        if (overlayState == 10)
        {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 160);
        }
        if (overlayState == 19 && cachedImage != null)
            backBuffer.drawImage(cachedImage, 0, 16, 20);
    }

    void drawLoading(Graphics g, int loaded)
    {
        g.setColor(16730112);
        // Anchor 17 is TOP | HCENTER, centering the text on x 64.
        g.drawString("loading...", 64, 139, 17);
        g.setColor(16739121);
        g.drawRect(20, 154, 88, 3);
        g.setColor(0xffffff);
        // loaded runs 0..100; multiplying before dividing keeps small values from truncating, so
        // 50 gives a 44-pixel bar.
        g.fillRect(21, 155, 88 * loaded / 100, 2);
    }

    void loadPrimaryChunks()
    {
        loadResource("/l1", 0x4b4a);
        fontSprite = new Sprite(0);
        digitSprite = new Sprite(0xc6);
        borderTiles = new Sprite(279);
        uiSprites = new Sprite[7];
        uiSprites[0] = new Sprite(0x1f5);
        uiSprites[1] = new Sprite(2247);

        digitSprites = new Sprite[5];
        digitSprites[0] = new Sprite(4461);
        digitSprites[1] = new Sprite(6052);
        digitSprites[2] = new Sprite(7199);
        digitSprites[3] = new Sprite(9056);
        digitSprites[4] = new Sprite(10397);

        ballSprites = new Sprite[5];
        ballSprites[0] = new Sprite(0x2e20);
        ballSprites[1] = new Sprite(13025);
        ballSprites[2] = new Sprite(14042);
        ballSprites[3] = new Sprite(15466);
        ballSprites[4] = new Sprite(16699);
        buttonSprite = new Sprite(0x4632);
        // rawBytes is cleared and a collection requested only after every Sprite of this pack has
        // been constructed; a new Sprite for this pack belongs above this line.
        rawBytes = null;
        System.gc();
    }

    void loadIntroChunks()
    {
        loadResource("/l2", 0x8002);
        backgroundSprite = new Sprite(0);
        board = new Sprite(22548);
        backdropSprite = new Sprite(20798);

        endingChunks = new Sprite[8];
        endingChunks[0] = new Sprite(28507);
        endingChunks[1] = new Sprite(31161);
        endingChunks[2] = new Sprite(30044);
        endingChunks[3] = new Sprite(31655);
        endingChunks[4] = new Sprite(30549);
        endingChunks[5] = new Sprite(29441);
        endingChunks[6] = new Sprite(32304);
        endingChunks[7] = new Sprite(29044);

        rawBytes = null;
        System.gc();
    }

    void loadSecondaryChunks()
    {
        loadResource("/l3", 0x7556);
        tileSprites = new Sprite[5];
        tileSprites[0] = new Sprite(0);
        tileSprites[1] = new Sprite(7074);
        tileSprites[2] = new Sprite(13028);
        tileSprites[3] = new Sprite(16844);
        tileSprites[4] = new Sprite(21629);

        Config.sprite = new Sprite(25745);
        // The animation is built from Config.sprite, so the sprite has to be assigned first.
        Config.animation = new Animation(Config.sprite);

        coinSprite = new Sprite(27286);
        Bounds.init();

        ballFrames = new Sprite[1];
        ballFrames[0] = new Sprite(29607);
        rawBytes = null;
        System.gc();
    }

    void loadTertiaryChunks()
    {
        loadResource("/l4", 6205);
        levelChunks = new Sprite[9];
        levelChunks[0] = new Sprite(4780);
        levelChunks[1] = new Sprite(6034);
        levelChunks[2] = new Sprite(2985);
        levelChunks[3] = new Sprite(3538);
        levelChunks[4] = new Sprite(3819);
        levelChunks[5] = new Sprite(3962);
        levelChunks[6] = new Sprite(4495);
        levelChunks[7] = new Sprite(4357);
        levelChunks[8] = new Sprite(0);

        rawBytes = null;
        System.gc();
    }

    void beginLoadScreen(Graphics g)
    {
        gameState = 53;
        drawProgressBar(g, 50);
    }

    void renderScreen(Graphics g)
    {
        switch (gameState)
        {
            case 27: {
                softKeyLeft = "";
                bottomLabel = strings[132];
                levelScreen.paint(g, true);
                
                if (completedStages < 4) {
                    enterLevel(1);
                    dialogLines[0] = strings[67 + completedStages * 2];
                    maxLevel = 28;
                    endingShown = true;
                }
                // aiEnabled guards the doubling so money is doubled only once at stage 4, although
                // this runs every frame.
                if (completedStages == 4 && !aiEnabled) {
                    money *= 2;
                    aiEnabled = true;
                }
                drawText(g, 1, 64, 64, strings[194], 2);
                // Mask 0x80810 groups the confirm keys; the switch maps stage 0..4 to bit 2, 4, 5,
                // 6, 7 of dropCount, and any other stage keeps bit 2.
                if ((keyState & 0x80810) != 0) {
                    int i = 2;
                    switch (completedStages)
                    {
                        case 0:
                            i = 2;
                            break;

                        case 1:
                            i = 4;
                            break;

                        case 2:
                            i = 5;
                            break;

                        case 3:
                            i = 6;
                            break;

                        case 4:
                            i = 7;
                            break;
                    }
                    // Stage 1 also sets bit 3 in dropCount.
                    if (i == 4) dropCount |= 8;
                    // A clear bit means this stage's dialog has not been shown yet: stages below 4
                    // show it and set the bit, stage 4 goes to state 44.
                    if ((dropCount & 1 << i) == 0) {
                        if (completedStages < 4) {
                            enterLevel(1);
                            dialogLines[0] = strings[67 + completedStages * 2];
                            maxLevel = 28;
                            endingShown = true;
                            dropCount |= 1 << i;
                        } else {
                                introDrawn = false;
                                bossFlag = false;
                                gameState = 44;
                        }
                    } else if (completedStages == 3 && !paused) {
                        gameState = 21;
                        currentLevel++;
                        enemyHealth = 6;
                    } else if (completedStages < 4) {
                        challengeMode = false;
                        Config.active = false;
                        startLevel(currentLevel + 1);
                        gameState = 5;
                    } else {
                        introDrawn = false;
                        gameState = 44;
                    }
                    // Progress is saved after every confirmed choice, whichever branch ran.
                    saveProgress();
                }
                break;
            }
            case 28: {
                System.gc();
                int allClear = 1;
                ((Sprite)uiSprites[1]).paletteIndex = 0;
                softKeyLeft = " ";
                levelScreen.paint(g, true);
                // allClear stays 1 only when all five brickAlive entries are true.
                for (int i = 0; i < 5; i++)
                    if (!brickAlive[i])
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
                if ((keyState & 0x80810) != 0) {
                    playEffect(5, 1);
                    challengeMode = false;
                    Config.active = false;
                    clearLevelState();
                    // The unlocked table is level 5; otherwise the player returns to state 20.
                    if (allClear != 0) {
                        startLevel(5);
                        gameState = 5;
                    } else {
                        gameState = 20;
                    }
                    saveProgress();
                }
                break;
            }
            case 45: {
                drawStageSummary();
                
                softKeyLeft = strings[126];
                if (allCleared)
                    bottomLabel = strings[132];
                else
                    bottomLabel = "";
                if ((keyState & 0x100000) != 0)
                {
                    gameState = 21;
                    menuIndex = 0;
                }
                // Confirm is ignored until allCleared; challenge mode then runs as stage 5 +
                // difficulty2, which is 5 since difficulty2 was just zeroed.
                if ((keyState & 0x80810) != 0 && allCleared)
                {
                    difficulty2 = 0;
                    completedStages = 5 + difficulty2;
                    challengeMode = true;
                    Config.active = false;
                    ballLost = true;
                    gameState = 13;
                    allCleared = true;
                }
                break;
            }
            case 29: {
                softKeyLeft = "";
                bottomLabel = "";
                // State 29 lasts one frame: it clears both labels and bonusCount and moves
                // straight to state 8.
                gameState = 8;
                bonusCount = 0;
                break;
            }
        }
    }

    static boolean paused = false;
    static long timestamp = -1L;
    static String[] extraStrings;
    static String[] auxStrings;
    static boolean enabled = true;
    static boolean started = false;
    static String[] strings;
    static Sprite[] levelChunks;
    static Sprite extraSprite;
    static Sprite backgroundSprite;
    static Sprite fontSprite;
    static Sprite borderTiles;
    static Sprite[] tileSprites;
    Sprite currentSprite;
    int[] slots = new int[3];
    static boolean stopped = false;
    int selection = -1;
    String message = null;
    static boolean bossFlag;
    static boolean endingShown = false;
    static boolean finished = false;
    static boolean allCleared = false;
    static Sprite[] uiSprites;
    static Sprite digitSprite;
    static int enemyHealth;
    static Sprite buttonSprite;
    static Sprite[] ballFrames;
    static Sprite iconSprite;
    static boolean[] brickAlive;
    static boolean[] activeFlags;
    static Sprite[] ballSprites;
    static Sprite board;
    static Sprite coinSprite;
    static int menuIndex;
    static Config levelScreen;
    static int currentLevel;
    static int difficulty2 = 0;
    static int completedStages = 0;
    static boolean challengeMode = false;
    static boolean ballLost = false;
    static int dropCount = 0;
    static int bestScore;
    static long money = 100L;
    static Graphics backBuffer;
    static int bonusCount;
    static int maxLevel = 5;
    static String[] dialogLines = new String[3];
    static int animStep;
    static Image backgroundImage;
    static Sprite[] endingChunks;
    static boolean aiEnabled = false;
    static Sprite[] digitSprites = null;
    static Sprite backdropSprite = null;
    static String softKeyLeft = "";
    static String bottomLabel = "";
    static boolean hudMode = false;
    static int centerX = 0;
    static int delayTimer = 0;
    /**
     * One buffer per wrapText slot; the third argument of wrapText selects the slot, 0..16.
     */
    static StringBuffer[] lineBuffers = new StringBuffer[17];
    static boolean introDrawn = false;
    int[] leftOffsets = { 0, 25, 40, 57, 66 };
    static boolean dialogPending = false;
    static int overlayState = -1;
    static Image cachedImage = null;
    /**
     * Offscreen page the same 128x160 size as the screen, used by drawMenu.
     */
    Image buffer = Image.createImage(128, 160);
    static int keyState = 0;
    static int gameState = 10;
    static byte rawBytes[];

}
