/** One record of the animated venue background, kept from its scratch buffer. */
public class Layer {
   /**
    * A private copy, so later writes to the caller's scratch buffer leave this record unchanged.
    */
   private short[] values;
   private boolean running;

   public Layer(short[] source) {
      values = new short[source.length];
      System.arraycopy(source, 0, values, 0, source.length);
   }

   public void start() {
      running = true;
   }

   public void stop() {
      running = false;
   }
}
