package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import gateway.User;

public class ContactsTest {

    @Test
    public void addEditDeleteContactsAndKeepThemAcrossARestart() throws Exception {
        File home = Files.createTempDirectory("contacts").toFile();
        Phone phone = Users.phone(home, "carol", "27820000001");
        User dave = Users.other("dave", "27820000002");
        User erin = Users.other("erin", "27820000003");
        User carol = Phone.GATEWAY.byName("carol");
        openContacts(phone);
        addJalratroId(phone, "nobody", "");
        phone.await("Sorry, nobody is not a registered user");
        phone.press("OK");
        addJalratroId(phone, "27820000002", "hi dave");
        phone.await("dave");
        addJalratroId(phone, "erin", "");
        phone.await("erin");
        assertTrue(carol.contacts.contains(dave.uid) && carol.contacts.contains(erin.uid));
        assertEquals("hi dave", dave.inbox.get(0).getText());

        phone.select("dave");
        phone.type("Display Name", "Dave D");
        phone.press("Save");
        phone.await("Dave D");
        phone.select("erin");
        phone.press("Cancel");
        phone.press("Delete");
        phone.press("Yes");
        Users.waitFor(() -> !carol.contacts.contains(erin.uid));

        phone.press("Back");
        Users.exit(phone);
        phone = Phone.start(home);
        phone.await("More...");
        openContacts(phone);
        String list = Phone.text(phone.await("Dave D"));
        assertFalse(list.contains("erin"));
    }

    /** Opens the Contacts row; an empty list first asks whether to search (No). */
    static void openContacts(Phone phone) throws Exception {
        phone.select("Contacts");
        if (Phone.text(phone.await("ontacts")).contains("Do you want to search")) {
            phone.press("No");
        }
    }

    private static void addJalratroId(Phone phone, String name, String message) throws Exception {
        Users.dismiss(phone);
        phone.await("- contacts");
        phone.press("New");
        phone.type("Name", name);
        phone.press("Save");
        phone.type("Message to contact", message);
        phone.press("Save");
    }
}
