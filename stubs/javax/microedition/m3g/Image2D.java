// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class Image2D {
   /**
    * Ignores format and image.
    */
   public Image2D(int format, Object image) {
   }
}
