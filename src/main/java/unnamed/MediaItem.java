package unnamed;

/**
 * Stores media item information
 * 
 */

public final class MediaItem implements IdentifiedItem {
	public byte[] data;

	public String name, type;

	public int id;

	public final byte[] getData() {
		return data;
	}

	public final int getId() {
		return id;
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
