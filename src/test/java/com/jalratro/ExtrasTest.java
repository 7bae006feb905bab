/*
 * Walks the Extras screens of a registered phone. It checks that the content rows lead to the
 * content-links help, and that Faxes assigns a number whose gateway log line ties it to the user's
 * service mailbox. It also checks that the content rows send their requests, with the portal
 * account opened by one reused by another.
 */
package com.jalratro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasTest {

    @Test
    public void opensContentLinksAndGetsAFaxNumber() throws Exception {
        Phone phone = Users.phone("eve extras", "27821234567");
        phone.select("More...");
        phone.select("Extras");
        phone.select("Jalratro Cam");
        phone.await("Extras: content links");
        phone.press("Back");
        phone.press("Help");
        phone.await("Extras: content links");
        phone.press("Back");
        phone.select("Faxes");
        // The number is the screen text after "(0) " with a 0 put back in front, the form the
        // gateway logs. For example, a screen ending "(0) 215550001" gives 0215550001.
        String fax = Phone.text(phone.await("Your FAX number is +27 (0) 21555"));
        String number = "0" + fax.substring(fax.indexOf("(0) ") + 4);
        assertTrue(Phone.GATEWAY.log.toString(), Phone.GATEWAY.log.contains("fax number " + number
                + " opened for eve extras: faxes go to eve_extras@chatline-mail.example"));
        phone.press("OK");
        phone.select("Faxes");
        // A second visit shows the same number, written without its leading 0.
        phone.await("Your FAX to EMAIL number is +27 (0) " + number.substring(1));
        phone.press("OK");
        phone.select("Multi Media");
        phone.press("Help");
        phone.await("Extras: content links");
        phone.press("Back");
        phone.select("News");
        Phone.awaitRequest("http://www.chatline.example/content/news");
        phone.select("Content");
        // awaitRequest returns the requested address, and the account is everything after its '='.
        String content = Phone.awaitRequest("http://www.chatline.example/content/portal?account=");
        String account = content.substring(content.indexOf('=') + 1);
        assertTrue(Phone.GATEWAY.log.contains("content account " + account + " opened for eve extras"));
        phone.press("Back");
        phone.select("Poooshtunes");
        // The music row must reuse the account that the content row opened.
        Phone.awaitRequest("http://www.chatline.example/music/portal?account=" + account);
    }
}
