/*
 * Timer callback that drives the game loop. Once the screen is inactive it destroys the app.
 * Otherwise it advances the screen by the real milliseconds elapsed and requests a repaint,
 * skipping ticks while a paint is pending or the game is paused.
 */
package unnamed;

import java.util.TimerTask;

final class FrameTimerTask extends TimerTask {
   private long lastTime;
   private final GameScreen owner;

   FrameTimerTask(GameScreen owner) {
      this.owner = owner;
      this.lastTime = System.currentTimeMillis();
   }

   public final void run() {
      if (!GameScreen.isActive(this.owner)) {
         GameScreen.getApp(this.owner).destroyApp(true);
      } else if (!GameScreen.paused && !GameScreen.isPainting()) {
         // The painting flag is set before the update, so later ticks skip until it is cleared.
         GameScreen.markPainting(true);
         long currentTime = System.currentTimeMillis();
         int deltaTime = (int)(currentTime - this.lastTime);
         this.owner.updateFrame(deltaTime);
         this.lastTime = currentTime;
         this.owner.repaint();
      } else if (GameScreen.paused) {
         // Paused time is not played: the first frame after a resume counts from the resume.
         this.lastTime = System.currentTimeMillis();
      }
   }
}
