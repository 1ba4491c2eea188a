/*
 * Shows the channel list that ChatManager holds and keeps it current. onCreate builds an empty
 * list and asks ChatManager to fetch the channels again. While resumed, the activity is registered
 * as ChatManager's channelActivity, so later channel fetches, message updates and read marks
 * redraw it through refreshChannelList. Each row's unread mark is worked out from
 * ChatManager.hasUnread only when the row is drawn, so a redraw is what updates it. Tapping a row
 * passes that channel's id to ChatActivity.
 */
package com.renbera.modules.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;

import java.util.ArrayList;

/**
 * Lists the user's chat channels, marking those with unread messages; a tap opens the channel in
 * ChatActivity.
 */
public class ChatChannelActivity extends A3BannerNotificationActivity {

    private ChannelAdapter channelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_channel_activity);
        setHeaderImage();

        TextView titleView = (TextView) findViewById(R.id.feature_title);
        titleView.setText(R.string.chat_channels_title);

        // The resource id is never inflated, because getView builds its own rows. The adapter owns
        // this new list, which starts empty and is filled by refreshChannelList in onResume.
        channelAdapter = new ChannelAdapter(this, R.id.chat_channel_list, new ArrayList<ChatChannel>());
        ListView channelList = (ListView) findViewById(R.id.chat_channel_list);
        // Shown while ChatManager has no channels, e.g. before the fetch answers or when there is
        // no profile or app.
        channelList.setEmptyView(findViewById(R.id.chat_channel_empty));
        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent chatIntent = new Intent(context, ChatActivity.class);
                // The position indexes the adapter's copy, which matches ChatManager's channels as
                // of the last refresh.
                chatIntent.putExtra(ChatActivity.CHAT_CHANNEL_ID, channelAdapter.getItem(position).getChannelId());
                startActivity(chatIntent);
            }
        });

        // Channels follow the user's interests, which may have changed since they were last read.
        ChatManager.getInstance(this).refreshChannels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, ChatManager's main-thread updates call refreshChannelList directly.
        ChatManager.getInstance(this).channelActivity = this;
        // Changes made while paused were not pushed to this screen, so the list is rebuilt here.
        refreshChannelList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the registration only if it still points at this instance, so another instance's
        // registration is left in place.
        if (ChatManager.getInstance(this).channelActivity == this) {
            ChatManager.getInstance(this).channelActivity = null;
        }
    }

    /**
     * Shows ChatManager's channels and their unread marks again.
     */
    public void refreshChannelList() {
        // Clears only the adapter's own list, not ChatManager's. Each add notifies the list view,
        // so the rows redraw with fresh unread marks.
        channelAdapter.clear();
        for (ChatChannel channel : ChatManager.getInstance(this).getChannels()) {
            channelAdapter.add(channel);
        }
    }

    private class ChannelAdapter extends ArrayAdapter<ChatChannel> {

        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ChannelAdapter(Context context, int resource, ArrayList<ChatChannel> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ChannelViewHolder holder;
            // Rows are recycled: a new row is inflated and tagged with its holder only once, and
            // reused rows take their holder from the tag.
            if (row == null) {
                row = inflater.inflate(R.layout.chat_channel_row, parent, false);
                holder = new ChannelViewHolder();
                holder.channelName = (TextView) row.findViewById(R.id.chat_channel_name);
                holder.unreadMark = (ImageView) row.findViewById(R.id.chat_channel_unread);
                row.setTag(holder);
            } else {
                holder = (ChannelViewHolder) row.getTag();
            }
            ChatChannel channel = getItem(position);
            holder.channelName.setText(channel.getChannelName());
            // False when the profile has no Firebase user.
            boolean unread = ChatManager.getInstance(context).hasUnread(channel.getChannelId());
            // INVISIBLE rather than GONE keeps the mark's space, so channel names stay aligned.
            holder.unreadMark.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
            return row;
        }
    }

    static class ChannelViewHolder {
        TextView channelName;
        ImageView unreadMark;
    }
}
