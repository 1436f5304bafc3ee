// Stand-in for the M3G (JSR 184) API so the game builds and runs; no renderer.
package javax.microedition.m3g;

public class Graphics3D {
   private static final Graphics3D INSTANCE = new Graphics3D();

   public static Graphics3D getInstance() {
      return INSTANCE;
   }

   /**
    * Accepts any target, including null, which M3G rejects.
    */
   public void bindTarget(Object target) {
   }

   public void releaseTarget() {
   }

   public void setViewport(int x, int y, int width, int height) {
   }

   public void setCamera(Camera camera, Transform transform) {
   }

   /** Draws nothing. */
   public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) {
   }
}
