/*
 * Times start-up from the launch: the game shows two logos while fonts load one by one. Then the
 * language menu (strings from 29) appears with all fonts loaded, the unit table read, the config
 * record seeded and no language chosen yet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 1: start-up, from AppControl.startApp through LeagueGame.showIntro
public class StartUpTest {
    @Test
    public void logosShowWhileResourcesLoadThenTheStoreIsSeeded() throws Exception {
        long t0 = System.currentTimeMillis();
        Emu.start();
        LeagueGame game = Emu.game();
        // logoIndex 1 with state 1 marks the second logo, so firstLogo is how long the first one
        // stayed up.
        Emu.waitFor(() -> (Integer) Emu.get(game, "state") == 1 && (Byte) Emu.get(game, "logoIndex") == 1, 5000);
        long firstLogo = System.currentTimeMillis() - t0;
        String[] fonts = (String[]) Emu.get(BitmapFont.class, "fontNames");
        // By the second logo only fontBig has been loaded.
        assertEquals("fontBig", fonts[0]);
        Emu.menu(29);
        assertTrue("two logos of 2 s each", System.currentTimeMillis() - t0 >= 4000 && firstLogo >= 2000);
        // Four fonts fill the first four slots in this order, and the fifth stays null.
        assertEquals(java.util.Arrays.asList("fontBig", "fontArrow", "fontSmall", "fontNumbers", null),
            java.util.Arrays.asList((String[]) Emu.get(BitmapFont.class, "fontNames")));
        assertEquals(10, BattleScene.unitNames.length);
        assertArrayEquals(new byte[] {1, 1, 0, 2, -1}, Emu.config());
        // languageIndex stays -1 until a language is picked, matching the -1 in byte 4 of the
        // seeded config.
        assertEquals(-1, Emu.get(game, "languageIndex"));
    }
}
