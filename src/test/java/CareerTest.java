/*
 * Drives the career menus through the Host and Songs helpers and checks the static GameCanvas
 * state after each step. JUnit runs the methods in name order and they share that state, so each
 * test starts on the screen the previous one left. c_clearedPageOpensTheNextTour sorts before
 * c_earlierTourReplayedReturnsToThatTour and so runs first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career: guitarist, tour intro, level list, a cleared level, the next tour and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
   @Test
   public void a_guitaristTourAndLevelList() throws Exception {
      Songs.toMenu();
      Songs.confirmTo(1);
      Host.press(-4);
      // The preview of guitarist 2 loads once the cursor has rested for a second.
      assertTrue(Host.waitFor(() -> GameCanvas.cursor == 1 && GameCanvas.transitionTimer == -1
            && GameCanvas.loadPercent == 100, 4000));
      Songs.confirmTo(4);
      assertEquals(1, GameCanvas.optionIndex);
      assertEquals(1, GameCanvas.activeSlot);
      Songs.confirmTo(2);
      assertEquals(0, GameCanvas.selectedIndex);
      // Only the first tour is open.
      Host.press(-4);
      assertEquals(0, GameCanvas.maxBranch);
   }

   @Test
   public void b_clearedLevelIsSavedAndUnlocksAnItem() throws Exception {
      // Plays the selected level to its results; the checks that follow expect this to be the
      // first level cleared.
      Songs.clearSelected();
      assertEquals(-1L, Host.canvas.failTime);
      assertEquals(4, GameCanvas.rank);
      assertEquals(100, GameCanvas.records[0]);
      // Level 0 unlocks extra 0: the notice, then the level list on the next level.
      Songs.confirmTo(6);
      assertTrue((GameCanvas.unlockedBits & 1) != 0);
      Songs.confirmTo(2);
      assertEquals(1, GameCanvas.selectedIndex);
   }

   @Test
   public void c_clearedPageOpensTheNextTour() throws Exception {
      // After the stars count up, 79797 marks levels 0..43 cleared: tour 1 is then complete.
      assertTrue(Host.waitFor(() -> GameCanvas.menuState == 1, 10000));
      Songs.type("79797");
      Host.press('*');
      Host.press(-5);
      // The second 77777 clears this song, so its results lead on to the next tour.
      Songs.play();
      Songs.type("77777");
      Host.press('*');
      Songs.toResults();
      Songs.confirmTo(2);
      assertTrue(Host.waitFor(() -> GameCanvas.mode == 1, 10000));
      Songs.confirmTo(4);
      assertEquals(1, GameCanvas.currentBranch);
      Songs.confirmTo(2);
      assertEquals(5, GameCanvas.selectedIndex);
   }

   @Test
   public void c_earlierTourReplayedReturnsToThatTour() throws Exception {
      // Tour 2 is open and its level 9 not yet cleared; the player goes back to tour 1, level 0.
      GameCanvas.records[9] = 0;
      Host.press(-3);
      assertEquals(0, GameCanvas.selectedIndex);
      Songs.clearSelected();
      Songs.confirmTo(2);
      assertEquals(0, GameCanvas.maxBranch);
      assertEquals(0, GameCanvas.selectedIndex);
      assertTrue(Host.waitFor(() -> GameCanvas.menuState == 1, 10000));
      GameCanvas.records[9] = 1;
   }

   @Test
   public void d_lastLevelShowsTheEnding() throws Exception {
      // Starting from level 0, eight presses of one key and four of another reach the last level,
      // index 44, as the assertion checks.
      for (int i = 0; i < 8; i++) {
         Host.press(-4);
      }
      for (int i = 0; i < 4; i++) {
         Host.press(-2);
      }
      assertEquals(44, GameCanvas.selectedIndex);
      Songs.clearSelected();
      assertTrue(GameCanvas.allCleared);
      Songs.confirmTo(6);
      Songs.confirmTo(13);
      // The ending shows the chosen guitarist; its keys show after 3 s.
      assertEquals(1, GameCanvas.optionIndex);
      assertTrue(Host.waitFor(() -> GameCanvas.endingDone == 1, 5000));
      Songs.confirmTo(0);
      // allCleared is reset once the ending is left.
      assertFalse(GameCanvas.allCleared);
   }
}
