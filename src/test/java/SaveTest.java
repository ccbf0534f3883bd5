/*
 * Checks that options, high scores and progress come back after restart, which imitates a fresh
 * launch by resetting Game's fields to their defaults and reloading from the record store. Each
 * test sets static Game fields, drives the menus with key taps, calls restart and asserts on what
 * was reloaded. One test swaps the emulator's device through reflection to count vibrate calls,
 * and puts the real device back in a finally block so later tests see it.
 */
import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Options, high scores, and save, continue and reset, each checked across a restart. */
public class SaveTest extends GameTestBase {
    @BeforeClass
    public static void toMenu() {
        bootToMenu();
    }

    /** A restart: the declared defaults, then boot state 1002's step 2. */
    static void restart() {
        // Resetting every field first means a value seen after the reload came from the store, not
        // from the test before.
        Game.money = 100;
        Game.lives = 10;
        Game.currentLevel = Game.currentStage = Game.unlockBits = Game.bestLevel = 0;
        Game.soundOn = Game.vibrationOn = Game.noSaveYet = true;
        Game.lastStagePaid = Game.bonusUnlocked = Game.storyShown = Game.stage4MoneyDoubled = false;
        Game.highScores = new long[10];
        Game.giftShown = new boolean[5];
        Game.setCompleted = new boolean[5];
        Game.loadRecords();
        // All 50 owned-item flags are cleared as part of the defaults.
        for (int i = 0; i < 50; i++) {
            Game.itemOwned[i] = false;
        }
        // Bits 3 are ORed in after loadRecords, so even a reset store reads back as 3, as the last
        // test asserts.
        Game.unlockBits |= 3;
        Game.restoreProgress();
    }

