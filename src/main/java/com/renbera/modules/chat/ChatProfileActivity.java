/*
 * Shows the sender of one message, found among ChatManager's cached messages by the channel and
 * message ids in the intent. The names and avatar cached on the message are drawn at once. Then
 * users/{uid} is read once from Firebase. If that record exists, the names and avatar are redrawn
 * from it and the joined and last-seen times are shown. The Firebase answer is moved to the UI
 * thread before any view is touched.
 */
package com.renbera.modules.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the sender of a chat message: avatar and name, and from users/{uid} when they joined and
 * were last seen.
 */
public class ChatProfileActivity extends A3BannerNotificationActivity {

    /**
     * Intent extra keys; a caller must put both the channel id and the message id.
     */
    public static final String CHAT_PROFILE_CHANNEL = "com.renbera.modules.chat.profile.chatChannel";
    public static final String CHAT_PROFILE_MESSAGE = "com.renbera.modules.chat.profile.chatMessage";

    private ImageView avatarView;
    private TextView nameView;
    private TextView joinedView;
    private TextView lastSeenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_profile_activity);

        String channelId = getIntent().getStringExtra(CHAT_PROFILE_CHANNEL);
        String messageId = getIntent().getStringExtra(CHAT_PROFILE_MESSAGE);
        ChatManager chatManager = ChatManager.getInstance(this);

        ChatMessage message = null;
        // A linear search of the channel's cached list, so only messages inside the currently
        // watched window can be found.
        for (ChatMessage chat : chatManager.getMessages(channelId)) {
            if (chat.getMessageId().equals(messageId)) {
                message = chat;
                break;
            }
        }
        // The message may have been deleted meanwhile; then there is no sender to show.
        if (message == null) {
            // Returning after finish keeps the views below from being set up for a screen that is
            // closing.
            finish();
            return;
        }

        ChatChannel channel = chatManager.getChannel(channelId);
        TextView titleView = (TextView) findViewById(R.id.feature_title);
        // The channel may be missing if the user has since left it; the title is then blank.
        titleView.setText(channel != null ? channel.getChannelName() : "");

        avatarView = (ImageView) findViewById(R.id.chat_profile_avatar);
        nameView = (TextView) findViewById(R.id.chat_profile_name);
        joinedView = (TextView) findViewById(R.id.chat_profile_joined);
        lastSeenView = (TextView) findViewById(R.id.chat_profile_last_seen);
        // Hidden until the Firebase record brings the times; showTime makes them visible.
        joinedView.setVisibility(View.GONE);
        lastSeenView.setVisibility(View.GONE);
        // The cached names may be empty strings, and the avatar null, if the sender's record had
        // not loaded yet.
        showSender(message.getSenderFirstName(), message.getSenderLastName(), message.getSenderAvatar());

        FirebaseDatabase.getInstance().getReference("users/" + message.getFireBaseUser()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Views may only be changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUser(dataSnapshot);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The names and avatar the message brought stay shown.
                CommonUtilities.logException(context, databaseError.toException());
            }
        });
    }

    private void showUser(DataSnapshot user) {
        // Without a record, the cached names stay and both times stay hidden.
        if (!user.exists()) {
            return;
        }
        showSender(stringValue(user.child("first_name")), stringValue(user.child("last_name")), stringValue(user.child("avatar")));
        // Joined is shown as a date only, while last seen adds the hour and minute.
        showTime(joinedView, R.string.chat_profile_joined, user.child("joined").getValue(), "MMMM d, yyyy");
        showTime(lastSeenView, R.string.chat_profile_last_seen, user.child("last_seen").getValue(), "MMMM d, yyyy h:mm a");
    }

    private void showSender(String firstName, String lastName, String avatar) {
        // Null names become empty, but the space is always kept, so a first name alone ends with a
        // trailing space.
        nameView.setText((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : ""));
        // An empty avatar string gets the placeholder, just as null does.
        if (avatar != null && avatar.equalsIgnoreCase("") == false) {
            CommonUtilities.getImageLoader(context).displayImage(avatar, avatarView);
        } else {
            avatarView.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_profile_placeholder));
        }
    }

    /**
     * Times are server milliseconds; a view without one stays hidden.
     */
    private void showTime(TextView view, int format, Object millis, String pattern) {
        // Any non-number, including null or a string, hides the view, also undoing an earlier
        // VISIBLE.
        if (millis instanceof Number) {
            // Locale.US fixes the month names and AM/PM whatever the device language is; the time
            // zone is the device default.
            String time = new SimpleDateFormat(pattern, Locale.US).format(new Date(((Number) millis).longValue()));
            // The formatted time fills the format argument of the given string resource.
            view.setText(getString(format, time));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Any non-null value is turned into text, so a number stored as a name, e.g. 42, shows as
     * "42".
     */
    private static String stringValue(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        return value == null ? null : String.valueOf(value);
    }
}
