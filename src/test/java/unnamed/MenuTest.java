/*
 * Plays the car shop, upgrade shop and new-game rules through the menu of one running MIDlet, each
 * test starting where the last one left it. Money and ownership are read from GameScreen's statics
 * before and after each choice, and toMainMenu backs out between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu's rules, played from the main menu of one running MIDlet in the order of the names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Presses the right soft key at most four times, stopping as soon as screen 0 shows, so a test
     * may end up to four screens deep.
     */
    private static void toMainMenu() throws Exception {
        for (int i = 0; i < 4 && Phone.intField(Phone.scene(), "screen") != 0; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
    }

    @Test
    public void a_buyingACarTakesItsPriceAndIsRefusedWhenMoneyIsShort() throws Exception {
        GameScreen screen = Phone.screen;
        int money = GameScreen.getMoney();
        Phone.choose(283);
        Phone.choose(screen.getCarNameId(0));
        assertTrue(GameScreen.hasRecord((byte) 0));
        assertEquals(money - screen.getCarPrice(0), GameScreen.getMoney());

        // Start money is car 0's price plus 2000, so after buying car 0 only 2000 is left; the
        // test rests on car 1 costing more than that.
        Phone.choose(screen.getCarNameId(1));
        assertFalse(GameScreen.hasRecord((byte) 1));
        assertEquals(money - screen.getCarPrice(0), GameScreen.getMoney());
        // The refusal page is shown.
        assertEquals(9, Phone.intField(Phone.scene(), "screen"));
        toMainMenu();
    }

    @Test
    public void b_anUpgradeLevelIsBoughtOnceAndChangesTheCarInCareer() throws Exception {
        GameScreen screen = Phone.screen;
        int money = GameScreen.getMoney();
        Phone.choose(284);
        Phone.choose(screen.getCarNameId(0));
        short[] categories = GameScreen.getUpgradeNames();
        Phone.choose(categories[4]);
        // A level's price is the category's base price scaled by car 0's upgrade factor with the
        // fixed-point multiply.
        int price = FixedMath.mul(GameScreen.getUpgradePrices()[4][0], screen.getUpgradeFactor(0));
        assertEquals(1, GameScreen.getLevelAt(0, 4));
        assertEquals(money - price, GameScreen.getMoney());
        // Category 4 has one level: a second purchase takes nothing.
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.getLevelAt(0, 4));
        assertEquals(money - price, GameScreen.getMoney());

        Phone.choose(categories[0]);
        // With pose 3 the first offset is the base frame value times pose scale (0, 1); with pose
        // 0 it stays the base value.
        int base = screen.getFrameValues(0)[0];
        screen.setCurrentIndex(0);
        screen.setPose(3, 0, 0);
        assertEquals(FixedMath.mul(base, GameScreen.getPoseScaleAt(0, 1)), screen.getPoseOffsets()[0]);
        screen.setPose(0, 0, 0);
        assertEquals(base, screen.getPoseOffsets()[0]);
        toMainMenu();
    }

    @Test
    public void c_newGameResetsMoneyAndCarsAfterYes() throws Exception {
        GameScreen screen = Phone.screen;
        Phone.choose(285);
        Phone.choose(286);
        // The left soft key answers the confirmation; afterwards money is back to the start
        // amount, no cars are owned and the upgrade bought earlier is gone.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(screen.getCarPrice(0) + 2000, GameScreen.getMoney());
        assertEquals(0, GameScreen.getRecordCount());
        assertEquals(0, GameScreen.getLevelAt(0, 4));
        assertEquals(0, Phone.intField(Phone.scene(), "screen"));
    }
}
