package unnamed;

/**
 * Item with a read-only id and a mutable name and byte payload.
 */
public interface IdentifiedItem {
    public int     getId();
    public String  getName();
    public void    setName(String name);
    public byte[]  getData();
    public void    setData(byte[] data);
}
