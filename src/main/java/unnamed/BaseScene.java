/*
 * Abstract base for game scenes. It keeps the GameScreen passed in, offers an input test, and
 * declares the lifecycle, painting, key and update hooks that each scene implements. Because it
 * implements the constant interfaces, subclasses can use their fields unqualified.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class BaseScene implements IndexTable, Collidable, LevelIds, ResourceIndex,
    KeyMap, KeyTableA, KeyTableB, KeyTableC, CodeTable, LookupTables
{
    protected final GameScreen engine;
    protected int state;

    protected BaseScene(final GameScreen gameScreen) {
        this.engine = gameScreen;
    }

    /**
     * Returns true and consumes the input when a mask pair overlaps; heldMask is cleared from the held
     * key.
     */
    public final boolean isPressed(final int held, final int action, final int heldMask, final int actionMask) {
        // Both sources are tested in one call, so passing 0 for one mask limits the test to the
        // other source.
        if ((action & actionMask) != 0x0 || (held & heldMask) != 0x0) {
            this.engine.resetHoldState();
            GameScreen.clearHeldKeys(heldMask);
            return true;
        }
        return false;
    }

    public abstract void enter(final int mode);

    public abstract void start();

    public abstract void stop();

    public abstract void leave();

    public abstract void paint(final Graphics g);

    public abstract void handleKeys(final int held, final int action);

    public abstract void update(final int dt);
}
