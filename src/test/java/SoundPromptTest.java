/*
 * Picks the first language, checks that the sound prompt's question is item 0 with item 1
 * preselected and music off, then confirms item 1 and expects music on in both LeagueGame and
 * DeviceUtil.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 3: the sound prompt; its first choice turns music on
public class SoundPromptTest {
    @Test
    public void yesTurnsMusicOn() throws Exception {
        Emu.start();
        Emu.choose(29, 0);
        ScrollList prompt = Emu.menu(25);
        assertEquals("Play sound?", prompt.items[0]);
        // Index 1 is the first answer, so Select right away answers it; Emu.startToTitle picks
        // index 2 to answer No.
        assertEquals(1, Emu.get(prompt, "selectedIndex"));
        assertFalse(LeagueGame.musicOn);
        Emu.press(Emu.SELECT);
        LeagueGame game = Emu.game();
        Emu.waitFor(() -> (Integer) Emu.get(game, "state") == 2 && game.isActive(), 5000);
        assertTrue(LeagueGame.musicOn);
        assertTrue((Boolean) Emu.get(DeviceUtil.class, "musicEnabled"));
    }
}
