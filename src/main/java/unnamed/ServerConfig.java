package unnamed;

/**
 * Static holder; serverUrl stays null and clientId "8201" until setConfig is called.
 */
public final class ServerConfig {
   private static String serverUrl;
   private static String clientId = "8201";

   public static final void setConfig(String url, String id) {
      serverUrl = url;
      clientId = id;
   }

   public static final String getServerUrl() {
      return serverUrl;
   }

   public static final String getClientId() {
      return clientId;
   }
}
