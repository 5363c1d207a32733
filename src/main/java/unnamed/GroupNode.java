/*
 * Scene-graph node that owns an ordered list of child nodes and renders the visible ones,
 * combining each child's transform with the matrix passed down from above. Children live in a
 * Vector that is created on the first add and dropped again when the last child is removed.
 * copyInto duplicates the whole subtree, and getReferences reports the children after the
 * superclass's references.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Vector;

public class GroupNode extends SceneNode
{
    private Vector children;
    private final FixedMatrix transform;

    public GroupNode() {
        this.transform = new FixedMatrix();
    }

    @Override
    protected final void copyInto(final Object3D object3D) {
        super.copyInto(object3D);
        if (this.children != null) {
            for (int i = 0, size = this.children.size(); i < size; ++i) {
                ((GroupNode)object3D).addChild((SceneNode)((SceneNode)this.children.elementAt(i)).duplicate());
            }
        }
    }

    /**
     * With a null array only the count is returned; otherwise the children are written after the
     * superclass entries. Example: if super reports 1 and there are 3 children, 4 is returned and
     * the children fill slots 1 to 3.
     */
    public final int getReferences(final Object3D[] array) {
        final int superCount = super.getReferences(array);
        final int referenceCount = superCount + this.getChildCount();
        if (array != null) {
            if (array.length < referenceCount) {
                throw new IndexOutOfBoundsException("references.length < referenceCount");
            }
            for (int n = superCount, childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
                array[n++] = this.getChild(childIndex);
            }
        }
        return referenceCount;
    }

    public final void addChild(final SceneNode v) {
        if (this.children == null) {
            this.children = new Vector();
        }
        v.setParent(this);
        this.children.addElement(v);
    }

    public final void removeChild(final SceneNode v) {
        if (this.children != null) {
            this.children.removeElement(v);
        }
        // The parent link is cleared even when v was not a child of this group.
        v.setParent((GroupNode)null);
        if (this.children != null && this.children.size() == 0) {
            this.children = null;
        }
    }

    public final int getChildCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.size();
    }

    /**
     * Only valid for 0 <= n < getChildCount(); with no children the Vector is null.
     */
    public final SceneNode getChild(final int n) {
        return (SceneNode)this.children.elementAt(n);
    }

    @Override
    protected final void render(final Graphics3D graphics3D, final int x, final int y, final FigureLayout figureLayout, final Effect3D effect3D, final FixedMatrix fixedMatrix) {
        final Vector children = this.children;
        if (!this.isVisible() || children == null) {
            return;
        }
        // The single transform field is reused for every child, so each child must finish
        // rendering before the next child overwrites it.
        for (int i = 0, size = children.size(); i < size; ++i) {
            final SceneNode v2;
            if ((v2 = (SceneNode)children.elementAt(i)).isVisible()) {
                // With a parent matrix, the child's own transform is multiplied into a copy of it;
                // at the root, the child's cached matrix is used alone.
                if (fixedMatrix != null) {
                    this.transform.set(fixedMatrix);
                    v2.multiplyInto(this.transform);
                }
                else {
                    v2.updateMatrix();
                    this.transform.set(((Transform)v2).cachedMatrix);
                }
                v2.render(graphics3D, x, y, figureLayout, effect3D, this.transform);
            }
        }
    }
}
