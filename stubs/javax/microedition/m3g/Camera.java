// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class Camera {
   /**
    * This stub does no parameter checks.
    */
   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
   }
}
