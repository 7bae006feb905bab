package unnamed;

/**
 * Provides entry points to other classes.
 */
public final class Facade {

	private Facade() {}

	/**
	 * Stores the address and account in ServerConfig before the service is created.
	 */
	public static RemoteChatClient openSession(String serviceAddress,
			String accountId) {
		ServerConfig.setConfig(serviceAddress, accountId);
		return new RemoteChatClient();
	}

	public static long getTimeMillis() {
		return TimeSource.getTimeMillis();
	}

	public static long getUptimeMillis() {
		return TimeSource.getUptimeMillis();
	}

}
