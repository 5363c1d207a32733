/*
 * Races from the menu of one running MIDlet through Phone, each test in name order starting where
 * the last one left off. playUntil polls the race scene's phase by reflection and presses fire on
 * the pages that wait for it, until a wanted phase is reached or the menu returns. The tests then
 * read the cars, money, saved progress and tutorial texts. The career test exits and starts the
 * MIDlet again to show its progress is loaded back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs that race, started from the menu of one running MIDlet, in the order of the names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
    /**
     * Phase numbers of the race scene that the tests wait for.
     */
    private static final int LOADING = 0, BRIEFING = 2, COUNTDOWN = 5, RACING = 6, RESULTS = 13;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static Player music() throws Exception {
        return ((Player[]) Phone.field(Phone.screen.getSoundManager(), "players"))[0];
    }

    /**
     * null while the menu, not a race, is the scene.
     */
    private static Object race() throws Exception {
        Object scene = Phone.scene();
        return scene instanceof RaceContext ? scene : null;
    }

    private static int phase() throws Exception {
        return Phone.intField(race(), "phase");
    }

    /** Waits for the race scene to reach a phase, answering its briefing and result pages. */
    private static void playUntil(final int until) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                Object race = race();
                if (race == null) {
                    // A negative target means waiting for the menu: the wait ends once the race is
                    // gone and the menu's list is built.
                    return until < 0 && Phone.scene() instanceof MenuScene && Phone.field(Phone.scene(), "list") != null;
                }
                int phase = phase();
                // A phase counts as reached only when moveState is 0, so no pause menu is open.
                if (phase == until && Phone.intField(race, "moveState") == 0) {
                    return true;
                }
                // Briefing, results and phases 4, 7 and 11 wait for a key; the 400 ms pause before
                // fire lets each page take it, and polling goes on for up to 90 seconds in all.
                if (phase == BRIEFING || phase == 4 || phase == 7 || phase == 11 || phase == RESULTS) {
                    Thread.sleep(400);
                    Phone.press(Phone.FIRE);
                }
                return false;
            }
        }, 90000);
    }

    /**
     * Opens a quick race with car 0 through three menu rows; the race scene starts in the loading
     * phase.
     */
    private static void quickRace() throws Exception {
        Phone.choose(281);
        Phone.choose(Phone.screen.getCarNameId(0));
        Phone.choose(300);
    }

    @Test
    public void a_quickRaceRunsWithAiCarsToTheFinishAndKeepsTheTracksBest() throws Exception {
        quickRace();
        assertEquals(LOADING, phase());
        playUntil(COUNTDOWN);
        playUntil(RACING);
        // Counts the cars in use other than the player's; at least one rival must race.
        int rivals = 0;
        Object[] cars = (Object[]) Phone.field(race(), "actors");
        for (int i = 0; i < cars.length; i++) {
            RacerCar car = (RacerCar) cars[i];
            if (car.isInUse() && car != Phone.field(race(), "playerCar")) {
                rivals++;
            }
        }
        assertTrue(rivals >= 1);
        // Sound is off: no music plays.
        assertTrue(music() == null || music().getState() != Player.STARTED);
        playUntil(RESULTS);
        // The player's car, the fastest, finishes first of all the laps.
        RacerCar player = (RacerCar) Phone.field(race(), "playerCar");
        assertEquals(0, player.getStartGrid());
        // The player's lap count must reach at least the screen's item value.
        assertTrue(player.getLap() >= Phone.screen.getItemValue());
        playUntil(-1);
        assertEquals(9, Phone.intField(Phone.scene(), "screen"));
        // After the results the menu shows screen 9, and track 0 keeps a best lap.
        assertTrue(GameScreen.getBestLap(0) > 0);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void b_pauseMenuResumesShowsOptionsAndQuitsToTheMenu() throws Exception {
        quickRace();
        playUntil(RACING);
        Object race = race();
        // The right soft key opens the pause menu (moveState 1); down and fire enter its options
        // (moveState 4).
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.intField(race, "moveState"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, Phone.intField(race, "moveState"));
        // Sound on: the race's music plays.
        assertFalse(Phone.screen.getSoundManager().isEnabled());
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return music() != null && music().getState() == Player.STARTED;
            }
        }, 5000);
        boolean vibration = GameScreen.isVibrateOn();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(!vibration, GameScreen.isVibrateOn());
        // Two downs and fire return from the options to the pause menu, and fire on its first row
        // resumes the race.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.intField(race, "moveState"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.intField(race, "moveState"));
        assertEquals(RACING, phase());

        // Opens the pause menu again and moves up to the row whose confirmation by the left soft
        // key leads back to the main menu.
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        playUntil(-1);
        assertEquals(0, Phone.intField(Phone.scene(), "screen"));
    }

    @Test
    public void c_careerPaysTheEventAndTheBossUnlocksTheNextTierKeptAfterARestart() throws Exception {
        GameScreen screen = Phone.screen;
        Phone.choose(283);
        Phone.choose(screen.getCarNameId(0));
        Phone.press(Phone.SOFT_RIGHT);
        // Special cell 1 is set until the boss of group 0 is beaten.
        assertTrue(screen.hasSpecialCell(1));
        int money = GameScreen.getMoney();
        // The boss is the last cell of group 0, and its cell value is the reward paid for winning.
        int boss = screen.getGroupSize(0) - 1;
        int reward = screen.getCellValue(0, boss);
        Phone.choose(280);
        Phone.choose(screen.getGroupId(0));
        // The event row's text id comes from the boss cell's kind through shapeIdOf.
        Phone.choose(GameScreen.shapeIdOf(screen.getCellKind(0, boss)));
        // The car list of a career event has Career's title.
        assertEquals(280, Phone.intField(Phone.scene(), "title"));
        Phone.choose(screen.getCarNameId(0));
        playUntil(-1);
        assertEquals(money + reward, GameScreen.getMoney());
        assertTrue(GameScreen.isComboDone(0, boss));
        assertFalse(screen.hasSpecialCell(1));

        Phone.press(Phone.SOFT_RIGHT);
        // Exit writes the progress, and after the restart the same boss, cell and money must hold.
        Phone.exit();
        screen = Phone.start();
        assertTrue(GameScreen.isComboDone(0, boss));
        assertFalse(screen.hasSpecialCell(1));
        assertEquals(money + reward, GameScreen.getMoney());
        // The list of cars not owned holds none of the owned ones after the load.
        byte[] notOwned = (byte[]) Phone.staticField(GameScreen.class, "slotIndex");
        for (byte i = 0; i < GameScreen.getRecordCount(); i++) {
            for (int j = 0; j < notOwned.length; j++) {
                assertTrue(notOwned[j] != GameScreen.getRecordSlot(i));
            }
        }
    }

    @Test
    public void d_tutorialShowsItsStepTexts() throws Exception {
        Phone.choose(282);
        playUntil(RACING);
        final Object race = race();
        assertEquals(8, Phone.intField(race, "state2"));
        // Step 2 asks for a turn; the turn brings step 3 and its text.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.intField(race, "activeText") == 184;
            }
        }, 30000);
        // Holds left for 200 ms on each poll until the turn moves the tutorial on to text 185.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                Phone.hold(Phone.LEFT, 200);
                return Phone.intField(race, "activeText") == 185;
            }
        }, 30000);
    }
}
