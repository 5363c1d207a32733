/*
 * Starts the game through the Phone helper once for the class and checks the shipped data with the
 * game's own loaders. It checks the parsed tables, the loading of every track into a running race,
 * resource reads served in small chunks, and what the resource cache does with groups that fail to
 * load. The race test drives the menus with the same text ids that MenuScene matches and reads the
 * race's private phase field by reflection. All tests share one running game, so after each track
 * the race test returns to the main menu, where the next choose(281) expects to be.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped data as the game's own loaders read it: GameScreen's tables at the start, and each
 * track of the track table through the race's loading.
 */
public class DataTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Started once; every test uses the same Phone.screen and scene.
        Phone.start();
    }

    @Test
    public void theTablesParse() throws Exception {
        GameScreen screen = Phone.screen;
        // Relations the menus rely on: at least four flagged cars, car 1 over 2000, car 2 more
        // than 2000 above car 0, and the last event of tier 0 of kind 7.
        assertTrue(screen.countFlagged() >= 4);
        assertTrue(screen.getCarPrice(1) > 2000 && screen.getCarPrice(0) + 2000 < screen.getCarPrice(2));
        assertTrue(screen.getGroupCount() >= 2);
        assertEquals(7, screen.getCellKind(0, screen.getGroupSize(0) - 1));
        // Five upgrade categories, the rows of MenuScene's upgrade screen.
        assertEquals(5, GameScreen.getUpgradeNames().length);
        assertTrue(GameScreen.getUpgradeLevels()[3].length >= 1);
        assertTrue(screen.getItemCount() >= 1);
        // Frame sequences: the soft-key icons and the loading bar's points.
        assertTrue(SpriteData.getFrameWidth(20, 4) > 0);
        int[] point = new int[2];
        SpriteData.getFramePoint(point, 64, 0, 2);
        assertTrue(point[0] > 0);
    }

    @Test
    public void everyTrackLoadsIntoARace() throws Exception {
        for (int track = 0; track < Phone.screen.getItemCount(); track++) {
            // Quick race (281), the first car's name, then track 300 + track, as MenuScene lists
            // them.
            Phone.choose(281);
            Phone.choose(Phone.screen.getCarNameId(0));
            Phone.choose(300 + track);
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() throws Exception {
                    Object race = Phone.scene();
                    // Each poll presses fire while the phase is 2 and succeeds once it reaches 6.
                    if (!(race instanceof RaceContext) || Phone.intField(race, "phase") < 2) {
                        return false;
                    }
                    if (Phone.intField(race, "phase") == 2) {
                        Phone.press(Phone.FIRE);
                    }
                    return Phone.intField(race, "phase") == 6;
                }
            }, 20000);
            // Loaded and racing: quit from the pause menu back to the main menu.
            Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
            // The menu's list is null until enter builds it, so the wait checks both the scene and
            // the list.
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() throws Exception {
                    return Phone.scene() instanceof MenuScene && Phone.field(Phone.scene(), "list") != null;
                }
            }, 20000);
        }
    }

    @Test
    public void aFigureFileReadInSmallChunksLoads() throws Exception {
        // The game's classes again, on a loader whose resource streams give at most 7 bytes a read.
        ClassLoader chunked = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, getClass().getClassLoader()) {
            // Child-first for the game's package, so those classes are defined by this loader and
            // their resource lookups reach the override below; findLoadedClass keeps a class from
            // being defined twice, which the JVM rejects.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : name.startsWith("unnamed.") ? findClass(name) : super.loadClass(name, resolve);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // FilterInputStream's read(byte[]) calls this three-argument read, so whole-buffer
                // reads are capped at 7 bytes too.
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 7));
                    }
                };
            }
        };
        // Called by reflection, because ModelLoader from this loader is a different class from the
        // test's own.
        Object[] sprites = (Object[]) chunked.loadClass("unnamed.ModelLoader").getMethod("loadSections", String.class).invoke(null, "/ao");
        assertEquals(1, sprites.length);
        assertNotNull(sprites[0]);
    }

    @Test
    public void aGroupThatFailsToLoadIsNullAndTakesNoPlace() {
        ResourceCache cache = new ResourceCache();
        cache.setUsageLimit(5, 1);
        // The files of resources 30 and 39 are missing.
        assertNull(cache.getGroup(30));
        assertNull(cache.getGroup(39));
    }

    @Test
    public void aSpriteCopyIsOfTheRequestedSprite() {
        // The race's event rig (2) holds the camera nodes 10 and 11.
        assertNotNull(new ResourceCache().getSpriteCopy(2).findById(10));
    }
}
