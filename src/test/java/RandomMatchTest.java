import static org.junit.Assert.*;

import org.junit.Test;

// Job 8: one battle, the player against the computer at random levels, with tutorial hints
public class RandomMatchTest {
    @Test
    public void oneBattleWithHintsThenTheTitle() throws Exception {
        LeagueGame game = Emu.startToTitle(0);
        Emu.press('1');
        Emu.choose(0, 0);
        Emu.choose(6, 2);
        BattleScene b = Emu.battle();
        Emu.dialog(BitmapFont.getString(BattleScene.baseTile));
        assertEquals(2, (byte) (Byte) Emu.get(b, "gameMode"));
        assertTrue(Emu.units(b)[0] instanceof FixedStrategy && Emu.units(b)[1] instanceof AdaptiveStrategy);
        int level = (Byte) Emu.get(b, "levelB");
        assertTrue(level >= 20 && level <= 60);
        Emu.units(b)[1].defaultLimit = Emu.units(b)[1].currentLimit = 2;
        Emu.play(b, true, 60000);
        Emu.waitFor(() -> Emu.top() == game && game.isActive() && (Integer) Emu.get(game, "state") == 2, 10000);
    }
}
