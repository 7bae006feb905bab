package com.jalratro.service;

import unnamed.UserRecord;

/**
 * User profile over UserRecord fields. Country code, user id and user name have getters only here.
 * Email, full name, msisdn and the share-details flag also have setters.
 */
public class UserDetails extends UserRecord {

    public final String getCountryCode() {
        return this.countryCode;
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String newEmail) {
        this.email = newEmail;
    }

    public final String getFullName() {
        return this.fullName;
    }

    public final void setFullName(String newFullName) {
        this.fullName = newFullName;
    }
    public final int getUserId() {
        return this.userId;
    }

    public final String getMsisdn() {
        return this.msisdn;
    }

    public final void setMsisdn(String newMsisdn) {
        this.msisdn = newMsisdn;
    }

    public final boolean isShareDetails() {
        return this.shareDetails;
    }

    public final void setShareDetails(boolean newShareDetails) {
        this.shareDetails = newShareDetails;
    }

    public final String getUserName() {
        return this.userName;
    }

}
