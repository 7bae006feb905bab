/*
 * Sets the app's static useDeviceSms flag by reflection on a running phone, then sends an invite.
 * It checks that the invite screen shows the SMS-rates notice and that the gateway logs the SMS
 * with the app's fixed wording around the inviter's name and message.
 */
package com.jalratro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceSmsInviteTest {

    @Test
    public void invitesAFriendByTheDevicesOwnSms() throws Exception {
        Phone phone = Users.phone("ivy invite", "27821234567");
        phone.appField("com.jalratro.midp.Jalratro", "useDeviceSms").setBoolean(null, true);
        phone.press("Invite a friend");
        phone.await("Standard SMS Rates Apply");
        phone.type("Recipient mobile number", "27831112222");
        phone.type("Message", "see you there");
        phone.press("Send");
        phone.await("Your SMS has been sent to 27831112222");
        assertTrue(Phone.GATEWAY.log.toString(), Phone.GATEWAY.log.contains("SMS to 27831112222: ivy invite has "
                + "invited to you to join the Jalratro community at http://www.invite.example ivy invite - says "
                + "see you there"));
    }
}
