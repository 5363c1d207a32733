/*
 * Keeps a tree of line-drawing nodes, each with its own translation and scale, and draws them in
 * two passes. updateTransform walks down from a root, composes each node's local matrix onto the
 * matrix passed in, and stores transformed copies of the node's polylines and marker position.
 * draw paints only those stored copies, so updateTransform must run before draw for a new pose to
 * appear. Disabled nodes and their subtrees are skipped by both passes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Bone {

    private Vector children;
    private Bone parent;
    private boolean enabled;
    private int translateX;
    private int translateY;
    private int scaleX;
    private int scaleY;
    private AffineMatrix localTransform;
    private AffineMatrix worldTransform;
    /**
     * True means the local matrix is up to date; setTranslation clears it to
     * force a rebuild.
     */
    private boolean localTransformValid;
    /**
     * One matrix shared by every Bone for the running composition; each call overwrites it, which
     * is why a node copies it into worldTransform before recursing.
     */
    private static AffineMatrix scratch;
    /**
     * Room for 600 shorts, that is 300 points; each polyline must fit here because it is copied in
     * before being transformed.
     */
    private short[] scratchPoints;
    private int color;
    private short[][] polylines;
    private int[] colors;
    private short markerSize;
    private short[][] transformedPolylines;
    private short[] markerPos;

    static {
        scratch = new AffineMatrix();
    }

    public Bone() {
        enabled = true;
        // 65536 acts as the no-scale value: updateLocalTransform skips the scale step when both
        // factors equal it.
        scaleX = 65536;
        scaleY = 65536;
        localTransform = new AffineMatrix();
        worldTransform = null;
        localTransformValid = false;
        scratchPoints = new short[200 * 3];
        color = 16711680;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setTranslation(int translateX, int translateY) {
        // Unchanged values return early and keep the cached local matrix.
        if (this.translateX == translateX && this.translateY == translateY)
            return;
        this.translateX = translateX;
        this.translateY = translateY;
        localTransformValid = false;
    }

    public final int getTranslateX() {
        return translateX;
    }

    public final int getTranslateY() {
        return translateY;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setPolylines(short[][] polylines, int[] colors) {
        this.polylines = polylines;
        this.colors = colors;
        // Output arrays are sized once here to match each input polyline, so updateTransform can
        // refill them without allocating.
        transformedPolylines = new short[polylines.length][];
        for (int i = 0; i < polylines.length; i++)
            transformedPolylines[i] = new short[polylines[i].length];
    }

    public final void setMarker(int i) {
        markerSize = 3;
        markerPos = new short[2];
    }

    public final void updateTransform(AffineMatrix transform) {
        if (!enabled)
            return;
        if (polylines == null && children == null && markerSize <= 0)
            return;

        // The combined matrix is the incoming matrix times the local one, or the local one alone
        // when nothing is passed in.
        AffineMatrix tmp = scratch;
        if (transform != null) {
            tmp.copyFrom(transform);
            updateLocalTransform();
            tmp.multiply(localTransform);
        } else {
            updateLocalTransform();
            tmp.copyFrom(localTransform);
        }

        if (polylines != null) {
            short[][] poly = polylines;
            short[] pts = scratchPoints;
            short[][] result = transformedPolylines;

            for (int i = 0, n = poly.length; i < n; i++) {
                // Points are packed as x,y pairs, so a polyline of 8 shorts holds 4 points.
                int count = poly[i].length >> 1;
                System.arraycopy(poly[i], 0, pts, 0, poly[i].length);
                tmp.transformPoints(pts, count);

                for (int j = 0; j < poly[i].length; j++)
                    result[i][j] = pts[j];
            }
        }

        if (markerSize > 0) {
            short[] pts = scratchPoints;
            short[] pos = markerPos;

            // The marker is the node's own origin mapped through the combined matrix.
            pts[0] = 0;
            pts[1] = 0;
            tmp.transformPoints(pts, 1);

            pos[0] = pts[0];
            pos[1] = pts[1];
        }

        if (children != null) {
            // Children overwrite the shared scratch matrix, so the result is saved here first, and
            // every child then starts from this node's world matrix.
            worldTransform.copyFrom(tmp);
            for (int i = 0, n = children.size(); i < n; i++) {
                Bone child = (Bone) children.elementAt(i);
                child.updateTransform(worldTransform);
            }
        }
    }

    public final void draw(Graphics g, AffineMatrix unused) {
        if (!enabled)
            return;
        if (polylines == null && children == null && markerSize <= 0)
            return;

        if (polylines != null) {
            g.setColor(color);
            short[][] trans = transformedPolylines;
            int[] colors2 = colors;

            for (int i = 0, n = trans.length; i < n; i++) {
                if (colors2 != null)
                    g.setColor(colors2[i]);

                // Draws count-1 segments between consecutive points: 4 points give 3 lines, and a
                // polyline with fewer than 2 points draws nothing.
                int count = trans[i].length >> 1;
                int idx = 0;
                for (int j = 0; j < count - 1; j++, idx += 2)
                    g.drawLine(trans[i][idx], trans[i][idx + 1],
                            trans[i][idx + 2], trans[i][idx + 3]);
            }
        }

        if (markerSize > 0) {
            g.setColor(color);
            // Centres the square on the marker: with size 3 it starts one pixel left of and above
            // the marker position.
            g.fillRect(markerPos[0] - (markerSize >> 1), markerPos[1] - (markerSize >> 1), markerSize, markerSize);
        }

        if (children != null) {
            for (int i = 0, n = children.size(); i < n; i++) {
                Bone child = (Bone) children.elementAt(i);
                child.draw(g, null);
            }
        }
    }

    private void updateLocalTransform() {
        if (localTransformValid)
            return;

        AffineMatrix m = localTransform;
        // Rebuilt from identity; translation goes onto the matrix before scale, and each step is
        // skipped when it would change nothing.
        m.reset();

        int tx = translateX, ty = translateY;
        if (tx != 0 || ty != 0)
            m.translate(tx, ty);

        int sx = scaleX, sy = scaleY;
        if (sx != 65536 || sy != 65536)
            m.scale(sx, sy);

        localTransformValid = true;
    }

    public final void addChild(Bone child) {
        // Detaches the child from its previous parent first, so adding a child that is already
        // under this node moves it to the end of the list.
        Bone oldParent = child.parent;
        if (oldParent != null && oldParent.children != null)
            oldParent.children.removeElement(child);

        if (children == null) {
            children = new Vector();
            // A world matrix is only needed once a node has children, so both are created
            // together.
            worldTransform = new AffineMatrix();
        }
        children.addElement(child);
        child.parent = this;
    }
}
