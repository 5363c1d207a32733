/*
 * Models a mesh as one vertex buffer plus numbered submesh slots, each holding an index buffer and
 * an appearance. setSubmeshCount must run once, with a positive count, before any slot is read or
 * written, since the getters and setters check indexes against it. copyInto makes the target share
 * the same vertex buffer and slot objects, and getReferences reports them for traversal.
 */
package unnamed;

import java.util.Vector;

public class Mesh
extends SceneNode {
    private Vector appearances;
    private Vector submeshes;
    private VertexBuffer vertices;

    @Override
    public void copyInto(Object3D target) {
        super.copyInto(target);
        Mesh mesh = (Mesh)target;
        // The target must have no slots yet and this mesh needs at least one, or setSubmeshCount
        // throws; a target that already has a vertex buffer also throws.
        mesh.setSubmeshCount(this.getSubmeshCount());
        if (this.vertices != null) {
            if (mesh.vertices != null) {
                throw new IllegalStateException("resetting the vertex buffer");
            }
            if (this.vertices == null) {
                throw new NullPointerException("vertices == null");
            }
            // The buffer is shared by reference, not copied.
            mesh.vertices = this.vertices;
        }
        for (int i = 0; i < this.getSubmeshCount(); ++i) {
            mesh.setAppearance(i, this.getAppearance(i));
            mesh.setIndexBuffer(i, this.getIndexBuffer(i));
        }
    }

    @Override
    public final int getReferences(Object3D[] references) {
        TargetHolder appearance;
        int count;
        // Two passes: the first counts, the second fills only when an array is given, so a null
        // array just returns the count.
        int index = count = super.getReferences(references);
        if (this.vertices != null) {
            ++count;
        }
        for (int i = 0; i < this.getSubmeshCount(); ++i) {
            if (this.getAppearance(i) != null) {
                ++count;
            }
            if (this.getIndexBuffer(i) == null) continue;
            ++count;
        }
        if (references != null) {
            if (references.length < count) {
                throw new IndexOutOfBoundsException("references.length < referenceCount");
            }
            // Order after the inherited entries: vertices, then all index buffers, then all
            // appearances. With vertices set, no inherited entries, two slots that both have
            // appearances and only slot 0 with an index buffer, the array gets vertices, buffer 0,
            // appearance 0 and appearance 1, and 4 is returned.
            if (this.vertices != null) {
                references[index++] = this.vertices;
            }
            for (int i = 0; i < this.getSubmeshCount(); ++i) {
                Submesh submesh = this.getIndexBuffer(i);
                if (submesh == null) continue;
                references[index++] = submesh;
            }
            for (int i = 0; i < this.getSubmeshCount(); ++i) {
                appearance = this.getAppearance(i);
                if (appearance == null) continue;
                references[index++] = appearance;
            }
        }
        return count;
    }

    public TargetHolder getAppearance(int n) {
        if (n < 0) {
            throw new IndexOutOfBoundsException("index < 0");
        }
        if (n >= this.getSubmeshCount()) {
            throw new IndexOutOfBoundsException("index >= getSubmeshCount");
        }
        return (TargetHolder)this.appearances.elementAt(n);
    }

    public Submesh getIndexBuffer(int n) {
        if (n < 0) {
            throw new IndexOutOfBoundsException("index < 0");
        }
        if (n >= this.getSubmeshCount()) {
            throw new IndexOutOfBoundsException("index >= getSubmeshCount");
        }
        return (Submesh)this.submeshes.elementAt(n);
    }

    public int getSubmeshCount() {
        if (this.submeshes == null) {
            return 0;
        }
        return this.submeshes.size();
    }

    public void setAppearance(int n, TargetHolder appearance) {
        if (n < 0) {
            throw new IndexOutOfBoundsException("index < 0");
        }
        if (n >= this.getSubmeshCount()) {
            throw new IndexOutOfBoundsException("index >= getSubmeshCount");
        }
        this.appearances.setElementAt(appearance, n);
    }

    protected void setIndexBuffer(int n, Submesh submesh) {
        if (n < 0) {
            throw new IndexOutOfBoundsException("index < 0");
        }
        if (n >= this.getSubmeshCount()) {
            throw new IndexOutOfBoundsException("index >= getSubmeshCount");
        }
        this.submeshes.setElementAt(submesh, n);
    }

    protected void setSubmeshCount(int n) {
        if (this.getSubmeshCount() != 0) {
            throw new IllegalStateException("resetting the submesh count");
        }
        if (n <= 0) {
            throw new IllegalArgumentException("count <= 0");
        }
        this.appearances = new Vector(n);
        this.submeshes = new Vector(n);
        // Slots are filled with nulls so setElementAt can write any index below n.
        for (int i = 0; i < n; ++i) {
            this.appearances.addElement(null);
            this.submeshes.addElement(null);
        }
    }
}
