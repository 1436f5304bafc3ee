/*
 * Checks the music across one play-through in method-name order: title music, the song list's
 * preview, the song itself started at time 0 with volume 60, the lead channels muted by a miss,
 * and silence after the song ends. Each test continues from where the previous one left the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music: MicroEmulator's MIDI player must reach STARTED with the right sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
   @Test
   public void a_titleMusicPlays() throws Exception {
      Songs.toTitle();
      assertTrue(Host.waitFor(() -> Songs.musicPlays(2), 3000));
   }

   @Test
   public void b_songListPreviewsTheSong() throws Exception {
      Songs.toSongList(0);
      assertTrue(Host.waitFor(() -> Songs.musicPlays(GameCanvas.cursor), 3000));
   }

   @Test
   public void c_songPlaysFromItsStartAtFullVolume() throws Exception {
      Songs.toSong();
      assertTrue(Host.waitFor(() -> Songs.musicPlays(Host.canvas.trackIndex), 2000));
      // Started at song time 0: the player's clock runs with the song's.
      Thread.sleep(600);
      // getMediaTime is in microseconds, so dividing by 1000 compares it with elapsedMs in
      // milliseconds.
      assertTrue(Math.abs(GameCanvas.player.getMediaTime() / 1000 - GameCanvas.elapsedMs) < 500);
      assertEquals(60, GameCanvas.currentVolume);
   }

   @Test
   public void d_missMutesTheLeadChannels() throws Exception {
      assertTrue(GameCanvas.audioEnabled);
      Host.press(50); // an empty lane, or the first notes pass unplayed
      assertTrue(Host.waitFor(() -> !GameCanvas.audioEnabled, 3000));
   }

   @Test
   public void e_songEndStopsTheMusic() throws Exception {
      // 77777 then '*' ends the song, so its result phases start without waiting.
      Songs.type("77777*");
      Songs.toResults();
      assertFalse(Songs.musicPlays(Host.canvas.trackIndex));
   }
}
