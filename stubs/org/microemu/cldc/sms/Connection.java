/*
 * Stand-in for the phone's SMS sender (JSR-120), which MicroEmulator lacks. MicroEmulator's
 * Connector finds this class for "sms://<number>" by its name. Each text sent goes over HTTP, through
 * the JVM's proxy setting (the stand-in gateway), to the SMS network's log page, where a run and a
 * test can read it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    static final String NETWORK = "http://smsc.example/DeviceSms";

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        // sms://<number>[:<port>]
        number = name.substring("sms://".length());
        if (number.indexOf(':') != -1) {
            number = number.substring(0, number.indexOf(':'));
        }
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(NETWORK + "?to="
                + URLEncoder.encode(number, "UTF-8")).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(((Text) msg).text.getBytes("UTF-8"));
        out.close();
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("SMS to " + number + " not sent");
        }
        http.disconnect();
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
