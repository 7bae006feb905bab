/*
 * Part of the stand-in gateway (see Gateway): recharge. It stands in for the billing service too,
 * and answers unpaid: a voucher is refused and a premium SMS adds no credit, so the credit the
 * gateway holds (op 21, Accounts) stays as it is.
 */
package gateway;

final class Billing {

    /** Recharge-by-SMS offers: cost, then days (before the first space) and label, then short code. */
    static final String[] OFFERS = {
        "R5|1 day unlimited Voice Chat|35050", "R25|7 days unlimited Voice Chat|35057",
    };

    Billing(final Gateway g) {
        // op 2: redeem a voucher. No payment stands behind any, so none is accepted.
        g.ops.put(2, in -> {
            User u = g.user(Gateway.i(in));
            Gateway.i(in);
            String pin = Gateway.s(in);
            g.log("voucher " + pin + " refused for " + u.name);
            throw new Exception("Invalid voucher, your account has not been credited");
        });
        g.commands.put("4", (uid, cmd) -> OFFERS.clone());
        // op 15 code 30: the phone is about to send a premium SMS.
        g.names.put(30, (uid, arg) -> {
            g.log("recharge by SMS started by " + g.user(uid).name);
            return "";
        });
    }
}
