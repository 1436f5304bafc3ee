// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class Texture2D {
   public static final int FUNC_REPLACE = 228;

   /**
    * Accepts null or any image size.
    */
   public Texture2D(Image2D image) {
   }

   public void setBlending(int func) {
   }
}
