/*
 * Part of the stand-in gateway (see Gateway): phone calls (the 087 Direct check and the Callsava
 * call-back), the extras (content accounts and fax-to-e-mail numbers), the SMS network the phone's
 * own SMS sender reaches, and the download site that serves the app's JAD for the update check.
 */
package gateway;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class Extras {

    /** Content accounts (op 15 code 300), by uid. */
    private final Map<Integer, Integer> contentAccounts = new HashMap<>();
    /** Fax-to-e-mail numbers, by uid. */
    private final Map<Integer, String> faxNumbers = new HashMap<>();
    /** The released version's JAD: the project's jalratro.jad (working folder) until one is posted. */
    private byte[] releasedJad;

    Extras(final Gateway g) {
        try {
            releasedJad = Files.readAllBytes(new File("jalratro.jad").toPath());
        } catch (IOException e) {
            releasedJad = null;
        }
        // 087 Direct dials numbers in the caller's own country only.
        g.commands.put("61", (uid, cmd) ->
                new String[] {cmd[1].startsWith("00" + g.user(uid).countryCode) ? "1" : "0"});
        // op 80: Callsava rings the user, then the number, and joins the two calls.
        g.ops.put(80, in -> {
            User u = g.user(Gateway.i(in));
            Gateway.i(in);
            Gateway.s(in);
            Gateway.s(in);
            String number = Gateway.s(in);
            String call = String.valueOf(g.nextId());
            g.log("call-back " + call + ": calling " + u.msisdn + ", then " + number);
            return call;
        });
        // op 15 code 300: the user's content portal, "1" for content, "" for music.
        g.names.put(300, (uid, arg) -> {
            User u = g.user(uid);
            Integer account = contentAccounts.get(uid);
            if (account == null) {
                account = g.nextId();
                contentAccounts.put(uid, account);
                g.log("content account " + account + " opened for " + u.name);
            }
            return "http://www.chatline.example/" + ("1".equals(arg[0]) ? "content" : "music")
                    + "/portal?account=" + account;
        });
        g.commands.put("fax", (uid, cmd) -> {
            User u = g.user(uid);
            String fax = faxNumbers.get(uid);
            if (fax == null) {
                fax = "021555" + g.nextId();
                faxNumbers.put(uid, fax);
                g.log("fax number " + fax + " opened for " + u.name + ": faxes go to " + u.email());
            }
            return new String[] {fax};
        });
        g.web.put("DeviceSms", (q, body) -> {
            g.log("SMS to " + q.get("to") + ": " + new String(body, "UTF-8"));
            return Gateway.text("");
        });
        // The update check reads the JAD beside the app's jar; a JAD posted here is published.
        g.web.put("jalratro.jad", (q, body) -> {
            if (body.length > 0) {
                releasedJad = body;
                return Gateway.text("");
            }
            if (releasedJad == null) {
                return new Gateway.Reply(404, "text/plain", new byte[0]);
            }
            return new Gateway.Reply(200, "text/vnd.sun.j2me.app-descriptor", releasedJad);
        });
    }
}
