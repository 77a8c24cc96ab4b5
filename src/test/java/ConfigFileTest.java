/*
 * Runs ConfigFile against the emulator's in-memory store. Once start-up reaches the language menu,
 * the file holds the seeded five bytes. Bytes written through openOutput and save land in record
 * 2, and a new instance reads them back. An unknown name resolves to index 0 and reads those same
 * bytes.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

// The record store behind game.cfg: seeded from mfs.bin, saved, read back, looked up by name
public class ConfigFileTest {
    /**
     * load must come before openInput; readFully throws EOFException if fewer than five bytes are
     * stored.
     */
    static byte[] read(ConfigFile f) throws Exception {
        f.load();
        DataInputStream in = f.openInput();
        byte[] b = new byte[5];
        in.readFully(b);
        return b;
    }

    @Test
    public void seededSavedAndReadBack() throws Exception {
        Emu.start();
        // By the time the language menu (strings from 29) is up, start-up has seeded the store, so
        // the first read sees the defaults.
        Emu.menu(29);
        ConfigFile cfg = new ConfigFile("game.cfg");
        assertArrayEquals(new byte[] {1, 1, 0, 2, -1}, read(cfg));
        DataOutputStream out = cfg.openOutput();
        out.write(new byte[] {0, 1, 1, 4, 3});
        cfg.save();
        assertArrayEquals(new byte[] {0, 1, 1, 4, 3}, Emu.config());
        assertArrayEquals(new byte[] {0, 1, 1, 4, 3}, read(new ConfigFile("game.cfg")));
        ConfigFile unknown = new ConfigFile("nothing.cfg");
        assertEquals(0, unknown.index);
        assertArrayEquals(new byte[] {0, 1, 1, 4, 3}, read(unknown));
        assertTrue(ConfigFile.isValid());
    }
}
