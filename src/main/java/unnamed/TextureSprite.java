/*
 * Holds a micro3d Texture on an EmptyObject3D fixed at 256 by 256, ignoring width and height.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureSprite extends EmptyObject3D {

    Texture texture;

    public TextureSprite() {
    }

    public TextureSprite(Texture texture, int width, int height) {
        super(256, 256);
        this.texture = texture;
    }
}
