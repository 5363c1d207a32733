package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts the game's MIDlet (com.ea.nfsmw2.MonkeyApp) in MicroEmulator's headless
 * device inside the test JVM, with record stores in files under a fresh folder so that a second
 * start reads what the first one saved. Keys go through GameScreen's key handlers; frames run on
 * the game's own timer.
 */
final class Phone {
    /**
     * Key codes as the key handlers take them, negative for the navigation and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Addresses the MIDlet handed to platformRequest. */
    static final Vector requests = new Vector();

    private static boolean listening;

    static GameScreen screen;

    /** Starts the MIDlet (again, with the same record stores) and waits for the main menu. */
    static GameScreen start() throws Exception {
        if (!listening) {
            // A new folder is made once per JVM, so no earlier run's stores are read, but a second
            // start in this run reads the first one's.
            File home = new File("target/phone-" + System.nanoTime());
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            // The platformRequest address is cut from the first "http" of the message text
            // onwards.
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    if (text != null && text.indexOf("http") >= 0) {
                        requests.addElement(text.substring(text.indexOf("http")).trim());
                    }
                }
            });
            listening = true;
        }
        // The new instance is told apart from the old one by identity in the wait below.
        final GameScreen old = GameScreen.getInstance();
        if (old != null) {
            stopTimer();
            // A phone starts the MIDlet with fresh classes; here the statics stay, and a paused
            // flag left by the last exit would have showNotify start a second frame timer.
            GameScreen.paused = false;
        }
        // The wait below, not this call, tells when the menu is up.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/game.jad", "com.ea.nfsmw2.MonkeyApp"});
            }
        }).start();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Ready only when a new instance exists and its menu has a list to select from.
                return GameScreen.getInstance() != old && GameScreen.getInstance() != null
                        && field(scene(), "list") != null;
            }
        }, 20000);
        screen = GameScreen.getInstance();
        return screen;
    }

    /**
     * Ends the frame timer of a MIDlet that has exited: the game's classes come from the system
     * class loader here, so MicroEmulator does not end them as it does for its own class loader.
     */
    static void stopTimer() throws Exception {
        ((java.util.Timer) staticField(GameScreen.class, "frameTimer")).cancel();
        // Gives a tick that is already running time to end.
        Thread.sleep(100);
    }

    /**
     * Chooses Exit in the main menu, waits until MicroEmulator has destroyed the MIDlet, and ends
     * its timer, whose ticks would otherwise destroy it again and rewrite the records.
     */
    static void exit() throws Exception {
        // Read before Exit, while the screen still holds the MIDlet.
        final javax.microedition.midlet.MIDlet app = (javax.microedition.midlet.MIDlet) field(screen, "app");
        choose(289);
        waitFor(new Condition() {
            public boolean holds() {
                // A null context means MicroEmulator has destroyed the MIDlet.
                return org.microemu.MIDletBridge.getMIDletContext(app) == null;
            }
        }, 5000);
        stopTimer();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        // Polls every 20 ms and throws AssertionError past the deadline; a condition that holds at
        // once never sleeps.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, each held for a few frames. */
    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            screen.keyPressed(keys[i]);
            // 80 ms each way spans a few frames, so the game sees both the press and the release.
            Thread.sleep(80);
            screen.keyReleased(keys[i]);
            Thread.sleep(80);
        }
    }

    /**
     * Holds one key for a set time, as steering needs.
     */
    static void hold(int key, long millis) throws Exception {
        screen.keyPressed(key);
        Thread.sleep(millis);
        screen.keyReleased(key);
        Thread.sleep(80);
    }

    /** The scene the game runs now (MenuScene or RaceContext). */
    static Object scene() throws Exception {
        return field(GameScreen.getInstance(), "menuScreen");
    }

    /**
     * Only fields declared on the owner's own class are found, not inherited ones; a null owner
     * gives null.
     */
    static Object field(Object owner, String name) throws Exception {
        if (owner == null) {
            return null;
        }
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object staticField(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intField(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    /** The text id of the selected row of the menu's current list. */
    static int selected() throws Exception {
        return GameScreen.getSelectedId((short[]) field(scene(), "list"));
    }

    /** Moves the menu's selection down to the row with the given text id and selects it. */
    static void choose(int id) throws Exception {
        // Gives up after 30 presses of DOWN and fails with the row's id.
        for (int i = 0; i < 30 && selected() != id; i++) {
            press(DOWN);
        }
        if (selected() != id) {
            throw new AssertionError("no row " + id);
        }
        press(FIRE);
    }
}
