/*
 * Drives the chat feature through AppDriver and ProfileSteps, and reads and writes the Firebase
 * database directly, both to act as another member and to check what the app stored. A member
 * becomes able to chat by creating a profile, joining the Youth Group interest, opening the
 * verification link from texts.log and starting the app again; after that, channel 21 of app 1034
 * is the one used. say, ivy and message write the other member's user node and messages, and read
 * waits for a single-value listener to deliver a node. Each write is followed by app.settle() so
 * the app's listeners run before the checks.
 */
package com.renbera.modules.chat;

import static com.renbera.modules.profile.ProfileSteps.open;
import static com.renbera.modules.profile.ProfileSteps.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.HomeHorizontalActivity;
import com.renbera.general.R;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.profile.ProfileSteps;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Chat: the drawer's sign-in, the channel list behind its gates, the chat screen and the unread state. */
@RunWith(AppTestRunner.class)
public class ChatTest {

    /**
     * The other member's Firebase user id, in the same "user-1034-" plus id form that the app
     * gives to its own users.
     */
    private static final String IVY = "user-1034-9001";
    private final AppDriver app = new AppDriver();

    @Test
    public void theGatesLeadToTheProfileThenTheSignedInUserSeesTheirChannels() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        tapChatTile();
        // Without a profile, the chat tile leads to a dialog whose OK opens the profile screen.
        assertTrue(app.texts().contains("A profile is required for real-time chat."));
        assertEquals(ProfileActivity.class, app.tap("OK").getClass());
        app.back();
        ProfileSteps.createProfile(app, "Gil", "Moss", "gil@example.org", "5550001111");
        tapChatTile();
        // With a profile but an unverified phone, chat is refused with a second dialog.
        assertTrue(app.texts().contains("Please verify your phone number in your profile before using chat."));
        app.tap("OK");
        app.back();
        joinYouthGroup();
        verifyPhoneAndRestart();

        // signed in through the drawer's profile lookup: user and presence nodes, then the channels
        String uid = ((ApplicationHandler) RuntimeEnvironment.getApplication()).getProfile().getFireBaseUser();
        String id = new JSONObject(ProfileSteps.storedProfile()).getString("id");
        // The Firebase user id is built from app id 1034 and the profile id stored on the server.
        assertEquals("user-1034-" + id, uid);
        Map<?, ?> user = (Map<?, ?>) read("users/" + uid);
        assertEquals("Gil", user.get("first_name"));
        // Numbers come back from the database as Long values.
        assertEquals(1034L, user.get("app_id"));
        assertNotNull(read("apps/1034/online/" + uid + "/online_since"));
        assertNotNull(read("user_history/" + uid + "/last_seen"));

