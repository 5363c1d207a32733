package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for scenes driven by GameScreen; subclasses supply the lifecycle, painting and positioning.
 */
abstract class BaseScene implements IndexTable, Collidable, LevelIds, ResourceIndex,
    KeyMap, KeyTableA, KeyTableB, KeyTableC, CodeTable, LookupTables
{
    protected final GameScreen engine;
    protected int state;

    protected BaseScene(final GameScreen gameScreen) {
        this.engine = gameScreen;
    }

    /**
     * Returns true and consumes the input when either mask pair overlaps; n3 is cleared from the held
     * key.
     */
    public final boolean isPressed(final int n, final int n2, final int n3, final int n4) {
        if ((n2 & n4) != 0x0 || (n & n3) != 0x0) {
            this.engine.resetHoldState();
            GameScreen.clearHeldKeys(n3);
            return true;
        }
        return false;
    }

    public abstract void setMode(final int p0);

    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    public abstract void paint(final Graphics p0);

    public abstract void setPosition(final int p0, final int p1);

    public abstract void setSpeed(final int p0);
}
