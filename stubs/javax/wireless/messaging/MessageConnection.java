/*
 * Stand-in for the JSR-120 (Wireless Messaging API) type of the same name, which no served
 * MicroEmulator package has. Only the members the app calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
