/*
 * Checks the app's update check against the published JAD. With the current release it reports no
 * updates. After a copy whose MIDlet-Version is raised to 1.0.1 is posted to the download URL, the
 * phone requests that JAD and comes back to its main menu. The finally block posts the original
 * bytes back, so later tests see the unchanged release.
 */
package com.jalratro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateCheckTest {

    /** The JAD beside the MIDlet-Jar-URL of jalratro.jad, on the stand-in's download site. */
    private static final String JAD = "http://www.chatline.example/getjar/jalratro.jad";

    @Test
    public void offersANewerVersionOnly() throws Exception {
        Phone phone = Users.phone("uma update", "27821234567");
        phone.press("Check for updates");
        phone.await("No updates available", 20000);
        phone.press("OK");
        byte[] released = Files.readAllBytes(new File("jalratro.jad").toPath());
        // This works only if jalratro.jad holds exactly "MIDlet-Version: 1.0.0". Otherwise the
        // replace changes nothing and no newer release is offered.
        String newer = new String(released, "UTF-8").replace("MIDlet-Version: 1.0.0", "MIDlet-Version: 1.0.1");
        publish(newer.getBytes("UTF-8"));
        try {
            phone.press("Check for updates");
            assertEquals(JAD, Phone.awaitRequest(JAD));
            phone.await("More...");
        } finally {
            publish(released);
        }
    }

    /** Publishes a release: the stand-in serves the JAD posted to it. */
    private static void publish(byte[] jad) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(JAD).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(jad);
        }
        // A non-200 answer fails here, before the phone could read a JAD that was never replaced.
        assertEquals(200, http.getResponseCode());
    }
}
