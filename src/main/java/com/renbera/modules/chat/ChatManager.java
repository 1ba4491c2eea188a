package com.renbera.modules.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.api.model.EndUser;
import com.renbera.general.api.model.Tag;
import com.renbera.modules.appsearch.AppObject;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Keeps the user's chat channels and their messages. The channels are the user's assigned,
 * chat-enabled interest tags (api/tags/{appId}/{endUserId}/all); the newest messages of each are
 * watched in Firebase under apps/{appId}/channels/{channelId}/messages, and each sender's names
 * and avatar under users/{uid}. Firebase answers are applied on the main thread, where the screens
 * read the lists.
 */
public class ChatManager {

    /**
     * Size of each channel's first window, and the step by which getMoreMessages widens it.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Holds the application context (see getInstance), so no activity is kept alive by it.
     */
    private static ChatManager instance;

    // Set by ChatActivity while it shows a channel; it gets refreshChat for that channel.
    public String currentChannel;
    public ChatActivity currentActivity;
    // Set by ChatChannelActivity while it shows the channel list.
    ChatChannelActivity channelActivity;

    private Context context;
    /**
     * The maps and lists below have no locking; Firebase answers are posted here so they change
     * them on the main thread, like the screens do.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<ChatChannel> channels = new ArrayList<ChatChannel>();
    /**
     * getMessages creates an entry for any id it is asked for, also ids that are not channels;
     * entries go when a channel is left or on clearChat.
     */
    private HashMap<String, ArrayList<ChatMessage>> messages = new HashMap<String, ArrayList<ChatMessage>>();
    private HashMap<String, MessagesWatch> channelWatches = new HashMap<String, MessagesWatch>();
    private HashMap<String, UserWatch> userWatches = new HashMap<String, UserWatch>();
    /**
     * The last users/{uid} snapshot per sender; a sender is missing until its UserWatch first
     * answers.
     */
    private HashMap<String, DataSnapshot> users = new HashMap<String, DataSnapshot>();
    // Raised by every refresh and clear, so a channel list fetched before it is dropped.
    private int generation = 0;

    private ChatManager(Context context) {
        this.context = context;
    }

    /**
     * Only creation is synchronized; the manager's state itself is not guarded.
     */
    public static synchronized ChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatManager(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<ChatChannel> getChannels() {
        return channels;
    }

    public ChatChannel getChannel(String channelId) {
        for (ChatChannel channel : channels) {
            if (channel.getChannelId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The channel's messages, oldest first. The same list is kept up to date, so a screen may hold
     * on to it.
     */
    public ArrayList<ChatMessage> getMessages(String channelId) {
        ArrayList<ChatMessage> list = messages.get(channelId);
        if (list == null) {
            list = new ArrayList<ChatMessage>();
            messages.put(channelId, list);
        }
        return list;
    }

    /**
     * Re-reads the user's channels from the app's server; channels the user left are dropped and
     * new ones watched.
     */
    public void refreshChannels() {
        // Raised before the checks below, so a fetch still running is dropped even when the
        // channels are cleared here.
        generation++;
        EndUser profile = ((ApplicationHandler) context).getProfile();
        AppObject currentApp = ((ApplicationHandler) context).getCurrentApp();
        // Without a profile, an app or an end user id there are no channels: all watches stop and
        // their messages go.
        if (profile == null || currentApp == null || profile.getEndUserId() == null || profile.getEndUserId().equalsIgnoreCase("")) {
            setChannels(new ArrayList<ChatChannel>());
            return;
        }
        String url = CommonUtilities.getBaseUrl(context) + "api/tags/" + currentApp.getAppId() + "/" + profile.getEndUserId() + "/all";
        new ChannelRetriever(url, generation).execute();
    }

    /**
     * Loads a page of older messages for the channel by widening its watched window. The window's
     * next answer calls refreshChat(false) on the current screen, also when nothing older exists.
     */
    public void getMoreMessages(final String channelId) {
        MessagesWatch watch = channelWatches.get(channelId);
        // No watch (its query was cancelled, or there was no app): the current screen is still
        // answered so its spinner ends. Posted, not called, so the answer comes after this call
        // returns, as a Firebase answer would.
        if (watch == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentActivity != null && channelId.equals(currentChannel)) {
                        currentActivity.refreshChat(false);
                    }
                }
            });
            return;
        }
        // Widened from the larger of window and list, since the list also keeps messages older
        // than the window; e.g. limit 50 with 53 held gives 103, which reaches past all of them.
        watch(channelId, Math.max(watch.limit, getMessages(channelId).size()) + PAGE_SIZE, true);
    }

