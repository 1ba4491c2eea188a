package com.renbera.modules.chat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One message of a channel as stored under apps/{appId}/channels/{channelId}/messages/{messageId},
 * joined with its sender's names and avatar from users/{firebase_user_id}.
 */
public class ChatMessage {

    private String messageId;
    /**
     * The raw Firebase value; only a Number is read as a time, anything else counts as now.
     */
    private Object created;
    private Object modified;
    private String messageText;
    private String fireBaseUser;
    /**
     * Starts empty, so contains and add work before a snapshot sets it.
     */
    private ArrayList<String> seenBy = new ArrayList<String>();
    private String senderFirstName;
    private String senderLastName;
    private String senderAvatar;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * The server time in milliseconds, as written through ServerValue.TIMESTAMP.
     */
    public Object getCreated() {
        return created;
    }

    public void setCreated(Object created) {
        this.created = created;
    }

    public Object getModified() {
        return modified;
    }

    public void setModified(Object modified) {
        this.modified = modified;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getFireBaseUser() {
        return fireBaseUser;
    }

    public void setFireBaseUser(String fireBaseUser) {
        this.fireBaseUser = fireBaseUser;
    }

    /**
     * The stored list itself, so a uid added to it is written back as is.
     */
    public ArrayList<String> getSeenBy() {
        return seenBy;
    }

    public void setSeenBy(ArrayList<String> seenBy) {
        this.seenBy = seenBy;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    public void setSenderLastName(String senderLastName) {
        this.senderLastName = senderLastName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    /**
     * The day of the message, e.g. "March 5, 2021"; ChatActivity compares it with today in the same
     * format.
     */
    public String getChatDate() {
        // Locale.US keeps month names the same on every device; the day is taken in the device's
        // time zone.
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(getCreatedDate());
    }

    /**
     * The time of the message, e.g. "3:07 PM".
     */
    public String getChatTime() {
        // "h" gives hours 1 to 12 without a leading zero.
        return new SimpleDateFormat("h:mm a", Locale.US).format(getCreatedDate());
    }

    /**
     * A message whose server time has not come back yet counts as sent now.
     */
    private Date getCreatedDate() {
        if (created instanceof Number) {
            return new Date(((Number) created).longValue());
        }
        // A new Date on each call, so the time shown follows the clock until the server time
        // arrives.
        return new Date();
    }
}
