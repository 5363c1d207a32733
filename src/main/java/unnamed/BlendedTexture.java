/*
 * Holds a required image object and checks a blending code on construction; MascotMesh reads the
 * public image field directly when it renders.
 */
package unnamed;

public final class BlendedTexture extends Transform {
   public EmptyObject3D image;

   public BlendedTexture(EmptyObject3D image) {
      this.setImage(image);
      this.setBlending(227);
   }

   public final void setImage(EmptyObject3D image) {
      if (image == null) {
         throw new NullPointerException("image is null");
      } else {
         this.image = image;
      }
   }

   /**
    * Accepts codes 224 through 228 inclusive and throws IllegalArgumentException outside that
    * range.
    */
   public final void setBlending(int blending) {
      if (blending < 224) {
         throw new IllegalArgumentException("blending < ADD");
      } else if (blending > 228) {
         throw new IllegalArgumentException("blending > REPLACE");
      }
   }
}
