import static org.junit.Assert.*;

import org.junit.Test;

// Job 9: the demo from the play menu, ended by a digit
public class DemoTest {
    @Test
    public void aDemoBattleEndsOnADigit() throws Exception {
        LeagueGame game = Emu.playMenu(3);
        BattleScene b = Emu.battle();
        assertEquals(0, (byte) (Byte) Emu.get(b, "gameMode"));
        assertTrue(Emu.units(b)[0] instanceof AdaptiveStrategy);
        Emu.press('5');
        Emu.title(game);
        assertFalse(b.isActive());
    }
}
