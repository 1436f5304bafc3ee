import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu and what it opens: career progress, unlockables, options, help, about; hide/show. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   /** The first time starts with an empty record store; later, backs out to the main menu. */
   static void toMenu() throws Exception {
      // Only the first test of the class starts the game, through Songs.toMenu with sound on.
      if (Host.canvas == null) {
         Songs.toMenu();
      }
      // Up to three right-soft presses step back from a nested screen; the loop stops as soon as
      // the main menu shows.
      for (int i = 0; i < 3 && GameCanvas.currentMode != 0; i++) {
         Host.press(-7);
      }
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 0, 5000));
   }

   /** Moves the main-menu cursor down to the row and opens it. */
   static void open(int row, int mode) throws Exception {
      // The cursor wraps, so eight down presses cycle through every visible row; a row the cursor
      // never reaches leaves it elsewhere, and confirmTo then fails.
      for (int i = 0; i < 8 && GameCanvas.cursor != row; i++) {
         Host.press(-2);
      }
      Songs.confirmTo(mode);
   }

   /**
    * Like Songs.musicPlays but without requiring the media clock to have moved, so it holds right
    * after a player starts.
    */
   static boolean playing(int sound) {
      Player p = GameCanvas.player;
      return p != null && p.getState() == Player.STARTED && GameCanvas.playerSound == sound;
   }

   @Test
   public void a_mainMenuSkipsTheHiddenRowAndFollowsTheModeTable() throws Exception {
      toMenu();
      assertFalse(GameCanvas.hasExtras); // no save yet: Career shows no percentage
      Host.press(-1);
      assertEquals(7, GameCanvas.cursor); // wraps to Exit
      Host.press(-2);
      Host.press(-2);
      Host.press(-2);
      assertEquals(2, GameCanvas.cursor);
      Host.press(-2);
      assertEquals(4, GameCanvas.cursor); // row 3 is hidden
      Host.press(-1);
      assertEquals(2, GameCanvas.cursor);
      int arrows = GameCanvas.iconOffset;
      assertTrue(Host.waitFor(() -> GameCanvas.iconOffset != arrows, 1500)); // the arrows blink
      Songs.confirmTo(5);
      Host.press(-7);
      assertTrue(Host.waitFor(() -> GameCanvas.currentMode == 0, 3000));
   }

   @Test
   public void b_careerShowsItsPercentageOnceProgressIsSaved() throws Exception {
      toMenu();
      open(0, 1);
      Songs.confirmTo(4);
      Songs.confirmTo(2);
      Host.press(-6); // the tutorial level
      // Same steps as Songs.play, but with key 53 where play uses fire.
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.loadPosition >= 52, 20000));
      Host.press(53);
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 8, 3000));
      for (int i = 0; i < 30 && GameCanvas.phase == 1; i++) {
         Host.press(53);
      }
      assertTrue(Host.waitFor(() -> GameCanvas.phase == 2, 5000));
      for (int i = 0; i < 5; i++) {
         Host.press('7');
      }
      Host.press('*'); // 77777: the song is cleared
      // Up to 80 presses skip the end-of-song phases until the results screen, mode 3, comes up.
      for (int i = 0; i < 80 && GameCanvas.gameState == 8; i++) {
         Host.press(53);
      }
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 3, 15000));
      for (int i = 0; i < 3 && GameCanvas.currentMode == 3; i++) {
         Host.press(-6);
      }
      Songs.confirmTo(2); // from the unlock notice
      assertTrue(Host.waitFor(() -> GameCanvas.menuState == 1, 10000));
      Host.press(-7);
      assertTrue(Host.waitFor(() -> GameCanvas.currentMode == 0, 3000));
      assertTrue(GameCanvas.hasExtras);
      // 100 / 45 is integer division, so the expected percentage is 2.
      assertEquals(100 / 45, GameCanvas.comboPercent);
   }

   @Test
   public void c_unlockablesMoveOverTwentyThreeItems() throws Exception {
      toMenu();
      open(2, 5);
      assertEquals(1, GameCanvas.unlockedBits & 3); // item 1 unlocked by the tutorial, item 2 locked
      // Left from item 0 wraps to item 22, the last of the 23; right then wraps 22 to 0 and moves
      // on to 1.
      Host.press(-3);
      assertEquals(22, GameCanvas.cursor);
      Host.press(-4);
      Host.press(-4);
      assertEquals(1, GameCanvas.cursor);
   }

   @Test
   public void d_optionsSetSoundAndKeysAndResetProgress() throws Exception {
      toMenu();
      open(4, 10);
      // Row 0 toggles sound: this press turns it off and stops the player, and the next turns it
      // on and starts a countdown.
      Host.press(-6);
      assertFalse(GameCanvas.soundEnabled);
      assertFalse(GameCanvas.player != null && GameCanvas.player.getState() == Player.STARTED);
      long on = System.currentTimeMillis();
      Host.press(-6);
      assertTrue(GameCanvas.soundEnabled && GameCanvas.countdown > 0);
      assertTrue(Host.waitFor(() -> GameCanvas.countdown == -1, 3000));
      // The bound is 200 ms below the 1.5 s delay.
      assertTrue(System.currentTimeMillis() - on >= 1300); // the sample is asked for after 1.5 s
      // The requested sound is the first of the six levelTable entries of the selected index.
      assertEquals(GameCanvas.levelTable[GameCanvas.selectedIndex * 6], GameCanvas.pendingSound);
      Host.press(-2);
      Host.press(-6);
      assertEquals(1, GameCanvas.keyLayout);
      Host.press(-6);
      assertEquals(0, GameCanvas.keyLayout);
      Host.press(-2);
      assertEquals(2, GameCanvas.cursor);
      // Row 2 is the reset row; its question starts on no, dialogChoice 0.
      Host.press(-6);
      assertTrue(Host.waitFor(() -> GameCanvas.mode == 2 && GameCanvas.dialogChoice == 0, 1000));
      Host.press(-2); // no -> yes
      Host.press(-6);
      assertTrue(Host.waitFor(() -> GameCanvas.mode == 1, 1000)); // "progress erased"
      RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(333, data.length);
      for (int i = 0; i < data.length; i++) {
         assertEquals("byte " + i, 0, data[i]);
      }
      assertFalse(GameCanvas.hasExtras);
      Host.press(-6);
      assertEquals(5, GameCanvas.mode);
      Host.press(-2);
      Host.press(-2);
      assertEquals(0, GameCanvas.cursor); // the reset row is gone
   }

   @Test
   public void e_helpPagesSkipTheHeadings() throws Exception {
      toMenu();
      open(5, 12);
      Host.press(-4);
      assertEquals(2, GameCanvas.helpPage); // text 99 is a heading
      // Left twice from page 2: first to 0, then a wrap to the last page, 19; right from 19 wraps
      // back to 0.
      Host.press(-3);
      Host.press(-3);
      assertEquals(19, GameCanvas.helpPage);
      Host.press(-4);
      assertEquals(0, GameCanvas.helpPage);
   }

   @Test
   public void f_aboutPagesEndOnTheSongCredits() throws Exception {
      toMenu();
      open(6, 11);
      // getDeclaredMethod with setAccessible makes it callable whatever its access; message 120
      // must insert the MIDlet-Version property that midlet.mf supplies.
      Method format = GameCanvas.class.getDeclaredMethod("formatMessage", new Class[] {int.class});
      format.setAccessible(true);
      assertEquals("Version " + GloftGILG.instance.getAppProperty("MIDlet-Version"), format.invoke(null, new Object[] {new Integer(120)}));
      int last = -1;
      // Presses down until the cursor stops moving, at most 15 times, and keeps the last page
      // reached.
      for (int i = 0; i < 15 && GameCanvas.cursor != last; i++) {
         last = GameCanvas.cursor;
         Host.press(-2);
      }
      assertEquals(last, GameCanvas.cursor); // the down key stops on the last page
      assertTrue(last >= 142); // past texts 119..260: the song panels
      Host.press(-1);
      assertTrue(GameCanvas.cursor < last);
   }

   @Test
   public void g_pauseAndStartComeBackAndRestartTheMusic() throws Exception {
      toMenu();
      Host.press(-2);
      Player before = GameCanvas.player;
      MIDletBridge.getMIDletAccess(GloftGILG.instance).pauseApp(); // as MicroEmulator on minimise
      assertTrue(GameCanvas.paused);
      assertFalse(before != null && before.getState() == Player.STARTED);
      // frameCounter staying the same over 300 ms shows that the game loop stops while paused.
      int frame = GameCanvas.frameCounter;
      Thread.sleep(300);
      assertEquals(frame, GameCanvas.frameCounter);
      MIDletBridge.getMIDletAccess(GloftGILG.instance).startApp();
      // After startApp a new Player must come up playing the menu music, the sound of the selected
      // levelTable entry.
      assertTrue(Host.waitFor(() -> GameCanvas.player != before && playing(GameCanvas.levelTable[GameCanvas.selectedIndex * 6]), 3000));
      assertNotSame(before, GameCanvas.player);
      // One down press before the pause and one after reach row 2, so the cursor position survived
      // the pause.
      Host.press(-2);
      assertEquals(2, GameCanvas.cursor); // the menu runs again where it was
   }
}
