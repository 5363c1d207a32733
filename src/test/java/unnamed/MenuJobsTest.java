/*
 * Drives the main menu of one running MIDlet through Phone, each test starting from the screen the
 * previous one left, in name order. The menu scene's screen number and selected text id are read
 * by reflection after each key. The tests cover navigation, paged panels, platform requests,
 * latched key combos, music, pause and resume. The last test saves the options at exit and checks
 * that a second start reads them back from the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs played from the main menu, in one running MIDlet, in the order of the names; the
 * last ones end the MIDlet and start it again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Runs once for the class, so every test shares the same MIDlet and its static state.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Reads the current scene's screen field on each call; the tests treat 0 as the main menu.
     */
    private static int screenOf() throws Exception {
        return Phone.intField(Phone.scene(), "screen");
    }

    /**
     * The first player the sound manager keeps, which the tests treat as the music; it may be
     * null, so callers check that before asking its state.
     */
    private static Player music() throws Exception {
        return ((Player[]) Phone.field(Phone.screen.getSoundManager(), "players"))[0];
    }

    @Test
    public void a_startShowsTheMainMenuWithTheDataLoaded() throws Exception {
        assertTrue(Phone.scene() instanceof MenuScene);
        assertEquals(0, screenOf());
        assertEquals(280, Phone.selected());
        // Start money is car 0's price plus 2000, the same amount a new game resets to in
        // MenuTest.
        assertEquals(Phone.screen.getCarPrice(0) + 2000, GameScreen.getMoney());
        assertTrue(Phone.screen.getGroupCount() >= 2);
    }

    @Test
    public void b_mainMenuMovesSelectsAndGoesBack() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(282, Phone.selected());
        Phone.press(Phone.UP);
        assertEquals(281, Phone.selected());
        // Up returns to the first row, whose left soft key opens screen 3; the right soft key then
        // returns to 0.
        Phone.press(Phone.UP, Phone.SOFT_LEFT);
        assertEquals(3, screenOf());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, screenOf());
    }

    @Test
    public void c_helpAndAboutArePagedPanels() throws Exception {
        // choose scrolls down to the row and presses fire; both panels show on screen 9 and the
        // right soft key closes each.
        Phone.choose(24);
        assertEquals(9, screenOf());
        // Text 30 with the MIDlet-Version of the JAD.
        assertTrue(Phone.staticField(GameScreen.class, "currentText").toString().endsWith("1.0.0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(25);
        assertEquals(9, screenOf());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, screenOf());
    }

    @Test
    public void d_buyAndMoreGamesHandTheJadAddressesToPlatformRequest() throws Exception {
        Phone.choose(285);
        Phone.choose(287);
        Phone.choose(288);
        // The addresses reach Phone's message listener from MicroEmulator, not from this thread,
        // so the test polls up to five seconds for both.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.requests.size() == 2;
            }
        }, 5000);
        assertEquals("http://localhost/buy", Phone.requests.elementAt(0));
        assertEquals("http://localhost/more-games", Phone.requests.elementAt(1));
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void e_keyCombosInTheMenuAreLatched() throws Exception {
        // Combo 1 starts unset and stays set once its key sequence is typed, while combo 0 stays
        // unset.
        assertFalse(Phone.screen.isComboTriggered(1));
        Phone.press('*', '*', '6', '6', '6', '3', '9', '#', '#');
        assertTrue(Phone.screen.isComboTriggered(1));
        assertFalse(Phone.screen.isComboTriggered(0));
    }

    @Test
    public void f_soundPlaysTheMusicOnlyWhenOn() throws Exception {
        // Sound starts off, so no music plays; the two choices switch it on, and the music starts
        // asynchronously, hence the wait.
        assertFalse(Phone.screen.getSoundManager().isEnabled());
        assertTrue(music() == null || music().getState() != Player.STARTED);
        Phone.choose(22);
        Phone.choose(60);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return music() != null && music().getState() == Player.STARTED;
            }
        }, 5000);
    }

    @Test
    public void g_hidingTheAppPausesTheGameAndShowingItResumes() throws Exception {
        Object midlet = Phone.field(Phone.screen, "app");
        // Resetting the idle timer here makes 4500 minus idleTimer below measure only the time
        // counted since this point.
        Phone.screen.getSoundManager().resetIdle();
        ((com.ea.nfsmw2.MonkeyApp) midlet).pauseApp();
        // pauseApp sets the game's paused flag and stops the music; startApp clears the flag and
        // the music starts again.
        assertTrue(GameScreen.isPaused());
        assertFalse(music().getState() == Player.STARTED);
        Thread.sleep(1000);
        long resumed = System.currentTimeMillis();
        ((com.ea.nfsmw2.MonkeyApp) midlet).startApp();
        assertFalse(GameScreen.isPaused());
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return music().getState() == Player.STARTED;
            }
        }, 5000);
        // The paused second is not played: frames count only the time since the resume.
        int played = 4500 - ((Number) Phone.staticField(SoundManager.class, "idleTimer")).intValue();
        assertTrue(played < System.currentTimeMillis() - resumed + 100);
    }

    @Test
    public void h_optionsAreSavedAtExitAndRestoredAtTheNextStart() throws Exception {
        // After these two choices vibration and music are both off.
        Phone.choose(61);
        Phone.choose(62);
        assertFalse(GameScreen.isVibrateOn());
        assertFalse(GameScreen.isMusicOn());
        Phone.press(Phone.SOFT_RIGHT);
        // Exit saves the options; the settings record is then read straight from the record store.
        Phone.exit();
        RecordStore store = RecordStore.openRecordStore("nfsmw2set", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record starts with the format number 16, then the sound, vibration and music
        // switches in that order.
        assertEquals(16, in.readInt());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());

        // The next start must take the switches from the record, not from what is left in memory.
        GameScreen.setSoundFlag(false);
        GameScreen.setVibrateFlag(true);
        GameScreen.setMusicFlag(true);
        // Phone.start waits for the new instance's main menu, so the switches below are read after
        // the record is loaded.
        Phone.start();
        assertTrue(Phone.screen.getSoundManager().isEnabled());
        assertFalse(GameScreen.isVibrateOn());
        assertFalse(GameScreen.isMusicOn());
    }
}
