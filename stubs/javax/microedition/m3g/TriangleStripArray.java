// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class TriangleStripArray {
   /**
    * Checks no arguments.
    */
   public TriangleStripArray(int[] indices, int[] stripLengths) {
   }
}
