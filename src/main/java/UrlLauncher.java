/** A URL that the game loop hands to platformRequest once, then the game ends. */
public class UrlLauncher {
   /**
    * One static slot: a second assignment replaces the first URL.
    */
   public static String pendingUrl;
}
