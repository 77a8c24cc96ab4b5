/*
 * Opens the about dialog from the title, checks that it shows string 35, then checks that SELECT
 * returns to the title.
 */
import org.junit.Test;

// Job 14: about, text 35 in a dialog
public class AboutTest {
    @Test
    public void aboutShowsText35() throws Exception {
        Emu.startToTitle(0);
        Emu.press('1');
        Emu.choose(0, 2);
        Emu.dialog(BitmapFont.getString(35));
        Emu.press(Emu.SELECT);
        LeagueGame game = Emu.game();
        Emu.title(game);
    }
}
