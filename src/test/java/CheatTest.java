/*
 * Each test types a digit code ending in '*' through Songs.type and checks the GameCanvas field or
 * state it changes. The tests run in name order on shared state: no-fail is turned on in a_ and
 * off again in c_, and d_ retries the song that c_ failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat codes, digits then '*', in quick-play songs and the menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
   @Test
   public void a_99779TurnsNoFailOn() throws Exception {
      Songs.toTitle();
      Songs.toSongList(0);
      Songs.type("99779*");
      assertTrue(Host.canvas.ignoreMisses);
      Songs.toSong();
      // Unplayed notes pass from about 1.5 s on; without the code the song fails near 7 s.
      assertTrue(Host.waitFor(() -> GameCanvas.elapsedMs > 8000, 10000));
      assertEquals(0, GameCanvas.streak);
      assertEquals(-1L, Host.canvas.failTime);
   }

   @Test
   public void b_77777ClearsTheSong() throws Exception {
      Songs.type("77777*");
      Songs.toResults();
      assertEquals(-1L, Host.canvas.failTime);
      assertEquals(GameCanvas.noteCount, GameCanvas.notesHit); // every note hit
   }

   @Test
   public void c_77997FailsTheSong() throws Exception {
      // At most three presses while the results mode lasts, so a mode that never changes ends the
      // loop instead of hanging it.
      for (int i = 0; i < 3 && GameCanvas.currentMode == 3; i++) {
         Host.press(-6); // results: bank the score, then the main menu
      }
      Songs.toSongList(0);
      Songs.type("99999*"); // no-fail off again
      assertFalse(Host.canvas.ignoreMisses);
      Songs.toSong();
      Songs.type("77997*");
      assertTrue(GameCanvas.lifeLevel <= 0); // the life meter drops to the bottom at once
      Songs.toResults();
   }

   @Test
   public void d_99999LetsMissesCountAgain() throws Exception {
      Host.press(-6); // retry
      Songs.play();
      assertTrue(Host.waitFor(() -> GameCanvas.streak > 0, 8000));
   }

   @Test
   public void e_79797OpensEveryPage() throws Exception {
      Songs.pauseAndConfirm(5); // to the main menu
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 0, 15000));
      Songs.type("79797*");
      assertTrue(Host.canvas.allUnlocked);
      assertEquals(1, GameCanvas.records[43]);
      // Presses stop once the cursor reaches 0, after eight at most.
      for (int i = 0; i < 8 && GameCanvas.cursor != 0; i++) {
         Host.press(-1);
      }
      Songs.confirmTo(1);
      Songs.confirmTo(4);
      Songs.confirmTo(2);
      for (int i = 0; i < 8; i++) {
         Host.press(-4);
      }
      assertEquals(8, GameCanvas.maxBranch); // the last of the nine pages
   }
}
