// Stand-in for the phone's 3D renderer (Mascot Capsule micro3d v3), which no registry serves:
// only the members the game calls; nothing is drawn.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23;

    public AffineTrans() {
    }
}
