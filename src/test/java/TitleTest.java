import static org.junit.Assert.*;

import org.junit.Test;

// Job 4: the title screen, its blinking prompt, the star key held and any other key
public class TitleTest {
    @Test
    public void promptBlinksStarHeldShowsAboutAndAKeyOpensTheMenu() throws Exception {
        LeagueGame game = Emu.startToTitle(0);
        assertFalse(LeagueGame.musicOn);
        boolean on = false, off = false;
        for (int i = 0; i < 60 && !(on && off); i++, Thread.sleep(50)) {
            if ((Integer) Emu.get(game, "scrollY") < 400) on = true; else off = true;
        }
        assertTrue("the prompt is drawn and then hidden", on && off);
        Emu.screen.keyPressed(Emu.STAR);
        Emu.dialog(BitmapFont.getString(35));
        Emu.screen.keyReleased(Emu.STAR);
        Emu.press(Emu.SELECT);
        Emu.waitFor(() -> Emu.top() == game, 5000);
        assertFalse((Boolean) Emu.get(game, "skipRequested"));
        Emu.press('7');
        assertEquals("Play", Emu.menu(0).items[0]);
    }
}
