/*
 * Static device helpers: resources opened from the class path, a pool of ten wall-clock timers
 * that pace the frame loops, random integers, and sound and vibration that each depend on a flag.
 * cacheSound can preload up to 32 sound files into memory. playSound plays a cached copy if there
 * is one and otherwise streams the resource. Every play first stops and closes the previous
 * Player, so there is only ever one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class DeviceUtil {

    /**
     * -1 marks a free timer; allocateTimer claims one by writing 0 and returns -1 when all ten are
     * taken, and startTimer stores the current time.
     */
    private static long[] timers = { -1L, -1L, -1L, -1L, -1L,
                                     -1L, -1L, -1L, -1L, -1L };
    private static Random random = new Random();
    private static boolean musicEnabled = true;
    private static boolean vibrateEnabled = true;
    private static Player player = null;

    private static String[] cachedNames = new String[32];
    private static byte[][] cachedData = new byte[32][];

    public static final DataInputStream openResource(String path) {
        // The leading "/" makes this an absolute resource name, resolved from the class path root.
        InputStream is = AppControl.instance.getClass().getResourceAsStream("/" + path);
        return new DataInputStream(is);
    }

    public static final int allocateTimer() {
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] == -1L) {
                timers[i] = 0L;
                return i;
            }
        }
        return -1;
    }

    public static final void freeTimer(int i) {
        timers[i] = -1L;
    }

    public static final void startTimer(int i) {
        timers[i] = System.currentTimeMillis();
    }

    public static final long timerElapsed(int i) {
        return System.currentTimeMillis() - timers[i];
    }

    /**
     * Sleeps for whatever is left of targetMillis since startTimer, which gives a fixed frame
     * period: if 20 ms of work went into a 75 ms frame, it sleeps 55, and it does not sleep at all
     * if the work overran.
     */
    public static final void waitTimerUntil(int timerId, long targetMillis) {
        long remaining = targetMillis - timerElapsed(timerId);
        if (remaining > 0L) sleep(remaining);
    }

    public static final void sleep(long ms) {
        try { Thread.sleep(ms); } catch (Exception e) {}
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int randomInt(int min, int max) {
        // Inclusive range: for 1 to 6, nextInt % 6 lies in -5..5, abs gives 0..5, and adding 1
        // gives 1..6.
        return Math.abs(nextRandom() % (max - min + 1)) + min;
    }

    public static final void setMusicEnabled(boolean on) {
        musicEnabled = on;
    }

    public static final void setVibrationEnabled(boolean on) {
        vibrateEnabled = on;
    }

    /**
     * Does nothing while music is disabled or all 32 slots are full; an empty or failed read
     * leaves the slot free.
     */
    public static final void cacheSound(String filename) {
        if (!musicEnabled) return;
        int slot = -1;
        for (int i = 0; i < cachedNames.length; i++) {
            if (cachedNames[i] == null) { slot = i; break; }
        }
        if (slot < 0) return;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataInputStream dis = openResource(filename);
            int b;
            while ((b = dis.read()) != -1) baos.write(b);
            dis.close();
            if (baos.size() > 0) {
                cachedData[slot] = baos.toByteArray();
                cachedNames[slot] = filename;
            }
        } catch (Exception e) {}
    }

    public static final void playSound(String filename, boolean loop) {
        if (!musicEnabled) return;
        stopSound();
        int idx = -1;
        // A cached copy is used ahead of streaming the resource again.
        for (int i = 0; i < cachedNames.length; i++) {
            if (filename.equals(cachedNames[i])) { idx = i; break; }
        }
        if (idx >= 0) {
            InputStream is = new ByteArrayInputStream(cachedData[idx]);
            startPlayer(filename, is, loop);
            return;
        }
        startPlayer(filename, openResource(filename), loop);
    }

    private static void startPlayer(String filename, InputStream is, boolean loop) {
        try {
            // Files ending in ".ws" are played as WAV and everything else as MIDI.
            String mime = filename.toLowerCase().endsWith(".ws")
                ? "audio/x-wav" : "audio/midi";
            player = Manager.createPlayer(is, mime);
            // A loop count of -1 repeats playback until the player is stopped.
            if (loop) player.setLoopCount(-1);
            // Player states have to advance in order: realize, then prefetch, then start.
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception e) {}
    }

    public static final void stopSound() {
        try {
            if (player != null) {
                // Stop, deallocate and close release the player's resources; clearing the field
                // lets later calls skip this block.
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {}
    }

    public static final void vibrate(int ms) {
        if (!vibrateEnabled) return;
        try { Display.getDisplay(AppControl.instance).vibrate(ms); } catch (Exception e) {}
    }
}
