/*
 * Saves progress through a real song and the unlock notice, then reruns the start sequence to see
 * it loaded back. The a test keeps the score and bank in static fields for the b test, so the two
 * must run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress: a played song writes the record, and the start sequence (state 1) reads it back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
   static int bank;
   static int score;

   @Test
   public void a_songWritesTheRecord() throws Exception {
      Songs.toFirstCareerSong();
      Songs.hit(2);
      Songs.type("77777");
      Host.press('*');
      Songs.toResults();
      score = Host.canvas.score;
      for (int i = 0; i < 3 && GameCanvas.currentMode == 3; i++) {
         Host.press(-5);
      }
      // The unlock notice; 79797 there marks levels 0..43 cleared, saved by the next confirm.
      assertEquals(6, GameCanvas.currentMode);
      Songs.type("79797");
      Host.press('*');
      Songs.confirmTo(2);
      bank = GameCanvas.bonusScore;
      assertTrue(bank > 0);
      RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(333, data.length);
      // Level 0 cleared with its score; the cheat set levels 1..43 to 1.
      assertTrue(data[12] > 0);
      assertEquals(1, data[12 + 43]);
      // Bytes 57 and 58 hold the score, low byte first: a score of 300 is stored as 44 and 1, and
      // 44 | 1 << 8 gives 300.
      assertEquals(score, data[12 + 45] & 0xFF | (data[12 + 46] & 0xFF) << 8);
      // The bank is four bytes from byte 3, low byte first; the top byte is not masked, so its
      // sign carries into the int.
      assertEquals(bank, data[3] & 0xFF | (data[4] & 0xFF) << 8 | (data[5] & 0xFF) << 16 | data[6] << 24);
      assertEquals(1, data[7] & 1);
   }

   @Test
   public void b_newStartLoadsIt() throws Exception {
      // A new start runs state 1 (initProgress, loadProgress); clear what it must fill.
      GameCanvas.bonusScore = 0;
      GameCanvas.unlockedBits = 0;
      GameCanvas.gameState = 1;
      // The load has finished once the sound prompt, state 12, shows.
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 12, 3000));
      assertEquals(1, GameCanvas.records[43]);
      assertEquals(score, GameCanvas.records[45]);
      assertEquals(bank, GameCanvas.bonusScore);
      assertEquals(1, GameCanvas.unlockedBits & 1);
      // The last tour is open.
      assertEquals(8, GameCanvas.currentBranch);
      assertEquals(97, GameCanvas.comboPercent);
   }
}
