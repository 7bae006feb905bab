/*
 * Part of the stand-in gateway (see Gateway): location. The positions the phones upload and who
 * may see them ({"20"}, {"21"}, {"22"}), the iSpy cell-locate service ({"cf_*"}), reverse
 * geocoding from a small table of places of its own, and a stand-in for the map renderers the app
 * fetches its maps from (the staticmap and CellfindMap pages): a plain image of the requested size
 * with the position marked and the known places around it.
 */
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Location {

    /** Places: latitude, longitude, cell name, then Street, Suburb, Town, LocalMunic, District, Province. */
    private static final String[][] PLACES = {
        {"-26.1929", "28.0305", "BRAAMFONTEIN-3", "Jorissen Street", "Braamfontein", "Johannesburg",
            "City of Johannesburg", "Johannesburg", "Gauteng"},
        {"-26.1076", "28.0567", "SANDTON-1", "Rivonia Road", "Sandton", "Johannesburg", "City of Johannesburg",
            "Johannesburg", "Gauteng"},
        {"-25.7461", "28.1881", "PRETORIA-CBD-2", "Church Street", "Pretoria Central", "Pretoria",
            "City of Tshwane", "Tshwane", "Gauteng"},
        {"-29.8587", "31.0218", "DURBAN-CBD-4", "Anton Lembede Street", "Durban Central", "Durban", "eThekwini",
            "eThekwini", "KwaZulu-Natal"},
        {"-33.9249", "18.4241", "CAPETOWN-CBD-1", "Adderley Street", "City Centre", "Cape Town",
            "City of Cape Town", "Cape Town", "Western Cape"},
    };
    /** An address is named only within this distance of a place. */
    private static final double ADDRESS_KM = 3;
    /** A cell's own range, added to the distance from its mast for the accuracy of a cell locate. */
    private static final int CELL_RANGE_M = 500;

    private final Gateway g;
    /** The last position each user uploaded: latitude, longitude, the third value sent, time. */
    private final Map<Integer, String[]> positions = new HashMap<>();
    /** Who may see each user's position by GPS ({"20"}) and by iSpy ({"cf_access"}). */
    private final Map<Integer, Set<Integer>> gpsAllowed = new HashMap<>();
    private final Map<Integer, Set<Integer>> ispyAllowed = new HashMap<>();
    /** Users registered with iSpy: only they can be located by it. */
    private final Set<Integer> ispyUsers = new HashSet<>();

    Location(Gateway g) {
        this.g = g;
        g.commands.put("20", (uid, cmd) -> allow(gpsAllowed, uid, cmd));
        g.commands.put("21", (uid, cmd) -> {
            g.user(uid);
            positions.put(uid, new String[] {cmd[1], cmd[2], cmd[3],
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
            return new String[0];
        });
        g.commands.put("22", (uid, cmd) -> {
            int id = Integer.parseInt(cmd[1]);
            String[] p = positions.get(id);
            if (p == null || id != uid && !allowed(gpsAllowed, id, uid)) {
                return new String[0];
            }
            return new String[] {p[3], p[0], p[1], p[2]};
        });
        g.commands.put("cf_reg", (uid, cmd) -> {
            ispyUsers.add(uid);
            sms(g.user(uid).msisdn, "You are now registered with iSpy. Choose under Permissions who may locate you.");
            return new String[0];
        });
        g.commands.put("cf_del", (uid, cmd) -> {
            ispyUsers.remove(uid);
            sms(g.user(uid).msisdn, "Your iSpy account has been cancelled.");
            return new String[0];
        });
        g.commands.put("cf_access", (uid, cmd) -> allow(ispyAllowed, uid, cmd));
        g.commands.put("cf_add", (uid, cmd) -> cellLocate(uid, contact(cmd[1], cmd[2])));
        // {"cf_reqaccess", mobile, id}: the request goes by SMS to the contact's phone.
        g.commands.put("cf_reqaccess", (uid, cmd) -> {
            String to = cmd[1].length() > 0 ? cmd[1] : contact(cmd[2], cmd[1]).msisdn;
            if (to.length() == 0) {
                throw new Exception("Sorry, no mobile number is known for this contact");
            }
            sms(to, g.user(uid).name + " asks to locate you with iSpy. Allow it under iSpy, Permissions.");
            return new String[0];
        });
        g.commands.put("cf_loc", (uid, cmd) -> address(Double.parseDouble(cmd[1]), Double.parseDouble(cmd[2])));
        g.web.put("staticmap", (q, body) -> {
            String[] center = q.get("center").split(",");
            String[] size = q.get("size").split("x");
            double lat = Double.parseDouble(center[0]);
            int zoom = Integer.parseInt(q.get("zoom"));
            g.log("map " + q.get("size") + " of " + q.get("center") + " at zoom " + zoom);
            return map(lat, Double.parseDouble(center[1]), 156543.03 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom),
                    0, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        });
        // The iSpy map is scaled so that the circle of the locate's accuracy fills half of it.
        g.web.put("CellfindMap", (q, body) -> {
            int w = Integer.parseInt(q.get("w"));
            int h = Integer.parseInt(q.get("h"));
            double accuracy = Double.parseDouble(q.get("un"));
            g.log("iSpy map " + w + "x" + h + " of " + q.get("lat") + "," + q.get("lon") + " within "
                    + q.get("un") + " m for " + q.get("u"));
            return map(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
                    accuracy * 4 / Math.min(w, h), accuracy, w, h);
        });
    }

    /** {"20"} and {"cf_access"}: the ids given (0 for an unchecked contact) replace the list. */
    private String[] allow(Map<Integer, Set<Integer>> lists, int uid, String[] cmd) throws Exception {
        g.user(uid);
        Set<Integer> ids = new HashSet<>();
        for (int k = 1; k < cmd.length; k++) {
            if (!cmd[k].equals("0")) {
                ids.add(Integer.valueOf(cmd[k]));
            }
        }
        lists.put(uid, ids);
        return new String[0];
    }

    private static boolean allowed(Map<Integer, Set<Integer>> lists, int owner, int viewer) {
        Set<Integer> ids = lists.get(owner);
        return ids != null && ids.contains(viewer);
    }

    /** A contact by user id, or by phone number for a contact that is no Jalratro user (id 0). */
    private User contact(String id, String mobile) throws Exception {
        User u = id.equals("0") ? g.byMsisdn(mobile) : g.user(Integer.parseInt(id));
        if (u == null) {
            throw new Exception("Sorry, " + mobile + " does not use iSpy");
        }
        return u;
    }

    /**
     * {"cf_add"}: the contact's last position with the cell it is in and its address, in the
     * client's label order: Latitude, Longitude, Accuracy, TimeStamp, CellName, then the address.
     */
    private String[] cellLocate(int uid, User u) throws Exception {
        if (!ispyUsers.contains(u.uid)) {
            throw new Exception("Sorry, " + u.name + " is not registered with iSpy");
        }
        if (!allowed(ispyAllowed, u.uid, uid)) {
            throw new Exception("Sorry, " + u.name + " has not given you permission to locate them");
        }
        String[] p = positions.get(u.uid);
        if (p == null) {
            throw new Exception("Sorry, " + u.name + " could not be located");
        }
        double lat = Double.parseDouble(p[0]);
        double lon = Double.parseDouble(p[1]);
        String[] cell = PLACES[0];
        for (String[] place : PLACES) {
            if (km(lat, lon, place) < km(lat, lon, cell)) {
                cell = place;
            }
        }
        String[] address = address(lat, lon);
        String[] lines = new String[11];
        lines[0] = p[0];
        lines[1] = p[1];
        lines[2] = String.valueOf(Math.round(km(lat, lon, cell) * 1000) + CELL_RANGE_M);
        lines[3] = p[3];
        lines[4] = cell[2];
        for (int k = 0; k < 6; k++) {
            lines[5 + k] = address.length > 0 ? address[k] : "";
        }
        return lines;
    }

    /** {"cf_loc"}: Street to Province of the nearest place in range, or nothing found. */
    private static String[] address(double lat, double lon) {
        for (String[] place : PLACES) {
            if (km(lat, lon, place) <= ADDRESS_KM) {
                String[] lines = new String[6];
                System.arraycopy(place, 3, lines, 0, 6);
                return lines;
            }
        }
        return new String[0];
    }

    private static double km(double lat, double lon, String[] place) {
        double lat2 = Math.toRadians(Double.parseDouble(place[0]));
        double dLat = lat2 - Math.toRadians(lat);
        double dLon = Math.toRadians(Double.parseDouble(place[1]) - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private void sms(String to, String text) {
        g.log("SMS to " + to + ": " + text);
    }

    /**
     * The renderer: the known places as grey squares, the accuracy as a blue circle (when given)
     * and the position as a red dot in the middle, at metresPerPixel.
     */
    private static Gateway.Reply map(double lat, double lon, double metresPerPixel, double accuracy, int w, int h)
            throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = image.createGraphics();
        gr.setColor(new Color(0xEEE8D5));
        gr.fillRect(0, 0, w, h);
        gr.setColor(Color.GRAY);
        for (String[] place : PLACES) {
            int x = (int) (w / 2 + (Double.parseDouble(place[1]) - lon) * 111320 * Math.cos(Math.toRadians(lat))
                    / metresPerPixel);
            int y = (int) (h / 2 - (Double.parseDouble(place[0]) - lat) * 110540 / metresPerPixel);
            gr.fillRect(x - 3, y - 3, 7, 7);
        }
        if (accuracy > 0) {
            int r = (int) (accuracy / metresPerPixel);
            gr.setColor(new Color(0x9090FF));
            gr.drawOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        }
        gr.setColor(Color.RED);
        gr.fillOval(w / 2 - 5, h / 2 - 5, 11, 11);
        gr.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Gateway.Reply(200, "image/png", out.toByteArray());
    }
}
