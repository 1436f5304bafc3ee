// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class VertexBuffer {
   /**
    * Ignores all arguments; nothing is stored.
    */
   public void setPositions(VertexArray positions, float scale, float[] bias) {
   }

   public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
   }
}
