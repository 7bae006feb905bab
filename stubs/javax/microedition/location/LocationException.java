/*
 * Stand-in for the JSR-179 (Location API) type of the same name, which no served MicroEmulator
 * package has: no fix could be had.
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
