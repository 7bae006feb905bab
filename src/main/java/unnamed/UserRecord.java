package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * Stored as nine encoded values in a fixed order. write and read must keep the same order and
 * types, or decoding misaligns every later field.
 */
public class UserRecord implements Persistable {
   public String msisdn;
   public String countryCode;
   public String fullName;
   public String email;
   public int userId;
   public String userName;
   public String city;
   public boolean shareDetails;
   public String about;

   public UserRecord() {
   }

   public final byte[] write() throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      buf.write(Serializer.serialize(this.msisdn));
      buf.write(Serializer.serialize(this.countryCode));
      buf.write(Serializer.serialize(this.fullName));
      buf.write(Serializer.serialize(this.email));
      // userId and shareDetails are boxed so Serializer can encode them; read unboxes them through
      // matching casts.
      buf.write(Serializer.serialize(new Integer(this.userId)));
      buf.write(Serializer.serialize(this.userName));
      buf.write(Serializer.serialize(this.city));
      buf.write(Serializer.serialize(new Boolean(this.shareDetails)));
      buf.write(Serializer.serialize(this.about));
      return buf.toByteArray();
   }

   public final void read(DataInputStream in) throws Exception {
      this.msisdn = (String)Serializer.deserialize(in);
      this.countryCode = (String)Serializer.deserialize(in);
      this.fullName = (String)Serializer.deserialize(in);
      this.email = (String)Serializer.deserialize(in);
      this.userId = (Integer)Serializer.deserialize(in);
      this.userName = (String)Serializer.deserialize(in);
      this.city = (String)Serializer.deserialize(in);
      this.shareDetails = (Boolean)Serializer.deserialize(in);
      this.about = (String)Serializer.deserialize(in);
   }
}
