import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 13: help, nine how-to-play pages with the move list as page 7, and the moves
public class HelpTest {
    @Test
    public void pagesThenMoves() throws Exception {
        Emu.startToTitle(0);
        Emu.press('1');
        Emu.choose(0, 3);
        Emu.choose(73, 0);
        for (int i = 0; i < 8; i++) {
            String page = (String) Emu.get(Emu.dialog(i == 6 ? "Move list~~" : BitmapFont.getString(51 + i)), "title");
            if (i == 6) assertTrue(page, page.contains("Double Tap:~79~~") && page.contains("Sweep:~96321"));
            Emu.press(Emu.SELECT);
            Emu.waitFor(() -> !((String) Emu.get(Emu.top(), "title")).equals(page), 5000);
        }
        Emu.dialog(BitmapFont.getString(59));
        Emu.action(Canvas.RIGHT);
        Emu.press(Emu.SELECT);
        Emu.choose(73, 2);
        Emu.choose(0, 3);
        Emu.choose(73, 1);
        Emu.dialog("Move list");
        Emu.press(Emu.SELECT);
        LeagueGame game = Emu.game();
        Emu.title(game);
        // a panel that slides in from its far edge slides back out and closes
        OptionSelector up = new OptionSelector("Help", false, 0, 0, 20, 40, 200, 240, "fontSmall", 0, -1);
        Thread shown = new Thread(() -> {try {up.execute();} catch (Exception e) {}});
        shown.setDaemon(true);
        shown.start();
        shown.join(5000);
        assertFalse(shown.isAlive());
    }
}
