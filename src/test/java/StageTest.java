/*
 * Drives stage select by setting state 21 and the cursor, then pressing fire, and checks which
 * state each cursor position leads to under given unlock bits and money. pick puts gameState back
 * to 21 but keeps every other change, so money, returnState and customTable left by one pick are
 * seen by the next. Other tests cover the stage intro's level load with its progress bar, New game
 * from the menu, and the brick counts read from levels.dat.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage select (state 21), the stage intro (49) and level load (13), levels.dat loading. */
public class StageTest extends GameTestBase {
    @BeforeClass
    public static void toMenu() {
        bootToMenu();
    }

    /** Fire on stage select at cursor c; returns the state it leads to and goes back to 21. */
    static int pick(int c) {
        Game.gameState = 21;
        Game.stageCursor = c;
        // One frame at the new cursor, then one with fire held.
        frame();
        press(-5);
        frame();
        release(-5);
        int state = Game.gameState;
        // Going back to 21 lets consecutive picks each start from stage select.
        Game.gameState = 21;
        return state;
    }

    @Test
    public void cursorWrapsLockedStaysOpenStageStarts() {
        Game.unlockBits = 3;
        Game.gameState = 21;
        Game.stageCursor = 0;
        // Up from 0 wraps to 7; three downs then run 7, 0, 1, 2.
        tap(-3);
        assertEquals(7, Game.stageCursor);
        tap(-4);
        tap(-4);
        tap(-4);
        assertEquals(2, Game.stageCursor);
        // With bits 3 only cursor 1 opens, to the shop state 37; cursors 2, 3 and 7 stay at 21.
        assertEquals(21, pick(2));
        assertEquals(37, pick(1));
        assertEquals(21, pick(3));
        assertEquals(21, pick(7));
        Game.unlockBits = 0xff;
        // With all bits set, 3 leads to 45, 7 loads a level directly with customTable set, and 2
        // goes to the intro and clears it.
        assertEquals(45, pick(3));
        assertEquals(13, pick(7));
        assertTrue(Level.customTable);
        assertEquals(49, pick(2));
        assertFalse(Level.customTable);
    }

    @Test
    public void paidStageChargesOnceAndRefusesWhenShort() {
        Game.unlockBits = 0xff;
        Game.bestLevel = 0;
        Game.money = 10;
        // Worked: with 10 money cursor 6 shows a message returning to 21 and charges nothing; with
        // 1500000 it charges 1000000, leaving 500000, and returns to 49; a third pick goes
        // straight to 49 at no charge.
        assertEquals(38, pick(6));
        assertEquals(21, cMIDlet.game.returnState);
        assertEquals(10, Game.money);
        Game.money = 1500000;
        assertEquals(38, pick(6));
        assertEquals(49, cMIDlet.game.returnState);
        assertEquals(500000, Game.money);
        assertEquals(49, pick(6));
        assertEquals(500000, Game.money);
    }

    @Test
    public void introFireLoadsLevelWithProgressBarThenPlay() {
        Game.gameState = 49;
        Game.stageCursor = 2;
        Game.backgroundImage = null;
        frame();
        tap(-5);
        assertEquals(13, Game.gameState);
        assertEquals(10, Game.currentLevel);
        frames(2);
        // After two frames of loading, the pixel at x 50, row 155 is white and the one at x 100 is
        // not, so the bar is partly filled.
        int[] px = new int[2];
        screen.getRGB(px, 0, 1, 50, 155, 1, 1);
        screen.getRGB(px, 1, 1, 100, 155, 1, 1);
        assertEquals(0xffffff, px[0] & 0xffffff);
        assertNotEquals(0xffffff, px[1] & 0xffffff);
        untilState(5, 5);
        assertEquals(1, Game.currentStage);
        // Cursor 2 loads level 10 of stage 1 with 33 bricks and the ball held on the paddle.
        assertEquals(33, Level.bricksLeft);
        assertEquals(1, Game.ballCount);
        assertSame(Game.balls[0], Game.paddle.heldBall);
    }

    @Test
    public void newGameAfterTheMapStartsAtStageOne() {
        Game.unlockBits = 0xff;
        Game.gameState = 21;
        Game.stageCursor = 0;
        tap(-4);
        tap(-4);
        tap(-4); // the challenge position
        // -6 leaves stage select for the menu.
        tap(-6);
        assertEquals(20, Game.gameState);
        Game.menuIndex = 0;
        tap(-5); // New game
        assertEquals(49, Game.gameState);
        tap(-5);
        assertEquals(13, Game.gameState);
        // New game starts at level 0 whatever cursor stage select was left on.
        assertEquals(0, Game.currentLevel);
    }

    @Test
    public void levelsDatCountsBreakableBricksOnly() {
        Game.challengeMode = false;
        Level.customTable = false;
        cMIDlet.game.loadLevel(24);
        assertEquals(2, Game.currentStage);
        assertEquals(63, Level.bricksLeft);
        // Level 24 holds a cell of 31, which PlayTest shows is never broken, and the count of 63
        // leaves such cells out.
        assertEquals(31, Game.levelScreen.cells[1][5]);
        Level.customTable = true;
        cMIDlet.game.loadLevel(0);
        // The custom table's level 0 has 88 bricks and a field starting at originY 0.
        assertEquals(88, Level.bricksLeft);
        assertEquals(0, Level.originY);
    }
}
