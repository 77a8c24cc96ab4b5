import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 6: a season, from the team choice through a retry after two losses to the champion dialog
public class SeasonTest {
    /**
     * Waits for the next battle and weakens the side meant to lose: unit 1 when win is true, the
     * player's unit 0 otherwise.
     */
    static BattleScene next(boolean win) throws Exception {
        BattleScene b = Emu.battle();
        Genome loser = Emu.units(b)[win ? 1 : 0];
        Emu.weaken(loser);
        return b;
    }

    @Test
    public void sixOpponentsBeatenMakeAChampion() throws Exception {
        Emu.playMenu(0);
        Emu.waitFor(() -> Emu.top() instanceof TeamSelector && (Integer) Emu.get(Emu.top(), "state") == 4, 5000);
        TeamSelector teams = (TeamSelector) Emu.top();
        // RIGHT moves the team selection from 0 to 1, the team later checked as teamA and shown as
        // "Tigers" in the match dialog.
        Emu.action(Canvas.RIGHT);
        Emu.waitFor(() -> teams.getSelectedIndex() == 1, 2000);
        Emu.press(Emu.SELECT);
        Emu.dialog(BitmapFont.getString(5));
        Emu.press(Emu.SELECT);
        Emu.dialog("Tigers~vs~");
        Emu.press(Emu.SELECT);

        BattleScene b = next(false);
        assertEquals(2, (byte) (Byte) Emu.get(b, "gameMode"));
        assertEquals(1, (byte) (Byte) Emu.get(b, "teamA"));
        // The first opponent plays at level 40.
        byte level = (Byte) Emu.get(b, "levelB");
        assertEquals(40, level);
        Emu.play(b, false, 180000);
        assertEquals(1, b.getWinner());
        b = next(false);
        // After the first loss the next battle runs with gameMode 1; a second loss brings up
        // dialog string 40, whose first option restarts the season.
        assertEquals(1, (byte) (Byte) Emu.get(b, "gameMode"));
        Emu.play(b, false, 180000);
        Emu.dialog(BitmapFont.getString(40));
        Emu.press(Emu.SELECT);
        // Six opponents of two won battles each; the level rises by 4 per opponent, 40, 44 up to
        // 60.
        for (int opponent = 0; opponent < 6; opponent++) {
            Emu.dialog("Tigers~vs~");
            Emu.press(Emu.SELECT);
            for (int game = 0; game < 2; game++) {
                b = next(true);
                assertEquals(40 + opponent * 4, (byte) (Byte) Emu.get(b, "levelB"));
                // The stage id never equals the player's team id of 1.
                assertNotEquals(1, (byte) (Byte) Emu.get(b, "stageId"));
                Emu.play(b, true, 180000);
                assertEquals(0, b.getWinner());
            }
        }
        // Only after all twelve wins does dialog string 49 appear.
        Emu.dialog(BitmapFont.getString(49));
    }
}
