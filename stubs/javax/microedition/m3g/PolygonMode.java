// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class PolygonMode {
   public static final int SHADE_FLAT = 164;

   public void setTwoSidedLightingEnable(boolean enable) {
   }

   public void setPerspectiveCorrectionEnable(boolean enable) {
   }

   /**
    * Any mode is accepted; M3G rejects invalid ones.
    */
   public void setShading(int mode) {
   }
}
