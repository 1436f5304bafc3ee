/*
 * Exercises each row of the pause menu during quick-play songs, in name order on one running game:
 * resume, hiding the app, help and options, restart, and the three rows that save before leaving.
 * saves reads the record store's version, which MIDP raises on every change, so a larger value
 * after a row proves the row saved. songPlays counts a song as running only in phase 2 with its
 * music player live.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-song pause menu, in one quick-play song after another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
   static boolean songPlays() {
      return GameCanvas.phase == 2 && Songs.musicPlays(Host.canvas.trackIndex);
   }

   static int saves() throws Exception {
      RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
      int version = store.getVersion();
      store.closeRecordStore();
      return version;
   }

   @Test
   public void a_leftSoftStopsTheMusicAndResumeGoesOnWhereItWas() throws Exception {
      Songs.toTitle();
      Songs.toSongList(0);
      Songs.toSong();
      assertTrue(Host.waitFor(PauseMenuTest::songPlays, 3000));
      // Left soft pauses: phase 3 with the player halted, its media time kept for the check after
      // resuming.
      Host.press(-6);
      Player player = GameCanvas.player;
      assertEquals(3, GameCanvas.phase);
      assertFalse(player.getState() == Player.STARTED);
      long at = player.getMediaTime();
      Host.press(-2);
      Host.press(-2);
      assertEquals(2, Host.canvas.pauseCursor);
      Host.press(-1);
      Host.press(-1);
      assertEquals(0, Host.canvas.pauseCursor);
      Host.press(-6); // resume
      assertTrue(Host.waitFor(PauseMenuTest::songPlays, 2000));
      assertSame(player, GameCanvas.player);
      // The same Player resumes from where it stopped, rather than a new one starting from the
      // beginning.
      assertTrue(player.getMediaTime() >= at);
   }

   @Test
   public void b_hidingTheAppOpensTheMenu() throws Exception {
      Display display = Display.getDisplay(GloftGILG.instance);
      // Showing another Displayable hides the canvas, which pauses the game; putting the canvas
      // back leaves the pause menu open with the music still stopped.
      display.setCurrent(new Form(""));
      assertTrue(Host.waitFor(() -> GameCanvas.paused, 2000));
      display.setCurrent(Host.canvas);
      assertTrue(Host.waitFor(() -> GameCanvas.phase == 3 && !GameCanvas.paused, 2000));
      assertFalse(Songs.musicPlays(Host.canvas.trackIndex));
      Host.press(-7); // right soft resumes too
      assertTrue(Host.waitFor(PauseMenuTest::songPlays, 2000));
   }

   @Test
   public void c_helpAndOptionsOpenAndComeBack() throws Exception {
      // Opens the pause menu and chooses row 1, the help pages.
      Host.press(-6);
      Host.press(-2);
      Host.press(-6);
      assertEquals(1, GameCanvas.pausePage); // help pages
      Host.press(-4);
      assertTrue(GameCanvas.helpPage > 0);
      Host.press(-7);
      assertEquals(0, GameCanvas.pausePage);
      // Row 2 opens options; its sound and key-layout rows each toggle on every press, and each is
      // pressed twice so the settings end as they began.
      Host.press(-2);
      Host.press(-6);
      assertEquals(5, GameCanvas.pausePage); // options
      Host.press(-6);
      assertFalse(GameCanvas.soundEnabled);
      Host.press(-6);
      assertTrue(GameCanvas.soundEnabled);
      int layout = GameCanvas.keyLayout;
      Host.press(-2);
      Host.press(-6);
      assertEquals(1 - layout, GameCanvas.keyLayout);
      Host.press(-6);
      Host.press(-7);
      assertEquals(layout, GameCanvas.keyLayout);
      assertEquals(0, GameCanvas.pausePage);
      // Leaving options keeps the song paused; the last right soft resumes it for the next test.
      assertEquals(3, GameCanvas.phase);
      Host.press(-7);
   }

   @Test
   public void d_restartStartsTheSongOver() throws Exception {
      Songs.pauseAndConfirm(3);
      assertTrue(Host.waitFor(() -> GameCanvas.phase == 1, 1000));
      assertTrue(Host.waitFor(PauseMenuTest::songPlays, 5000));
      // A media time under one second (1,000,000 µs) shows the music restarted from the beginning.
      assertTrue(GameCanvas.player.getMediaTime() < 1000000L);
   }

   @Test
   public void e_quitSavesAndOpensTheSongList() throws Exception {
      // The version is read before choosing the row, so the comparison sees only that row's write.
      int saves = saves();
      Songs.pauseAndConfirm(4);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 7, 15000));
      assertTrue(saves() > saves);
   }

   @Test
   public void f_mainMenuSavesAndOpensIt() throws Exception {
      Songs.toSong();
      int saves = saves();
      Songs.pauseAndConfirm(5);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 0, 15000));
      assertTrue(saves() > saves);
   }

   @Test
   public void g_exitSavesAndEndsTheGame() throws Exception {
      // The f test ended on the main menu, so a new song is set up first.
      Songs.toSongList(0);
      Songs.toSong();
      int saves = saves();
      Songs.pauseAndConfirm(6);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == -1, 3000));
      assertTrue(saves() > saves);
   }
}
