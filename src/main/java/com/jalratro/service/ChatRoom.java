package com.jalratro.service;

import unnamed.PersistedRecord;

/**
 * Persisted chat room mapped onto generic inherited fields. The room id is read back through
 * getRoomId; setCategoryId writes categoryId, which no getter here reads back.
 */
public class ChatRoom extends PersistedRecord {

    /**
     * Member ids are compared against Contact.getId values when RoomMembersForm builds
     * its selection.
     */
    public final int[] getMemberIds() {
        return this.memberIds;
    }

    public final void setMemberIds(int[] newMemberIds) {
        this.memberIds = newMemberIds;
    }

    public final void setRoomId(int newId) {
        this.roomId = newId;
    }

    public final void setCategoryId(int newCategoryId) {
        this.categoryId = newCategoryId;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String newName) {
        this.name = newName;
    }

    public final int getOwnerId() {
        return this.ownerId;
    }

    public final void setOwnerId(int newOwnerId) {
        this.ownerId = newOwnerId;
    }

    public final String getTopic() {
        return this.topic;
    }

    public final void setTopic(String newTopic) {
        this.topic = newTopic;
    }

    public final int getRoomId() {
        return this.roomId;
    }

    public final void setMaxMembers(int newMaxMembers) {
        this.roomId = newMaxMembers;
    }

}
