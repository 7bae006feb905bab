package com.jalratro.service;

import unnamed.StoredRecord2;

/**
 * Chat message record. A sender id of -1 marks a message this user sent, and addresses[0] holds
 * the peer account id.
 */
public class IMMessage extends StoredRecord2 {

    public final void setContactId(int newContactId) {
        this.kind = newContactId;
    }

    public final String[] getAddresses() {
        return this.fields;
    }

    public final void setAddresses(String[] addresses) {
        this.fields = addresses;
    }

    public final int getSenderId() {
        return this.count;
    }

    public final void setSenderId(int newSenderId) {
        this.count = newSenderId;
    }

    public final String getBody() {
        return this.label;
    }

    public final void setBody(String newBody) {
        this.label = newBody;
    }

}
