import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bought bonus table (stage select cursor 7) and the ending (state 54). */
public class BonusTableTest extends GameTestBase {
    /** Answers the intro panel (and an offered challenge) and launches the ball. */
    static void launch() {
        // At most three taps; stops as soon as introStep reaches 2.
        for (int i = 0; i < 3 && Game.introStep < 2; i++) {
            tap(-5);
        }
    }

    static void launchAndClear() {
        launch();
        for (int[] column : cMIDlet.game.levelScreen.cells) {
            Arrays.fill(column, 0);
        }
        // Setting these directly lets the next update see a clear field. It takes clearDelay from
        // 0 to -1, which wins the level.
        Level.bricksLeft = 0;
        Level.clearDelay = 0;
    }

    @BeforeClass
    public static void toMenu() {
        bootToMenu();
    }

    @Test
    public void boughtTablePlaysAndTheEndingReturnsToTheMenu() {
        Game.unlockBits |= 0x81; // stage 0 open, table bought
        Game.stageCursor = 7;
        Game.gameState = 21;
        tap(-5);
        untilState(5, 8);
        assertTrue(Level.customTable);
        assertEquals(0, Level.originY); // the table's record; stage levels sit 2 rows lower
        frames(2); // the stage-start story opens and is skipped on the table
        assertEquals(5, Game.gameState);
        launch();
        // The starting height, used to check that the launched ball moves up.
        int y = Game.balls[0].posY;
        frames(3);
        assertEquals(5, Game.gameState);
        assertTrue(Game.balls[0].posY < y);

        // All five first items owned: the results screen (28) opens the secret table, level 5.
        for (int i = 0; i < 5; i++) {
            Game.itemOwned[i] = true;
        }
        Game.gameState = 28;
        tap(-5);
        assertEquals(5, Game.gameState);
        assertEquals(5, Game.currentLevel);
        assertFalse(Level.customTable);
        launchAndClear();
        untilState(50, 4);
        untilState(54, 3);
        Game.startMillis -= 1500; // the ending ignores keys for 1.5 s
        tap(-5);
        assertEquals(20, Game.gameState);
    }

    @Test
    public void wonTableGoesOnAtTheLevelThePlayerWasOn() {
        Game.unlockBits |= 0x81;
        Game.random = new java.util.Random(1); // no challenge offered
        Game.currentLevel = 13;
        Game.stageCursor = 7;
        Game.gameState = 21;
        tap(-5);
        untilState(5, 8);
        launchAndClear();
        untilState(50, 4);
        // Five seconds back, so the timed screen lets the game go on.
        Game.startMillis = System.currentTimeMillis() - 5000;
        // Up to 20 frames to reach state 14.
        untilState(14, 20);
        // Key -7 on state 14 starts the next level.
        tap(-7);
        untilState(5, 8);
        assertEquals(13, Game.currentLevel);
        assertFalse(Level.customTable);
    }
}
