import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the GameCanvas on the first start and shows it again after a pause. */
public class GloftGILG extends MIDlet {
   public static GloftGILG instance;
   GameCanvas canvas;

   protected void startApp() {
      if (canvas == null) {
         // The canvas constructor makes itself current through instance, so it is set first.
         instance = this;
         canvas = new GameCanvas();
      } else {
         canvas.restoreDisplay();
      }
   }

   protected void pauseApp() {
      GameCanvas.pause();
   }

   protected void destroyApp(boolean unconditional) {
      canvas.release();
      notifyDestroyed();
   }
}
