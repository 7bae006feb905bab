package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Carries each RemoteChatClient call to the gateway that Facade.openSession stored in ServerConfig:
 * one HTTP POST to http://host:port/ (or the port-80 fallback path) whose body is the service key,
 * the operation code and the serialized arguments. The reply is a status byte and then either the
 * serialized result or the server's error text, which is thrown as an Exception for the caller to
 * show. A failed transfer stays an IOException, so the poller knows to reconnect. The two
 * getters count the bytes sent and received over this transport.
 */
public final class GatewayTransport {

    private static long bytesSent;
    private static long bytesReceived;

    private GatewayTransport() {
    }

    public static Object invoke(int serviceKey, int op, byte[] payload) throws Exception {
        // The port may carry a path ("80/pm/"); a bare port gets the root path.
        String url = "http://" + ServerConfig.getHost() + ":" + ServerConfig.getPort();
        if (ServerConfig.getPort().indexOf('/') == -1) {
            url += "/";
        }
        HttpConnection conn = (HttpConnection) Connector.open(url);
        try {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            DataOutputStream out = conn.openDataOutputStream();
            out.writeInt(serviceKey);
            out.writeInt(op);
            out.write(payload);
            out.close();
            bytesSent += payload.length + 8;

            int code = conn.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("Gateway returned HTTP " + code);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream is = conn.openInputStream();
            byte[] buf = new byte[1024];
            int read = is.read(buf);
            while (read != -1) {
                reply.write(buf, 0, read);
                read = is.read(buf);
            }
            is.close();
            bytesReceived += reply.size();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
            if (in.readByte() != 0) {
                throw new Exception(in.readUTF());
            }
            return Serializer.deserialize(in);
        } finally {
            conn.close();
        }
    }

    /** Bytes received from the gateway in this run. */
    public static long getBytesReceived() {
        return bytesReceived;
    }

    /** Bytes sent to the gateway in this run. */
    public static long getBytesSent() {
        return bytesSent;
    }
}
