package com.jalratro.midp;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import unnamed.GpsScreen;

/**
 * Reads the phone's position from the location API and hands every valid fix to GpsScreen as
 * latitude, longitude, speed and altitude. GpsScreen loads this class by name, so phones without
 * the API never load it; a failure here ends the thread and GpsScreen keeps its last fix.
 */
public final class GPSWrapper implements Runnable {

    // seconds to wait for one fix, and milliseconds between two readings
    private static final int FIX_TIMEOUT = 30;
    private static final long INTERVAL = 5000;

    public void run() {
        try {
            LocationProvider provider = LocationProvider.getInstance(new Criteria());
            while (true) {
                try {
                    Location location = provider.getLocation(FIX_TIMEOUT);
                    if (location.isValid()) {
                        QualifiedCoordinates c = location.getQualifiedCoordinates();
                        GpsScreen.getInstance().setGpsData(new String[] {
                            String.valueOf(c.getLatitude()), String.valueOf(c.getLongitude()),
                            String.valueOf(location.getSpeed()), String.valueOf(c.getAltitude())});
                    }
                } catch (LocationException e) {
                    // no fix yet: try again at the next reading
                }
                Thread.sleep(INTERVAL);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            GpsScreen.getInstance().status = "Cannot access GPS";
        }
    }
}
