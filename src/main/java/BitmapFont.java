/*
 * Draws text in up to five loaded bitmap fonts and keeps a table of strings that callers look up
 * by index. The font data sits in parallel static arrays indexed by slot. loadFont fills a free
 * slot from a ".fnt" resource and unloadFont frees it. selectFont picks the slot that every later
 * measure, spacing, palette and draw call uses. drawText splits a string into lines at '~' or '^',
 * aligns them by the anchor and passes each line to drawRun. drawRun draws the glyphs inside a
 * clip rectangle stored here, apart from the Graphics clip, while the statics text, textLength and
 * lineHeight carry the current string between the two.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    /**
     * String table filled by loadStrings and read by index through getString and drawTextById;
     * each load replaces the whole table.
     */
    private static String[] names;
    /**
     * Slot index used by every per-font call; it starts at 0 and stays put when selectFont gets a
     * name that is not loaded.
     */
    private static int currentFont = 0;
    /**
     * A null entry marks a free slot; loadFont takes the lowest free one, and selectFont and
     * unloadFont match slots by the file name given to loadFont.
     */
    private static String[] fontNames = new String[5];
    private static GlyphSet[] fonts = new GlyphSet[5];
    /**
     * Code points of the slot's glyphs in file order; a glyph's position in this array is its
     * frame index in the slot's GlyphSet.
     */
    private static char[][] glyphChars = new char[5][];
    /**
     * Width per code point 0 to 255, left at 0 for code points the font lacks, so they advance
     * only by the character spacing.
     */
    private static byte[][] glyphWidths = new byte[5][];
    private static short[][] glyphIndices = new short[5][];
    /**
     * Pixels added after each glyph, first read from the font file; setCharSpacing overwrites it
     * for the selected slot, and the value stays until changed again.
     */
    private static int[] charSpacing = new int[5];
    private static int[] lineSpacing = new int[5];
    /**
     * loadFont sets this to -1; when it is zero or more, drawText uses it as the Graphics colour
     * and drawRun fills a rectangle behind each glyph.
     */
    private static int[] colors = new int[5];
    /**
     * Becomes true on the first setClip or resetClip and never goes back, so a clip set by a
     * caller stays in force for later drawText calls until it is changed again.
     */
    private static boolean clipSet = false;
    /**
     * The clip is kept as edges: right is x plus w and bottom is y plus h.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int textLength;
    private static char[] text;
    private static int lineHeight;

    public static final String getString(int offset) {
        return names[offset];
    }

    /**
     * Reads a short count, then that many strings with readUTF.
     */
    public static final void loadStrings(String file) throws Exception {
        DataInputStream dis = DeviceUtil.openResource(file);
        names = new String[dis.readShort()];
        for (int i = 0, remaining = names.length; (--remaining) >= 0; ) {
            names[(i++)] = dis.readUTF();
        }
        dis.close();
    }

    /**
     * Reads the font file in this order: a short glyph count, a byte of character spacing, a byte
     * of line spacing, one char per glyph, then the GlyphSet data from the same stream.
     */
    public static final void loadFont(String file) throws Exception {
        // Slot stays -1 when all five slots are in use.
        int slot = -1;
        for (int i = 0; i < 5; i++) {
            if (fontNames[i] == null) {
                slot = i;
                break;
            }
        }

        DataInputStream dis = DeviceUtil.openResource(file + ".fnt");
        int charSetSize = dis.readShort();
        glyphChars[slot] = new char[charSetSize];
        charSpacing[slot] = dis.readByte();
        lineSpacing[slot] = dis.readByte();
        for (int i = 0; i < glyphChars[slot].length; i++) {
            glyphChars[slot][i] = dis.readChar();
        }
        // The GlyphSet is built from the rest of the open stream, so it has to come after the char
        // list has been read.
        fonts[slot] = new GlyphSet(dis);
        dis.close();

        // per-character lookup tables for the first 256 code points
        glyphWidths[slot] = new byte[256];
        glyphIndices[slot] = new short[256];
        for (int i = 0; i < 256; i++) {
            // -1 marks a code point with no glyph; drawRun skips drawing it.
            glyphIndices[slot][i] = -1;
        }
        // Walking backwards means a code point listed twice ends up with its earliest glyph in
        // both tables.
        for (int i = glyphChars[slot].length; (--i) >= 0; ) {
            glyphWidths[slot][glyphChars[slot][i]] =
                (byte)fonts[slot].getWidth(i);
            glyphIndices[slot][glyphChars[slot][i]] = (short)i;
        }

        colors[slot] = -1;
        // The name is set last, so if loading throws before this point the slot still counts as
        // free.
        fontNames[slot] = file;
    }

    /**
     * Clears the first slot whose name matches; spacing and colour entries stay as they are until
     * loadFont overwrites them.
     */
    public static final void unloadFont(String file) {
        for (int i = 0; i < 5; i++) {
            if ((fontNames[i] != null) &&
                (fontNames[i].equals(file))) {
                fonts[i].release();
                fonts[i] = null;
                glyphChars[i] = null;
                glyphWidths[i] = null;
                glyphIndices[i] = null;
                fontNames[i] = null;
                return;
            }
        }
    }

    public static final void selectFont(String file) {
        for (int i = 0; i < 5; i++) {
            if ((fontNames[i] != null) &&
                (fontNames[i].equals(file))) {
                currentFont = i;
                return;
            }
        }
    }

    /**
     * Changes the selected slot for good; ScrollList measures with 2 and draws with 1.
     */
    public static final void setCharSpacing(int pixels) {
        charSpacing[currentFont] = pixels;
    }

    public static final void setPalette(int[] palette) {
        fonts[currentFont].setPalette(palette);
    }

    public static final int[] getPalette() {
        return fonts[currentFont].getPalette();
    }

    /**
     * Only records the rectangle. drawText copies it into the Graphics clip and uses it to skip
     * lines vertically, and drawRun uses it horizontally.
     */
    public static final void setClip(int x, int y, int w, int h) {
        clipLeft = x;
        clipTop = y;
        clipRight = (x + w);
        clipBottom = (y + h);
        clipSet = true;
    }

    public static final void resetClip() {
        setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static final void drawTextById(Graphics g, int x, int y, int anchor, int textId) {
        drawText(g, x, y, anchor, getString(textId));
    }

    /**
     * Draws nothing for null or empty text, or when the selected slot holds no font.
     */
    public static final void drawText(Graphics g, int x, int y, int anchor, String t) {
        if ((t == null) || (t.length() == 0) || (fontNames[currentFont] == null)) {
            return;
        }
        boolean lastLine = false;
        int startChar = 0;
        int lineCount = 0;
        if (!clipSet) {
            resetClip();
        }
        text = t.toCharArray();
        textLength = text.length;
        // The line height comes from frame 0 of the glyph set.
        lineHeight = getLineHeight();
        int lineY = y;
        int lineGap = lineSpacing[currentFont];
        // VCENTER centres the text vertically and BOTTOM bottom-aligns it. The line count is the
        // number of break marks, plus one unless the text ends on a mark. For "AB~CD" with height
        // 8 and gap 2, centring moves it up 10.
        if (((anchor & Graphics.VCENTER) != 0) || ((anchor & Graphics.BOTTOM) != 0)) {
            // count lines; '~' and '^' mark line breaks
            lineCount = 0;
            for (int i = 0; i < textLength; i++) {
                if ((text[i] == '~') || (text[i] == '^')) {
                    lineCount++;
                } else if (i == textLength - 1) {
                    lineCount++;
                }
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                lineY -= lineCount * (lineHeight + lineGap) / 2;
            } else {
                lineY -= lineCount * (lineHeight + lineGap);
            }
        }
        if (colors[currentFont] >= 0) {
            g.setColor(colors[currentFont]);
        }
        // The Graphics clip is narrowed to the font clip for the whole string; at the end it is
        // set back to the full screen, not to whatever clip was in place before.
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // Width is measured only when HCENTER centres or RIGHT right-aligns.
        boolean needsWidth = ((anchor & Graphics.HCENTER) != 0) || ((anchor & Graphics.RIGHT) != 0);
        int cs = charSpacing[currentFont];
        // Stops as soon as a line would start below the clip bottom.
        while (lineY <= clipBottom) {
            int lineChars = 0;
            int pixelW = 0;
            // Scans one line and stops at a break mark, which is not counted, or after the last
            // character. For "AB~CD" the first pass finds 2 chars at '~' and the second finds "CD"
            // and sets lastLine; a trailing mark sets lastLine and ends the loop with no extra
            // line.
            for (;;) {
                char c = text[(startChar + lineChars)];
                if (startChar + lineChars == textLength - 1) {
                    lastLine = true;
                }
                if ((c == '~') || (c == '^')) {
                    break;
                }
                if (needsWidth) {
                    pixelW += glyphWidths[currentFont][c] + cs;
                }
                lineChars++;
                if (lastLine) {
                    break;
                }
            }
            if (lineChars > 0) {
                // Lines lying wholly above the clip top are skipped but still move lineY on, as do
                // empty lines between two marks.
                if (lineY + lineHeight >= clipTop) {
                    int drawX = x;
                    // Removes the spacing after the last glyph. With widths 5 and 6 and spacing 1,
                    // "AB" gives 13 - 1 = 12, so HCENTER starts 6 pixels left of x.
                    pixelW -= cs;
                    if ((anchor & Graphics.HCENTER) != 0) {
                        drawX -= pixelW / 2;
                    } else if ((anchor & Graphics.RIGHT) != 0) {
                        drawX -= pixelW;
                    }
                    drawRun(g, drawX, lineY, startChar, lineChars);
                }
            }
            // The +1 steps over the break mark.
            startChar += lineChars + 1;
            lineY += lineHeight + lineGap;
            if (lastLine) {
                break;
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Glyphs left of clipLeft are not drawn but still advance x; the first glyph that would cross
     * clipRight ends the run.
     */
    private static final void drawRun(Graphics g, int x, int y, int start, int count) {
        GlyphSet glyphs = fonts[currentFont];
        int cs = charSpacing[currentFont];
        int color = colors[currentFont];
        int lineHeight = getLineHeight();
        for (int i = start; i < start + count; i++) {
            char c = text[i];
            int w = glyphWidths[currentFont][c];
            if (x >= clipLeft) {
                if (x + w > clipRight) {
                    return;
                }
                int glyphIndex = glyphIndices[currentFont][c];
                if (glyphIndex >= 0) {
                    if (color >= 0) {
                        g.fillRect(x, y, w, lineHeight);
                    }
                    glyphs.drawFrame(g, glyphIndex, x, y, 0, 0);
                }
            }
            x += w + cs;
        }
    }

    /**
     * Treats the string as one line, break marks included, and returns minus the spacing for an
     * empty string.
     */
    public static final int measureWidth(String s) {
        int width = 0;
        int i = s.length();
        while ((--i) >= 0) {
            width += getCharWidth(s.charAt(i)) + charSpacing[currentFont];
        }
        return width - charSpacing[currentFont];
    }

    /**
     * Counts lines the same way drawText does, with each line taking height plus gap: "AB~CD" with
     * height 8 and gap 2 gives 20.
     */
    public static final int measureHeight(String s) {
        int lines = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if ((c == '~') || (c == '^')) {
                lines++;
            } else if (i == length - 1) {
                lines++;
            }
        }
        return lines * (getLineHeight() + lineSpacing[currentFont]);
    }

    /**
     * Returns 0 for a character the font does not have.
     */
    public static final int getCharWidth(char c) {
        return glyphWidths[currentFont][c];
    }

    public static final int getLineHeight() {
        return fonts[currentFont].getHeight(0);
    }

    /**
     * Greedy wrap that turns the last space before an overflow into '^' and rescans from just
     * after it. With every glyph 4 wide, spacing 1 and maxWidth 20, "AA BB" reaches 25 at the
     * second B, so it becomes "AA^BB". A word with no space before it is never broken.
     */
    public static final String wrapText(String s, int maxWidth) {
        char[] buf = s.toCharArray();
        int lastBreakIdx = -1;
        int accumWidth = 0;
        int charSpacing = BitmapFont.charSpacing[currentFont];
        for (int i = 0; i < buf.length; i++) {
            char c = buf[i];
            if ((c == '~') || (c == '^')) {
                accumWidth = 0;
                lastBreakIdx = -1;
            } else {
                if (c == ' ') {
                    lastBreakIdx = i;
                }
            }
            accumWidth += glyphWidths[currentFont][c] + charSpacing;
            // replace the last space with a line break when the line overflows
            if ((accumWidth > maxWidth) && (lastBreakIdx != -1)) {
                buf[lastBreakIdx] = '^';
                i = lastBreakIdx;
                lastBreakIdx = -1;
                accumWidth = 0;
            }
        }
        return new String(buf);
    }
}
