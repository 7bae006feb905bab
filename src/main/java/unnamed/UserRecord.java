package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * Stored as nine encoded values in a fixed order. write and read must keep the same order and
 * types, or decoding misaligns every later field.
 */
public class UserRecord implements Persistable {
   public String location;
   public String displayName;
   public String status;
   public String email;
   public int level;
   public String homepage;
   public String city;
   public boolean verified;
   public String about;

   public UserRecord() {
   }

   public final byte[] write() throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      buf.write(Serializer.serialize(this.location));
      buf.write(Serializer.serialize(this.displayName));
      buf.write(Serializer.serialize(this.status));
      buf.write(Serializer.serialize(this.email));
      // level and verified are boxed so Serializer can encode them; read unboxes them through
      // matching casts.
      buf.write(Serializer.serialize(new Integer(this.level)));
      buf.write(Serializer.serialize(this.homepage));
      buf.write(Serializer.serialize(this.city));
      buf.write(Serializer.serialize(new Boolean(this.verified)));
      buf.write(Serializer.serialize(this.about));
      return buf.toByteArray();
   }

   public final void read(DataInputStream in) throws Exception {
      this.location = (String)Serializer.deserialize(in);
      this.displayName = (String)Serializer.deserialize(in);
      this.status = (String)Serializer.deserialize(in);
      this.email = (String)Serializer.deserialize(in);
      this.level = (Integer)Serializer.deserialize(in);
      this.homepage = (String)Serializer.deserialize(in);
      this.city = (String)Serializer.deserialize(in);
      this.verified = (Boolean)Serializer.deserialize(in);
      this.about = (String)Serializer.deserialize(in);
   }
}
