// Stand-in for the phone's 3D renderer (Mascot Capsule micro3d v3), which no registry serves:
// only the members the game calls; nothing is drawn.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public Graphics3D() {
    }

    public void bind(Graphics graphics) {
    }

    public void release(Graphics graphics) {
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
            int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors) {
    }
}
