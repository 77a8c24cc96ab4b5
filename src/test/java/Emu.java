import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts AppControl in MicroEmulator's Headless launcher and plays it as a player
 * does, through the keys of the game's canvas. It reads the game's own state to know when a
 * screen is up. One start a JVM: surefire forks one for each test class.
 */
final class Emu {
    static GameScreen screen;
    static final int SELECT = -5, SOFT = -6, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    interface Cond { boolean ok() throws Exception; }

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/large/device.xml", "AppControl"});
        waitFor(() -> AppControl.instance != null
            && Display.getDisplay(AppControl.instance).getCurrent() instanceof GameScreen, 10000);
        screen = (GameScreen) Display.getDisplay(AppControl.instance).getCurrent();
    }

    // Starts, picks a language and answers the sound prompt with No, up to the title screen
    static LeagueGame startToTitle(int language) throws Exception {
        start();
        choose(29, language);
        choose(25, 2);
        LeagueGame game = game();
        waitFor(() -> (Integer) get(game, "state") == 2 && game.isActive(), 5000);
        return game;
    }

    // From the title, opens the play menu's item
    static LeagueGame playMenu(int item) throws Exception {
        LeagueGame game = startToTitle(0);
        press('1');
        choose(0, 0);
        choose(6, item);
        return game;
    }

    // Waits until the game is back on its title screen
    static void title(LeagueGame game) throws Exception {
        waitFor(() -> top() == game && game.isActive() && (Integer) get(game, "state") == 2, 10000);
    }

    // Chooses Leave on a battle's first hint, which ends its tutorial, and waits for the round
    static void leaveHints(BattleScene b) throws Exception {
        dialog(BitmapFont.getString(BattleScene.firstHintId));
        action(Canvas.RIGHT);
        press(SELECT);
        waitFor(() -> (Byte) get(b, "state") == 4, 5000);
    }

    // Leaves a unit one hit from losing
    static void weaken(Genome unit) {unit.defaultLimit = unit.currentLimit = 2;}

    static void waitFor(Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms on " + top() + (top() instanceof OptionSelector ? " " + get(top(), "title") : ""));
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static GameComponent top() throws Exception {
        int depth = (Integer) get(GameScreen.class, "stackDepth");
        return depth == 0 ? null : ((GameComponent[]) get(GameScreen.class, "screenStack"))[depth - 1];
    }

    static boolean onStack(GameComponent c) throws Exception {
        GameComponent[] stack = (GameComponent[]) get(GameScreen.class, "screenStack");
        for (int i = (Integer) get(GameScreen.class, "stackDepth"); --i >= 0;) if (stack[i] == c) return true;
        return false;
    }

    static LeagueGame game() throws Exception {
        return (LeagueGame) ((GameComponent[]) get(GameScreen.class, "screenStack"))[0];
    }

    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static void action(int gameAction) {press(screen.getKeyCode(gameAction));}

    // Waits until the menu on strings from base on is up and taking keys
    static ScrollList menu(int base) throws Exception {
        waitFor(() -> top() instanceof ScrollList && (Integer) get(top(), "baseIndex") == base
            && (Integer) get(top(), "state") == 4 && top().isActive(), 20000);
        return (ScrollList) top();
    }

    // Moves the menu's selection down to item index and confirms it
    static void choose(int base, int index) throws Exception {
        ScrollList list = menu(base);
        while ((Integer) get(list, "selectedIndex") != index) {
            int at = (Integer) get(list, "selectedIndex");
            action(Canvas.DOWN);
            waitFor(() -> (Integer) get(list, "selectedIndex") != at, 2000);
        }
        press(SELECT);
    }

    // Waits for a dialog whose text starts with the given one (wrapped as the dialog wraps it)
    static OptionSelector dialog(String text) throws Exception {
        waitFor(() -> top() instanceof OptionSelector && (Integer) get(top(), "state") == 4
            && ((String) get(top(), "title")).replace('^', ' ').startsWith(text.replace('^', ' ')), 20000);
        return (OptionSelector) top();
    }

    // Waits until the game runs a battle and it is playing
    static BattleScene battle() throws Exception {
        waitFor(() -> game().currentGame != null && game().currentGame.isActive(), 30000);
        return game().currentGame;
    }

    static Genome[] units(BattleScene b) throws Exception {return (Genome[]) get(b, "units");}

    /**
     * Plays the player's unit (unit 0) until the battle ends, as a player who reads the screen:
     * hints are closed, an attack takes the first lit number, and a defence presses the number
     * the attacker has lit. win false presses a number other than the attacker's.
     */
    static void play(BattleScene b, boolean win, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (onStack(b)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("battle still running");
            GameComponent t = top();
            if (t instanceof OptionSelector && (Integer) get(t, "state") == 4) press(SELECT);
            else if (t == b && (Byte) get(b, "state") == 1 && (Byte) get(b, "phase") == 2) {
                Genome[] u = units(b);
                boolean[] lit = (boolean[]) get(b, "unlockedCodes");
                if (u == null || u[0].gene != -1) {Thread.sleep(20); continue;}
                int code = -1;
                if (u[0].human) {for (int i = 1; i < 10 && code < 0; i++) if (lit[i]) code = i;}
                else if (u[1].gene > 0) code = win ? u[1].gene : (u[1].gene == 9 ? 8 : 9);
                if (code > 0) press(Canvas.KEY_NUM0 + code);
            }
            Thread.sleep(30);
        }
    }

    // The bytes of game.cfg in the record store (record 2)
    static byte[] config() throws Exception {
        RecordStore store = RecordStore.openRecordStore("store", false);
        // Left open: closing it would close the game's handle to the same store
        return store.getRecord(2);
    }
}
