/*
 * Adds a parent link, a visibility flag and a fixed-point alpha to Transform, updates the last two
 * from animation samples, and composes the transforms along the parent chain. walkTo uses one
 * static list shared by all nodes as scratch space and empties it before returning or throwing.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Vector;

public abstract class SceneNode extends Transform {

    private static Vector path;

    static {
        Vector path = new Vector(10);
        SceneNode.path = path;
    }

    private SceneNode parent;
    private boolean visible;
    // 16.16 fixed point, 65536 = fully opaque
    private int alpha;

    protected SceneNode() {
        setAlpha(1.0f);
        boolean flag = true;
        visible = flag;
    }

    protected final void sample(int channel, float[] values) {
        super.sample(channel, values);

        boolean isVisible;
        // Channel 256 sets alpha from the sample; channel 276 makes the node visible when the
        // value is above 0.5.
        switch (channel) {
        case 256:
            setAlpha(values[0]);
            return;
        case 276:
            isVisible = values[0] > 0.5f;
            visible = isVisible;
            break;
        }
    }

    public final SceneNode getParent() {
        return parent;
    }

    protected final void setParent(SceneNode sceneNode) {
        // A parent can be set when there is none, or cleared with null; replacing one parent
        // directly with another throws.
        if (parent != null && sceneNode != null)
            throw new IllegalStateException("node already has a parent");
        parent = sceneNode;
    }

    protected void render(Graphics3D g3d, int x, int y,
                          FigureLayout layout, Effect3D effect,
                          FixedMatrix transformMtx) {}

    protected void copyInto(Object3D target) {
        super.copyInto(target);
        SceneNode sceneNode = (SceneNode) target;
        // Multiplying by 1/65536 turns the stored alpha back into the float that setAlpha expects.
        sceneNode.setAlpha(alpha * 1.5258789E-05F);
        sceneNode.visible = visible;
    }

    public final boolean walkTo(SceneNode node, FixedMatrix transform) {
        Vector vector = path;

        SceneNode current = this;
        SceneNode parent;
        while (current != node) {
            vector.addElement(current);
            if ((parent = current.parent) == null)
                break;
            current = parent;
        }

        transform.setIdentity();
        // The list runs from this node up to just below node, so node's own transform is left out;
        // iterating backwards calls multiplyInto on the topmost collected node first and on this
        // node last. When node is this, the list is empty and the matrix stays identity.
        for (int i = vector.size() - 1; i >= 0; i--) {
            Transform transform1 = (Transform) vector.elementAt(i);
            transform1.multiplyInto(transform);
        }

        // Throws when node is not an ancestor; the scratch list is cleared first, so later calls
        // start empty.
        vector.removeAllElements();
        if (current != node)
            throw new IllegalStateException("full tree search not implemented");
        return true;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setAlpha(float multiplier) {
        // Rounds to the nearest step: 0.5 gives 32768 and 1.0 gives 65536, while 1.00002 gives
        // 65537 and throws.
        int i = (int) (65536.0F * multiplier + 0.5F);
        if (i < 0)
            throw new IllegalArgumentException("alpha < 0.0");
        if (i > 65536)
            throw new IllegalArgumentException("alpha > 1.0");
        alpha = i;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
