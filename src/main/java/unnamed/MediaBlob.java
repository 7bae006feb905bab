package unnamed;

public final class MediaBlob implements IdentifiedItem {
    public String name;
    public int size;
    public byte[] data;
    public int index;
    public boolean compressed;

    /**
     * The id given to IdentifiedItem is the size field, not index.
     */
    @Override
    public final int getId() {
        return this.size;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
