/*
 * Stand-in for the JSR-179 (Location API) type of the same name, which no served MicroEmulator
 * package has. The app asks for the default criteria, so it has no members of its own.
 */
package javax.microedition.location;

public class Criteria {
}
