/*
 * Holds a named binary payload with an id, a recorded length and a compressed flag; getId meets
 * IdentifiedItem, and setData and getData store and return the array reference as is.
 */
package unnamed;

public final class MediaBlob implements IdentifiedItem {
    public String name;
    public int id;
    public byte[] data;
    public int length;
    public boolean compressed;

    @Override
    public final int getId() {
        return this.id;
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
