/*
 * Runs the game inside the test JVM and drives it as a user would. start launches it once and
 * keeps its canvas, press feeds key events straight to that canvas, and waitFor polls the game's
 * static fields from the test thread while the game runs its own loop.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts GloftGILG once in MicroEmulator's headless mode in this JVM and presses its keys. */
public class Host {
   static GameCanvas canvas;

   static void start() {
      if (canvas == null) {
         // Headless.main runs startApp and returns; midlet.mf serves getAppProperty. The record
         // store lives in memory, so each test class starts with no saved progress.
         Headless.main(new String[] {"--propertiesjad", "midlet.mf", "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--rms", "memory", "GloftGILG"});
         canvas = GloftGILG.instance.canvas;
      }
   }

   /** Presses and releases a key, each held for about two 90 ms frames. */
   static void press(int keyCode) throws InterruptedException {
      canvas.keyPressed(keyCode);
      // 200 ms spans more than two 90 ms frames, so the key is down over whole frames before it is
      // released.
      Thread.sleep(200);
      canvas.keyReleased(keyCode);
      Thread.sleep(200);
   }

   /** Polls until the condition holds or ms pass, and returns the condition. */
   static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      // The condition is checked once more after the deadline, so one that became true during the
      // last sleep still counts.
      return condition.getAsBoolean();
   }
}
