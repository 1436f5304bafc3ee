// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

/** Keeps a row-major 4x4 matrix; post-multiplies like M3G. */
public class Transform {
   private final float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

   public void postTranslate(float tx, float ty, float tz) {
      for (int row = 0; row < 16; row += 4) {
         m[row + 3] += m[row] * tx + m[row + 1] * ty + m[row + 2] * tz;
      }
   }

   public void postScale(float sx, float sy, float sz) {
      for (int row = 0; row < 16; row += 4) {
         m[row] *= sx;
         m[row + 1] *= sy;
         m[row + 2] *= sz;
      }
   }
}
