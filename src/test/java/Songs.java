/*
 * Holds the key sequences that move the running game between screens for all test classes. Each
 * helper presses keys through Host, then waits on the game's static fields and fails the test by
 * assertion if the expected screen does not appear in time. The helpers build on each other
 * (toMenu on toTitle, toFirstCareerSong and toSong on play and confirmTo), and each assumes the
 * game already stands on the screen its comment names.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

/** Key paths that the tests share: menus, a song, its results, cheat codes, the pause menu. */
class Songs {
   /** Lane keys of key layout 1: '1', '4', '5', '6', '3'. */
   static final int[] LANES = {49, 52, 53, 54, 51};

   /** Starts the MIDlet with sound on and stops on the title screen. */
   static void toTitle() throws InterruptedException {
      Host.start();
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 12, 20000));
      // Left soft answers the sound prompt with sound on.
      Host.press(-6);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 10, 15000));
   }

   /** Starts the MIDlet with sound on and stops on the main menu. */
   static void toMenu() throws InterruptedException {
      toTitle();
      Host.press(-5);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 0, 3000));
   }

   /** From a new start: career, the first guitarist, the tour intro, level 1, until it plays. */
   static void toFirstCareerSong() throws InterruptedException {
      toMenu();
      confirmTo(1);
      confirmTo(4);
      confirmTo(2);
      Host.press(-5);
      play();
   }

   /** Presses fire and waits for the menu mode. */
   static void confirmTo(int mode) throws InterruptedException {
      Host.press(-5);
      // The message names the awaited mode, so a failure shows which step stalled.
      assertTrue("mode " + mode, Host.waitFor(() -> GameCanvas.currentMode == mode, 3000));
   }

   /** Waits for the song load, starts the song with fire and skips any tutorial until play. */
   static void play() throws InterruptedException {
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.loadPosition >= 52, 20000));
      Host.press(-5);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 8, 3000));
      // Up to 30 fire presses step through the tutorial, phase 1, until play begins.
      for (int i = 0; i < 30 && GameCanvas.phase == 1; i++) {
         Host.press(-5);
      }
      assertTrue(Host.waitFor(() -> GameCanvas.phase == 2, 5000));
   }

   /** From the level list: 77777 credits every hit, fire starts the level, '*' ends it, results. */
   static void clearSelected() throws InterruptedException {
      type("77777");
      Host.press(-5);
      play();
      Host.press('*');
      toResults();
   }

   /** Types cheat digits; '*' submits them. */
   static void type(String digits) throws InterruptedException {
      for (int i = 0; i < digits.length(); i++) {
         // A char widens to its code, so '7' is sent as key code 55.
         Host.press(digits.charAt(i));
      }
   }

   /** After the song's end, fire skips the result phases up to the results screen (mode 3). */
   static void toResults() throws InterruptedException {
      // A phase of 4 or above means the song has ended.
      assertTrue(Host.waitFor(() -> GameCanvas.phase >= 4, 20000));
      for (int i = 0; i < 80 && GameCanvas.gameState == 8; i++) {
         Host.press(-5);
      }
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 3, 15000));
   }

   /** Presses the lane keys of the next n notes that reach the fret early or on time. */
   static void hit(int n) throws InterruptedException {
      for (int i = 0, l; i < n; i++) {
         long end = System.currentTimeMillis() + 5000;
         // Polls every 10 ms for a hittable note; the assertion fails the test after 5 s without
         // one.
         while ((l = pending(Host.canvas)) < 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
         }
         Host.press(LANES[l]);
      }
   }

   /**
    * Returns the lowest lane whose note is hittable (hitStates 4) and of kind 1 or 2, or -1 when
    * there is none; when several are ready, lane 0 comes first.
    */
   static int pending(GameCanvas c) {
      for (int l = 0; l < 5; l++) {
         if (c.hitStates[l] == 4 && (c.laneKinds[l] == 1 || c.laneKinds[l] == 2)) {
            return l;
         }
      }
      return -1;
   }

   /** From the title or any menu: quick play, the difficulty, guitarist, song list (mode 7). */
   static void toSongList(int difficulty) throws InterruptedException {
      // On the title screen, key 53 opens the main menu first.
      if (GameCanvas.gameState == 10) {
         Host.press(53);
      }
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6, 10000));
      // Up to four right softs back out to the main menu; then down to row 1, quick play.
      for (int i = 0; i < 4 && GameCanvas.currentMode != 0; i++) {
         Host.press(-7);
      }
      for (int i = 0; i < 8 && GameCanvas.cursor != 1; i++) {
         Host.press(-2);
      }
      confirmTo(8);
      // Three downs are the most needed to reach the requested difficulty row.
      for (int i = 0; i < 3 && GameCanvas.cursor != difficulty; i++) {
         Host.press(-2);
      }
      // The two confirms pass the guitarist screen, mode 1, and reach the song list, mode 7.
      confirmTo(1);
      confirmTo(7);
   }

   /** From the song list: venue, load, start, skip any tutorial, until the song plays. */
   static void toSong() throws InterruptedException {
      confirmTo(9);
      // Left soft on the venue screen starts the load.
      Host.press(-6);
      play();
   }

   /** In a song: opens the pause menu, moves to the row, chooses it and answers yes. */
   static void pauseAndConfirm(int row) throws InterruptedException {
      Host.press(-6);
      assertTrue(Host.waitFor(() -> GameCanvas.phase == 3, 1000));
      // Up to seven downs move pauseCursor to the row; then left soft chooses it.
      for (int i = 0; i < 7 && Host.canvas.pauseCursor != row; i++) {
         Host.press(-2);
      }
      Host.press(-6);
      Host.press(-2); // the question starts on no
      Host.press(-6);
   }

   /** The player of this sound is STARTED and its clock runs: it has a sequencer and the data. */
   static boolean musicPlays(int sound) {
      Player p = GameCanvas.player;
      return p != null && p.getState() == Player.STARTED && GameCanvas.playerSound == sound
         && p.getMediaTime() > 0;
   }
}
