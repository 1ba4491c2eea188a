/*
 * Builds the rows of an expandable side navigation menu: a profile header, an optional now-playing
 * media row, one row per top-level module, and a version footer, with each "group-feature" module
 * expanding into a flattened list of its nested sub-modules. Row positions map to indexes in the
 * item list through an offset that depends on whether the shared media player has an item loaded,
 * and getGroupCount, getItemViewType and getItemIndex must all apply that same rule. On
 * construction the adapter either uses the profile the application object already holds or starts
 * a background fetch for it. That fetch stores the profile, starts the notification fetch and,
 * when chat is enabled and a Firebase token came back, signs in to Firebase and writes presence
 * data. Both background tasks end with notifyDataSetChanged so the header redraws with the profile
 * name and the unread state of the inbox icon.
 */
package com.renbera.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.DotVersion;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.audio.InternalMediaPlayer;
import com.renbera.modules.chat.ChatManager;
import com.renbera.modules.notifications.Notification;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expandable-list adapter whose groups are the menu rows and whose children exist only under
 * "group-feature" modules. Group ids, child ids and combined ids are all 0 and hasStableIds is
 * false, so the list cannot tell rows apart by id.
 */
public class NavigationMenuArrayAdapter extends BaseExpandableListAdapter {

    /**
     * Row kinds returned by getItemViewType; every position that is not header, media player or
     * footer is treated as a module row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MODULE = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_MEDIA_PLAYER = 3;

    /**
     * Top-level menu entries, with module rows expected to be MyModule objects; the adapter keeps
     * the caller's list reference, and positions are translated into it by getItemIndex.
     */
    private final ArrayList<Object> items;

    private Context context;

    /**
     * Current end user, taken from the application object or set when EndUserRetriever finishes;
     * it stays null until one of those happens, and the header falls back to "Add profile" while
     * it is null.
     */
    private EndUser profile;

    /**
     * Shared player captured at construction; getGroupCount and getItemViewType re-check its item
     * id on each call, so the media row appears only while an item is loaded.
     */
    private InternalMediaPlayer mediaPlayer;
    private Activity parentActivity;
    /**
     * Seeded from the application object when the profile is already known, then replaced by
     * NotificationRetriever.onPostExecute; it picks which inbox icon the header shows.
     */
    private boolean hasUnreadNotifications;

    /**
     * The activity is needed later for the Firebase sign-in listener and for reading the
     * notification preference files, so replacing it changes where those run.
     */
    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * When the application already has the profile, the stored unread flag is shown at once and
     * only notifications are re-fetched; otherwise the profile fetch runs first and itself
     * triggers the notification fetch when done.
     */
    public NavigationMenuArrayAdapter(Context context, int textViewResourceId, ArrayList<Object> items, Activity parentActivity) {
        this.items = items;
        this.context = context;
        this.parentActivity = parentActivity;
        mediaPlayer = ApplicationHandler.getMediaPlayer();

        // The application context is expected to be an ApplicationHandler; any other type makes
        // this cast throw.
        ApplicationHandler applicationHandler = (ApplicationHandler) context.getApplicationContext();
        if (applicationHandler.isProfileRetrieved()){
            profile = ((ApplicationHandler) context.getApplicationContext()).getProfile();
            hasUnreadNotifications = applicationHandler.hasUnreadNotifications();
            retrieveNotifications();
        } else {
            retrieveProfile();
        }

    }

    /**
     * One row each for the header and footer, plus one for the media player when an item is
     * loaded. For example, 5 items give 8 rows with media (header, media, 5 modules, footer) or 7
     * without.
     */
    @Override
    public int getGroupCount() {
        int count;
        if (mediaPlayer != null && mediaPlayer.getItemId() != null) {
            count = items.size() + 3;
        } else {
            count = items.size() + 2;
        }
        return count;
    }

    /**
     * Only module rows of type "group-feature" have children, and their count is every descendant
     * at every depth, matching the flattened list that getChild and getChildView index into.
     * Header, media and footer rows always report 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        int type = getItemViewType(groupPosition);
        if (type != TYPE_HEADER && type != TYPE_MEDIA_PLAYER && type != TYPE_FOOTER) {
            MyModule myModule = (MyModule) items.get(getItemIndex(groupPosition));
            if (myModule.getModuleType().equalsIgnoreCase("group-feature")) {
                count = getSubModuleCount(myModule, false);
            }
        }
        return count;
    }

    /**
     * Returns null for header, media and footer rows, since those have no backing item.
     */
    @Override
    public Object getGroup(int groupPosition) {
        Object group = null;
        int type = getItemViewType(groupPosition);
        if (type != TYPE_HEADER && type != TYPE_MEDIA_PLAYER && type != TYPE_FOOTER) {
            int index = getItemIndex(groupPosition);
            group = items.get(index);
        }

        return group;
    }

