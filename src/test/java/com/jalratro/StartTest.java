package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {

    @Test
    public void withNoStoredUserTheSplashLeadsToTheRegistrationForm() throws Exception {
        Phone phone = Phone.start(Files.createTempDirectory("start").toFile());
        assertEquals("unnamed.SplashCanvas", phone.current().getClass().getName());
        // In conference mode the form has no note, and a refused location check asks for the number.
        phone.appField("com.jalratro.midp.Jalratro", "conferenceMode").setBoolean(null, true);
        Form form = (Form) phone.await("User name");
        assertTrue(Phone.text(form).contains("Password"));
        phone.type("Jalratro User name", "start conf");
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        Users.waitFor(() -> phone.current() instanceof Alert);
        phone.press("OK");
        phone.await("Confirm Mobile number");
        phone.type("Mobile number", "27821234567");
        phone.type("Confirm", "27821234567");
        phone.press("OK");
        phone.await("First name");
    }
}
