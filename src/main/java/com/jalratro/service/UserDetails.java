package com.jalratro.service;

import unnamed.UserRecord;

/**
 * User profile over UserRecord fields. Display name, level and homepage have getters only here.
 * Email, status, location and verified also have setters.
 */
public class UserDetails extends UserRecord {

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String newEmail) {
        this.email = newEmail;
    }

    public final String getStatus() {
        return this.status;
    }

    public final void setStatus(String newStatus) {
        this.status = newStatus;
    }
    public final int getLevel() {
        return this.level;
    }

    public final String getLocation() {
        return this.location;
    }

    public final void setLocation(String newLocation) {
        this.location = newLocation;
    }

    public final boolean isVerified() {
        return this.verified;
    }

    public final void setVerified(boolean newVerified) {
        this.verified = newVerified;
    }

    public final String getHomepage() {
        return this.homepage;
    }

}
