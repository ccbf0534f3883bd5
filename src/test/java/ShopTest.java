import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

/** The shop (states 37, 39, 40, 38, and 41 for a completed chapter). */
public class ShopTest extends GameTestBase {
    @Before
    public void openShop() {
        // The menu is booted only once; a test that ends in the shop leaves state 39 for the next
        // one.
        if (Game.gameState != 39) {
            bootToMenu();
            Game.unlockBits |= 3; // stage 0 and the shop are open
            Game.stageCursor = 1;
            Game.gameState = 21;
            tap(-5); // stage select, cursor 1: 21 -> 37 -> 39
        }
        assertEquals(39, Game.gameState);
    }

    /** Moves the cursor to a list entry and taps fire. */
    static void buy(int entry, long money) {
        // shopIndex is a list position, not an item number: entries 0 and 1 are the life and the
        // bonus table, and entry 2 onward is item 0 onward.
        Game.shopIndex = entry;
        Game.money = money;
        tap(-5);
    }

    static void expectMessage(String text) {
        assertEquals(38, Game.gameState);
        assertEquals(text, cMIDlet.game.messageText);
        tap(-5);
        assertEquals(39, Game.gameState);
    }

    @Test
    public void listScrollsAndAnItemIsBoughtAfterYes() {
        Game.itemOwned[0] = false;
        Game.shopIndex = 0;
        tap(-1);
        assertEquals(51, Game.shopIndex); // wraps from the extra life to the last item
        tap(-2);
        tap(-2);
        tap(-2);
        assertEquals(2, Game.shopIndex);
        Game.money = 2000;
        tap(-5);
        assertEquals(40, Game.gameState);
        assertTrue(Game.confirmYes);
        tap(-5);
        assertTrue(Game.itemOwned[0]);
        // Item 0 costs 1500: 2000 to 500.
        assertEquals(500, Game.money);
        expectMessage(Game.strings[300] + Game.strings[180]);
    }

    @Test
    public void refusalsSayWhyAndNoBuysNothing() {
        Game.itemOwned[1] = true;
        buy(3, 100000);
        expectMessage(Game.strings[178]); // owned
        buy(4, 4000);
        expectMessage(Game.strings[168] + "!"); // item 2 costs 4500
        buy(12, 100000);
        expectMessage(Game.strings[181]); // chapter 1's stage is locked
        buy(0, 10000);
        expectMessage(Game.strings[168] + "!"); // a life needs more than 10000
        // A refusal leaves the money unchanged.
        assertEquals(10000, Game.money);
        Game.itemOwned[2] = false;
        buy(4, 4500);
        tap(-3); // "no"
        tap(-5);
        assertEquals(39, Game.gameState);
        assertFalse(Game.itemOwned[2]);
        assertEquals(4500, Game.money);
    }

    @Test
    public void lifeAndBonusTable() {
        Game.bonusUnlocked = false;
        int lives = Game.lives;
        // A life costs 10000, so 10001 leaves 1.
        buy(0, 10001);
        assertEquals(lives + 1, Game.lives);
        assertEquals(1, Game.money);
        assertEquals(38, Game.gameState);
        tap(-5); // back through 37, which rebuilds the list
        frame();
        assertEquals(39, Game.gameState);
        // The bonus table costs 1500000, so 1500001 leaves 1.
        buy(1, 1500001);
        assertEquals(40, Game.gameState);
        assertFalse(Game.confirmYes); // the table opens on "no"
        // -4 moves the confirmation to yes.
        tap(-4);
        tap(-5);
        assertTrue(Game.bonusUnlocked);
        assertEquals(0x80, Game.unlockBits & 0x80);
        assertEquals(1, Game.money);
        expectMessage(Game.strings[170]);
        buy(1, 1500001);
        // Once unlocked, the table is refused with strings[171].
        expectMessage(Game.strings[171]);
    }

    @Test
    public void completedChapterTellsItsStoryOnce() {
        for (int i = 0; i < 10; i++) {
            // Items 0 to 8 are owned, so buying item 9 completes chapter 0.
            Game.itemOwned[i] = i < 9;
        }
        Game.setCompleted[0] = false;
        Game.currentStage = 4;
        buy(11, 15000); // item 9, the last of chapter 0
        // Passes the purchase message, which leads into the chapter story.
        tap(-5);
        assertEquals(41, Game.gameState);
        assertTrue(Game.setCompleted[0]);
        assertEquals(0, Game.currentStage); // the dialog shows chapter 0's portrait
        assertEquals(Game.strings[86], Game.dialogLines[0]);
        assertEquals(Game.strings[87], Game.dialogLines[1]);
        // The dialog ignores keys for 10 frames.
        frames(10);
        tap(-5);
        assertEquals(41, Game.gameState);
        tap(-5);
        assertEquals(39, Game.gameState);
        assertEquals(4, Game.currentStage); // the player's stage is back
        Game.itemOwned[9] = false;
        buy(11, 15000); // bought again: the story is not told twice
        tap(-5);
        expectMessage(Game.strings[309] + Game.strings[180]);
    }
}