    /**
     * Rebuilds the flattened descendant list on each call and picks the child by position. It
     * assumes the group is a module row, because the cast would fail for any other kind of row.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MyModule myModule = (MyModule) items.get(getItemIndex(groupPosition));
        ArrayList<MyModule> subModules = getSubmoduleList(myModule, false);
        return subModules.get(childPosition);
    }

    /**
     * Constant 0 ids, consistent with hasStableIds returning false below.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Inflates a fresh view for every group row and ignores convertView, so nothing is reused
     * between header, media, footer and module rows even though they use different layouts.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        LayoutInflater vi;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;

        // The branch depends only on position, via the same offset rule used by getGroupCount.
        int type = getItemViewType(groupPosition);
        switch (type) {
            case TYPE_HEADER:
                convertView = vi.inflate(R.layout.navigation_menu_header, parent, false);

                CircularImageView profilePic = (CircularImageView) convertView.findViewById(R.id.menu_profile_picture);
                profilePic.setBorderColor(Color.parseColor("#F5F5F5"));

                profilePic.setBorderWidth(4);
                // Header buttons forward taps through performItemClick with the tapped view and
                // the header position, so the list's item-click listener receives them and can
                // tell the buttons apart by view.
                convertView.findViewById(R.id.menu_home_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ExpandableListView) parent).performItemClick(v, groupPosition, 0);
                    }
                });

                // Icon reflects the unread flag as it was when this row was built; it changes only
                // after a notifyDataSetChanged redraw.
                ImageView inboxButton = (ImageView) convertView.findViewById(R.id.menu_inbox_button);
                if (hasUnreadNotifications){
                    inboxButton.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_inbox_unread));
                } else {
                    inboxButton.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_inbox));
                }
                inboxButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, groupPosition, 0);
                    }
                });
                ImageView pushButton = (ImageView) convertView.findViewById(R.id.menu_push_button);
                // A profile counts only when its end-user id is non-null and non-empty; a profile
                // built from a failed fetch holds just a device id and so shows the disabled
                // icons.
                boolean hasProfile = (profile != null && profile.getEndUserId() != null && !profile.getEndUserId().equalsIgnoreCase(""));
                // The push button shows a chat icon when chat is enabled (unread, normal or
                // disabled) and an interests icon otherwise (normal or disabled), giving four
                // possible images.
                boolean chatEnabled = (ConfigurationManager.getInstance(context).getHomeInfo() != null && ConfigurationManager.getInstance(context).getHomeInfo().isChat_enabled());
                if (chatEnabled) {
                    if (hasProfile) {
                        if (ChatManager.getInstance(context).hasUnread()) {
                            pushButton.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_chat_has_unread));
                        } else {
                            pushButton.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_icon));
                        }
                    } else {
                        pushButton.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_icon_disabled));
                    }
                } else {
                    if (hasProfile) {
                        pushButton.setImageDrawable(context.getResources().getDrawable(R.drawable.interests_icon));
                    } else {
                        pushButton.setImageDrawable(context.getResources().getDrawable(R.drawable.interest_icon_disabled));
                    }
                }
                pushButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, groupPosition, 0);
                    }
                });

                convertView.findViewById(R.id.menu_profile_name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, groupPosition, 0);
                    }
                });

                convertView.findViewById(R.id.menu_profile_picture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, groupPosition, 0);
                    }
                });

                // Both first and last name must be present; if either one is missing or empty, the
                // placeholder text is shown instead.
                String name;
                if (profile != null && profile.getFirstName() != null && !profile.getFirstName().equalsIgnoreCase("") && profile.getLastName() != null && !profile.getLastName().equalsIgnoreCase("")) {
                    name = profile.getFirstName() + " " + profile.getLastName();
                } else {
                    name = "Add profile";
                }

                // The image URL is the configured base URL plus "api/image/" plus the stored photo
                // path, loaded with memory and disk caching; with no photo path the picture view
                // keeps its layout default.
                if (profile != null && profile.getProfilePhotoUrl() != null && !profile.getProfilePhotoUrl().equalsIgnoreCase("")) {
                    String url = CommonUtilities.getBaseUrl(context) + "api/image/" + profile.getProfilePhotoUrl();
                    ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                    imageLoader.displayImage(url, profilePic, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());

                }
                TextView profileName = (TextView) convertView.findViewById(R.id.menu_profile_name);
                profileName.setText(name);


                break;
            // Footer row shows a version label that forwards clicks like the header does, plus a
            // logo area that is shown only for one package name.
            case TYPE_FOOTER:
                convertView = vi.inflate(R.layout.navigation_menu_footer, parent, false);
                FooterViewHolder footerViewHolder = new FooterViewHolder();
                footerViewHolder.versionNumber = (TextView) convertView.findViewById(R.id.menu_footer_version);
                footerViewHolder.backToSearch = (LinearLayout) convertView.findViewById(R.id.menu_footer_logo);

                // The label text comes from the fixed string passed to DotVersion here, not from
                // the installed package's version.
                DotVersion versionName = new DotVersion("25.12.0");
                footerViewHolder.versionNumber.setText(versionName.getVersion());
                footerViewHolder.versionNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, groupPosition, 0);
                    }
                });

                // INVISIBLE rather than GONE below keeps the logo's space in the layout when it is
                // hidden.
                if (context.getPackageName().contains("com.aware3.universal")) {
                    footerViewHolder.backToSearch.setVisibility(View.VISIBLE);
                    footerViewHolder.backToSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ListView) parent).performItemClick(v, groupPosition, 0);
                        }
                    });

                } else {
                    footerViewHolder.backToSearch.setVisibility(View.INVISIBLE);
                }

                break;
            // Media row; it is only reached while mediaPlayer is non-null with an item id, which
            // is what getItemViewType checks before returning this type.
            case TYPE_MEDIA_PLAYER:
                convertView = vi.inflate(R.layout.navigation_menu_media, parent, false);
                final MediaViewHolder mediaHolder = new MediaViewHolder();
                mediaHolder.albumArt = (ImageView) convertView.findViewById(R.id.menu_media_album);
                mediaHolder.playPauseButton = (ImageView) convertView.findViewById(R.id.menu_media_play_pause);
                mediaHolder.nowPlaying = (TextView) convertView.findViewById(R.id.menu_media_item_name);

                // The button shows the action a tap would perform: a pause icon while playing, a
                // play icon while paused.
                if (mediaPlayer.isPlaying()) {
                    mediaHolder.playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.side_menu_pause));
                } else {
                    mediaHolder.playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.side_menu_play));

                }

                if (mediaPlayer.getItemArtwork() != null && !mediaPlayer.getItemArtwork().equals("")) {
                    ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                    imageLoader.displayImage(mediaPlayer.getItemArtwork(), mediaHolder.albumArt);
                }

                mediaHolder.albumArt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPause(mediaHolder.playPauseButton);
                    }
                });
                mediaHolder.playPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPause(mediaHolder.playPauseButton);
                    }
                });

                // A marquee only scrolls while the TextView is selected, and a repeat limit of -1
                // makes it scroll without end, so the title of a long item keeps moving.
                mediaHolder.nowPlaying.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mediaHolder.nowPlaying.setMarqueeRepeatLimit(-1);
                mediaHolder.nowPlaying.setSelected(true);
                mediaHolder.nowPlaying.setSingleLine(true);
                mediaHolder.nowPlaying.setText(mediaPlayer.getItemTitle());
                mediaHolder.nowPlaying.setSelected(true);
                // Taps elsewhere on the row go to the list's item-click listener, while album art
                // and the button toggle playback directly.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, groupPosition, 0);
                    }
                });

                break;
            // Module row: title, an expand arrow for "group-feature" modules, and an active marker
            // with a light background for the top-level module on the active path.
            default:
                convertView = vi.inflate(R.layout.navigation_menu_item, parent, false);
                holder = new ViewHolder();
                holder.isActive = convertView.findViewById(R.id.navigation_active_item);
                holder.title = (TextView) convertView.findViewById(R.id.navigation_title);
                holder.expandArrow = (ImageView) convertView.findViewById(R.id.navigation_group_arrow);

                // When the active module is nested, its id is replaced by its top-level ancestor's
                // id. For example, active C under B under A becomes A, so the row for A is the one
                // highlighted.
                String activeId = ((ApplicationHandler) context.getApplicationContext()).getActiveModuleId();
                if (!activeId.equalsIgnoreCase("")) {
                    MyModule activeModule = ConfigurationManager.getInstance(context).getSingleModule(activeId);
                    if (activeModule != null && activeModule.getParentModuleId() != null && !activeModule.getParentModuleId().equalsIgnoreCase("")) {
                        activeId = getParentId(activeModule);
                    }
                }

                // Converts the row position to an item index, e.g. position 2 becomes index 0 when
                // the media row is present.
                int index = getItemIndex(groupPosition);
                Object object = getItem(index);
                // Exact class comparison, so subclasses of MyModule or other objects leave the row
                // blank with no title, tags or click handling.
                if (object.getClass() == MyModule.class) {
                    MyModule module = (MyModule) object;

                    // The intent, module id and title are stored on the row under resource keys
                    // only when an intent can be built for the module; rows without one carry no
                    // such tags.
                    Intent intent = AppSupport.pairModuleIntent(module, parentActivity);
                    if (intent != null) {
                        convertView.setTag(R.string.intent_store, intent);
                        convertView.setTag(R.string.mod_id_number, module.getModuleId());
                        convertView.setTag(R.string.name_store, module.getModuleTitle());
                    }
                    holder.title.setText(module.getModuleTitle());
                    final ExpandableListView listView = (ExpandableListView) parent;
                    // The arrow toggles expansion itself and swaps between the right-pointing and
                    // down-pointing image; the image set below only matches the state the list
                    // held when this row was built.
                    if (module.getModuleType().equalsIgnoreCase("group-feature")) {

                        holder.expandArrow.setVisibility(View.VISIBLE);
                        holder.expandArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listView.isGroupExpanded(groupPosition)) {
                                    listView.collapseGroup(groupPosition);
                                    holder.expandArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow));
                                } else {
                                    listView.expandGroup(groupPosition);
                                    holder.expandArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_item_arrow_down));

                                }
                            }
                        });
                        // Rows are rebuilt on every redraw, so the arrow image is set again from
                        // the list's current expansion state.
                        if (listView.isGroupExpanded(groupPosition)) {
                            holder.expandArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_item_arrow_down));
                        } else {
                            holder.expandArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow));
                        }
                    } else {
                        holder.expandArrow.setVisibility(View.GONE);
                    }
                    // The comparison ignores case, matching how module ids are compared elsewhere
                    // in this adapter.
                    if (!module.getModuleId().equalsIgnoreCase(activeId)) {
                        holder.isActive.setVisibility(View.GONE);
                        convertView.setBackgroundColor(Color.WHITE);
                    } else {
                        holder.isActive.setVisibility(View.VISIBLE);
                        convertView.setBackgroundColor(Color.parseColor("#FAFAFA"));
                        // An active group is expanded whenever its row is drawn, so the path to
                        // the active sub-module stays visible.
                        if (module.getModuleType().equalsIgnoreCase("group-feature")) {
                            holder.expandArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_item_arrow_down));
                            listView.expandGroup(groupPosition);

                        }
                    }
                }

                break;
        }

        return convertView;
    }

    /**
     * Child rows use their own layout and reuse convertView when it carries a ViewHolder as its
     * plain tag. Left indentation is 15dp per module level, e.g. level 2 gives a 30dp left margin
     * with 5dp on the other sides and a 45dp height.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater vi;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // Flattening here also sets each descendant's level to its parent's level plus one, which
        // is the level used for the indentation below.
        MyModule myModule = (MyModule) items.get(getItemIndex(groupPosition));
        ArrayList<MyModule> subModules = getSubmoduleList(myModule, false);
        MyModule module = subModules.get(childPosition);

        // A view without a plain tag, including one from the group layout, is never reused; a
        // fresh child layout is inflated instead.
        if (convertView == null || convertView.getTag() == null) {
            convertView = vi.inflate(R.layout.navigation_menu_child_item, parent, false);
            holder = new ViewHolder();
            holder.isActive = convertView.findViewById(R.id.navigation_child_active_item);
            holder.title = (TextView) convertView.findViewById(R.id.navigation_child_title);

            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
            // Indentation is computed from the module in the first row built into this view, since
            // the layout params are only set when the view is inflated.
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15 * module.getModuleLevel(), context.getResources().getDisplayMetrics());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

            llp.setMargins(left, margin, margin, margin);
            llp.height = height;

            holder.title.setLayoutParams(llp); //causes layout update

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Same row tags as for group rows, so child rows can be handled the same way on click.
        Intent intent = AppSupport.pairModuleIntent(module, parentActivity);
        if (intent != null) {
            convertView.setTag(R.string.intent_store, intent);
            convertView.setTag(R.string.mod_id_number, module.getModuleId());
            convertView.setTag(R.string.name_store, module.getModuleTitle());
        }
        holder.title.setText(module.getModuleTitle());

        ApplicationHandler applicationHandler = (ApplicationHandler) context.getApplicationContext();
        // Holds the active module's own id and every ancestor id, so each child on the active path
        // gets the marker. It stays empty when the active module has no parent, so no child is
        // marked for a top-level active module or one no longer in the configuration.
        ArrayList<String> parentModuleIds = new ArrayList<>();

        // An empty active id means nothing is active, and the list stays empty so no child is
        // marked.
        if (!applicationHandler.getActiveModuleId().equalsIgnoreCase("")) {
            ConfigurationManager configurationManager = ConfigurationManager.getInstance(context);
            MyModule activeModule = configurationManager.getSingleModule(applicationHandler.getActiveModuleId());
            if (activeModule != null && activeModule.getParentModuleId() != null && !activeModule.getParentModuleId().equalsIgnoreCase("")) {
                parentModuleIds = getAllParentIds(activeModule);
            }
        }

        // A child is marked when it is the active module or any of its ancestors. For example,
        // with C under B under A the list holds C, B, B, A, A, and repeats do not affect this
        // contains test.
        if (!parentModuleIds.contains(module.getModuleId())) {
            holder.isActive.setVisibility(View.GONE);
        } else {
            holder.isActive.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * Takes an index into items, not a row position; callers convert with getItemIndex first.
     */
    private Object getItem(int position) {
        return items.get(position);
    }

