/*
 * Runs from the boot states through the sound prompt to the menu, and checks that the platform's
 * pauseApp makes key presses register nothing until startApp resumes them.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Start, and the platform's pause and resume. */
public class StartTest extends GameTestBase {
    @Test
    public void logoBootSoundPromptAndMenu() {
        assertNotNull(Game.logoImage);
        untilState(1006, 80);
        assertNotNull(Game.strings[132]);
        assertNotNull(Game.fonts[1]);
        press(-2);
        frame();
        release(-2);
        // Down then fire answers the prompt with sound off.
        tap(-5);
        assertFalse(Game.soundOn);
        frame();
        assertEquals(20, Game.gameState);
    }

    @Test
    public void platformPauseStopsKeysAndResumeRestoresThem() {
        cMIDlet.instance.pauseApp();
        press(-2);
        assertEquals(0, Game.keysHeld);
        cMIDlet.instance.startApp();
        press(-2);
        assertEquals(2, Game.keysHeld);
        // Release and a frame leave no key held for later tests.
        release(-2);
        frame();
    }
}
