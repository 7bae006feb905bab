/*
 * Holds a byte array together with a numeric id and a name as public fields, exposing them to
 * IdentifiedItem callers through simple accessors.
 */
package unnamed;

public class BinaryPayload implements IdentifiedItem {

    public byte[] data;
    public int id;
    public String name;

    public final void setData(byte[] val) {
        data = val;
    }

    public final void setName(String val) {
        name = val;
    }

    public final byte[] getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public final String getName() {
        return name;
    }
}
