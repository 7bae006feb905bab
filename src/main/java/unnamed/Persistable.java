/*
 * Objects that load their state from a DataInputStream and serialize it to bytes.
 */
package unnamed;

import java.io.DataInputStream;

public interface Persistable {
   void read(DataInputStream input) throws Exception;

   byte[] write() throws Exception;
}
