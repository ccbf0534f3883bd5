import static org.junit.Assert.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** strings.str: every text the screens read is there, in the shape its code needs. */
public class TextsTest extends GameTestBase {
    @Test
    public void everyTextTheCodeReadsIsThereInItsShape() throws Exception {
        bootToMenu();
        String code = new String(Files.readAllBytes(Paths.get("src/main/java/Game.java")), "UTF-8");
        // Every literal strings[n] in Game.java must name a non-empty text; indices computed at
        // run time are listed below.
        Matcher m = Pattern.compile("strings\\[(\\d+)\\]").matcher(code);
        while (m.find()) {
            assertTrue("strings[" + m.group(1) + "]", Game.strings[Integer.parseInt(m.group(1))].length() > 0);
        }
        // Texts indexed by stage (s 0..4), chapter (0..3), summary word (0..4) and shop item (0..49).
        for (int s = 0; s < 5; s++) {
            // Math.min maps stage 4 onto chapter 3's texts, since chapters stop at 3.
            int[] each = {25 + cMIDlet.game.cursorForStage(s), 52 + s * 2, 53 + s * 2, 62 + s, 76 + s, 81 + s, 248 + s * 3,
                    249 + s * 3, 263 + s * 3, 264 + s * 3, 265 + s * 3, 281 + s, 67 + Math.min(s, 3) * 2,
                    86 + Math.min(s, 3) * 2, 87 + Math.min(s, 3) * 2};
            for (int i : each) {
                assertTrue("strings[" + i + "]", Game.strings[i].length() > 0);
            }
        }
        for (int i = 0; i < 50; i++) {
            assertTrue(Game.itemNames[i].length() > 0);
        }
        // The summary title and the reset question are split at '*'; 180 follows an item name.
        assertTrue(Game.strings[106].indexOf('*') > 0);
        assertTrue(Game.strings[237].indexOf('*') > 0);
        assertTrue(Game.strings[180].startsWith(" "));
        // Wrapped texts need a space inside every wrap width (wrapText throws otherwise).
        Game.wrapText(Game.strings[98], 32, 0);
        Game.wrapText(Game.strings[99], 32, 1);
        Game.wrapText(Game.strings[100], 31, 2);
        Game.wrapText(Game.strings[101], 31, 3);
        Game.wrapText(Game.strings[105], 30, 5);
        Game.wrapText(Game.strings[103] + "$100. ", 30, 6);
        // A tab or carriage return in a text draws nothing, and the glyphs after it still draw.
        Game.drawText(screen.getGraphics(), 0, 64, 20, "A\tB\r", 2);
        // currentFrame is left at the last glyph drawn, 'B'; frames start at the space, so 'B' -
        // 32 is 34.
        assertEquals('B' - 32, Game.fonts[0].currentFrame);
    }
}
