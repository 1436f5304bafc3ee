/*
 * Destroys the MIDlet while the first logo, state 13, is up and checks that MicroEmulator no
 * longer holds it as the current MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Closing the game while its first logo shows, before any progress is read. */
public class SplashExitTest {
   @Test
   public void destroyDuringTheLogoEndsTheMidlet() throws Exception {
      Host.start();
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 13, 3000));
      GloftGILG.instance.destroyApp(true);
      assertTrue(Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftGILG.instance, 3000));
   }
}
