package com.jalratro.service;

import unnamed.StoredRecord;

/**
 * Stored message over inherited fields. setCount writes version, and getFlags and getPriority read
 * two different fields, code and flags. Only the priority field has a setter.
 */
public class Message extends StoredRecord {

    public final byte[] getPayload() {
        return this.payload;
    }

    public final void setPayload(byte[] newPayload) {
        this.payload = newPayload;
    }

    public final String[] getRecipients() {
        return this.labels;
    }

    public final void setRecipients(String[] addresses) {
        this.labels = addresses;
    }

    public final String getSender() {
        return this.label;
    }

    public final void setSender(String newSenderId) {
        this.label = newSenderId;
    }

    public final int getType() {
        return this.count;
    }

    public final void setType(int newType) {
        this.count = newType;
    }

    public final int getStatus() {
        return this.limit;
    }

    public final void setStatus(int newStatus) {
        this.limit = newStatus;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String newText) {
        this.text = newText;
    }
    
    public final int getFlags() {
        return code;
    }

    public final String getUuid() {
        return source;
    }

    public final void setUuid(String newUuid) {
        this.source = newUuid;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long newTimestamp) {
        this.timestamp = newTimestamp;
    }
    public final void setCount(int c) {
        this.version = c;
    }
    public final int getPriority() {
        return flags;
    }
    public final void setPriority(int newFlags) {
        this.flags = newFlags;
    }

}
