/*
 * Stand-in for the JSR-179 (Location API) type of the same name, which no served MicroEmulator
 * package has. It is the phone's GPS receiver: it reports the position set for the run in the
 * system property gps.position ("latitude,longitude,altitude": degrees and metres, see the
 * README), read again at every request, and has no fix while the property is unset or empty.
 * Only the members the app calls.
 */
package javax.microedition.location;

public class LocationProvider {

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    /** The receiver stands still, so its speed is 0. */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        String position = System.getProperty("gps.position");
        if (position == null || position.trim().length() == 0) {
            throw new LocationException("No fix");
        }
        String[] v = position.split(",");
        return new Location(new QualifiedCoordinates(Double.parseDouble(v[0].trim()),
                Double.parseDouble(v[1].trim()), Float.parseFloat(v[2].trim())), 0f);
    }
}
