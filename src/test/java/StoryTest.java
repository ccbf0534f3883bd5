import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** Story dialogs (state 33), the story page (44); the chapter story (41) is in ShopTest. */
public class StoryTest extends GameTestBase {
    @Before
    public void toMenu() {
        // Reboots only when no texts are loaded or the game sits in a boot state (above 1000),
        // state 10 or state 36.
        if (Game.strings == null || Game.gameState > 1000 || Game.gameState == 10 || Game.gameState == 36) {
            bootToMenu();
        }
    }

    /** Loads a stage-0 level through state 13, as the stage intro does. */
    static void play(int level) {
        Game.unlockBits |= 3;
        Game.challengeMode = false;
        Level.customTable = false;
        Game.currentLevel = level;
        Game.menuIndex = 0;
        Game.gameState = 13;
        untilState(5, 8);
    }

    /** Answers the intro panel (and an offered challenge) and launches the ball, then clears. */
    static void clearField() {
        // At most three fire taps cover the intro panel, a possible challenge offer and the
        // launch.
        for (int i = 0; i < 3 && Game.introStep < 2; i++) {
            tap(-5);
        }
        for (int[] column : cMIDlet.game.levelScreen.cells) {
            Arrays.fill(column, 0);
        }
        // Zeroing the count and the delay lets the clear happen within the next frames.
        Level.bricksLeft = 0;
        Level.clearDelay = 0;
    }

    /** Waits out the 10 frames a dialog ignores keys, then taps fire. */
    static void page() {
        frames(10);
        tap(-5);
    }

    @Test
    public void stageStartStoryAndClearGiftPageAndShowOnce() {
        Game.giftShown[0] = false;
        play(0);
        frame();
        assertEquals(33, Game.gameState);
        assertEquals(Game.strings[52], Game.dialogLines[0]);
        assertEquals(Game.strings[53], Game.dialogLines[1]);
        page();
        assertEquals(1, Game.dialogLine);
        tap(-5);
        assertEquals(5, Game.gameState);
        frames(2);
        assertEquals(5, Game.gameState); // not opened again
        clearField();
        frames(3);
        assertEquals(33, Game.gameState);
        // Stage 0's clear dialog; giftShown is set so it is not shown twice.
        assertEquals("No gift! No secret table!", Game.dialogLines[0]);
        assertTrue(Game.giftShown[0]);
        frames(10);
        tap(-6); // the left soft key skips to the end
        untilState(50, 3);
    }

    @Test
    public void levelClearLineShownUntilPassed() {
        Game.bestLevel = 0;
        play(2);
        clearField();
        untilState(33, 4);
        assertEquals(Game.strings[248], Game.dialogLines[0]);
        page();
        // Passing the line records level 2 as best, so replaying from a later best skips it.
        assertEquals(2, Game.bestLevel);
        untilState(50, 3);
        Game.bestLevel = 3; // replayed after level 3 was reached: skipped
        play(2);
        clearField();
        untilState(50, 6);
    }

    @Test
    public void bossStoryTellsOnceAndUnlocksTheNextStage() {
        play(1); // the field drawn behind the boss-beaten screen
        // Bit 2 is cleared so the unlock can be seen.
        Game.unlockBits &= ~4;
        Game.bestLevel = 0;
        Game.currentStage = 0;
        Game.gameState = 27;
        frame();
        assertEquals(27, Game.gameState); // "boss beaten" waits for a key
        tap(-5);
        assertEquals(33, Game.gameState);
        assertEquals(Game.strings[67], Game.dialogLines[0]);
        page();
        assertEquals(28, Game.gameState);
        assertEquals(4, Game.unlockBits & 4); // stage 1 open
        Game.gameState = 27;
        tap(-5); // beaten again: no story, play goes on
        assertEquals(5, Game.gameState);
        // Without the story, play goes on at the next level, 2.
        assertEquals(2, Game.currentLevel);
    }

    @Test
    public void storyPageShownOnce() {
        Game.storyShown = false;
        Game.textWrapped = false;
        Game.gameState = 44;
        frames(2);
        assertEquals(44, Game.gameState);
        tap(-5);
        assertEquals(21, Game.gameState);
        assertTrue(Game.storyShown);
        Game.gameState = 44;
        frame();
        // Once shown, the page passes straight to stage select in one frame.
        assertEquals(21, Game.gameState);
    }
}
