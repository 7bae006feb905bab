package com.jalratro.im;

import java.util.Vector;

import unnamed.StateSnapshot;

/**
 * Read-only view over StateSnapshot. Each getter returns the inherited field itself under a
 * different name.
 */
public class JalratroEvents extends StateSnapshot {
    public final Vector getSentMessages() {
        return this.contacts;
    }

    public final Vector getReceivedMessages() {
        return this.groups;
    }

    public final byte[] getPayload() {
        return this.thumbnail;
    }

    public final Vector getContacts() {
        return this.messages;
    }

    public final Vector getRooms() {
        return this.pages;
    }

}
