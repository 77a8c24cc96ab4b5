/*
 * Tests BattleScene's combat rules on one fixed battle that is rebuilt before every test. Emu.get
 * reaches into private state to set streaks, genes, limits and timers, and to read phase, message
 * and flags. turn and press place attacker and defender values in the side order the scene's
 * methods take. Outcomes are judged mostly by which row of tileCodesA and tileCodesB each unit
 * view ends up playing.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules a battle rests on: code matching, turns, combo resolution and the battle's end
public class BattleRulesTest {
    BattleScene b;
    Genome[] u;
    BattleUnit[] views;
    int a, d; // the attacking and the defending unit

    @BeforeClass
    public static void load() throws Exception {
        new AppControl();
        new LeagueGame().loadGameData();
    }

    @Before
    public void battle() throws Exception {
        // Every test starts from the same constructor arguments, so state set in one test cannot
        // leak into another.
        b = new BattleScene((byte) 0, (byte) 0, (byte) 40, (byte) 3, (byte) 1, (byte) 40, (byte) 0, (byte) 1, (byte) 2, false);
        b.init();
        u = Emu.units(b);
        views = (BattleUnit[]) Emu.get(b, "unitViews");
        // The human unit is taken as the attacker, so a and d can change each time the battle is
        // rebuilt.
        a = u[0].human ? 0 : 1;
        d = 1 - a;
        ((boolean[]) Emu.get(b, "unlockedCodes"))[3] = true;
        ((boolean[]) Emu.get(b, "unlockedCodes"))[4] = false;
    }

    @After
    public void dispose() {b.dispose();}

    /**
     * onTurn and onPress take side 0's value first, so the roles are swapped when side 1 attacks;
     * press gives the defender -1.
     */
    void turn(int attack, int defend) {
        if (a == 0) b.onTurn(attack, defend); else b.onTurn(defend, attack);
    }

    void press(int attack) {
        if (a == 0) b.onPress(attack, -1); else b.onPress(-1, attack);
    }

    // A new battle until the given unit attacks: the first attacker is drawn at random
    void attacker(int unit) throws Exception {
        // Each retry disposes the old battle before building a new one, as happens after every
        // test.
        while (a != unit) {dispose(); battle();}
    }

    void genes(int unit, int... g) {
        // Always fills all five slots: genes(a, 7, 9) gives 7, 9, -1, -1, -1, and genes(a) gives
        // five -1s.
        for (int i = 0; i < 5; i++) u[unit].genes[i] = (byte) (i < g.length ? g[i] : -1);
    }

    void plays(int set) {
        assertArrayEquals(BattleScene.tileCodesA[set], views[a].frames);
        assertArrayEquals(BattleScene.tileCodesB[set], views[d].frames);
    }

    @Test
    public void codeMatching() {
        // These cases show that 7 9 matches entry 0 and 1 2 3 4 matches entry 1, padReversed
        // reverses only the part before the -1s, and isPrefix stops at a -1 on the left, so {-1,
        // 3} accepts {2, 4}.
        assertEquals(0, b.findMatch(new byte[] {7, 9, -1, -1, -1}));
        assertEquals(-1, b.findMatch(new byte[] {1, 2, -1, -1, -1}));
        assertEquals(1, b.findMatch(new byte[] {1, 2, 3, 4, -1}));
        assertEquals(-1, b.findMatch(null));
        assertArrayEquals(new byte[] {3, 2, 1, -1, -1}, b.padReversed(new byte[] {1, 2, 3, -1, -1}));
        assertArrayEquals(new byte[] {-1, -1}, b.padReversed(new byte[] {-1, -1}));
        assertTrue(b.isPrefix(new byte[] {2, 4, -1}, new byte[] {2, 4, 1}));
        assertFalse(b.isPrefix(new byte[] {2, 3}, new byte[] {2, 4}));
        assertTrue(b.isPrefix(new byte[] {-1, 3}, new byte[] {2, 4}));
        assertTrue(b.isUnlocked((byte) 3));
        assertFalse(b.isUnlocked((byte) 4));
        assertFalse(b.isUnlocked((byte) 0));
    }

    @Test
    public void aGuessedCodeIsBlocked() throws Exception {
        // The defender guesses the attacker's code, so the hit is blocked: the defender's limit
        // stays at 20, its streak goes to 3, and the attacker's streak goes to 1.
        turn(3, 3);
        plays(3);
        assertEquals(1, u[a].streak);
        assertEquals(3, u[d].streak);
        assertEquals(20, u[d].defaultLimit);
        assertTrue((Boolean) Emu.get(b, "pendingRestart"));
        assertEquals("High Right", Emu.get(b, "message"));
    }

    @Test
    public void anUnguessedCodeHitsAndTheLastHitFinishes() throws Exception {
        // An unguessed unlocked code costs the defender 2 of its limit; once the limit is 2, the
        // next hit plays set 48.
        turn(3, 4);
        plays(31);
        assertEquals(18, u[d].defaultLimit);
        assertEquals(3, u[a].streak);
        assertFalse((Boolean) Emu.get(b, "pendingRestart"));
        u[d].defaultLimit = 2;
        turn(3, -1);
        plays(48);
    }

    @Test
    public void noCodeOrALockedCodeMisses() throws Exception {
        turn(-1, 3);
        plays(45);
        assertEquals(1, u[d].streak);
        // Code 4 was locked in setup, so even a correct guess still counts as a miss.
        turn(4, 4);
        plays(45);
        assertEquals(2, u[d].streak);
        assertEquals(20, u[d].defaultLimit);
        assertTrue((Boolean) Emu.get(b, "pendingRestart"));
    }

    @Test
    public void zeroOpensComboEntryOnlyAtStreak10() throws Exception {
        for (int side = 1; side >= 0; side--) {
            attacker(side);
            press(0);
            assertEquals(2, (byte) (Byte) Emu.get(b, "phase"));
            u[a].streak = 10;
            // five seconds of the choosing phase have passed; combo entry gets its whole time
            int timer = (Integer) Emu.get(BattleScene.class, "phaseTimer");
            ((long[]) Emu.get(DeviceUtil.class, "timers"))[timer] -= 5000;
            press(0);
            assertEquals(4, (byte) (Byte) Emu.get(b, "phase"));
            assertTrue(DeviceUtil.timerElapsed(timer) < 1000);
        }
    }

    @Test
    public void namedComboHitsBlocksAndIsCountered() throws Exception {
        u[a].streak = 10;
        genes(a, 7, 9);
        genes(d, 1);
        // Combo 7 9 lands against 1, is blocked by the same 7 9, and is countered by the reversed
        // 9 7, which costs the attacker and ends in phase 1.
        b.resolveRound();
        plays(38);
        assertEquals(9, u[d].defaultLimit);
        assertEquals(0, u[a].streak);
        assertEquals("Double Tap", Emu.get(b, "message"));
        assertFalse((Boolean) Emu.get(b, "captured"));
        u[a].streak = 10;
        genes(d, 7, 9);
        b.resolveRound();
        plays(10);
        assertEquals(2, u[d].streak);
        u[a].streak = 10;
        u[d].streak = 10;
        genes(d, 9, 7);
        b.resolveRound();
        plays(24);
        assertEquals(10, u[a].defaultLimit);
        assertEquals(0, u[d].streak);
        assertEquals(1, (byte) (Byte) Emu.get(b, "phase"));
    }

    @Test
    public void otherCodesChainAndCutTheBlockedFrames() throws Exception {
        u[a].streak = 10;
        genes(a, 1, 2);
        genes(d, 4);
        b.resolveRound();
        assertTrue((Boolean) Emu.get(b, "captured"));
        assertEquals(16, u[d].defaultLimit);
        // Chaining sets 29 and 30 yields one frame fewer than both lengths together and ends on
        // set 30's last frame.
        byte[] first = BattleScene.tileCodesA[29], second = BattleScene.tileCodesA[30];
        assertEquals(first.length - 1 + second.length, views[a].frames.length);
        assertEquals(second[second.length - 1], views[a].frames[views[a].frames.length - 1]);
        assertFalse((Boolean) Emu.get(b, "pendingRestart"));
        u[a].streak = 10;
        u[d].streak = 10;
        genes(d, 2, 1);
        b.resolveRound();
        plays(15);
        assertEquals(10, u[a].defaultLimit);
        u[a].streak = 10;
        genes(d, 1, 2);
        b.resolveRound();
        assertEquals(BattleScene.tileCodesB[1].length - 1 + BattleScene.tileCodesB[2].length, views[d].frames.length);
        assertEquals(10, u[a].defaultLimit);
        assertTrue((Boolean) Emu.get(b, "pendingRestart"));
    }

    @Test
    public void anEmptyChainSwitchesTurns() throws Exception {
        u[a].streak = 10;
        genes(a);
        genes(d, 3);
        b.resolveRound();
        assertEquals(3, (byte) (Byte) Emu.get(b, "phase"));
        // With no attacker genes the round switches turns, and side A's view plays
        // defaultSequence.
        assertArrayEquals(BattleScene.defaultSequence, views[0].isSideA ? views[0].frames : views[1].frames);
    }

    @Test
    public void theBattleEndsWhenALimitRunsOut() {
        // The winner stays -1 while both limits are above zero; with both at zero, the last check
        // expects 1.
        b.checkBattleEnd();
        assertEquals(-1, b.getWinner());
        u[1].currentLimit = 0;
        b.checkBattleEnd();
        assertEquals(0, b.getWinner());
        u[0].currentLimit = 0;
        b.checkBattleEnd();
        assertEquals(1, b.getWinner());
    }
}
