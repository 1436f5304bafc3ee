/*
 * Lifecycle shell for the game: the first startApp publishes the MIDlet and builds the canvas,
 * later starts resume it, pauseApp routes to the canvas's hide handling, and destroyApp releases
 * the canvas before reporting the end.
 */
import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the GameCanvas on the first start and shows it again after a pause. */
public class GloftGILG extends MIDlet {
   /**
    * Static, so the canvas can reach the MIDlet while its own constructor is running.
    */
   public static GloftGILG instance;
   GameCanvas canvas;

   protected void startApp() {
      if (canvas == null) {
         // The canvas constructor makes itself current through instance, so it is set first.
         instance = this;
         canvas = new GameCanvas();
      } else if (canvas.isShown()) {
         // A host that paused without hiding the canvas (MicroEmulator on a minimised window)
         // sends no showNotify, and setCurrent on the current canvas queues a hideNotify after
         // its showNotify, so the show is sent here.
         canvas.showNotify();
      } else {
         canvas.restoreDisplay();
      }
   }

   protected void pauseApp() {
      // Pauses as a hide does (sets paused, stops the music), so the show that follows resumes
      // and restarts the music.
      canvas.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      canvas.release();
      notifyDestroyed();
   }
}
