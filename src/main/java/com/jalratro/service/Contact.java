package com.jalratro.service;

import unnamed.SavedRecord;

/**
 * Contact record over SavedRecord fields. getId is the contact's numeric user id, also used for
 * room membership and message contact ids.
 */
public class Contact extends SavedRecord {

    public final String getNickname() {
        return this.nickname;
    }

    public final void setNickname(String newNickname) {
        this.nickname = newNickname;
    }

    /**
     * AvatarLoader downloads from index 1, so avatars need at least two entries here.
     */
    public final String[] getAddresses() {
        return this.addresses;
    }

    public final void setAddresses(String[] authorizedNames) {
        this.addresses = authorizedNames;
    }

    public final String getMobile() {
        return this.mobile;
    }

    public final void setMobile(String newMobile) {
        this.mobile = newMobile;
    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final void setAccountId(String id) {
        this.accountId = id;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String nickname) {
        this.displayName = nickname;
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

}