        // Written before the channel list opens, so the list has an unread message to show.
        say(IVY, "Welcome to the group!");
        tapChatTile();
        assertEquals(app.texts().toString(), ChatChannelActivity.class, app.current().getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Chat", "Youth Group")));
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.chat_channel_unread).getVisibility());
        assertEquals(ChatActivity.class, app.tap("Youth Group").getClass());
        app.back();
        // Reading the channel hides the unread mark and keeps its space in the layout (INVISIBLE,
        // not GONE).
        assertEquals(View.INVISIBLE, app.current().findViewById(R.id.chat_channel_unread).getVisibility());
    }

    @Test
    public void theChatShowsSendsLoadsDeletesAndShowsSenders() throws Exception {
        signedInInYouthGroup();
        say(IVY, "Welcome to the group!");
        open(app, "chat");
        app.tap("Youth Group");
        assertTrue(app.texts().containsAll(Arrays.asList("Youth Group", "Today", "Ivy Lane", "Welcome to the group!")));
        String uid = ((ApplicationHandler) RuntimeEnvironment.getApplication()).getProfile().getFireBaseUser();
        // Opening the chat appends the reader's id after the sender's in seen_by.
        assertEquals(Arrays.asList(IVY, uid), messages().get(0).get("seen_by"));

        ((EditText) app.current().findViewById(R.id.chat_text_input)).setText("Hello Ivy");
        app.tap("Send");
        List<Map<String, Object>> stored = messages();
        assertEquals("Hello Ivy", stored.get(1).get("message"));
        assertEquals(uid, stored.get(1).get("firebase_user_id"));
        assertTrue(app.texts().containsAll(Arrays.asList("Gil Moss", "Hello Ivy")));
        // Sending a message also updates the channel's modified time.
        assertNotNull("the channel's modified time", read("apps/1034/channels/21/modified"));

        // pull to load older messages: the spinner stops
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) app.current().findViewById(R.id.chat_refresh);
        // The spinner is turned on by hand and the older messages are requested directly, so only
        // the stopping of the spinner is checked.
        refresher.setRefreshing(true);
        ChatManager.getInstance(app.current()).getMoreMessages("21");
        app.settle();
        assertFalse(refresher.isRefreshing());

        // a long press on one's own message deletes it into the archive
        ListView list = (ListView) app.current().findViewById(R.id.chat_table);
        // The last row is the newest message, the member's own "Hello Ivy".
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        app.settle();
        app.tap("Yes");
        assertEquals(1, messages().size());
        // The archive holds the deleted message under a single key.
        Map<?, ?> archived = (Map<?, ?>) ((Map<?, ?>) read("apps/1034/channels/21/archived")).values().iterator().next();
        assertEquals("Hello Ivy", archived.get("message"));
        assertFalse(app.texts().contains("Hello Ivy"));

        // the sender's avatar opens their profile; the chat screen is left, and no longer told of messages
        ChatActivity chat = (ChatActivity) app.current();
        app.tap("Sender profile");
        assertEquals(ChatProfileActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("Ivy Lane"));
        say(IVY, "Are you there?");
        assertTrue("unseen while away", ChatManager.getInstance(chat).hasUnread());
        // Leaving the chat clears currentActivity, so the new message counts as unread.
        assertNull(ChatManager.getInstance(chat).currentActivity);
    }

    @Test
    public void unreadShowsOnTheHomeScreenAndTheDrawerUntilReadAndGoesWithTheProfile() throws Exception {
        signedInInYouthGroup();
        say(IVY, "Practice moved to 7pm");
        app.launch(AppDriver.launcherIntent());
        HomeHorizontalActivity home = (HomeHorizontalActivity) app.current();
        assertEquals(View.VISIBLE, home.findViewById(R.id.unread_message_icon).getVisibility());
        // Drawables are compared by ConstantState because each load creates a new Drawable object.
        assertEquals(drawable(R.drawable.menu_chat_has_unread), ((ImageView) home.findViewById(R.id.menu_push_button)).getDrawable().getConstantState());

        open(app, "chat");
        app.tap("Youth Group");
        // Opening the channel marks everything read.
        assertFalse(ChatManager.getInstance(home).hasUnread());
        app.back();
        app.back();
        say(IVY, "See you there");
        assertTrue(ChatManager.getInstance(home).hasUnread());

        open(app, "profile");
        show(app, "Delete Profile");
        app.tap("Delete Profile");
        app.tap("OK");
        // Deleting the profile also clears the unread state and the channel list, so the home icon
        // ends up GONE.
        assertFalse(ChatManager.getInstance(home).hasUnread());
        assertTrue(ChatManager.getInstance(home).getChannels().isEmpty());
        app.launch(AppDriver.launcherIntent());
        assertEquals(View.GONE, app.current().findViewById(R.id.unread_message_icon).getVisibility());
    }

    @Test
    public void messagesKeepTheirSendingOrderAndUnreadFollowsSeenBy() throws Exception {
        signedInInYouthGroup();
        String uid = ((ApplicationHandler) RuntimeEnvironment.getApplication()).getProfile().getFireBaseUser();
        ivy();
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference("apps/1034/channels/21/messages");
        // Push keys are made in order, so first sorts before second even though second is written
        // first.
        String first = messages.push().getKey();
        String second = messages.push().getKey();
        // the later one arrives first
        messages.child(second).setValue(message(IVY, "second", IVY, uid));
        app.settle();
        assertFalse(ChatManager.getInstance(app.current()).hasUnread());
        // first is seen only by its sender, so it makes the channel unread, and it is shown before
        // second because of its key.
        messages.child(first).setValue(message(IVY, "first", IVY));
        app.settle();
        List<ChatMessage> shown = ChatManager.getInstance(app.current()).getMessages("21");
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(shown.get(0).getMessageText(), shown.get(1).getMessageText()));
        assertEquals("Ivy", shown.get(0).getSenderFirstName());
        assertTrue(ChatManager.getInstance(app.current()).hasUnread());
        // an archived (removed) message no longer counts
        messages.child(first).removeValue();
        app.settle();
        // The removal shrinks the same list object that was read earlier, and the remaining
        // message is already seen, so nothing is unread.
        assertEquals(1, shown.size());
        assertFalse(ChatManager.getInstance(app.current()).hasUnread());
    }

    /** A member with a verified phone who joined the Youth Group, signed in by the next start. */
    private void signedInInYouthGroup() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        ProfileSteps.createProfile(app, "Gil", "Moss", "gil@example.org", "5550001111");
        joinYouthGroup();
        verifyPhoneAndRestart();
    }

    private void joinYouthGroup() {
        open(app, "profile");
        show(app, "Interests");
        app.tap("Interests");
        app.tap("Youth Group");
        app.back();
        app.back();
    }

    /** The member touches the link of the text message, then starts the app again. */
    private void verifyPhoneAndRestart() throws Exception {
        List<String> texts = Files.readAllLines(Paths.get("target/server-state/texts.log"));
        // The greedy prefix makes the group capture the last https URL on the last line, and
        // opening the stream sends the request that verifies the phone.
        String link = texts.get(texts.size() - 1).replaceAll(".*(https://\\S+).*", "$1");
        new URL(link).openStream().close();
        // a new start of the app: nothing is retrieved yet in a new process
        ((ApplicationHandler) RuntimeEnvironment.getApplication()).setProfileRetrieved(false);
        app.launch(AppDriver.launcherIntent());
    }

    private void tapChatTile() {
        ((ViewPager) app.current().findViewById(R.id.myviewpager)).setCurrentItem(2, false);
        app.settle();
        app.tap("Chat");
    }

    /** Another member (Ivy Lane) writes in the Youth Group channel from her device. */
    private void say(String uid, String text) {
        ivy();
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference("apps/1034/channels/21/messages");
        // seenBy holds only the sender, so the message is unread for the signed-in member.
        messages.child(messages.push().getKey()).setValue(message(uid, text, uid));
        app.settle();
    }

    /** Ivy Lane's user node, as her app writes it at sign-in. */
    private static void ivy() {
        Map<String, Object> ivy = new HashMap<>();
        ivy.put("first_name", "Ivy");
        ivy.put("last_name", "Lane");
        // setValue replaces the whole user node with these two names.
        FirebaseDatabase.getInstance().getReference("users/" + IVY).setValue(ivy);
    }

    private static Map<String, Object> message(String from, String text, String... seenBy) {
        Map<String, Object> message = new HashMap<>();
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time when
        // the write is stored.
        message.put("created", ServerValue.TIMESTAMP);
        message.put("modified", ServerValue.TIMESTAMP);
        message.put("firebase_user_id", from);
        message.put("message", text);
        // seen_by is a mutable list so that readers can be appended to it.
        message.put("seen_by", new ArrayList<>(Arrays.asList(seenBy)));
        return message;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> messages() {
        List<Map<String, Object>> list = new ArrayList<>();
        Object node = read("apps/1034/channels/21/messages");
        // push keys sort in sending order
        if (node != null) list.addAll(new java.util.TreeMap<>((Map<String, Map<String, Object>>) node).values());
        return list;
    }

    /** The value stored at the path of the Firebase database stand-in. */
    private Object read(String path) {
        // The callback stores its value in a one-element array, and settle() runs the listener
        // before the value is returned; a cancelled read or a missing path leaves null.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        app.settle();
        return value[0];
    }

    private static android.graphics.drawable.Drawable.ConstantState drawable(int id) {
        return RuntimeEnvironment.getApplication().getDrawable(id).getConstantState();
    }
}