    // Rows: header, optional media player, modules, footer
    private int getItemViewType(int position) {
        // Worked case with 5 items and the media row present: offset 2, so position 0 is the
        // header, 1 the media row, 2 to 6 are modules and 7 (5 + 2) is the footer. Without media,
        // offset 1 places the footer at 6.
        Boolean hasMediaPlayer = (mediaPlayer != null && mediaPlayer.getItemId() != null);
        int offset = (hasMediaPlayer) ? 2 : 1;
        int type;
        if (position == 0) {
            type = TYPE_HEADER;
        } else {
            if (position == 1 && hasMediaPlayer) {
                type = TYPE_MEDIA_PLAYER;
            } else {
                // Any position past the footer would be typed as a module and then index beyond
                // the list, so positions must stay below getGroupCount.
                if (position == items.size() + offset) {
                    type = TYPE_FOOTER;
                } else {
                    type = TYPE_MODULE;
                }
            }
        }
        return type;
    }

    /**
     * Only valid for module rows; for the header it gives a negative index.
     */
    private int getItemIndex(int position) {
        Boolean hasMediaPlayer = (mediaPlayer != null && mediaPlayer.getItemId() != null);
        int offset = (hasMediaPlayer) ? 2 : 1;

        return position - offset;

    }

    /**
     * Re-fetches the shared player on each tap rather than using the field, then swaps the icon to
     * the next action: pausing shows the play icon and starting shows the pause icon.
     */
    private void playPause(ImageView playPause) {
        InternalMediaPlayer mediaPlayer = ApplicationHandler.getMediaPlayer();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.side_menu_play));
        } else {
            mediaPlayer.start();
            playPause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.side_menu_pause));
        }
    }

    /**
     * The device identifier from ActivityMonitor becomes the lookup key in the profile URL; the
     * task updates the adapter when it finishes.
     */
    private void retrieveProfile() {
        ActivityMonitor activityMonitor = new ActivityMonitor(context);
        String token = activityMonitor.getIdentifier();
        NavigationMenuArrayAdapter.EndUserRetriever retriever = new NavigationMenuArrayAdapter.EndUserRetriever(token, context);
        retriever.execute();

    }

    /**
     * Runs only with a non-null token and a live, non-finishing activity, because the completion
     * listener is bound to that activity. Sign-in is asynchronous, so everything inside runs
     * later, and only on success.
     */
    private void buildFirebaseData(String token) {
        if (token != null && parentActivity != null && !parentActivity.isFinishing()) {
            final ApplicationHandler myApp = (ApplicationHandler) context.getApplicationContext();
            try {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                // Passing the activity scopes the listener to it, so the callback is dropped if
                // the activity stops before sign-in completes.
                auth.signInWithCustomToken(token).addOnCompleteListener(parentActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The Firebase uid is stored on the profile and used as the key under
                            // "users/", "apps/<appId>/online/" and "user_history/".
                            final String uuid = task.getResult().getUser().getUid();
                            profile.setFireBaseUser(uuid);
                            final FirebaseDatabase database = FirebaseDatabase.getInstance();
                            String userTablePath = "users/" + uuid;
                            final DatabaseReference myUser = database.getReference(userTablePath);
                            final AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();

                            // A single read decides whether the user record already exists, so the
                            // original "joined" value can be preserved when the whole record is
                            // rewritten.
                            myUser.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Map<String,Object> userData = new HashMap<>();
                                    userData.put("app_id", Integer.valueOf(currentApp.getAppId()));
                                    if (profile.getProfilePhotoUrl() != null && !profile.getProfilePhotoUrl().equalsIgnoreCase("")) {
                                        String avatar = CommonUtilities.getBaseUrl(context) + "api/image/" + profile.getProfilePhotoUrl();
                                        userData.put("avatar",avatar);
                                    }
                                    userData.put("first_name",profile.getFirstName());
                                    userData.put("last_name",profile.getLastName());
                                    userData.put("last_seen", ServerValue.TIMESTAMP);

                                    // A new user gets a server timestamp for "joined"; an existing
                                    // one keeps the stored value copied from the snapshot.
                                    if (!dataSnapshot.exists()) {
                                        userData.put("joined", ServerValue.TIMESTAMP);

                                    } else {
                                        HashMap<String, Object> dataMap = (HashMap<String, Object>) dataSnapshot.getValue();
                                        userData.put("joined", dataMap.get("joined"));

                                    }
                                    // setValue replaces the whole user node with this map, so
                                    // fields not put in it are no longer stored.
                                    myUser.setValue(userData);

                                    // Record the user as online until disconnect
                                    String key = "apps/" + currentApp.getAppId() + "/online/" + uuid;
                                    DatabaseReference online = database.getReference(key);
                                    online.onDisconnect().removeValue();
                                    online.child("online_since").setValue(ServerValue.TIMESTAMP);


                                    // Update the user's history entry
                                    String history = "user_history/" + uuid;
                                    DatabaseReference historyRef = database.getReference(history);
                                    historyRef.child("last_seen").setValue(ServerValue.TIMESTAMP);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });


                            // These two calls run right after the read is registered, without
                            // waiting for onDataChange, so the profile already carries the
                            // Firebase uid when it is stored and chat channels refresh.
                            myApp.setProfile(profile);
                            ChatManager.getInstance(context).refreshChannels();
                        }
                    }
                });
            } catch (Exception e) {
                CommonUtilities.logException(context, e);
            }
        }
    }

    /**
     * Walks parent links up to a module with no parent id and returns that module's id, e.g. C to
     * B to A returns A's id. Each step looks the parent up in the configuration.
     */
    private String getParentId(MyModule module) {
        String id;
        if (module.getParentModuleId() != null && !module.getParentModuleId().equalsIgnoreCase("")) {
            ConfigurationManager configurationManager = ConfigurationManager.getInstance(context);
            MyModule parentModule = configurationManager.getSingleModule(module.getParentModuleId());
            id = getParentId(parentModule);
        } else {
            id = module.getModuleId();
        }
        return id;
    }

    /**
     * Collects the module's own id, its parent id, and then the full result for the parent,
     * recursively up to the top. For C under B under A this gives C, B, B, A, A.
     */
    private ArrayList<String> getAllParentIds(MyModule module) {

        ArrayList<String> allParentIds = new ArrayList<String>();
        allParentIds.add(module.getModuleId());

        if (module.getParentModuleId() != null && !module.getParentModuleId().equalsIgnoreCase("")) {
            allParentIds.add(module.getParentModuleId());
            ConfigurationManager configurationManager = ConfigurationManager.getInstance(context);
            MyModule parentModule = configurationManager.getSingleModule(module.getParentModuleId());
            allParentIds.addAll(getAllParentIds(parentModule));

        }

        return allParentIds;
    }

    /**
     * Counts every descendant at every depth; addParent is false only for the top call so the
     * group itself is excluded. For example, subs A (with A1, A2) and B give (1 + 2) + 1 = 4.
     */
    private int getSubModuleCount(MyModule parent, Boolean addParent) {
        int count = 0;
        if (addParent) {
            count++;
        }
        if (parent.getSubModules() != null) {
            for (MyModule module : parent.getSubModules()) {
                count += getSubModuleCount(module, true);
            }
        }
        return count;
    }

    /**
     * Flattens descendants depth-first, each parent before its own children, matching the order
     * getSubModuleCount counts in, e.g. A, A1, A2, B. The top module is left out when addParent is
     * false.
     */
    private ArrayList<MyModule> getSubmoduleList(MyModule module, Boolean addParent) {
        ArrayList<MyModule> subModules = new ArrayList<MyModule>();
        if (addParent) {
            subModules.add(module);
        }
        if (module.getSubModules() != null) {
            for (MyModule subModule : module.getSubModules()) {
                // Levels are written into the module objects themselves, counted from the top
                // group's level, and are later used for child indentation.
                subModule.setModuleLevel(module.getModuleLevel() + 1);
                subModules.addAll(getSubmoduleList(subModule, true));
            }
        }

        return subModules;
    }

    /**
     * A null profile omits the end-user segment from the URL, so notifications are fetched for the
     * app only.
     */
    private void retrieveNotifications() {
        String endUser = null;
        if (profile != null) {
            endUser = profile.getEndUserId();
        }
        NavigationMenuArrayAdapter.NotificationRetriever notificationRetriever = new NavigationMenuArrayAdapter.NotificationRetriever(endUser, context);
        notificationRetriever.execute();
    }

    /**
     * Fetches the profile for the device identifier on a background thread, then publishes it on
     * the main thread and starts the notification and Firebase steps.
     */
    private class EndUserRetriever extends AsyncTask<String, Void, String> {

        EndUser retrievedEndUser;
        Context context;
        URL url;
        String identifier;

        /**
         * The URL is built only when the current app and its id are known; otherwise url stays
         * null.
         */
        public EndUserRetriever(String identifier, Context context) {
            this.context = context;
            AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
            if (currentApp != null && currentApp.getAppId() != null) {
                try {
                    this.identifier = identifier;
                    String baseUrl = CommonUtilities.getBaseUrl(context);
                    url = new URL(baseUrl + "api/user/identifier/" + identifier + "?app_id=" + currentApp.getAppId() + "&api_key=" + currentApp.getApiKey());
                } catch (MalformedURLException e) {
                    CommonUtilities.logException(context, e);
                }
            }
        }

        /**
         * Reads the whole response as UTF-8 text with 10-second connect and read timeouts. Any
         * failure, including a url that was never built, is logged and leaves jsonResult null.
         */
        @Override
        protected String doInBackground(String... params) {
            String jsonResult = null;
            int timeout = 10000;
            // Replaced below in every case, so the published profile always comes from the new
            // EndUser carrying the device id.
            retrievedEndUser = new EndUser();
            try {
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    // Each line is re-joined with a trailing newline, so the body keeps its line
                    // structure before JSON parsing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    jsonResult = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                }
            } catch (Exception e) {
                CommonUtilities.logException(context, e);
            }

            // When nothing was read the profile holds only the device id; otherwise it is filled
            // from the JSON body.
            EndUser endUser = new EndUser();
            endUser.setDeviceId(identifier);

            retrievedEndUser = endUser;
            if (jsonResult == null) {
                jsonResult = null;
            } else {
                endUser.populateFromJson(jsonResult);
            }

            return jsonResult;
        }

        /**
         * Runs on the main thread, so touching adapter state and calling notifyDataSetChanged here
         * is allowed.
         */
        @Override
        protected void onPostExecute(String jsonResult) {
            super.onPostExecute(jsonResult);
            // Marking the profile as retrieved lets later adapters take the constructor branch
            // that skips this fetch.
            profile = retrievedEndUser;
            ((ApplicationHandler) context.getApplicationContext()).setProfile(profile);
            ((ApplicationHandler) context.getApplicationContext()).setProfileRetrieved(true);

            notifyDataSetChanged();
            retrieveNotifications();
            // Firebase setup happens only when the fetched profile carries a Firebase token and
            // the home configuration enables chat.
            if (profile != null && profile.getFirebaseToken() != null) {
                HomeInfo info = ConfigurationManager.getInstance(context).getHomeInfo();
                if (info != null && info.isChat_enabled()) {

                    buildFirebaseData(profile.getFirebaseToken());
                }
            }

        }
    }

    /**
     * Fetches push notifications, then decides whether any are unread by checking them against
     * read and deleted id sets kept in shared preferences.
     */
    private class NotificationRetriever extends AsyncTask<String, Void, String> {

        Context context;
        URL url;

        ArrayList<Notification> retrievedNotifications = new ArrayList<>();

        String endUserId;


        /**
         * URL shape: base URL plus "api/push/retrieve/" plus the app id, with "/" and the end-user
         * id appended when one is known.
         */
        NotificationRetriever(String endUserId, Context context){
            this.context = context;
            AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
            if (currentApp != null && currentApp.getAppId() != null) {
                try {
                    String baseUrl = CommonUtilities.getBaseUrl(context);
                    String urlString = baseUrl + "api/push/retrieve/" + currentApp.getAppId();

                    // A null id means no profile was known when the fetch started.
                    if (endUserId != null) {
                        urlString += "/" + endUserId;
                    }
                    url = new URL(urlString);
                } catch (MalformedURLException e) {
                    CommonUtilities.logException(context, e);
                }
            }
        }

        /**
         * Download works like EndUserRetriever's. The body is parsed for an "items" array and each
         * entry becomes a Notification.
         */
        @Override
        protected String doInBackground(String... params) {
            String jsonResult = null;
            int timeout = 10000;
            try {
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    jsonResult = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                }
            } catch (Exception e) {
                CommonUtilities.logException(context, e);
            }

            // On a JSON error the entries parsed before the failure are still kept, since the
            // assignment below runs after the catch.
            if (jsonResult == null) {
                jsonResult = null;
            } else {
                ArrayList<Notification> notifications = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    if (jsonObject.has("items")) {
                        JSONArray items = jsonObject.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject itemObject = items.getJSONObject(i);
                            Notification notification = new Notification();
                            notification.buildFromJson(itemObject);
                            notifications.add(notification);
                        }
                    }
                } catch (JSONException e) {
                    CommonUtilities.logException(context, e);
                }
                // Replaced only when a body was read; otherwise the empty list from the field
                // stays, which leaves the flag false.
                retrievedNotifications = notifications;
            }
            return jsonResult;
        }

        /**
         * Starts from "no unread" and sets the flag when a notification qualifies; parentActivity
         * must be set, since both preference files are read through it.
         */
        @Override
        protected void onPostExecute(String jsonResult) {
            super.onPostExecute(jsonResult);
            hasUnreadNotifications = false;

            // Both sets hold notification ids; either may be null if nothing was ever stored.
            SharedPreferences prefs = parentActivity.getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
            Set<String> readMessages = prefs.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES,null);

            SharedPreferences deletePrefs = parentActivity.getSharedPreferences(ApplicationHandler.NOTIFICATION_DELETED_PREF, Context.MODE_PRIVATE);
            Set<String> deletedMessages = deletePrefs.getStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES,null);

            // With a read set, one notification that is neither read nor deleted is enough, and
            // the loop stops at the first one.
            if (readMessages != null) {
                for (Notification notification : retrievedNotifications) {
                    boolean deleted = (deletedMessages != null && deletedMessages.contains(notification.getNotificationId()));
                    if (!(deleted || readMessages.contains(notification.getNotificationId()))) {
                        hasUnreadNotifications = true;
                        break;
                    }
                }
            } else {
                // Without a read set only counts are compared, e.g. 3 retrieved and 2 deleted ids
                // marks unread, while 2 and 2 does not.
                if (deletedMessages != null){
                    if (retrievedNotifications.size() > 0 && retrievedNotifications.size() > deletedMessages.size()){
                        hasUnreadNotifications = true;
                    }
                } else {
                    if (retrievedNotifications.size() > 0) {
                        hasUnreadNotifications = true;
                    }
                }
            }

            ((ApplicationHandler)parentActivity.getApplicationContext()).setHasUnreadNotifications(hasUnreadNotifications);
            notifyDataSetChanged();
        }
    }

    /**
     * Shared by group and child module rows; only child rows keep it as the view's plain tag for
     * reuse.
     */
    private static class ViewHolder {
        ImageView expandArrow;
        View isActive;
        TextView title;


    }

    /**
     * Filled only while the footer view is being built; nothing keeps it afterwards.
     */
    private static class FooterViewHolder {
        TextView versionNumber;
        LinearLayout backToSearch;

    }

    /**
     * Its fields are read by the play/pause click listeners, which keep the holder alive with the
     * row.
     */
    private static class MediaViewHolder {
        ImageView albumArt;
        ImageView playPauseButton;
        TextView nowPlaying;

    }
}
