/*
 * In a random match past its hints, the soft key opens the pause menu (strings from 42). Effects
 * and music change the static LeagueGame flags, and Resume returns to a running battle. Key -7
 * opens the menu again, and Quit goes to the title with no winner.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 11: the pause menu of a battle: effects, music, resume and quit
public class PauseMenuTest {
    @Test
    public void softKeyPausesAndQuitEndsTheBattle() throws Exception {
        LeagueGame game = Emu.playMenu(2);
        BattleScene b = Emu.battle();
        Emu.leaveHints(b);
        // Pausing is done only once the round runs (state 1), the state Emu.play treats as
        // playing.
        Emu.waitFor(() -> (Byte) Emu.get(b, "state") == 1, 5000);
        Emu.press(Emu.SOFT);
        ScrollList pause = Emu.menu(42);
        assertEquals("Effects: Yes", pause.items[3]);
        Emu.choose(42, 3);
        Emu.waitFor(() -> !LeagueGame.effectsOn, 2000);
        assertEquals("Effects: No", pause.items[3]);
        Emu.choose(42, 2);
        Emu.waitFor(() -> pause.items[2].equals("Music: Sound effects"), 2000);
        assertTrue(LeagueGame.musicOn && LeagueGame.expertMode);
        Emu.choose(42, 0);
        Emu.waitFor(() -> (Byte) Emu.get(b, "state") == 1 && b.isActive(), 5000);
        // Key -7 also opens the pause menu, since choose waits for menu 42 before selecting Quit.
        Emu.press(-7);
        Emu.choose(42, 4);
        Emu.title(game);
        // A quit battle reports winner -1.
        assertEquals(-1, b.getWinner());
    }
}
