/*
 * Starts the phone in a new empty folder, checks that the splash screen shows first, and waits for
 * it to give way to a form with user name and password.
 */
package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {

    @Test
    public void withNoStoredUserTheSplashLeadsToTheRegistrationForm() throws Exception {
        Phone phone = Phone.start(Files.createTempDirectory("start").toFile());
        assertEquals("unnamed.SplashCanvas", phone.current().getClass().getName());
        Form form = (Form) phone.await("User name");
        assertTrue(Phone.text(form).contains("Password"));
    }
}