    @Test
    public void optionsToggleAreObeyedAndKept() throws Exception {
        // The private static device field is replaced by a proxy that counts vibrate calls and
        // forwards every call to the real device.
        final Device real = DeviceFactory.getDevice();
        final int[] buzz = {0};
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (p, m, a) -> {
                    buzz[0] += m.getName().equals("vibrate") ? 1 : 0;
                    return m.invoke(real, a);
                }));
        try {
            Game.soundOn = Game.vibrationOn = true;
            Game.lastSoundTime = 0; // no throttle left from an earlier sound
            // State 47 is the options screen; the cursor starts on the first entry.
            Game.gameState = 47;
            Game.menuIndex = 0;
            frame();
            // One frame fills both entries with text.
            assertTrue(Game.menuItems[0].length() > 0 && Game.menuItems[1].length() > 0);
            tap(-2); // the cursor click plays while sound is on
            assertEquals(2, Game.currentTrack);
            // Fire on the second entry turns vibration off.
            tap(-5);
            assertFalse(Game.vibrationOn);
            Game.playEffect(20, 1); // effects 20 and up vibrate
            assertEquals(0, buzz[0]);
            tap(-2); // wraps to sound
            tap(-5);
            assertFalse(Game.soundOn);
            tap(-2);
            assertEquals(-1, Game.currentTrack); // nothing played since
            tap(-6); // leaving saves
            assertEquals(20, Game.gameState);
            // After the reload both stay off; turning vibration on in memory alone brings the buzz
            // back, so the flag gates vibrate.
            restart();
            assertFalse(Game.soundOn);
            assertFalse(Game.vibrationOn);
            Game.vibrationOn = true;
            Game.playEffect(20, 1);
            assertEquals(1, buzz[0]);
        } finally {
            // The real device goes back even if an assert failed, so later tests are unaffected.
            device.set(null, real);
        }
    }

    /** Loads the level through state 13, then loses the last life: the game-over box (state 8). */
    static void toGameOverBox(int level) {
        // State 13 loads the level named by currentLevel, reached with the first menu entry.
        Game.challengeMode = false;
        Game.currentLevel = level;
        Game.gameState = 13;
        Game.menuIndex = 0;
        untilState(5, 8);
        Game.lives = 0;
        Game.paddle.y = 33280; // sunk: the last life is gone
        // State 51 with no lives left leads to the game-over box in one frame.
        Game.gameState = 51;
        frame();
        assertEquals(8, Game.gameState);
    }

    @Test
    public void gameOverRecordsHighScoreAndKeepsIt() {
        // Worked: 600 goes between 900 and 500, pushing 500 and 100 down one place.
        Game.highScores = new long[] {900, 500, 100, 0, 0, 0, 0, 0, 0, 0};
        Game.money = 600;
        toGameOverBox(0);
        tap(-4); // the menu choice
        tap(-5);
        assertEquals(20, Game.gameState);
        // The inserted score must survive the reload.
        restart();
        assertArrayEquals(new long[] {900, 600, 500, 100, 0, 0, 0, 0, 0, 0}, Game.highScores);
        // Menu entry 5 opens the high-score list, state 43; -6 returns to the menu.
        Game.menuIndex = 5;
        tap(-5);
        assertEquals(43, Game.gameState);
        tap(-6);
        assertEquals(20, Game.gameState);
    }

    @Test
    public void quitInTheGameOverBoxThenContinueEndsAtTheNextLostLife() {
        toGameOverBox(1); // saved there, then the MIDlet is left
        restart();
        Game.gameState = 20;
        Game.menuIndex = 1;
        tap(-5); // Continue
        untilState(5, 8);
        // Up to three taps pass the intro panel and any offered challenge.
        for (int i = 0; i < 3 && Game.introStep < 2; i++) {
            tap(-5);
        }
        // The next lost ball must lead straight back to the game-over box, since the save made in
        // the box had no lives left.
        Game.balls[0].posY = 40000;
        untilState(8, 20);
    }

    @Test
    public void continueAtAStagesLastLevelLoadsItsBoss() {
        Game.challengeMode = false;
        Game.currentLevel = 19;
        Game.currentStage = 1;
        // Level 19 of stage 1 is saved; Continue must come back with challengeMode on and the
        // stage kept.
        Game.saveProgress();
        Game.gameState = 20;
        Game.menuIndex = 1;
        tap(-5); // Continue
        untilState(5, 8);
        assertTrue(Game.challengeMode);
        assertEquals(1, Game.currentStage);
    }

    @Test
    public void resetBeforeAnySaveClears() throws Exception {
        try {
            // Deleting the store makes the reset run with nothing saved; the not-found exception
            // only means there was nothing to delete.
            RecordStore.deleteRecordStore("BlockBreaker");
        } catch (RecordStoreNotFoundException none) {
        }
        Game.money = 12345;
        Game.currentLevel = 13;
        Game.gameState = 47; // options, reset, yes
        Game.menuIndex = 2;
        tap(-5);
        tap(-3);
        tap(-5);
        assertEquals(47, Game.gameState);
        // 100 and 0 are the same defaults restart uses.
        assertEquals(100, Game.money);
        assertEquals(0, Game.currentLevel);
    }

    @Test
    public void progressIsKeptContinueResumesAndResetClears() {
        Game.money = 12345;
        Game.lives = 7;
        Game.currentLevel = 13;
        Game.currentStage = 1;
        Game.unlockBits = 0x17;
        Game.bestLevel = 13;
        Game.itemOwned[42] = Game.giftShown[1] = Game.setCompleted[2] = true;
        Game.bonusUnlocked = Game.storyShown = Game.stage4MoneyDoubled = true;
        // Every field set above is saved, then must read back unchanged after restart.
        Game.saveProgress();
        restart();
        assertEquals(12345, Game.money);
        assertEquals(7, Game.lives);
        assertEquals(0x17, Game.unlockBits);
        assertEquals(13, Game.bestLevel);
        assertTrue(Game.itemOwned[42] && Game.giftShown[1] && Game.setCompleted[2]);
        assertTrue(Game.bonusUnlocked && Game.storyShown && Game.stage4MoneyDoubled);
        Game.gameState = 20;
        Game.menuIndex = 1;
        frame();
        // With a save present, menu entry 1 shows strings[2], the Continue entry.
        assertEquals(Game.strings[2], Game.menuItems[1]);
        tap(-5); // Continue
        untilState(5, 8);
        assertEquals(13, Game.currentLevel);
        assertEquals(1, Game.currentStage);
        // options, reset, yes
        Game.gameState = 47;
        Game.menuIndex = 2;
        tap(-5);
        // State 40 is the yes/no question.
        assertEquals(40, Game.gameState);
        tap(-3);
        tap(-5); // state 52 resets, then returns to the options
        assertEquals(47, Game.gameState);
        restart();
        assertEquals(100, Game.money);
        assertEquals(10, Game.lives);
        assertEquals(0, Game.currentLevel);
        // The 3 comes from restart's OR, not from the cleared store.
        assertEquals(3, Game.unlockBits);
        assertFalse(Game.itemOwned[42] || Game.giftShown[1] || Game.setCompleted[2]);
        assertFalse(Game.bonusUnlocked || Game.storyShown);
    }
}
