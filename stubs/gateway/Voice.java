/*
 * Part of the stand-in gateway (see Gateway): voice messages. A recording goes up in chunks (op 91
 * starts a file and answers its handle, op 96 appends to it, op 97 delivers it into the
 * recipient's Inbox as a voice Message whose id is the handle) and comes down by byte range
 * (op 10). op 15 code 2 is the check before a send: it answers for a known recipient.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.jalratro.service.Message;

import unnamed.Serializer;

final class Voice {

    /** An uploaded file: who sent it, its name (the recording's content type) and its bytes. */
    static final class VoiceFile {
        final int owner;
        final String name;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        VoiceFile(int owner, String name) {
            this.owner = owner;
            this.name = name;
        }
    }

    private final Gateway g;
    /** By handle. */
    private final Map<Integer, VoiceFile> files = new HashMap<>();

    Voice(final Gateway g) {
        this.g = g;
        g.ops.put(91, in -> {
            User u = g.user(Gateway.i(in));
            Gateway.i(in); // the media type, given again at delivery
            byte[] chunk = (byte[]) Serializer.deserialize(in);
            VoiceFile f = new VoiceFile(u.uid, Gateway.s(in));
            f.bytes.write(chunk);
            int handle = g.nextId();
            files.put(handle, f);
            return handle;
        });
        g.ops.put(96, in -> {
            Gateway.i(in); // the uploader
            file(Gateway.i(in)).bytes.write((byte[]) Serializer.deserialize(in));
            return null;
        });
        g.ops.put(97, in -> {
            deliver(Gateway.i(in), g.user(Gateway.i(in)), Gateway.i(in), Gateway.i(in));
            return null;
        });
        g.ops.put(10, in -> {
            Gateway.i(in); // the reader
            byte[] bytes = file(Gateway.i(in)).bytes.toByteArray();
            int start = Gateway.i(in);
            int end = Gateway.i(in);
            return Arrays.copyOfRange(bytes, Math.min(start, bytes.length), Math.min(end, bytes.length));
        });
        g.names.put(2, (uid, arg) -> g.user(Integer.parseInt(arg[0])).name);
    }

    private VoiceFile file(int handle) throws Exception {
        VoiceFile f = files.get(handle);
        if (f == null) {
            throw new Exception("No such file");
        }
        return f;
    }

    /** The finished upload becomes a voice Message (kind 1) in the recipient's Inbox. */
    private void deliver(int handle, User to, int length, int mediaType) throws Exception {
        VoiceFile f = file(handle);
        User from = g.user(f.owner);
        Message m = new Message();
        m.setId(handle);
        m.setKind(mediaType);
        m.setSenderId(from.uid);
        m.setSender(from.name);
        m.setSubject("Voice message");
        m.setText(f.name);
        m.setTimestamp(System.currentTimeMillis());
        m.size = length;
        to.deliver(m);
        from.fileBytes += length;
        g.log("voice message " + handle + " from " + from.name + " to " + to.name + ": " + length + " bytes");
    }
}
