package com.jalratro.service;

import unnamed.StoredRecord;

/**
 * Stored message over inherited fields. The size has a getter only and the recipient id a setter
 * only; the kind has both.
 */
public class Message extends StoredRecord {

    public final byte[] getPayload() {
        return this.payload;
    }

    public final void setPayload(byte[] newPayload) {
        this.payload = newPayload;
    }

    public final String[] getRecipients() {
        return this.recipients;
    }

    public final void setRecipients(String[] addresses) {
        this.recipients = addresses;
    }

    public final String getSender() {
        return this.sender;
    }

    public final void setSender(String newSender) {
        this.sender = newSender;
    }

    public final int getSenderId() {
        return this.senderId;
    }

    public final void setSenderId(int newSenderId) {
        this.senderId = newSenderId;
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int newId) {
        this.id = newId;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String newText) {
        this.text = newText;
    }
    
    public final int getSize() {
        return size;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String newSubject) {
        this.subject = newSubject;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long newTimestamp) {
        this.timestamp = newTimestamp;
    }
    public final void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }
    public final int getKind() {
        return kind;
    }
    public final void setKind(int newKind) {
        this.kind = newKind;
    }

}
