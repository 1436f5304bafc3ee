/*
 * Walks from a fresh start to the main menu with sound off, sets the second key layout in options,
 * then exits from the last main-menu row. The first exit prompt is refused and must leave the menu
 * running; the second is accepted. Accepting must unload the MIDlet, set gameState to -1 and have
 * written the chosen layout into byte 11 of record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: the yes/no prompt, then the save and destroyApp. */
public class ExitTest {
   @Test
   public void yesSavesTheKeyLayoutAndEndsTheMidlet() throws Exception {
      Host.start();
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 12, 20000));
      Host.press(-7); // sound off
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 10, 15000));
      Host.press(53);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 0, 5000));
      MenuTest.open(4, 10); // options: key layout 2
      Host.press(-2);
      Host.press(-6);
      assertEquals(1, GameCanvas.keyLayout);
      Host.press(-7);
      assertTrue(Host.waitFor(() -> GameCanvas.currentMode == 0, 3000));
      // Up from row 0 wraps to row 7, the Exit row.
      Host.press(-1);
      assertEquals(7, GameCanvas.cursor);
      Host.press(-6);
      assertTrue(Host.waitFor(() -> GameCanvas.mode == 2, 1000));
      Host.press(-6); // no: the menu goes on
      assertEquals(4, GameCanvas.mode);
      assertEquals(6, GameCanvas.gameState);
      Host.press(-6);
      assertTrue(Host.waitFor(() -> GameCanvas.mode == 2 && GameCanvas.dialogChoice == 0, 1000));
      // The prompt starts on no (dialogChoice 0); one press down moves it to yes.
      Host.press(-2);
      Host.press(-6); // yes
      assertTrue(Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftGILG.instance, 3000));
      assertEquals(-1, GameCanvas.gameState);
      RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(1, data[11]);
   }
}
