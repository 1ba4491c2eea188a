/*
 * Shows one chat channel as a scrolling list and lets the signed-in user send, read and delete
 * messages stored in the Firebase Realtime Database under "apps/<appId>/channels/<channelId>".
 * onCreate resolves the channel from the id passed in the launching intent, then wires up the
 * list, pull-to-refresh, the send button and the unread-message button. onResume registers the
 * channel and this activity with ChatManager and onPause clears them; the adapter and the public
 * refreshChat both read their rows from ChatManager's message list for the channel. Building a row
 * marks its message as read, and only rows sent by the current user offer a long-press delete that
 * moves the message into an "archived" node.
 */
package com.renbera.modules.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChatActivity extends A3BannerNotificationActivity {

    /**
     * Intent extra key, prefixed with the class name, under which callers must put the channel id;
     * onCreate reads it straight from getExtras, which returns null when the intent carries no
     * extras at all.
     */
    public static final String CHAT_CHANNEL_ID = ChatActivity.class.getName()+".channelId";
    /**
     * Resolved once in onCreate; its id is part of every database path and ChatManager lookup in
     * this class.
     */
    private ChatChannel channel;
    private ChatAdapter chatAdapter;
    private ListView chatList;
    private SwipeRefreshLayout refresher;
    /**
     * The signed-in user from ApplicationHandler; its Firebase user id is written as the sender,
     * added to seen_by, and compared with each message's sender to decide who may delete it.
     */
    private EndUser profile;
    /**
     * Shown by refreshChat when new rows arrive while the user is scrolled away from the bottom;
     * scrollToBottom hides it again.
     */
    private ImageView unreadButton;
    /**
     * Row kinds returned by getItemViewType; they run 0 to 2 because ListView requires view types
     * in the range [0, getViewTypeCount()), which is 3 here.
     */
    private static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int VIEW_TYPE_PICTURE_HEADER = 1;
    private static final int VIEW_TYPE_PLAIN_CHAT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        Bundle bundle = getIntent().getExtras(); //data being sent to the activity
        // Every later title, path and message lookup depends on this channel object resolved from
        // the extra.
        this.channel = ChatManager.getInstance(this).getChannel(bundle.getString(CHAT_CHANNEL_ID));

        TextView titleView = (TextView) findViewById(R.id.feature_title);
        titleView.setText(this.channel.getChannelName());

        final Activity activity = this;

        // The empty list only satisfies ArrayAdapter's constructor; the adapter overrides getCount
        // and builds rows from its own messages field.
        chatAdapter = new ChatAdapter(activity, R.id.chat_table, new ArrayList<Object>(), activity);
        chatList = (ListView) findViewById(R.id.chat_table);
        chatList.setAdapter(chatAdapter);
        chatList.setDivider(null);
        chatList.setDividerHeight(0);

        // Touching the list hides the keyboard and drops the transcript mode back to normal;
        // returning false lets the list still handle the touch for scrolling.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        refresher = (SwipeRefreshLayout) findViewById(R.id.chat_refresh);

        // Pull-to-refresh asks ChatManager for older messages; the spinner keeps turning until
        // refreshChat switches it off.
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresher.setRefreshing(true);
                ChatManager.getInstance(activity).getMoreMessages(channel.getChannelId());
            }
        });

        final ApplicationHandler appHandler = (ApplicationHandler) getApplication();
        this.profile = appHandler.getProfile();

        final EditText chatInput = (EditText) findViewById(R.id.chat_text_input);
        // Focusing the input switches the list to always-scroll so the newest rows stay visible
        // while the keyboard shrinks the list; hideKeyboard switches it back and clears focus so
        // this fires again next time.
        chatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        });
        // Captured once here, so the send listener builds its path from the app that was current
        // when the screen was created.
        final AppObject currentApp = ((ApplicationHandler) getApplicationContext()).getCurrentApp();

        Button sendButton = (Button) findViewById(R.id.chat_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty input is ignored; whitespace-only text still has length above zero
                // and is sent.
                if (chatInput.getText().length() > 0) {
                    // A message is written only when the profile has a non-empty Firebase user id,
                    // because that id is both the sender field and the first seen_by entry;
                    // otherwise the user gets a dialog instead.
                    if (profile.getFireBaseUser() != null && profile.getFireBaseUser().equalsIgnoreCase("") == false) {
                        String messagesPath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/messages";
                        DatabaseReference dbReference = FirebaseDatabase.getInstance().getReference(messagesPath);
                        // push() generates a new unique key on the client, and the message map is
                        // then stored under that key as a child of the messages node.
                        String messageKey = dbReference.push().getKey();
                        // The sender starts in seen_by, so getView will not try to mark the
                        // sender's own message as read.
                        ArrayList<String> seenBy = new ArrayList<String>();
                        seenBy.add(profile.getFireBaseUser());
                        Map messageToInsert = new HashMap();
                        // ServerValue.TIMESTAMP is replaced with the server's clock when the write
                        // lands, so created and modified do not depend on the device time.
                        messageToInsert.put("created", ServerValue.TIMESTAMP);
                        messageToInsert.put("firebase_user_id", profile.getFireBaseUser());
                        messageToInsert.put("message", chatInput.getText().toString());
                        messageToInsert.put("modified", ServerValue.TIMESTAMP);
                        messageToInsert.put("seen_by", seenBy);

                        dbReference.child(messageKey).setValue(messageToInsert);
                        // Touches the channel's own modified time as well, as every write in this
                        // class does.
                        markChannelAsModified();

                        // The input is cleared and the list scrolled right after setValue is
                        // called, without waiting for the write to finish.
                        chatInput.setText("");
                        scrollToBottom();
                    } else {
                        // A dialog cannot be attached to an activity that is finishing, so the
                        // error is shown only while the screen is still alive.
                        if (!isFinishing()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("An error occurred while adding your message. Please re-launch the app and try again.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        });

        unreadButton = (ImageView) findViewById(R.id.unread_message_button);
        // Brought to the front so it draws over the list it sits on.
        unreadButton.bringToFront();
        unreadButton.setVisibility(View.GONE);

        unreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToBottom();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering the channel and this activity with ChatManager comes before marking the
        // channel read, so the read marking applies to the channel now on screen.
        ChatManager.getInstance(this).currentChannel = channel.getChannelId();
        ChatManager.getInstance(this).currentActivity = this;
        ChatManager.getInstance(this).markCurrentChannelAsRead();
        // Jumps to the newest row without animation; with 10 messages this selects position 9.
        int lastItem = chatAdapter.getCount() - 1;
        chatList.setSelection(lastItem);
    }

    @Override
    protected void onPause() {
        // The registration is cleared however the screen is left (Back, another screen on top,
        // Home), so ChatManager never refreshes or marks read through a screen not shown.
        ChatManager.getInstance(this).currentChannel = null;
        ChatManager.getInstance(this).currentActivity = null;
        super.onPause();
    }

    /**
     * Writes the channel's modified time, beside its messages under "apps/<appId>/".
     */
    private void markChannelAsModified() {
        final AppObject currentApp = ((ApplicationHandler) getApplicationContext()).getCurrentApp();
        // The app id is re-read on each call, so the path follows whatever app ApplicationHandler
        // reports at that moment.
        String channelPath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId();
        DatabaseReference dbReference = FirebaseDatabase.getInstance().getReference(channelPath);
        dbReference.child("modified").setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Adds the user to the message's in-memory seenBy list before writing, so a repeat getView for
     * the same row finds the id and skips writing again; the whole list is then stored as the new
     * seen_by value.
     */
    private void markMessageAsRead(ChatMessage message) {
        final AppObject currentApp = ((ApplicationHandler) getApplicationContext()).getCurrentApp();
        String messagePath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/messages/" + message.getMessageId();
        DatabaseReference dbReference = FirebaseDatabase.getInstance().getReference(messagePath);
        message.getSeenBy().add(profile.getFireBaseUser());
        dbReference.child("seen_by").setValue(message.getSeenBy());
        markChannelAsModified();
    }

    /**
     * Reloads the rows from ChatManager; when isDelete is false it either follows the new rows
     * down or, if the user had scrolled up, shows the unread button instead.
     */
    public void refreshChat(boolean isDelete) {
        refresher.setRefreshing(false);
        // Both positions are taken before the list is swapped, to tell whether the user was at the
        // bottom. With 20 rows and last visible 19, the user was at the bottom and the list
        // scrolls to the new end; with last visible 12, only the unread button appears.
        int currentPosition = chatList.getLastVisiblePosition();
        int currentLastItem = chatAdapter.getCount() - 1;

        // Replaces the adapter's list outright with ChatManager's current list for this channel.
        chatAdapter.messages = ChatManager.getInstance(context).getMessages(channel.getChannelId());

        chatAdapter.notifyDataSetChanged();

        if (!isDelete) {
            if (currentLastItem == currentPosition) {
                scrollToBottom();
            } else {
                unreadButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scrolls smoothly to the last row and hides the unread button, since nothing below is left
     * unseen.
     */
    private void scrollToBottom() {
        int lastItem = chatAdapter.getCount() - 1;
        chatList.smoothScrollToPosition(lastItem);
        unreadButton.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        // Normal transcript mode stops later data changes from dragging the list to the bottom
        // while the user reads older rows.
        chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            // Clearing focus lets the input's focus listener fire again the next time the user
            // taps it.
            this.getCurrentFocus().clearFocus();
        }
    }

    /**
     * Deletes a message by removing its node and writing a copy under "archived/<messageId>" in
     * the same channel, as two separate writes.
     */
    private void deleteChat(ChatMessage chat) {
        final AppObject currentApp = ((ApplicationHandler) getApplicationContext()).getCurrentApp();
        String messagePath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/messages/" + chat.getMessageId();
        DatabaseReference dbReference = FirebaseDatabase.getInstance().getReference(messagePath);
        dbReference.removeValue();

        String archivePath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/archived/" + chat.getMessageId();
        DatabaseReference archiveDbReference = FirebaseDatabase.getInstance().getReference(archivePath);

        // The archive keeps the original created time, sender, text and seen_by, while modified is
        // set to the server time of the deletion.
        HashMap chatData = new HashMap();
        chatData.put("created", chat.getCreated());
        chatData.put("modified", ServerValue.TIMESTAMP);
        chatData.put("message", chat.getMessageText());
        chatData.put("firebase_user_id", chat.getFireBaseUser());
        chatData.put("seen_by", chat.getSeenBy());
        archiveDbReference.setValue(chatData);

        markChannelAsModified();
    }

    /**
     * Inner adapter that reads the outer activity's channel, profile and context to build rows
     * from ChatManager's message list.
     */
    public class ChatAdapter extends ArrayAdapter<Object> {

        public ArrayList<ChatMessage> messages;
        /**
         * Taken from the outer activity once, when the adapter is created.
         */
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ChatAdapter(Context context, int resource, ArrayList<Object> items, Activity parentActivity) {
            super(context, resource, items);
            // Rows come from this list rather than from the items passed to the superclass.
            this.messages = ChatManager.getInstance(context).getMessages(channel.getChannelId());
        }

        @Override
        public int getCount() {
            return this.messages.size();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Picks a row kind by comparing a message with the one before it. For A (day 1, user 1), B
         * (day 1, user 1), C (day 1, user 2), D (day 2, user 2) the kinds are 0, 2, 1, 0; position
         * 0 is always a date header.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = VIEW_TYPE_DATE_HEADER;
            if (position > 0) {
                ChatMessage previousChat = this.messages.get(position - 1);
                ChatMessage currentChat = this.messages.get(position);
                // A change of day wins over a change of sender, so a new day always shows the full
                // header with the date.
                if (previousChat.getChatDate().equalsIgnoreCase(currentChat.getChatDate()) == false) {
                    viewType = VIEW_TYPE_DATE_HEADER;
                } else if (previousChat.getFireBaseUser().equalsIgnoreCase(currentChat.getFireBaseUser()) == false) {
                    viewType = VIEW_TYPE_PICTURE_HEADER;
                } else {
                    viewType = VIEW_TYPE_PLAIN_CHAT;
                }
            }
            return viewType;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ChatDateHeaderViewHolder dateHeaderHolder;
            ChatPictureHeaderViewHolder pictureHeaderHolder;
            ChatViewHolder plainChatHolder;
            final ChatMessage chat;
            int rowType = getItemViewType(position);

            chat = this.messages.get(position);
            // Reading is recorded as a side effect of building the row, so a message counts as
            // read as soon as its row is built.
            if (chat.getSeenBy().contains(profile.getFireBaseUser()) == false) {
                markMessageAsRead(chat);
            }

            switch (rowType) {
                case VIEW_TYPE_DATE_HEADER:
                    if (row == null) {
                        row = inflater.inflate(R.layout.chat_date_header_row, parent, false);
                        dateHeaderHolder = new ChatDateHeaderViewHolder();
                        dateHeaderHolder.chatAvatar = (ImageView) row.findViewById(R.id.chat_avatar);
                        dateHeaderHolder.chatDate = (TextView) row.findViewById(R.id.chat_date_header_text);
                        dateHeaderHolder.chatSenderName = (TextView) row.findViewById(R.id.chat_header_sender_name);
                        dateHeaderHolder.chatMessage = (TextView) row.findViewById(R.id.chat_header_message_text);
                        dateHeaderHolder.chatTime = (TextView) row.findViewById(R.id.chat_header_sender_time);
                        row.setTag(dateHeaderHolder);
                    } else {
                        dateHeaderHolder = (ChatDateHeaderViewHolder) row.getTag();
                    }

                    // A null or empty avatar URL falls back to the placeholder, which also
                    // replaces any avatar left on a recycled row.
                    if (chat.getSenderAvatar() != null && chat.getSenderAvatar().equalsIgnoreCase("") == false) {
                        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                        imageLoader.displayImage(chat.getSenderAvatar(), dateHeaderHolder.chatAvatar, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());
                    } else {
                        dateHeaderHolder.chatAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_profile_placeholder));
                    }

                    // The listener is set on every bind so it opens the profile screen for this
                    // row's message, not for the message the row last showed.
                    dateHeaderHolder.chatAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent chatProfileIntent = new Intent(context,
                                    ChatProfileActivity.class);
                            chatProfileIntent.putExtra("com.renbera.modules.chat.profile.chatChannel", channel.getChannelId());
                            chatProfileIntent.putExtra("com.renbera.modules.chat.profile.chatMessage", chat.getMessageId());
                            startActivity(chatProfileIntent);
                        }
                    });

                    String senderName = chat.getSenderFirstName() + " " + chat.getSenderLastName();
                    dateHeaderHolder.chatSenderName.setText(senderName);
                    dateHeaderHolder.chatTime.setText(chat.getChatTime());

                    dateHeaderHolder.chatMessage.setText(chat.getMessageText());

                    // Today's date is formatted in the same "MMMM d, yyyy" US pattern; only when
                    // getChatDate returns exactly that form, ignoring case, does the header read
                    // as today.
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                    String today = dateFormat.format(date);

                    if (chat.getChatDate().equalsIgnoreCase(today)) {
                        dateHeaderHolder.chatDate.setText(R.string.chat_date_today);
                    } else {
                        dateHeaderHolder.chatDate.setText(chat.getChatDate());
                    }

                    break;
                // Same sender block as the date header but without the date, used when the sender
                // changes within a day.
                case VIEW_TYPE_PICTURE_HEADER:
                    if (row == null) {
                        row = inflater.inflate(R.layout.chat_picture_header_row, parent, false);
                        pictureHeaderHolder = new ChatPictureHeaderViewHolder();
                        pictureHeaderHolder.chatAvatar = (ImageView) row.findViewById(R.id.chat_header_avatar);
                        pictureHeaderHolder.chatSenderName = (TextView) row.findViewById(R.id.chat_sender_name);
                        pictureHeaderHolder.chatMessage = (TextView) row.findViewById(R.id.chat_message_text);
                        pictureHeaderHolder.chatTime = (TextView) row.findViewById(R.id.chat_sender_time);
                        row.setTag(pictureHeaderHolder);
                    } else {
                        pictureHeaderHolder = (ChatPictureHeaderViewHolder) row.getTag();
                    }

                    if (chat.getSenderAvatar() != null && chat.getSenderAvatar().equalsIgnoreCase("") == false) {
                        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                        imageLoader.displayImage(chat.getSenderAvatar(), pictureHeaderHolder.chatAvatar, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());
                    } else {
                        pictureHeaderHolder.chatAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_profile_placeholder));
                    }

                    pictureHeaderHolder.chatAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent chatProfileIntent = new Intent(context,
                                    ChatProfileActivity.class);
                            chatProfileIntent.putExtra("com.renbera.modules.chat.profile.chatChannel", channel.getChannelId());
                            chatProfileIntent.putExtra("com.renbera.modules.chat.profile.chatMessage", chat.getMessageId());
                            startActivity(chatProfileIntent);
                        }
                    });

                    String pictureHeaderName = chat.getSenderFirstName() + " " + chat.getSenderLastName();
                    pictureHeaderHolder.chatSenderName.setText(pictureHeaderName);
                    pictureHeaderHolder.chatTime.setText(chat.getChatTime());

                    pictureHeaderHolder.chatMessage.setText(chat.getMessageText());
                    break;
                // A continuation row with only the text and time, used when the same sender posts
                // again on the same day.
                case VIEW_TYPE_PLAIN_CHAT:
                    if (row == null) {
                        row = inflater.inflate(R.layout.chat_message_row, parent, false);
                        plainChatHolder = new ChatViewHolder();
                        plainChatHolder.chatMessage = (TextView) row.findViewById(R.id.plain_chat_message);
                        plainChatHolder.chatTime = (TextView) row.findViewById(R.id.plain_chat_time);
                        row.setTag(plainChatHolder);
                    } else {
                        plainChatHolder = (ChatViewHolder) row.getTag();
                    }
                    plainChatHolder.chatTime.setText(chat.getChatTime());
                    plainChatHolder.chatMessage.setText(chat.getMessageText());
                    break;
            }

            // Only the current user's own messages get the delete long-press; the else branch
            // turns long-click off because a recycled row may still carry the listener from an own
            // message.
            if (chat.getFireBaseUser().equalsIgnoreCase(profile.getFireBaseUser())) {
                row.setLongClickable(true);
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Would you like to delete the selected message?");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deleting runs only after the user confirms with Yes; No
                                        // just closes the dialog.
                                        deleteChat(chat);
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                        return true;
                    }
                });
            } else {
                row.setLongClickable(false);
            }

            return row;
        }
    }

    /**
     * Holds the views of a date header row in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ChatDateHeaderViewHolder {
        ImageView chatAvatar;
        TextView chatDate;
        TextView chatSenderName;
        TextView chatTime;
        TextView chatMessage;
    }

    /**
     * View cache for a sender header row; it has no date field.
     */
    static class ChatPictureHeaderViewHolder {
        ImageView chatAvatar;
        TextView chatSenderName;
        TextView chatTime;
        TextView chatMessage;
    }

    /**
     * View cache for a plain continuation row: only the time and the text.
     */
    static class ChatViewHolder {
        TextView chatTime;
        TextView chatMessage;
    }
}
