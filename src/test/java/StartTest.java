import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void leavesTheFirstSplash() throws Exception {
      Host.start();
      // frameCounter > 0: the game thread has run and set state 13 before this check.
      assertTrue(Host.waitFor(() -> GameCanvas.frameCounter > 0 && GameCanvas.gameState != 13, 10000));
   }
}
