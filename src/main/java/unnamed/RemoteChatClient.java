/*
 * Builds request payloads for a remote chat, mail, contact and file service and hands each one to
 * GatewayTransport.invoke, one call per method. Every method allocates its own
 * ByteArrayOutputStream, so the only state shared between calls is serviceKey. The reply is
 * whatever invoke returns, cast to the method's declared type; void methods drop it, and int or
 * boolean methods unbox it. The class enforces no call order and checks no argument range, so each
 * int is written exactly as the caller gives it.
 */
package unnamed;

import com.jalratro.im.JalratroEvents;
import com.jalratro.service.Contact;
import com.jalratro.service.Message;
import com.jalratro.service.UserDetails;
import com.jalratro.service.UserInbox;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Client stub for one remote service. Each method serializes its arguments one after another into
 * a single byte buffer. It then passes that buffer to GatewayTransport.invoke, together with serviceKey
 * and a fixed operation code. The payload has no field names or counts, so the argument order and
 * types in each method form the contract with the remote side. Change them on both sides together
 * or not at all.
 */
public final class RemoteChatClient
{
    /**
     * Passed unchanged as the first argument of every invoke, so all requests from one instance
     * carry the same key. Nothing in this class reassigns it, even though it is not final; treat
     * the value as opaque.
     */
    private int serviceKey = -1610694381;
    
