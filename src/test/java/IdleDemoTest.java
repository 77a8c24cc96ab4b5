import static org.junit.Assert.*;

import org.junit.Test;

// Job 5: ten idle seconds on the title or in a menu play a computer-vs-computer battle
public class IdleDemoTest {
    @Test
    public void idleTitleAndIdleMenuPlayADemoThatAKeyEnds() throws Exception {
        LeagueGame game = Emu.startToTitle(0);
        BattleScene demo = Emu.battle();
        assertEquals(0, (byte) (Byte) Emu.get(demo, "gameMode"));
        assertTrue(Emu.units(demo)[0] instanceof AdaptiveStrategy && Emu.units(demo)[1] instanceof AdaptiveStrategy);
        Emu.press(Emu.POUND);
        Emu.title(game);
        Emu.press('1');
        ScrollList main = Emu.menu(0);
        BattleScene second = Emu.battle();
        assertNotSame(demo, second);
        Emu.press(Emu.SOFT);
        assertSame(main, Emu.menu(0));
    }
}
