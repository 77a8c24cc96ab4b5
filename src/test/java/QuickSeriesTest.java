/*
 * Plays a quick series from the play menu, weakening the opponent so each battle ends on the
 * player's win. It checks that the player's team is selectedTeam, that the stage differs from it,
 * and the mode bytes of each battle. After two wins the game is back on the title with no current
 * battle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 7: a quick series, a random own team against another, best of three
public class QuickSeriesTest {
    @Test
    public void twoWinsEndTheSeries() throws Exception {
        LeagueGame game = Emu.playMenu(1);
        Emu.dialog(BitmapFont.getString(5));
        Emu.press(Emu.SELECT);
        for (int i = 0; i < 2; i++) {
            BattleScene b = Emu.battle();
            // The first battle has gameMode 2 and mode 0, the second gameMode 1 and mode 2.
            assertEquals(i == 0 ? 2 : 1, (byte) (Byte) Emu.get(b, "gameMode"));
            assertEquals(Emu.get(game, "selectedTeam"), Emu.get(b, "teamA"));
            assertNotEquals(Emu.get(b, "teamA"), Emu.get(b, "stageId"));
            assertEquals(2 * i, (byte) (Byte) Emu.get(b, "mode"));
            // One hit now ends the opponent, so the player's first landed attack wins.
            Emu.weaken(Emu.units(b)[1]);
            Emu.play(b, true, 180000);
            assertEquals(0, b.getWinner());
        }
        Emu.title(game);
        assertNull(game.currentGame);
    }
}
