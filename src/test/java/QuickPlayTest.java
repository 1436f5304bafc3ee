/*
 * Walks through quick play in name order on one running game: a makes the choices and loads song
 * 1, b fails it and retries, c clears it and checks the best score, and d starts a hard song to
 * check a lone lane-0 hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick play: difficulty, guitarist, song, venue, song load, fail and retry, best score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickPlayTest {
   @Test
   public void a_choicesLeadToTheSongLoad() throws Exception {
      Songs.toMenu();
      Host.press(-2);
      // Row 1 of the main menu opens the difficulty list, mode 8; one press down selects
      // difficulty 1.
      Songs.confirmTo(8);
      Host.press(-2);
      Songs.confirmTo(1);
      assertEquals(1, Host.canvas.difficulty);
      assertFalse(GameCanvas.canContinue);
      // Right moves to guitarist 1 before confirming.
      Host.press(-4);
      Songs.confirmTo(7);
      assertEquals(1, Host.canvas.selectedCharacter);
      Host.press(-2);
      // The song previews once the cursor has rested for a second.
      assertTrue(Host.waitFor(() -> GameCanvas.transitionTimer == -1, 3000));
      Songs.confirmTo(9);
      assertEquals(1, Host.canvas.trackIndex);
      // Down picks venue 1, which the load then reports as freePlayTheme.
      Host.press(-2);
      Host.press(-5);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 7, 5000));
      assertEquals(1, Host.canvas.freePlayTheme);
      // The loading tip and the song name.
      assertNotNull(Host.canvas.tipText);
      assertNotNull(Host.canvas.songNameText);
   }

   @Test
   public void b_failedSongOffersRetry() throws Exception {
      Songs.play();
      // 77997 then '*' makes the song fail, which sets failTime.
      Songs.type("77997");
      Host.press('*');
      assertTrue(Host.waitFor(() -> Host.canvas.failTime != -1L, 15000));
      Songs.toResults();
      // On a failed song the results cursor starts at 0, and fire there reloads the same track.
      assertEquals(0, GameCanvas.cursor);
      Host.press(-5);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.loadPosition >= 0, 10000));
      assertEquals(1, Host.canvas.trackIndex);
   }

   @Test
   public void c_finishedSongSavesItsBestScore() throws Exception {
      Songs.play();
      Songs.hit(3);
      int score = Host.canvas.score;
      assertTrue(score > 0);
      Songs.type("77777");
      Host.press('*');
      Songs.toResults();
      // The first confirm banks the score if it is still counting; then the main menu.
      for (int i = 0; i < 3 && GameCanvas.currentMode == 3; i++) {
         Host.press(-5);
      }
      assertEquals(0, GameCanvas.currentMode);
      assertEquals(score, GameCanvas.bonusScore);
      // Index 90 + 8 * 1 + 1 is 99; difficulty and track are both 1 in this run.
      assertEquals(score, GameCanvas.records[90 + 8 * 1 + 1]);
   }

   @Test
   public void d_hardLaneZeroNoteHitAloneIsNoMiss() throws Exception {
      Songs.toSongList(2);
      Songs.toSong();
      GameCanvas c = Host.canvas;
      assertEquals(2, c.difficulty);
      // Waits for a note in lane 0 to become hittable, then holds its key until hitStates[0]
      // reaches 5.
      assertTrue(Host.waitFor(() -> c.hitStates[0] == 4 && c.laneKinds[0] != 0, 10000));
      c.keyPressed(Songs.LANES[0]);
      assertTrue(Host.waitFor(() -> c.hitStates[0] == 5, 1000));
      c.keyReleased(Songs.LANES[0]);
      int combo = c.combo;
      int misses = c.missCount;
      // The note passes; no other lane opened with it, so nothing is missed.
      assertTrue(Host.waitFor(() -> c.hitStates[0] == 0, 1000));
      // The short sleep gives the game loop a moment to count any miss after the note leaves.
      Thread.sleep(30);
      assertEquals(misses, c.missCount);
      assertEquals(combo, c.combo);
   }
}
