// Stand-in for the phone's 3D renderer (Mascot Capsule micro3d v3), which no registry serves:
// only the members the game calls; nothing is drawn.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public Texture(byte[] data, boolean isForModel) {
    }
}
