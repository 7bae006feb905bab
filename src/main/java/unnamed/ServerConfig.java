package unnamed;

/**
 * Static holder; host stays null and port "8201" until setConfig is called.
 */
public final class ServerConfig {
   private static String host;
   private static String port = "8201";

   public static final void setConfig(String newHost, String newPort) {
      host = newHost;
      port = newPort;
   }

   public static final String getHost() {
      return host;
   }

   public static final String getPort() {
      return port;
   }
}
