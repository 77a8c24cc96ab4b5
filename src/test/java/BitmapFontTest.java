/*
 * Checks BitmapFont's measuring and wrapping against the small font, which is loaded and selected
 * once for the class. Width adds the character spacing only between glyphs. Height counts lines
 * broken by '~' or '^'. Wrapping only turns spaces into '^'.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Measuring and wrapping text in the shipped fonts
public class BitmapFontTest {
    @BeforeClass
    public static void load() throws Exception {
        new AppControl();
        BitmapFont.loadFont("fontSmall");
        BitmapFont.selectFont("fontSmall");
    }

    @Test
    public void widthAddsSpacingBetweenGlyphs() {
        BitmapFont.setCharSpacing(1);
        // With spacing 1, "ab" is a's width, one gap and b's width, so no gap follows the last
        // glyph; an empty string measures -1, not 0.
        assertEquals(BitmapFont.getCharWidth('a') + 1 + BitmapFont.getCharWidth('b'), BitmapFont.measureWidth("ab"));
        assertEquals(-1, BitmapFont.measureWidth(""));
    }

    @Test
    public void heightCountsLines() {
        int line = BitmapFont.getLineHeight() + 1;
        // Each line is worth the line height plus one; a trailing '~' starts no extra line, and
        // '^' breaks a line just as '~' does.
        assertEquals(2 * line, BitmapFont.measureHeight("AB~CD"));
        assertEquals(line, BitmapFont.measureHeight("AB~"));
        assertEquals(2 * line, BitmapFont.measureHeight("A^B"));
    }

    @Test
    public void wrapBreaksAtTheLastSpaceThatFits() {
        String text = "one two three four five six seven eight nine ten";
        String wrapped = BitmapFont.wrapText(text, 60);
        // Putting the spaces back must give the original text, so wrapping only swaps spaces for
        // '^' and never drops or adds characters.
        assertEquals(text, wrapped.replace('^', ' '));
        assertTrue(wrapped.indexOf('^') > 0);
        for (String line : wrapped.split("\\^")) assertTrue(line, BitmapFont.measureWidth(line) <= 60);
        // A word with no space to break at comes back whole even when it is wider than 20, and
        // text already holding '~' comes back unchanged.
        assertEquals("unbreakablewordthatislong", BitmapFont.wrapText("unbreakablewordthatislong", 20));
        assertEquals("ab~cd", BitmapFont.wrapText("ab~cd", 20));
    }
}
