package com.jalratro.service;

import unnamed.StoredRecord2;

/**
 * Chat message record. A sender id of -1 marks a message this user sent, and addresses[0] holds
 * the peer account id.
 */
public class IMMessage extends StoredRecord2 {

    public final void setContactId(int newContactId) {
        this.contactId = newContactId;
    }

    public final String[] getAddresses() {
        return this.addresses;
    }

    public final void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public final int getSenderId() {
        return this.senderId;
    }

    public final void setSenderId(int newSenderId) {
        this.senderId = newSenderId;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String newBody) {
        this.body = newBody;
    }

}
