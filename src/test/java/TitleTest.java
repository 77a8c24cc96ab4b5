/*
 * Checks the title screen through the emulator harness. A two-frame glyph set built from bytes is
 * drawn to confirm the frames sit side by side. The test then polls the prompt's blink phase,
 * holds star to raise a dialog, and presses a key to open the menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Job 4: the title screen, its blinking prompt, the star key held and any other key
public class TitleTest {
    @Test
    public void promptBlinksStarHeldShowsAboutAndAKeyOpensTheMenu() throws Exception {
        LeagueGame game = Emu.startToTitle(0);
        assertFalse(LeagueGame.musicOn);
        // a screen of two frames is drawn side by side
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two shorts and then three ARGB colours, so that byte values 1 and 2 pick red and blue.
        out.writeShort(2);
        out.writeShort(3);
        for (int argb : new int[] {0, 0xFFFF0000, 0xFF0000FF}) out.writeInt(argb);
        for (int f = 1; f <= 2; f++) {
            out.writeShort(10);
            out.writeShort(10);
            // Each 10x10 frame is filled with index f, so frame 1 is red and frame 2 is blue.
            for (int p = 0; p < 100; p++) out.writeByte(f);
        }
        Object title = Emu.get(game, "screen");
        Emu.set(game, "screen", new GlyphSet(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        Image image = Image.createImage(240, 320);
        game.render(image.getGraphics(), true);
        // Restores the real title glyphs after the one render.
        Emu.set(game, "screen", title);
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 1, 5, 5, 1, 1);
        // The point x=15 falls in the second frame because each frame is 10 wide.
        image.getRGB(pixels, 1, 1, 15, 5, 1, 1);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, pixels);
        boolean on = false, off = false;
        // Polls up to 60 times at 50 ms, about three seconds.
        for (int i = 0; i < 60 && !(on && off); i++, Thread.sleep(50)) {
            if ((Integer) Emu.get(game, "blinkPhase") < 400) on = true; else off = true;
        }
        assertTrue("the prompt is drawn and then hidden", on && off);
        Emu.screen.keyPressed(Emu.STAR);
        Emu.dialog(BitmapFont.getString(35));
        Emu.screen.keyReleased(Emu.STAR);
        Emu.press(Emu.SELECT);
        // Waits up to 5000 ms for the game to be back on top after the dialog.
        Emu.waitFor(() -> Emu.top() == game, 5000);
        assertFalse((Boolean) Emu.get(game, "skipRequested"));
        Emu.press('7');
        assertEquals("Play", Emu.menu(0).items[0]);
    }

}
