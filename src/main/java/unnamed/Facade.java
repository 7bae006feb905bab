package unnamed;

/**
 * Provides entry points to other classes.
 */
public final class Facade {

	private Facade() {}

	/**
	 * Stores the host and port in ServerConfig before the service is created.
	 */
	public static RemoteChatClient openSession(String host,
			String port) {
		ServerConfig.setConfig(host, port);
		return new RemoteChatClient();
	}

	public static long getBytesReceived() {
		return GatewayTransport.getBytesReceived();
	}

	public static long getBytesSent() {
		return GatewayTransport.getBytesSent();
	}

}
