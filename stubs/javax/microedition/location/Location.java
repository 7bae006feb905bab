/*
 * Stand-in for the JSR-179 (Location API) type of the same name, which no served MicroEmulator
 * package has: one reading of the stand-in receiver (see LocationProvider). Only the members the
 * app calls.
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;

    Location(QualifiedCoordinates coordinates, float speed) {
        this.coordinates = coordinates;
        this.speed = speed;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }
}
