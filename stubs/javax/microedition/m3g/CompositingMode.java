// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

/**
 * These settings are not kept.
 */
public class CompositingMode {
   public void setAlphaWriteEnable(boolean enable) {
   }

   public void setDepthWriteEnable(boolean enable) {
   }

   public void setDepthTestEnable(boolean enable) {
   }
}