    /**
     * Op code 0, with an int and then a string. The same int-plus-string shape is sent by activate
     * (42), leaveRoom (45) and closeRoom (69), so only the op code tells them apart; a wrong code
     * still produces a well-formed request for another operation.
     */
    public final void joinRoom(final int i, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        // The return value of invoke is ignored, so the caller learns only whether the call
        // finished without throwing.
        GatewayTransport.invoke(this.serviceKey, 0, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 1, with int, string, int. A reply of another type fails with ClassCastException
     * here, while a null reply passes through the cast and reaches the caller as null.
     */
    public final Contact addContact(final int i, final String s, final int i2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        return (Contact)GatewayTransport.invoke(this.serviceKey, 1, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 2, with two ints before the string. This is the reverse of addContact, which puts
     * the string between its ints, so copying one method's write sequence into the other would
     * misalign the payload.
     */
    public final void updateContactName(final int i, final int i2, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        GatewayTransport.invoke(this.serviceKey, 2, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 3, with the int and then the byte array. getContactsBackup (op 20) takes the same
     * leading int alone and returns a byte[].
     */
    public final void backupContacts(final int i, final byte[] array) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(array));
        GatewayTransport.invoke(this.serviceKey, 3, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 4, whose only argument is a String array, with no leading int. deleteMail,
     * fetchMailBody and sendMails also start with a String array.
     */
    public final Vector fetchMail(final String[] array) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(array));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 4, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 7, with two ints. setMessageState (op 9) has the identical payload shape, and codes
     * 5 and 6 are not sent by any method here.
     */
    public final void removeContact(final int i, final int i2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        GatewayTransport.invoke(this.serviceKey, 7, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 8, with two String arrays back to back. Both parameters have the same type, so a
     * call site that swaps them still compiles and sends a different request.
     */
    public final void deleteMail(final String[] array, final String[] array2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(array));
        byteArrayOutputStream.write(Serializer.serialize(array2));
        GatewayTransport.invoke(this.serviceKey, 8, byteArrayOutputStream.toByteArray());
    }
    
    public final void setMessageState(final int i, final int i2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        GatewayTransport.invoke(this.serviceKey, 9, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 10, with five ints in parameter order, returning the reply cast to byte[]. Because
     * every argument is an int, the compiler cannot catch a caller that passes them in the wrong
     * order.
     */
    public final byte[] downloadChunk(final int i, final int i2, final int i3, final int i4, final int i5) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i3)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i4)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i5)));
        return (byte[])GatewayTransport.invoke(this.serviceKey, 10, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 14, with int, string and String array. The reply is a raw Vector, so each element
     * must be cast by the caller, and a wrong guess fails only when an element is read.
     */
    public final Vector runNamedCommand(final int i, final String s, final String[] array) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(array));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 14, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 15, with two ints and then a string, the same shape as updateContactName (2) and
     * findRooms (39). The reply is cast to String.
     */
    public final String getText(final int i, final int i2, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        return (String)GatewayTransport.invoke(this.serviceKey, 15, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 16, with an int and a String array, and the reply cast to String[]. Codes 11 to 13
     * are skipped.
     */
    public final String[] runCommand(final int i, final String[] array) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(array));
        return (String[])GatewayTransport.invoke(this.serviceKey, 16, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 20 and the first of the single-int requests (20 to 24, 26, 59 and 65). These differ
     * only in op code and in the type the reply is cast to.
     */
    public final byte[] getContactsBackup(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        return (byte[])GatewayTransport.invoke(this.serviceKey, 20, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 21, with the reply cast to String[].
     */
    public final String[] getFriendIds(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        return (String[])GatewayTransport.invoke(this.serviceKey, 21, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 22, with the reply taken as a raw Vector of untyped elements.
     */
    public final Vector getInboxMessages(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 22, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 23. The cast to UserInbox is the only check that the reply has the expected shape.
     */
    public final UserInbox getInbox(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        return (UserInbox)GatewayTransport.invoke(this.serviceKey, 23, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 24, with a single int and a raw Vector reply.
     */
    public final Vector getPrivateRooms(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 24, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 26, with a single int. Code 25 is not sent by any method here.
     */
    public final Vector getContacts(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 26, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 27, with a String array and then a string, and the reply cast to String.
     */
    public final String fetchMailBody(final String[] array, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(array));
        byteArrayOutputStream.write(Serializer.serialize(s));
        return (String)GatewayTransport.invoke(this.serviceKey, 27, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 30, with an int and then three strings. sendMail (86) and updateDetails (95) share
     * this shape, and all three string parameters must stay in declared order.
     */
    public final void addMessengerAccount(final int i, final String s, final String s2, final String s3) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        byteArrayOutputStream.write(Serializer.serialize(s3));
        GatewayTransport.invoke(this.serviceKey, 30, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 31, with int, string, int and a boolean boxed as Boolean.
     */
    public final int createRoom(final int i, final String s, final int i2, final boolean b) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(new Boolean(b)));
        // The Integer cast is unboxed to int on return, so a null reply throws
        // NullPointerException inside this method, not in the caller.
        return (Integer)GatewayTransport.invoke(this.serviceKey, 31, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 38, with two ints and then a String array. The reply is cast to JalratroEvents.
     */
    public final JalratroEvents getEvents(final int i, final int i2, final String[] array) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(array));
        return (JalratroEvents)GatewayTransport.invoke(this.serviceKey, 38, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 39, with two ints and a string, returning a raw Vector.
     */
    public final Vector findRooms(final int i, final int i2, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 39, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 41, with an int and a string, and the reply cast to String[].
     */
    public final String[] getSettings(final int i, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        return (String[])GatewayTransport.invoke(this.serviceKey, 41, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 42, with the same int-plus-string payload as joinRoom, and the result is ignored.
     */
    public final void activate(final int i, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        GatewayTransport.invoke(this.serviceKey, 42, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 45, an int-plus-string request with no return value.
     */
    public final void leaveRoom(final int i, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        GatewayTransport.invoke(this.serviceKey, 45, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 49, with an int and two strings. sendChatMessage (50), sendFacebookMessage (74) and
     * sendSms (90) use the same three-field shape, and only sendSms reads a reply.
     */
    public final void sendRoomMessage(final int i, final String s, final String s2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        GatewayTransport.invoke(this.serviceKey, 49, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 50, with int, string, string, and the reply is discarded.
     */
    public final void sendChatMessage(final int i, final String s, final String s2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        GatewayTransport.invoke(this.serviceKey, 50, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 53, with int, string, int, and then an int array written last.
     */
    public final void updateRoom(final int i, final String s, final int i2, final int[] array) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(array));
        GatewayTransport.invoke(this.serviceKey, 53, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * There are two ints, then the string, then the boxed boolean. The payload shape differs from
     * updateRoom, which puts the string between the ints.
     */
    public final void deleteRoom(final int i, final int i2, final String s, final boolean b) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(new Boolean(b)));
        // Op code 58, and the reply is discarded.
        GatewayTransport.invoke(this.serviceKey, 58, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 59, with a single int and no reply used.
     */
    public final void closeSession(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        GatewayTransport.invoke(this.serviceKey, 59, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 65, with a single int and a raw Vector reply.
     */
    public final Vector getRoster(final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 65, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 69, with the same int-plus-string shape as joinRoom.
     */
    public final void closeRoom(final int i, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        GatewayTransport.invoke(this.serviceKey, 69, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 74, with int, string, string, and the result is ignored.
     */
    public final void sendFacebookMessage(final int i, final String s, final String s2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        GatewayTransport.invoke(this.serviceKey, 74, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 78, with two strings and no leading int. Only this method, registerUser and
     * searchUsers begin their payload with a string, and the reply is cast to UserDetails.
     */
    public final UserDetails login(final String s, final String s2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        return (UserDetails)GatewayTransport.invoke(this.serviceKey, 78, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 80, with two ints followed by three strings, and the reply cast to String.
     */
    public final String createSession(final int i, final int i2, final String s, final String s2, final String s3) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        byteArrayOutputStream.write(Serializer.serialize(s3));
        return (String)GatewayTransport.invoke(this.serviceKey, 80, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 81. The stream is never written, so toByteArray yields a zero-length array and the
     * request carries only the key and the op code.
     */
    public final void ping() throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GatewayTransport.invoke(this.serviceKey, 81, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 83, with six strings and then one int at the end, the reverse of most methods, which
     * lead with the int.
     */
    public final int registerUser(final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final int i) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        byteArrayOutputStream.write(Serializer.serialize(s3));
        byteArrayOutputStream.write(Serializer.serialize(s4));
        byteArrayOutputStream.write(Serializer.serialize(s5));
        byteArrayOutputStream.write(Serializer.serialize(s6));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        // The Integer reply is unboxed, so a null result throws NullPointerException here.
        return (Integer)GatewayTransport.invoke(this.serviceKey, 83, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 85, with four strings and no int, returning a raw Vector.
     */
    public final Vector searchUsers(final String s, final String s2, final String s3, final String s4) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        byteArrayOutputStream.write(Serializer.serialize(s3));
        byteArrayOutputStream.write(Serializer.serialize(s4));
        return (Vector)GatewayTransport.invoke(this.serviceKey, 85, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 86, with an int and three strings, and the reply is ignored.
     */
    public final void sendMail(final int i, final String s, final String s2, final String s3) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        byteArrayOutputStream.write(Serializer.serialize(s3));
        GatewayTransport.invoke(this.serviceKey, 86, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 87, with int, string and a boxed Boolean.
     */
    public final boolean invite(final int i, final String s, final boolean b) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(new Boolean(b)));
        // The Boolean cast is unboxed on return, so a null reply throws NullPointerException and a
        // non-Boolean reply throws ClassCastException.
        return (Boolean)GatewayTransport.invoke(this.serviceKey, 87, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 88, with an int and then a Message object. How the Message is laid out is decided
     * entirely by Serializer.serialize.
     */
    public final void sendMessage(final int i, final Message message) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(message));
        GatewayTransport.invoke(this.serviceKey, 88, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 89, with a String array and then a raw Vector. The element types inside the Vector
     * are not checked before serialization.
     */
    public final void sendMails(final String[] array, final Vector vector) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(array));
        byteArrayOutputStream.write(Serializer.serialize(vector));
        GatewayTransport.invoke(this.serviceKey, 89, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 90, with int, string, string, and the Integer reply unboxed, so a null reply fails
     * here.
     */
    public final int sendSms(final int i, final String s, final String s2) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        return (Integer)GatewayTransport.invoke(this.serviceKey, 90, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 91, with two ints, a byte array and a string, and the Integer reply unboxed on
     * return.
     */
    public final int uploadFile(final int i, final int i2, final byte[] array, final String s) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        // The serialized array is copied into the buffer, and toByteArray copies the whole buffer
        // again, so a large file briefly needs about twice its encoded size in memory.
        byteArrayOutputStream.write(Serializer.serialize(array));
        byteArrayOutputStream.write(Serializer.serialize(s));
        return (Integer)GatewayTransport.invoke(this.serviceKey, 91, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 94, with an int and then a boxed Boolean, and no reply used.
     */
    public final void setShareDetails(final int i, final boolean b) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Boolean(b)));
        GatewayTransport.invoke(this.serviceKey, 94, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 95, with an int followed by three strings, the same shape as sendMail.
     */
    public final void updateDetails(final int i, final String s, final String s2, final String s3) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(s));
        byteArrayOutputStream.write(Serializer.serialize(s2));
        byteArrayOutputStream.write(Serializer.serialize(s3));
        GatewayTransport.invoke(this.serviceKey, 95, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 96, with the same two-int-and-bytes start as uploadFile but no trailing string and
     * no reply.
     */
    public final void uploadChunk(final int i, final int i2, final byte[] array) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(array));
        GatewayTransport.invoke(this.serviceKey, 96, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Op code 97, with four ints in parameter order. As with downloadChunk, a swapped argument
     * compiles without error.
     */
    public final void deliverFile(final int i, final int i2, final int i3, final int i4) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i2)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i3)));
        byteArrayOutputStream.write(Serializer.serialize(new Integer(i4)));
        GatewayTransport.invoke(this.serviceKey, 97, byteArrayOutputStream.toByteArray());
    }
}
