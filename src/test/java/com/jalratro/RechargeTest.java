/*
 * Tests Recharge: voucher PINs refused first for length and then as invalid, a 7-day premium SMS
 * that the gateway logs but that adds no credit, and, for a number outside region 27, the notice
 * shown by Recharge, Phone Calls and Faxes.
 */
package com.jalratro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RechargeTest {

    @Test
    public void voucherIsRefusedAndPremiumSmsAddsNoCredit() throws Exception {
        Phone phone = Users.phone("rita recharge", "27821234567");
        phone.select("Recharge");
        // Waits up to 15 s for AppUtil.rechargeData to be set before the rows are read.
        phone.awaitSet("unnamed.AppUtil", "rechargeData");
        phone.await("By SMS");
        phone.select("By Voucher");
        phone.await("Voucher Pin");
        phone.type("Voucher Pin", "1234");
        phone.press("OK");
        phone.await("Voucher code too short");
        phone.press("OK");
        // A 16-digit PIN passes the length check and gets the invalid-voucher reply.
        phone.type("Voucher Pin", "1234567890123456");
        phone.press("OK");
        phone.await("Invalid voucher");
        phone.press("OK");
        phone.press("Back");
        phone.select("By SMS");
        phone.select("7 days");
        phone.await("costs R25 and allows you 7 days");
        phone.press("Yes");
        phone.await("Recharge successful");
        assertTrue(Phone.GATEWAY.log.contains("SMS to 35057: Recharge subscription"));
        phone.press("OK");
        phone.press("Recharge");
        phone.press("Check balance");
        // The balance still reads 0 after a successful SMS recharge.
        phone.await("Voice Chat Credits 0");
    }

    @Test
    public void outsideRegion27RechargeCallsAndFaxShowTheNotice() throws Exception {
        Phone phone = Users.phone("ulla uk", "447700900123");
        phone.select("Recharge");
        phone.await("This service is not available in your region");
        phone.press("OK");
        phone.select("More...");
        phone.select("Phone Calls");
        phone.await("This service is not available in your region");
        phone.press("OK");
        phone.select("Extras");
        phone.select("Faxes");
        phone.await("This service is not available in your region");
    }
}
