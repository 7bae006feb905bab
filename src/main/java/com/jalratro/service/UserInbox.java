package com.jalratro.service;

import java.util.Vector;

import unnamed.ChatSnapshot;

/**
 * The user's Inbox as the gateway returns it (op 23), over ChatSnapshot fields: the entries are
 * the Inbox items, mostly Message records.
 */
public class UserInbox extends ChatSnapshot {

    public final Vector getMessages() {
        return this.entries;
    }

}
