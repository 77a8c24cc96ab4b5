/*
 * Steps through the options menu (strings from 12) and waits on bytes of the stored config, since
 * each change is written after its key press. Starting from the seeded {1, 1, 0, 2, -1}, subtitles
 * set byte 1 to 0, the second item sets byte 3 to 3, and effects set byte 0 to 0. Language index 5
 * from menu 29 sets byte 4 to 5 and relabels the options in French, and the last item returns to
 * the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 12: the options menu; every change but music is saved to game.cfg
public class OptionsTest {
    @Test
    public void changesAreSavedToGameCfg() throws Exception {
        Emu.startToTitle(0);
        Emu.press('1');
        Emu.choose(0, 1);
        ScrollList options = Emu.menu(12);
        assertEquals("Subtitles: Yes", options.items[0]);
        Emu.choose(12, 0);
        Emu.waitFor(() -> Emu.config()[1] == 0, 2000);
        assertEquals("Subtitles: No", options.items[0]);
        Emu.choose(12, 1);
        Emu.waitFor(() -> Emu.config()[3] == 3, 2000);
        assertEquals(BitmapFont.getString(23), options.items[1]);
        Emu.choose(12, 2);
        // Music has no byte waited on here, so the test waits for its label; the Sound effects
        // setting turns on both musicOn and expertMode.
        Emu.waitFor(() -> options.items[2].equals("Music: Sound effects"), 2000);
        assertTrue(LeagueGame.musicOn && LeagueGame.expertMode);
        Emu.choose(12, 3);
        Emu.waitFor(() -> Emu.config()[0] == 0, 2000);
        assertEquals("Effects: No", options.items[3]);
        Emu.choose(12, 4);
        // The language item opens the language menu; choosing index 5 returns to the options menu,
        // whose labels are then French.
        Emu.choose(29, 5);
        Emu.menu(12);
        assertArrayEquals(new byte[] {0, 0, 1, 3, 5}, Emu.config());
        assertEquals("Sous-titres : Non", options.items[0]);
        Emu.choose(12, 5);
        assertEquals("Jouer", Emu.menu(0).items[0]);
    }
}
