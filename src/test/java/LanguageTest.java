import static org.junit.Assert.*;

import org.junit.Test;

// Job 2: the first start asks for a language, and every later screen uses its strings
public class LanguageTest {
    @Test
    public void theChosenLanguageReplacesTheStrings() throws Exception {
        LeagueGame game = Emu.startToTitle(3);
        assertEquals(3, Emu.get(game, "languageIndex"));
        assertEquals("Ton einschalten?", BitmapFont.getString(25));
        Emu.press('1');
        ScrollList main = Emu.menu(0);
        assertEquals("Spielen", main.items[0]);
        assertEquals("Beenden", main.items[4]);
    }
}
