/*
 * Stand-in for the JSR-120 (Wireless Messaging API) type of the same name, which no served
 * MicroEmulator package has. Only the members the app calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
