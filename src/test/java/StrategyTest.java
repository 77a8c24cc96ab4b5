/*
 * Drives both unit strategies directly, with the game data loaded once. FixedStrategy takes the
 * key given by setNext when it chooses, and it fills its five combo slots in order.
 * AdaptiveStrategy chooses only past a threshold set by its constructor argument, echoes or picks
 * codes depending on human, preferWin and streak, and fills its combo from a move template or from
 * the other side's combo.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// FixedStrategy plays the keys it is given; AdaptiveStrategy picks codes and combos by itself
public class StrategyTest {
    @BeforeClass
    public static void load() throws Exception {
        new AppControl();
        new LeagueGame().loadGameData();
    }

    @Test
    public void fixedChoosesTheKeyItIsGivenAndKeepsIt() {
        FixedStrategy f = new FixedStrategy();
        f.human = true;
        f.setNext((byte) 3);
        // A human FixedStrategy takes the pending key at once, and a set gene is kept, so the
        // later key 4 is ignored until reset.
        f.choose((byte) -1, null, 0, 0);
        assertEquals(3, f.gene);
        f.setNext((byte) 4);
        f.choose((byte) -1, null, 0, 0);
        assertEquals(3, f.gene);
        f.reset();
        f.human = false;
        f.setNext((byte) 4);
        // A computer FixedStrategy does nothing while the other side's code is -1 and takes its
        // key once that code is 2.
        f.choose((byte) -1, null, 0, 0);
        assertEquals(-1, f.gene);
        f.choose((byte) 2, null, 0, 0);
        assertEquals(4, f.gene);
    }

    @Test
    public void fixedFillsTheFirstFreeSlotUntilFull() {
        FixedStrategy f = new FixedStrategy();
        // Six keys go into five slots; the sixth finds no free slot and is dropped.
        for (int i = 1; i <= 6; i++) {
            f.setNext((byte) i);
            f.fill(null, (byte) 0, 0, 0);
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, f.genes);
    }

    @Test
    public void adaptiveChoosesOnlyPastItsThreshold() {
        AdaptiveStrategy s = new AdaptiveStrategy(40);
        s.human = false;
        s.preferWin = true;
        // At level 40 with 200, the value 80 yields no choice and 81 does; a computer side with
        // preferWin also waits for the other side's code and then copies it, here 7.
        s.choose((byte) 7, null, 80, 200);
        assertEquals(-1, s.gene);
        s.choose((byte) -1, null, 81, 200);
        assertEquals(-1, s.gene);
        s.choose((byte) 7, null, 81, 200);
        assertEquals(7, s.gene);
        s.reset();
        s.human = true;
        s.preferWin = true;
        boolean[] valid = new boolean[10];
        valid[6] = true;
        // With only 6 valid, a human side picks 6; with streak 10 it picks 0 instead.
        s.choose((byte) -1, valid, 81, 200);
        assertEquals(6, s.gene);
        s.gene = -1;
        s.streak = 10;
        s.choose((byte) -1, valid, 81, 200);
        assertEquals(0, s.gene);
        s.gene = -1;
        s.preferWin = false;
        // With preferWin off, fifty tries must each give a digit key from 1 to 9 other than 5,
        // even though only 6 is valid.
        for (int i = 0; i < 50; i++, s.gene = -1) {
            s.choose((byte) -1, valid, 81, 200);
            assertTrue(s.gene >= 1 && s.gene <= 9 && s.gene != 5);
        }
    }

    @Test
    public void adaptiveFillsFromItsTemplateOrTheOtherSide() {
        AdaptiveStrategy s = new AdaptiveStrategy(100);
        s.human = true;
        s.useTemplate = true;
        s.templateIndex = 4;
        // Six fills of template 4 leave genes equal to moveCodes[4], which has at most five codes,
        // so the extra fill changes nothing.
        for (int i = 0; i < 6; i++) s.fill(null, (byte) 0, 0, 500);
        assertArrayEquals(BattleScene.moveCodes[4], s.genes);
        s.reset();
        s.human = false;
        s.preferWin = true;
        s.useTemplate = false;
        byte[] base = {2, 4, 6, -1, -1};
        // A computer side with preferWin copies the other side's combo, -1 entries included, over
        // four fills.
        s.fill(base, (byte) 3, 0, 0);
        s.fill(base, (byte) 3, 0, 0);
        s.fill(base, (byte) 3, 0, 0);
        s.fill(base, (byte) 3, 0, 0);
        assertArrayEquals(new byte[] {2, 4, 6, -1, -1}, s.genes);
        // below aggression 20 the first template is used
        for (int i = 0; i < 20; i++) {
            s = new AdaptiveStrategy(10);
            s.human = true;
            s.fill(null, (byte) 0, 0, 100);
            assertEquals(0, s.templateIndex);
        }
    }
}
