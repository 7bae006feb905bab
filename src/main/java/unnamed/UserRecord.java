package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * Stored as nine encoded values in a fixed order. write2 and read must keep the same order and
 * types, or decoding misaligns every later field.
 */
public class UserRecord implements Persistable {
   public String idNumber;
   public String nickname;
   public String firstName;
   public String lastName;
   public int age;
   public String country;
   public String city;
   public boolean verified;
   public String about;

   public UserRecord() {
   }

   public final byte[] write2() throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      buf.write(Serializer.encode(this.idNumber));
      buf.write(Serializer.encode(this.nickname));
      buf.write(Serializer.encode(this.firstName));
      buf.write(Serializer.encode(this.lastName));
      // age and verified are boxed so Serializer can encode them; read unboxes them through
      // matching casts.
      buf.write(Serializer.encode(new Integer(this.age)));
      buf.write(Serializer.encode(this.country));
      buf.write(Serializer.encode(this.city));
      buf.write(Serializer.encode(new Boolean(this.verified)));
      buf.write(Serializer.encode(this.about));
      return buf.toByteArray();
   }

   public final void read(DataInputStream in) throws Exception {
      Object value = null;
      this.idNumber = (String)Serializer.decode(in);
      this.nickname = (String)Serializer.decode(in);
      this.firstName = (String)Serializer.decode(in);
      this.lastName = (String)Serializer.decode(in);
      this.age = (Integer)Serializer.decode(in);
      this.country = (String)Serializer.decode(in);
      this.city = (String)Serializer.decode(in);
      this.verified = (Boolean)Serializer.decode(in);
      this.about = (String)Serializer.decode(in);
   }
}
