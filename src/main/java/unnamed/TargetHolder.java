/*
 * Object3D that carries one BlendedTexture reference, which stays null until a caller assigns it.
 */
package unnamed;

public final class TargetHolder extends Object3D
{
    public BlendedTexture target;

    public TargetHolder() {
        this.target = null;
    }
}
