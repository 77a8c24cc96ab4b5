/*
 * Plays one random match: the tutorial hint opens it, the player's FixedStrategy faces an
 * AdaptiveStrategy of level 20 to 60, and after a win with the opponent weakened the game returns
 * to the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 8: one battle, the player against the computer at random levels, with tutorial hints
public class RandomMatchTest {
    @Test
    public void oneBattleWithHintsThenTheTitle() throws Exception {
        LeagueGame game = Emu.playMenu(2);
        BattleScene b = Emu.battle();
        Emu.dialog(BitmapFont.getString(BattleScene.firstHintId));
        assertEquals(2, (byte) (Byte) Emu.get(b, "gameMode"));
        assertTrue(Emu.units(b)[0] instanceof FixedStrategy && Emu.units(b)[1] instanceof AdaptiveStrategy);
        // levelB is read as a Byte and widened to int before the range check.
        int level = (Byte) Emu.get(b, "levelB");
        assertTrue(level >= 20 && level <= 60);
        Emu.weaken(Emu.units(b)[1]);
        Emu.play(b, true, 180000);
        Emu.title(game);
    }
}
