import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, the help and info pages, and exit. The exit test runs last: it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {
    @BeforeClass
    public static void toMenu() {
        bootToMenu();
    }

    /** Pixels of the page area (y 20..119) that differ from the page's background. */
    static int drawn() {
        // 128 columns by 100 rows, for screen rows 20 to 119.
        int[] screenPixels = new int[128 * 100];
        int[] backgroundPixels = new int[128 * 100];
        screen.getRGB(screenPixels, 0, 128, 0, 20, 128, 100);
        Game.backgroundImage.getRGB(backgroundPixels, 0, 128, 0, 20, 128, 100);
        int differing = 0;
        for (int i = 0; i < screenPixels.length; i++) {
            // Any difference means the page drew something over its background.
            differing += screenPixels[i] != backgroundPixels[i] ? 1 : 0;
        }
        return differing;
    }

    @Test
    public void helpAndInfoPages() {
        Game.noSaveYet = true; // no save: Help and Info are cursors 2 and 3
        Game.gameState = 20;
        Game.menuIndex = 2;
        tap(-5);
        assertEquals(23, Game.gameState);
        assertEquals(3, Game.menuIndex);
        assertTrue(drawn() > 0);
        // -4 moves to the next page.
        tap(-4);
        assertEquals(4, Game.menuIndex);
        assertEquals(Game.strings[209], Game.softKeyRight);
        assertTrue(drawn() > 0);
        tap(-3);
        assertEquals(3, Game.menuIndex);
        // Two more pages forward leave the help and return to the menu.
        tap(-4);
        tap(-4);
        assertEquals(20, Game.gameState);
        Game.menuIndex = 3;
        tap(-5);
        assertEquals(24, Game.gameState);
        // Five info pages; the tap past the last one returns to the menu.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, Game.menuIndex);
            assertTrue(drawn() > 0);
            tap(-4);
        }
        assertEquals(20, Game.gameState);
        // page 0's version line reads the MIDlet-Version property
        assertEquals("1.0.0", cMIDlet.instance.getAppProperty("MIDlet-Version"));
        Game.gameState = 24;
        Game.menuIndex = 1;
        // -6 goes back one page, and from page 0 it returns to the menu.
        tap(-6);
        assertEquals(0, Game.menuIndex);
        tap(-6);
        assertEquals(20, Game.gameState);
    }

    @Test
    public void menuWrapsAndOpensEachItem() {
        Game.gameState = 20;
        Game.menuIndex = 0;
        tap(-1);
        assertEquals(5, Game.menuIndex); // no save: six items
        tap(-2);
        assertEquals(0, Game.menuIndex);
        // The state each menu item opens, in cursor order, when there is no save.
        int[] opens = {49, 47, 23, 24, 43, 40};
        for (int i = 0; i < opens.length; i++) {
            Game.gameState = 20;
            Game.menuIndex = i;
            tap(-5);
            assertEquals(opens[i], Game.gameState);
        }
        Game.saveProgress(); // a save adds Continue at cursor 1
        Game.gameState = 20;
        Game.menuIndex = 1;
        tap(-5);
        assertEquals(13, Game.gameState);
    }

    /**
     * The name sorts last under NAME_ASCENDING, so this test runs after the others.
     */
    @Test
    public void quitAsksThenSavesAndEnds() {
        Game.gameState = 20;
        Game.menuIndex = 0;
        tap(-1); // Up wraps to Exit, the last item
        tap(-5);
        assertEquals(40, Game.gameState);
        tap(-5); // No is preselected
        assertEquals(20, Game.gameState);
        tap(-1);
        tap(-5);
        // -3 moves the cursor to Yes.
        tap(-3);
        // A value to find again after the save is reloaded.
        Game.money = 4321;
        tap(-5);
        assertEquals(-1, Game.gameState);
        cMIDlet.instance.destroyApp(true); // what the parked game loop does at -1
        assertNotSame(cMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
        Game.money = 0;
        // Reads back the in-memory record store the emulator was started with.
        Game.loadRecords();
        Game.restoreProgress();
        assertEquals(4321, Game.money);
    }
}
