/*
 * Checks the start-up of the running game: the first splash passes, keys get from the sound prompt
 * to the main menu, the text pack matches the written texts, and a sprite sheet builds an image
 * from a hand-made blob.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest {
   @Test
   public void leavesTheFirstSplash() throws Exception {
      Host.start();
      // frameCounter > 0: the game thread has run and set state 13 before this check.
      assertTrue(Host.waitFor(() -> GameCanvas.frameCounter > 0 && GameCanvas.gameState != 13, 10000));
   }

   @Test
   public void keysReachTheMainMenu() throws Exception {
      Host.start();
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 12, 15000));
      Host.press(-6); // sound prompt: left soft
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 10, 15000));
      Host.press(53); // title: any key
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.currentMode == 0, 5000));
   }

   @Test
   public void textPackGivesBackEachWrittenLine() throws Exception {
      Host.start();
      // State 1 loads /str, then the sound prompt (12) shows.
      assertTrue(Host.waitFor(() -> GameCanvas.gameState == 12 || GameCanvas.gameState >= 5, 15000));
      // getText is reached by reflection with setAccessible, whatever its access.
      Method getText = GameCanvas.class.getDeclaredMethod("getText", new Class[] {int.class});
      getText.setAccessible(true);
      // Line n of src/gen/texts.txt, read as UTF-8, must equal getText(n) for every line.
      BufferedReader lines = new BufferedReader(new InputStreamReader(new FileInputStream("src/gen/texts.txt"), "UTF-8"));
      String line;
      int id = 0;
      for (; (line = lines.readLine()) != null; id++) {
         assertEquals("text " + id, line, getText.invoke(null, new Object[] {new Integer(id)}));
      }
      // The loop ends with id equal to the line count, which must be 460.
      assertEquals(460, id);
   }

   @Test
   public void aFrameOf200By200PixelsBuildsItsImage() throws Exception {
      Host.start();
      // A sheet of one 200x200 piece in one frame: no tiles, one ARGB8888 palette of one colour,
      // then the 40000 pixels, one byte each (format 22018).
      ByteArrayOutputStream blob = new ByteArrayOutputStream();
      blob.write(new byte[] {0, 0, 0, 0, 1, 0, (byte) 200, (byte) 200, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0,
         0, 0, 0, 1, (byte) 0x88, (byte) 0x88, 1, 1, -1, -1, -1, -1, 0x02, 0x56, 0x40, (byte) 0x9C});
      blob.write(new byte[40000]);
      // load reads the blob from offset 0, buildImages then makes the images, and images[0][0] is
      // the image of the only frame.
      SpriteSheet sheet = new SpriteSheet();
      sheet.load(blob.toByteArray(), 0);
      sheet.buildImages(0, 0, -1, -1);
      assertEquals(200, sheet.images[0][0].getHeight());
   }
}
