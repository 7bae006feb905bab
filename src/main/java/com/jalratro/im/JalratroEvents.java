package com.jalratro.im;

import java.util.Vector;

import unnamed.StateSnapshot;

/**
 * Read-only view over StateSnapshot. Each getter returns the inherited field itself.
 */
public class JalratroEvents extends StateSnapshot {
    public final Vector getVoiceMessages() {
        return this.voiceMessages;
    }

    public final Vector getFacebookContacts() {
        return this.facebookContacts;
    }

    public final byte[] getStatus() {
        return this.status;
    }

    public final Vector getMessages() {
        return this.messages;
    }

    public final Vector getRoster() {
        return this.roster;
    }

}
