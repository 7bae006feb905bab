/*
 * Tests the phone-call screens: 087 Direct refuses one number and dials another, Callsava asks the
 * gateway for a call-back and reports credit, and a saved contact is called. Results come from the
 * screen text, the URLs handed to platformRequest and the gateway's log.
 */
package com.jalratro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneCallTest {

    @Test
    public void dialsThroughTheCheckAndAsksForACallBack() throws Exception {
        Phone phone = Users.phone("paul phone", "27821234567");
        phone.select("More...");
        phone.select("Phone Calls");
        phone.select("087 Direct");
        phone.type("Number to call", "+441234567890");
        phone.press("Call 087 Direct");
        // After the refusal the flow goes back to Phone Calls and tries a local number.
        phone.await("Sorry, Number may not be dialed");
        phone.press("OK");
        phone.select("Phone Calls");
        phone.select("087 Direct");
        phone.type("Number to call", "082 123 4567");
        phone.press("Call 087 Direct");
        // Matched by prefix; the URL carries 27821234567, the number this user was made with.
        Phone.awaitRequest("tel:+27870000000,,0027821234567#");
        phone.await("Callsava");
        phone.select("Callsava");
        phone.type("Number to call", "083 123 4567");
        phone.press("Call-Sava");
        phone.await("087 Direct");
        assertTrue(Phone.GATEWAY.log.toString(), Phone.GATEWAY.log.stream().anyMatch(
                l -> l.matches("call-back \\d+: calling 27821234567, then 0831234567")));
        phone.select("Callsava");
        phone.press("Credit balance");
        phone.await("Callsava Credit 0");
    }

    @Test
    public void callsAContactsNumber() throws Exception {
        Phone phone = Users.phone("carl contact", "27821234567");
        phone.select("Contacts");
        // The empty list asks whether to search; MicroEmulator may let the list cover that alert.
        if (phone.current() instanceof javax.microedition.lcdui.Alert) {
            phone.press("No");
        }
        phone.press("New");
        phone.choose("Contact type", "Other");
        phone.type("Name", "Mum");
        phone.type("Mobile", "0845550123");
        phone.press("Save");
        phone.await("Mum");
        phone.press("Call");
        // The saved 0845550123 comes back with its leading 0 replaced by +27.
        Phone.awaitRequest("tel:+27845550123");
    }
}
