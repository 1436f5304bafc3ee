/*
 * Plays career level 1 in name order, with each test continuing the same song: one hit, a press on
 * an empty lane, eight hits, star power from a full meter, and then no more input until life runs
 * out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing career level 1: judging, misses, the multiplier, star power, life and a fail. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SongTest {
   @Test
   public void a_hitScoresAndRaisesTheCombo() throws Exception {
      Songs.toFirstCareerSong();
      GameCanvas c = Host.canvas;
      int score = c.score;
      Songs.hit(1);
      assertEquals(1, c.combo);
      assertEquals(1, c.perfectHits + c.greatHits + c.goodHits);
      assertTrue(c.score > score);
   }

   @Test
   public void b_emptyPressIsAMiss() throws Exception {
      GameCanvas c = Host.canvas;
      // Waits until lane 2 holds no note and none is hittable, so the press cannot hit anything.
      assertTrue(Host.waitFor(() -> c.laneKinds[2] == 0 && c.hitStates[2] != 4, 3000));
      int life = GameCanvas.lifeLevel;
      Host.press(Songs.LANES[2]);
      assertEquals(0, c.combo);
      assertEquals(1, GameCanvas.streak);
      assertTrue(GameCanvas.lifeLevel <= life);
   }

   @Test
   public void c_eightHitsRaiseTheMultiplierAndLife() throws Exception {
      GameCanvas c = Host.canvas;
      int life = GameCanvas.lifeLevel;
      // The b test's miss left the combo at 0, so eight hits give exactly 8.
      Songs.hit(8);
      assertEquals(8, c.combo);
      assertEquals(2, c.baseMultiplier);
      assertTrue(GameCanvas.lifeLevel > life);
   }

   @Test
   public void d_fullMeterGivesStarPowerForTenSeconds() throws Exception {
      GameCanvas c = Host.canvas;
      // Hits until powerMeter reaches its top of 6000, for at most 60 notes.
      for (int i = 0; i < 60 && c.powerMeter < 6000; i++) {
         Songs.hit(1);
      }
      assertEquals(6000, c.powerMeter);
      Host.press('0');
      assertTrue(GameCanvas.bonusActive);
      assertEquals(4, c.powerMultiplier);
      long start = System.currentTimeMillis();
      // Keeps hitting while star power lasts, for at most 12 s; an end after more than 9 s accepts
      // the ten seconds with some slack.
      while (GameCanvas.bonusActive && System.currentTimeMillis() - start < 12000) {
         Songs.hit(1);
      }
      assertEquals(1, c.powerMultiplier);
      assertTrue(System.currentTimeMillis() - start > 9000);
   }

   @Test
   public void e_lifeBelowZeroFailsTheSong() throws Exception {
      GameCanvas c = Host.canvas;
      // With no more input, misses drain the life to 0 within 30 s.
      assertTrue(Host.waitFor(() -> c.failTime != -1L, 30000));
      assertEquals(0, GameCanvas.lifeLevel);
      Songs.toResults();
      // Leave instead of retrying.
      Host.press(-4);
      Songs.confirmTo(0);
   }
}
