package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import gateway.User;

public class AccountTest {

    @Test
    public void registerActivateAndReachTheMainMenu() throws Exception {
        Phone phone = Phone.start(Files.createTempDirectory("reg").toFile());
        phone.await("User name");
        phone.type("Jalratro User name", "alice one");
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        phone.await("First");
        phone.press("OK");
        phone.await("PIN");
        User alice = Phone.GATEWAY.byName("alice one");
        assertTrue(alice.uid > 1);
        phone.type("PIN", alice.pin);
        phone.press("OK");
        phone.await("More...");
        assertTrue(alice.activated);
    }
}
