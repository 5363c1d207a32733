// Stand-in for the phone's 3D renderer (Mascot Capsule micro3d v3), which no registry serves:
// only the members the game calls; nothing is drawn.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans trans) {
    }

    public void setCenter(int x, int y) {
    }

    public void setPerspective(int zNear, int zFar, int angle) {
    }

    public void setParallelSize(int width, int height) {
    }
}
