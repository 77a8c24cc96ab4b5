import static org.junit.Assert.*;

import org.junit.Test;

// Job 10: a battle played with the digit keys, from the round intro to the result banner
public class BattleTest {
    @Test
    public void aLitDigitAttacksAndTheBattleEndsOnAWinner() throws Exception {
        Emu.playMenu(2);
        BattleScene b = Emu.battle();
        Emu.leaveHints(b);
        Genome[] u = Emu.units(b);
        // Defends by the attacker's lit press until the turn passes to the player
        Emu.waitFor(() -> {
            if ((Byte) Emu.get(b, "state") != 1 || (Byte) Emu.get(b, "phase") != 2 || u[0].gene != -1) return false;
            if (!u[0].human && u[1].gene > 0) Emu.press('0' + u[1].gene);
            return u[0].human;
        }, 30000);
        boolean[] lit = (boolean[]) Emu.get(b, "unlockedCodes");
        int count = 0;
        for (int i = 0; i < 10; i++) if (lit[i]) count++;
        assertTrue(count >= 3 && count <= 8 && !lit[5] && !lit[0]);
        int code = 1, limit = u[1].defaultLimit, streak = u[0].streak;
        while (!lit[code]) code++;
        Emu.press('0' + code);
        Emu.waitFor(() -> (Byte) Emu.get(b, "phase") == 1, 5000);
        assertEquals(code, u[0].gene);
        if (u[1].gene == code) assertEquals(streak + 1, u[0].streak);
        else assertEquals(limit - 2, u[1].defaultLimit);
        Emu.weaken(u[1]);
        Genome opponent = u[1];
        Emu.play(b, true, 180000);
        assertEquals(0, b.getWinner());
        assertTrue(opponent.currentLimit <= 0);
    }
}
