// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class VertexArray {
   public VertexArray(int numVertices, int numComponents, int componentSize) {
   }

   /**
    * Discards values, unlike M3G.
    */
   public void set(int firstVertex, int numVertices, byte[] values) {
   }
}