    /**
     * Adds the user to seen_by of every message of the current channel that lacks them.
     */
    public void markCurrentChannelAsRead() {
        String uid = getFireBaseUser();
        AppObject currentApp = ((ApplicationHandler) context).getCurrentApp();
        if (uid == null || currentChannel == null || currentApp == null) {
            return;
        }
        for (ChatMessage message : getMessages(currentChannel)) {
            if (!message.getSeenBy().contains(uid)) {
                // Added locally first, so hasUnread is false at once, before Firebase answers.
                message.getSeenBy().add(uid);
                String seenByPath = messagesPath(currentApp, currentChannel) + "/" + message.getMessageId() + "/seen_by";
                // The whole list is written over the message's seen_by node.
                FirebaseDatabase.getInstance().getReference(seenByPath).setValue(new ArrayList<String>(message.getSeenBy()));
            }
        }
        // Redraws the channel list so its unread mark goes.
        showChannelList();
    }

    /**
     * True when a message of any channel has not been seen by the user.
     */
    public boolean hasUnread() {
        for (ChatChannel channel : channels) {
            if (hasUnread(channel.getChannelId())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUnread(String channelId) {
        String uid = getFireBaseUser();
        // Without a Firebase user no message counts as unread.
        if (uid == null) {
            return false;
        }
        for (ChatMessage message : getMessages(channelId)) {
            if (!message.getSeenBy().contains(uid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops channels, messages, senders and every Firebase listener, e.g. after the profile was
     * deleted.
     */
    public void clearChat() {
        generation++;
        // Listeners stop before the maps are cleared; answers already posted are then dropped by
        // the identity checks in the watches.
        for (MessagesWatch watch : channelWatches.values()) {
            watch.stop();
        }
        channelWatches.clear();
        for (UserWatch watch : userWatches.values()) {
            watch.stop();
        }
        userWatches.clear();
        users.clear();
        // Lists are emptied in place, since a screen may still hold them.
        for (ArrayList<ChatMessage> list : messages.values()) {
            list.clear();
        }
        messages.clear();
        channels.clear();
        showChannelList();
    }

    private String getFireBaseUser() {
        EndUser profile = ((ApplicationHandler) context).getProfile();
        // An empty uid is treated as no user.
        if (profile == null || profile.getFireBaseUser() == null || profile.getFireBaseUser().equalsIgnoreCase("")) {
            return null;
        }
        return profile.getFireBaseUser();
    }

    private static String messagesPath(AppObject currentApp, String channelId) {
        return "apps/" + currentApp.getAppId() + "/channels/" + channelId + "/messages";
    }

    private void setChannels(ArrayList<ChatChannel> newChannels) {
        HashSet<String> newIds = new HashSet<String>();
        for (ChatChannel channel : newChannels) {
            newIds.add(channel.getChannelId());
        }
        // Channels left are dropped: watch stopped, list emptied in place for a screen that still
        // holds it, then removed.
        for (ChatChannel channel : channels) {
            if (!newIds.contains(channel.getChannelId())) {
                MessagesWatch watch = channelWatches.remove(channel.getChannelId());
                if (watch != null) {
                    watch.stop();
                }
                getMessages(channel.getChannelId()).clear();
                messages.remove(channel.getChannelId());
            }
        }
        channels.clear();
        channels.addAll(newChannels);
        for (ChatChannel channel : channels) {
            // Channels kept keep their watch and window; only new or unwatched ones start at
            // PAGE_SIZE, so a cancelled watch is restarted by the next refresh.
            if (!channelWatches.containsKey(channel.getChannelId())) {
                watch(channel.getChannelId(), PAGE_SIZE, false);
            }
        }
        showChannelList();
    }

    /**
     * Watches the newest `limit` messages of the channel, replacing any earlier watch of it.
     */
    private void watch(String channelId, int limit, boolean loadingMore) {
        AppObject currentApp = ((ApplicationHandler) context).getCurrentApp();
        // Without a current app nothing changes, and any earlier watch stays.
        if (currentApp == null) {
            return;
        }
        // The old watch stops before the new one starts; answers it had posted are dropped because
        // it is no longer in channelWatches.
        MessagesWatch old = channelWatches.remove(channelId);
        if (old != null) {
            old.stop();
        }
        // With no explicit order the query orders by key, so this is the newest `limit` messages.
        Query query = FirebaseDatabase.getInstance().getReference(messagesPath(currentApp, channelId)).limitToLast(limit);
        MessagesWatch watch = new MessagesWatch(query, channelId, limit, loadingMore);
        channelWatches.put(channelId, watch);
        query.addValueEventListener(watch);
    }

    private void watchUser(String uid) {
        // One listener per sender, kept until clearChat or until the server cancels it.
        if (userWatches.containsKey(uid)) {
            return;
        }
        Query query = FirebaseDatabase.getInstance().getReference("users/" + uid);
        UserWatch watch = new UserWatch(query, uid);
        userWatches.put(uid, watch);
        query.addValueEventListener(watch);
    }

    /**
     * Merges the channel's window into its list: new messages are added, known ones updated, and
     * known ones missing from the window are removed, unless they are older than the window.
     */
    private void showMessages(MessagesWatch watch, DataSnapshot snapshot) {
        ArrayList<ChatMessage> list = getMessages(watch.channelId);
        HashMap<String, ChatMessage> known = new HashMap<String, ChatMessage>();
        String newestKnownKey = null;
        for (ChatMessage message : list) {
            known.put(message.getMessageId(), message);
            // Keys are compared as strings, the same order the sort below uses.
            if (newestKnownKey == null || message.getMessageId().compareTo(newestKnownKey) > 0) {
                newestKnownKey = message.getMessageId();
            }
        }
        HashSet<String> windowKeys = new HashSet<String>();
        int windowSize = 0;
        String oldestKey = null;
        // Only messages after the newest one known count as new; older ones come with a widened
        // window or move into it when a message is removed.
        boolean added = false;
        for (DataSnapshot child : snapshot.getChildren()) {
            // Counts every child, also those skipped below, so it can be compared with the limit
            // the server applied.
            windowSize++;
            if (oldestKey == null || child.getKey().compareTo(oldestKey) < 0) {
                oldestKey = child.getKey();
            }
            String uid = stringValue(child.child("firebase_user_id"));
            // A message without sender is skipped; if it was known and lies in the window, it is
            // removed below.
            if (uid == null) {
                continue;
            }
            ChatMessage message = known.get(child.getKey());
            if (message == null) {
                message = new ChatMessage();
                message.setMessageId(child.getKey());
                list.add(message);
                // New only if newer than every known message; e.g. with keys up to K held, only
                // keys after K set it, so older ones brought by a wider window don't count.
                added = added || newestKnownKey == null || child.getKey().compareTo(newestKnownKey) > 0;
            }
            message.setCreated(child.child("created").getValue());
            message.setModified(child.child("modified").getValue());
            message.setMessageText(stringValue(child.child("message")));
            message.setFireBaseUser(uid);
            ArrayList<String> seenBy = new ArrayList<String>();
            for (DataSnapshot seen : child.child("seen_by").getChildren()) {
                seenBy.add(stringValue(seen));
            }
            message.setSeenBy(seenBy);
            showSender(message);
            windowKeys.add(child.getKey());
        }
        // Fewer children than the limit (e.g. limit 50, 49 children) means the channel has nothing
        // older, so a known message missing from the window was deleted. Otherwise only missing
        // messages newer than the window's oldest are removed; older ones lie outside it.
        boolean windowHoldsAll = windowSize < watch.limit;
        Iterator<ChatMessage> iterator = list.iterator();
        while (iterator.hasNext()) {
            ChatMessage message = iterator.next();
            String key = message.getMessageId();
            // oldestKey is null only with an empty window, and then windowHoldsAll is true since
            // limit is never below PAGE_SIZE, so compareTo never gets null.
            if (!windowKeys.contains(key) && (windowHoldsAll || key.compareTo(oldestKey) > 0)) {
                iterator.remove();
            }
        }
        // Push keys grow with time, so key order is the order the messages were sent in.
        Collections.sort(list, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                return a.getMessageId().compareTo(b.getMessageId());
            }
        });

        if (currentActivity != null && watch.channelId.equals(currentChannel)) {
            if (added || watch.loadingMore) {
                currentActivity.refreshChat(false);
            } else {
                // Nothing new (messages removed, changed or older ones moved in): refreshChat(true)
                // redraws without scrolling or showing the unread button.
                currentActivity.refreshChat(true);
            }
        }
        // Only the first answer of a widened window counts as loading more; later ones are live
        // updates.
        watch.loadingMore = false;
        showChannelList();
    }

    private void showSender(ChatMessage message) {
        DataSnapshot user = users.get(message.getFireBaseUser());
        // Unknown sender: names show empty until its UserWatch answers, which calls this again
        // through showUser.
        if (user == null) {
            message.setSenderFirstName("");
            message.setSenderLastName("");
            watchUser(message.getFireBaseUser());
            return;
        }
        message.setSenderFirstName(stringValue(user.child("first_name")));
        message.setSenderLastName(stringValue(user.child("last_name")));
        message.setSenderAvatar(stringValue(user.child("avatar")));
    }

    private void showUser(String uid, DataSnapshot snapshot) {
        // Stored first, so showSender below finds it.
        users.put(uid, snapshot);
        boolean shown = false;
        for (String channelId : messages.keySet()) {
            for (ChatMessage message : messages.get(channelId)) {
                if (uid.equals(message.getFireBaseUser())) {
                    showSender(message);
                    // Only messages of the shown channel need a redraw.
                    shown = shown || channelId.equals(currentChannel);
                }
            }
        }
        if (shown && currentActivity != null) {
            // No message was added: redraw only.
            currentActivity.refreshChat(true);
        }
    }

    private void showChannelList() {
        if (channelActivity != null) {
            channelActivity.refreshChannelList();
        }
    }

    private static String stringValue(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        // Non-string values such as numbers come back as their String.valueOf text.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A Firebase listener that stops with its query.
     */
    private abstract class Watch implements ValueEventListener {
        Query query;

        Watch(Query query) {
            this.query = query;
        }

        void stop() {
            query.removeEventListener(this);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // The server refused the watch; the data kept so far stays.
            CommonUtilities.logException(context, databaseError.toException());
            // Posted so the maps are touched on the main thread, as in onDataChange.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelled();
                }
            });
        }

        abstract void cancelled();
    }

    private class MessagesWatch extends Watch {
        String channelId;
        int limit;
        boolean loadingMore;

        MessagesWatch(Query query, String channelId, int limit, boolean loadingMore) {
            super(query);
            this.channelId = channelId;
            this.limit = limit;
            this.loadingMore = loadingMore;
        }

        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Answers of a watch that was replaced or stopped meanwhile are dropped.
                    if (channelWatches.get(channelId) == MessagesWatch.this) {
                        showMessages(MessagesWatch.this, dataSnapshot);
                    }
                }
            });
        }

