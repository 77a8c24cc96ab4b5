/*
 * Loads the shipped data once through LeagueGame.loadGameData and checks its tables against the
 * sizes and values the battle code indexes by. It covers team and move counts, move codes that are
 * digit keys other than 5, the pairing and endings of the A and B frame sets, and coordinate
 * tables and sprite sheets large enough for the highest frame. It also checks that every
 * language's strings can be drawn in both text fonts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The shipped data files meet what the code needs of them (shared/data.md)
public class GameDataTest {
    /**
     * Prefixes of the string files, each loaded as prefix plus ".str".
     */
    static final String[] LANGUAGES = {"ing", "esp", "por", "ale", "ita", "fra"};

    @BeforeClass
    public static void load() throws Exception {
        new AppControl();
        new LeagueGame().loadGameData();
    }

    /**
     * Largest magnitude across all bytes of all sets, or 0 when there are none; {3, -7} and {5}
     * give 7.
     */
    static int max(byte[]... sets) {
        int m = 0;
        for (byte[] s : sets) for (byte f : s) m = Math.max(m, Math.abs(f));
        return m;
    }

    @Test
    public void teamsMovesAndCombos() {
        assertEquals(10, BattleScene.unitNames.length);
        assertEquals(10, BattleScene.colorTable.length);
        assertTrue(BattleScene.colorTable[0].length >= 4);
        assertEquals(9, BattleScene.tileShift);
        assertEquals(51, BattleScene.firstHintId);
        assertEquals(130, BattleScene.stageWidth);
        // moveNames has tileShift more entries than moveCodes, so with 9 and 5 there are 14 names.
        assertEquals(BattleScene.tileShift, BattleScene.moveNames.length - BattleScene.moveCodes.length);
        assertEquals(5, BattleScene.moveCodes.length);
        for (byte[] row : BattleScene.moveCodes) {
            assertTrue(row.length <= 5);
            // Each combo holds at most five codes, and each code is a digit key from 1 to 9 other
            // than 5.
            for (byte c : row) assertTrue(c >= 1 && c <= 9 && c != 5);
        }
        assertEquals(9, BattleScene.tileOffsetXs.length);
        assertEquals(9, BattleScene.tileOffsetYs.length);
    }

    @Test
    public void frameSetsReachEveryBranch() throws Exception {
        byte[][] a = BattleScene.tileCodesA, b = BattleScene.tileCodesB;
        assertEquals(55, a.length);
        assertEquals(55, b.length);
        // Equal lengths let frame i of an A set pair with frame i of the B set of the same index.
        for (int i = 0; i < 55; i++) assertEquals(a[i].length, b[i].length);
        assertEquals(a[43].length, a[44].length);
        for (byte f : a[0]) assertTrue(f >= 0 && f <= 6);
        // Each of these six sets must contain goalTile on side A and threatTile on side B.
        for (int set : new int[] {29, 37, 38, 42, 46, 54}) {
            assertTrue(contains(a[set], BattleScene.goalTile));
            assertTrue(contains(b[set], BattleScene.threatTile));
        }
        boolean followUp = false;
        // Sets 1 to 42 must each end on a code in blockedCodes, and at least one of them must end
        // on 15 or 33 on either side; sets 43 to 45 must end on neither.
        for (int i = 1; i < 43; i++) {
            byte last = a[i][a[i].length - 1], lastB = b[i][b[i].length - 1];
            followUp |= last == 15 || last == 33 || lastB == 15 || lastB == 33;
            assertTrue(contains(BattleScene.blockedCodes, last));
        }
        assertTrue(followUp);
        for (int i = 43; i <= 45; i++)
            for (byte[][] t : new byte[][][] {a, b}) assertFalse(t[i][t[i].length - 1] == 15 || t[i][t[i].length - 1] == 33);
        // A coordinate table needs an entry at the highest frame index, so its length must exceed
        // max; a max of 20 needs 21 entries.
        assertTrue(BattleScene.sideAXs.length > max(a) && BattleScene.sideAYs.length > max(a));
        assertTrue(BattleScene.sideBXs.length > max(b) && BattleScene.sideBYs.length > max(b));
        assertTrue(BattleScene.rotationXs.length > max(BattleScene.defaultSequence));
        // Each sheet must hold more than max + 1 frames, so a max of 20 needs at least 22.
        assertTrue(new GlyphSet("attack.mbi").getFrameCount() > max(a) + 1);
        assertTrue(new GlyphSet("defense.mbi").getFrameCount() > max(b) + 1);
        assertTrue(new GlyphSet("rotation.mbi").getFrameCount() > max(BattleScene.defaultSequence) + 1);
    }

    /**
     * Linear scan; true on the first match, false for an empty set.
     */
    static boolean contains(byte[] set, byte code) {
        for (byte f : set) if (f == code) return true;
        return false;
    }

    @Test
    public void everyLanguageHasEveryStringInItsFonts() throws Exception {
        // All four fonts are loaded, but only fontBig and fontSmall are checked for glyph
        // coverage.
        for (String font : new String[] {"fontBig", "fontSmall", "fontArrow", "fontNumbers"}) BitmapFont.loadFont(font);
        for (String lang : LANGUAGES) {
            BitmapFont.loadStrings(lang + ".str");
            // Id 29 reads "English" and id 36 is empty in every language file.
            assertEquals("English", BitmapFont.getString(29));
            assertEquals("", BitmapFont.getString(36));
            for (int id = 0; id < 83; id++) {
                String s = BitmapFont.getString(id);
                // A string may be empty only for ids 36, 37, 47 and 60 to 72 (&& binds before ||),
                // and any other id must have text; ids 59 and 73 need text, id 60 must be empty.
                assertEquals(lang + " " + id, id == 36 || id == 37 || id == 47 || id > 59 && id < 73, s.isEmpty());
                for (char c : s.toCharArray())
                    for (String font : new String[] {"fontBig", "fontSmall"}) {
                        BitmapFont.selectFont(font);
                        // '~' and '^' are line breaks and need no glyph; any other character must
                        // have a positive width in both fonts.
                        assertTrue(lang + " " + c, c == '~' || c == '^' || BitmapFont.getCharWidth(c) > 0);
                    }
            }
        }
        // The loop ends with "fra" loaded, so this reads id 79 from the French table.
        assertEquals("Manche", BitmapFont.getString(79));
    }
}
