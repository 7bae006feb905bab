/*
 * The encoding is a tagged binary stream. serialize builds a fresh buffer on each call and
 * recurses into the elements of String arrays and Vectors, so nested values appear inline with
 * their own tags. deserialize reads one tag byte, dispatches on it, and recurses the same way,
 * leaving the stream just past the value. Several values can therefore be read back to back from
 * one stream. Both methods depend on the same tag constants and the same field order per tag.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The one codec for every value the app passes to the gateway or stores through a Persistable.
 * Each value is a type tag followed by its data, so deserialize returns the same runtime type that
 * serialize was given. A Persistable is written as its class name and then its own write bytes,
 * and comes back as that concrete class through its read.
 */
public final class Serializer {

    /**
     * Each tag is written as a single byte, and deserialize switches on the same numbers. Changing
     * a value makes bytes written earlier unreadable or read as a different type.
     */
    private static final int NULL = 0;
    private static final int INTEGER = 1;
    private static final int LONG = 2;
    private static final int BOOLEAN = 3;
    private static final int STRING = 4;
    private static final int STRINGS = 5;
    private static final int BYTES = 6;
    private static final int INTS = 7;
    private static final int VECTOR = 8;
    private static final int RECORD = 9;

    private Serializer() {
    }

    /**
     * The instanceof checks run in order after the null check, and no two of them can match the
     * same object. A value of any other type, including one nested in a Vector or array, ends in
     * the IOException below. For example, Integer 5 gives tag 1 followed by 00 00 00 05, which is
     * five bytes.
     */
    public static byte[] serialize(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            out.writeByte(STRING);
            writeString(out, (String) value);
        } else if (value instanceof String[]) {
            // Each element is written through serialize with its own STRING tag, or NULL for a
            // null entry, so the array reads back with nulls in place.
            String[] strings = (String[]) value;
            out.writeByte(STRINGS);
            out.writeInt(strings.length);
            for (int i = 0; i < strings.length; i++) {
                out.write(serialize(strings[i]));
            }
        } else if (value instanceof byte[]) {
            // Unlike the other arrays, the bytes follow the length raw, with no per-element tag.
            byte[] data = (byte[]) value;
            out.writeByte(BYTES);
            out.writeInt(data.length);
            out.write(data);
        } else if (value instanceof int[]) {
            int[] ints = (int[]) value;
            out.writeByte(INTS);
            out.writeInt(ints.length);
            for (int i = 0; i < ints.length; i++) {
                out.writeInt(ints[i]);
            }
        } else if (value instanceof Vector) {
            Vector v = (Vector) value;
            out.writeByte(VECTOR);
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                out.write(serialize(v.elementAt(i)));
            }
        } else if (value instanceof Persistable) {
            out.writeByte(RECORD);
            // The class name lets deserialize rebuild the concrete type. No length is written
            // before the record's own bytes, so its read must consume exactly what its write
            // produced, or every value after it is misread.
            out.writeUTF(value.getClass().getName());
            out.write(((Persistable) value).write());
        } else {
            throw new IOException("Cannot serialize " + value.getClass().getName());
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The tag is read as a signed byte, which is enough for tags 0 to 9. Lengths come from the
     * stream and size each array before it is filled, so a negative length fails at allocation and
     * a truncated stream fails with an EOF from the read calls.
     */
    public static Object deserialize(DataInputStream in) throws Exception {
        int tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case INTEGER:
                return new Integer(in.readInt());
            case LONG:
                return new Long(in.readLong());
            case BOOLEAN:
                return new Boolean(in.readBoolean());
            case STRING:
                return readString(in);
            case STRINGS: {
                // Elements are cast to String, so a stream with a non-string element inside a
                // STRINGS block throws ClassCastException.
                String[] strings = new String[in.readInt()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = (String) deserialize(in);
                }
                return strings;
            }
            case BYTES: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return data;
            }
            case INTS: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case VECTOR: {
                int size = in.readInt();
                Vector v = new Vector(size);
                for (int i = 0; i < size; i++) {
                    v.addElement(deserialize(in));
                }
                return v;
            }
            case RECORD: {
                // The class must be loadable by name and have an accessible no-argument
                // constructor, because newInstance creates the empty record that read then fills.
                Persistable record = (Persistable) Class.forName(in.readUTF()).newInstance();
                record.read(in);
                return record;
            }
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }

    /** Strings go as a length and UTF-8 bytes, so they are not bound by writeUTF's 64 KB. */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The length is a byte count, not a character count: "é" is written as length 2 followed
        // by its two UTF-8 bytes.
        byte[] utf = s.getBytes("UTF-8");
        out.writeInt(utf.length);
        out.write(utf);
    }

    private static String readString(DataInputStream in) throws IOException {
        // readFully blocks until the whole length has arrived, or throws at end of stream, so a
        // short read cannot yield a partial string.
        byte[] utf = new byte[in.readInt()];
        in.readFully(utf);
        return new String(utf, "UTF-8");
    }
}
