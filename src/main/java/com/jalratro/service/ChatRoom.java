package com.jalratro.service;

import unnamed.PersistedRecord;

/**
 * Persisted chat room mapped onto generic inherited fields. The room id is read back through
 * getRoomId; setCategoryId writes intValue, which no getter here reads back.
 */
public class ChatRoom extends PersistedRecord {

    /**
     * Member ids are compared against Contact.getUnreadCount values when RoomMembersForm builds
     * its selection.
     */
    public final int[] getMemberIds() {
        return this.intValues;
    }

    public final void setMemberIds(int[] newMemberIds) {
        this.intValues = newMemberIds;
    }

    public final void setRoomId(int newId) {
        this.flagsValue = newId;
    }

    public final void setCategoryId(int newCategoryId) {
        this.intValue = newCategoryId;
    }

    public final String getName() {
        return this.stringValue;
    }

    public final void setName(String newName) {
        this.stringValue = newName;
    }

    public final int getOwnerId() {
        return this.sizeValue;
    }

    public final void setOwnerId(int newOwnerId) {
        this.sizeValue = newOwnerId;
    }

    public final String getTopic() {
        return this.textValue;
    }

    public final void setTopic(String newTopic) {
        this.textValue = newTopic;
    }

    public final int getRoomId() {
        return this.flagsValue;
    }

    public final void setMaxMembers(int newMaxMembers) {
        this.flagsValue = newMaxMembers;
    }

}