        @Override
        void cancelled() {
            // Acts only if still the registered watch. Removing it lets getMoreMessages answer
            // without one, and the next refresh start a new watch.
            if (channelWatches.get(channelId) == this) {
                channelWatches.remove(channelId);
                if (loadingMore && currentActivity != null && channelId.equals(currentChannel)) {
                    // Ends the pull-to-refresh spinner.
                    currentActivity.refreshChat(true);
                }
            }
        }
    }

    private class UserWatch extends Watch {
        String uid;

        UserWatch(Query query, String uid) {
            super(query);
            this.uid = uid;
        }

        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (userWatches.get(uid) == UserWatch.this) {
                        showUser(uid, dataSnapshot);
                    }
                }
            });
        }

        @Override
        void cancelled() {
            if (userWatches.get(uid) == this) {
                // Removing it lets watchUser start a new listener the next time this sender is
                // shown.
                userWatches.remove(uid);
            }
        }
    }

    /**
     * Fetches the user's tags; the assigned, chat-enabled ones are the channels. A failed fetch
     * keeps the channels there are.
     */
    private class ChannelRetriever extends AsyncTask<Void, Void, ArrayList<ChatChannel>> {
        private String url;
        private int requestGeneration;

        ChannelRetriever(String url, int requestGeneration) {
            this.url = url;
            this.requestGeneration = requestGeneration;
        }

        @Override
        protected ArrayList<ChatChannel> doInBackground(Void... params) {
            try {
                URLConnection connection = new URL(url).openConnection();
                // 10 seconds to connect, and at most 10 seconds waiting on any one read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();

                ArrayList<ChatChannel> result = new ArrayList<ChatChannel>();
                JSONArray tagsArray = new JSONObject(sb.toString()).getJSONArray("items");
                for (int i = 0; i < tagsArray.length(); i++) {
                    Tag tag = new Tag();
                    tag.populateFromJSON(tagsArray.getJSONObject(i));
                    // Tags without id are skipped, since ids are map keys and compared with
                    // equals.
                    if (tag.getTagId() != null && tag.getChatEnabled() && tag.getAssigned()) {
                        result.add(new ChatChannel(tag.getTagId(), tag.getTagTitle()));
                    }
                }
                return result;
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            } catch (JSONException e) {
                CommonUtilities.logException(context, e);
            }
            // null marks failure, so onPostExecute keeps the channels there are.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatChannel> result) {
            // Also dropped when a refresh or clearChat has run since this fetch started.
            if (result != null && requestGeneration == generation) {
                setChannels(result);
            }
        }
    }
}
