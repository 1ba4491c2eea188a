package com.renbera.modules.chat;

/**
 * A chat channel: one of the user's assigned, chat-enabled interest tags. Its messages live under
 * apps/{appId}/channels/{channelId}/messages in Firebase.
 */
public class ChatChannel {

    /**
     * The tag id. ChatManager keys messages and watches by it and compares it with equals, so it
     * must not be null.
     */
    private String channelId;
    private String channelName;

    public ChatChannel(String channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
