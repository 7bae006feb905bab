package unnamed;

/**
 * Stores media item information
 * 
 */

public final class MediaItem implements IdentifiedItem {
	public byte[] data;

	public String name, type;

	public int size;

	public final byte[] getData() {
		return data;
	}

	/**
	 * The reported id is the size field. No separate id is stored.
	 */
	public final int getId() {
		return size;
	}

	public final String getName() {
		return name;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final void setName(String name) {
		this.name = name;
	}

}
