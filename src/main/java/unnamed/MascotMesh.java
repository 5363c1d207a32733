/*
 * Adapts a MascotCapsule Figure to the mesh interface with exactly one submesh. It stores one
 * appearance holder, an optional action table and a posture time. At render time it takes the
 * texture from the holder's target image, poses the figure and draws it through Graphics3D.
 * onAnimate only records the time, and the pose is applied on the next render.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class MascotMesh extends Mesh {
   /**
    * Shared by all instances and refilled from the transform on each render.
    */
   private static final AffineTrans tmpTrans = new AffineTrans();
   private int postureTime;
   private TargetHolder material;
   private Figure figure;
   private ActionTable actionTable;
   private int submeshCount;

   public MascotMesh() {
   }

   /**
    * The submesh count must be set to 1 first, because setAppearance checks the index against it.
    */
   public MascotMesh(Figure figure, TargetHolder material, ActionTable actionTable) {
      this.setSubmeshCount(1);
      this.setAppearance(0, material);
      this.figure = figure;
      this.actionTable = actionTable;
   }

   protected final void onAnimate(int postureTime) {
      this.postureTime = postureTime;
   }

   /**
    * Shares the figure and action table references with the copy; the posture time is not copied
    * here.
    */
   public final void copyInto(Object3D other) {
      super.copyInto(other);
      MascotMesh copy = (MascotMesh)other;
      copy.figure = this.figure;
      copy.actionTable = this.actionTable;
   }

   public final TargetHolder getAppearance(int index) {
      if (index < 0) {
         throw new IndexOutOfBoundsException("index < 0");
      } else if (index >= this.getSubmeshCount()) {
         throw new IndexOutOfBoundsException("index >= getSubmeshCount");
      } else {
         return this.material;
      }
   }

   /**
    * Validates the index, but no index buffer is held, so the result is null.
    */
   public final Submesh getIndexBuffer(int index) {
      if (index < 0) {
         throw new IndexOutOfBoundsException("index < 0");
      } else if (index >= this.getSubmeshCount()) {
         throw new IndexOutOfBoundsException("index >= getSubmeshCount");
      } else {
         return null;
      }
   }

   public final int getSubmeshCount() {
      return this.submeshCount;
   }

   public final void setAppearance(int index, TargetHolder appearance) {
      if (index < 0) {
         throw new IndexOutOfBoundsException("index < 0");
      } else if (index >= this.getSubmeshCount()) {
         throw new IndexOutOfBoundsException("index >= getSubmeshCount");
      } else {
         this.material = appearance;
      }
   }

   protected final void setIndexBuffer(int index, Submesh submesh) {
      if (index < 0) {
         throw new IndexOutOfBoundsException("index < 0");
      } else if (index >= this.getSubmeshCount()) {
         throw new IndexOutOfBoundsException("index >= getSubmeshCount");
      }
   }

   /**
    * Can be set only once, and only to 1; a second call or any other count throws.
    */
   protected final void setSubmeshCount(int count) {
      if (this.submeshCount != 0) {
         throw new IllegalStateException("resetting the submesh count");
      } else if (count <= 0) {
         throw new IllegalArgumentException("count <= 0");
      } else if (count != 1) {
         throw new IllegalArgumentException("mascot mesh only supports 1 submesh");
      } else {
         this.submeshCount = count;
      }
   }

   /**
    * Skips the mesh when it is invisible or has no figure. The appearance's target image must be a
    * TextureSprite, or the cast throws ClassCastException.
    */
   protected final void render(Graphics3D graphics, int x, int y, FigureLayout layout, Effect3D effect, FixedMatrix transform) {
      if (this.isVisible() && this.figure != null) {
         TargetHolder holder = this.material;
         BlendedTexture blended = holder.target;
         EmptyObject3D image = blended.image;
         TextureSprite texture = (TextureSprite)image;
         Figure figure = this.figure;
         figure.setTexture(texture.texture);
         if (this.actionTable != null) {
            // Scales posture time by 8192/5, so time 5 gives 8192; shifting as a long keeps the
            // shift from overflowing before the divide.
            this.figure.setPosture(this.actionTable, 0, (int)(((long)this.postureTime << 13) / 5L));
         }

         // With no transform, the layout keeps the affine transform it already held.
         if (transform != null) {
            transform.toAffineTrans(tmpTrans);
            layout.setAffineTrans(tmpTrans);
         }

         graphics.renderFigure(this.figure, x, y, layout, effect);
      }
   }
}
