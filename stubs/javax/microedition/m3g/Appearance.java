// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class Appearance {
   /**
    * Any index is accepted here; M3G checks it.
    */
   public void setTexture(int index, Texture2D texture) {
   }

   public void setPolygonMode(PolygonMode mode) {
   }

   public void setCompositingMode(CompositingMode mode) {
   }
}
