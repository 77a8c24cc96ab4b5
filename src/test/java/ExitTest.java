import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// Job 15: exit writes the settings, closes the store, unloads the fonts and ends the MIDlet
public class ExitTest {
    @Test
    public void exitSavesTheLanguageAndEndsTheMidlet() throws Exception {
        Emu.startToTitle(2);
        assertEquals(-1, Emu.config()[4]);
        Emu.press('1');
        Emu.choose(0, 4);
        // The host's launcher takes over once the MIDlet has called notifyDestroyed
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        assertNull(Emu.top());
        assertArrayEquals(new String[5], (String[]) Emu.get(BitmapFont.class, "fontNames"));
        assertNull(Emu.get(ConfigFile.class, "store"));
        assertEquals(2, Emu.config()[4]);
    }
}
