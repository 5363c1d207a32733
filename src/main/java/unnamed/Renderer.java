/*
 * Lazily created singleton wrapping one Graphics3D, one FigureLayout and one Effect3D. Calls go
 * bind, setViewport, applyCamera, then render for each node, and release at the end; setViewport
 * clips the bound Graphics, so bind must come first. render combines the stored camera matrix with
 * each node's matrix and draws at the viewport centre.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
   private static float[] scratchParams = new float[4];
   private static Renderer instance;
   private Graphics3D graphics3D = new Graphics3D();
   private Graphics graphics;
   private FixedMatrix cameraState = new FixedMatrix();
   private FixedMatrix tmpState = new FixedMatrix();
   private FigureLayout layout;
   private Effect3D effect;
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;

   private Renderer() {
      new AffineTrans();
      this.layout = new FigureLayout();
      this.effect = new Effect3D();
      // Transparency is switched on once and applies to every figure drawn.
      this.effect.setTransparency(true);
   }

   public static final Renderer getInstance() {
      if (instance == null) {
         instance = new Renderer();
      }

      return instance;
   }

   public final void bind(Graphics graphics) {
      this.graphics = graphics;
      this.graphics3D.bind(graphics);
   }

   /**
    * Works on a copy of the camera state, so the camera matrix stays the same between nodes. A 240
    * by 320 viewport at (0,0) draws at (120,160).
    */
   public final void render(SceneNode node, FixedMatrix matrix) {
      int viewX = this.viewX;
      int viewY = this.viewY;
      int viewWidth = this.viewWidth;
      int viewHeight = this.viewHeight;
      FixedMatrix state = this.tmpState;
      this.tmpState.set(this.cameraState);
      if (matrix != null) {
         state.multiply(matrix);
      }
      node.render(this.graphics3D, viewX + (viewWidth >> 1), viewY + (viewHeight >> 1), this.layout, this.effect, state);
   }

   public final void setViewport(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
      // The layout centre stays at 0,0 because render passes the viewport centre as the drawing
      // position.
      this.layout.setCenter(0, 0);
      this.viewX = x;
      this.viewY = y;
      this.viewWidth = width;
      this.viewHeight = height;
   }

   public final void applyCamera(Camera camera, FixedMatrix matrix) {
      this.cameraState.set(matrix);
      // Camera transform with y and z flipped for the view.
      this.cameraState.flipYAndZ();
      float[] params = scratchParams;

      if (params != null) {
         if (params.length < 4) {
            throw new IllegalArgumentException("params.length < 4");
         }

         params[0] = camera.fieldOfView;
         params[1] = camera.aspectRatio;
         params[2] = camera.minimum;
         params[3] = camera.maximum;
      }

      // Converts degrees to units of 4096 per turn, rounded, so a 60 degree view gives 683.
      int fov = (int)((params[0] * 4096.0F / 360.0F) + 0.5F);
      // Clip distances are scaled by 4096 and rounded, with near at least 2 and far at most 32767;
      // for example, 0.1 gives 410 and 10 gives 40960, capped at 32767.
      int near = Math.max(2, (int)((params[2] * 4096.0F) + 0.5F));
      int far = Math.min(32767, (int)((params[3] * 4096.0F) + 0.5F));
      this.layout.setPerspective(near, far, fov);
   }

   /**
    * Flushes pending drawing before releasing, and clears graphics, so bind is needed again before
    * setViewport.
    */
   public final void release() {
      this.graphics3D.flush();
      this.graphics3D.release(this.graphics);
      this.graphics = null;
   }

   public final Graphics3D getGraphics3D() {
      return this.graphics3D;
   }

   public final void flush() {
      this.graphics3D.flush();
   }
}
