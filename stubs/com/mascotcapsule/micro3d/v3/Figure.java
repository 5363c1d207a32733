// Stand-in for the phone's 3D renderer (Mascot Capsule micro3d v3), which no registry serves:
// only the members the game calls; nothing is drawn.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public Figure(byte[] data) {
    }

    public void setTexture(Texture texture) {
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
    }
}
