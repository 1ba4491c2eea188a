/*
 * Subclasses call setContentView with their layout, which is nested inside a frame holding a
 * drawer, the navigation list and a connection banner. onPostCreate then locks or wires the drawer
 * according to menuHidden and builds the menu from ConfigurationManager's modules. While the
 * screen is resumed, a receiver turns CONNECTION_STATE_CHANGED broadcasts into banner states, and
 * onResume also records the module id and refreshes the menu. Menu taps go through onMenuClick,
 * which opens home, inbox, profile, app search, the playing audio module or a module row's own
 * intent, asking for a profile first where chat or check-in needs one.
 */
package com.renbera.general;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.appsearch.AppSearchActivity;
import com.renbera.modules.audio.AudioActivity;
import com.renbera.modules.audio.InternalMediaPlayer;
import com.renbera.modules.chat.ChatChannelActivity;
import com.renbera.modules.checkin.CheckinActivity;
import com.renbera.modules.notifications.NotificationsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.profile.TagsActivity;

import java.util.ArrayList;

/**
 * Base of every screen: wraps the screen's layout into a drawer holding the navigation menu, shows
 * a banner when ConnectivityMonitor reports a change of the connection, and fills the shared
 * module header (title and header image) from the module intent extras.
 */
public class A3BannerNotificationActivity extends FragmentActivity {

    /**
     * These are intent extras read by setTitle, setHeaderImage and onResume; openInbox fills the
     * title and header ones for the inbox screen.
     */
    public static final String MODULE_TITLE_KEY = "com.aware3.module.title";
    public static final String MODULE_HEADER_KEY = "com.aware3.module.header";
    public static final String MODULE_HEADER_WIDE_KEY = "com.aware3.module.header_wide";
    public static final String MODULE_MODULE_ID_KEY = "com.aware3.module.module_id";

    // Sent by ConnectivityMonitor
    public static final String CONNECTION_STATE_CHANGED = "CONNECTION_STATE_CHANGED";
    /**
     * Its value selects the banner in showConnectionState: CONNECTION_LOST, POOR_CONNECTION or
     * CONNECTION_RESTORED; any other value, or none, hides the banner.
     */
    public static final String CONNECTION_STATE = "CONNECTION_STATE";

    // A restored connection is announced for this long, then the banner goes away.
    private static final long RESTORED_BANNER_MILLIS = 3000;

    /**
     * Kept so inner listeners, where this is the listener, can still reach the activity.
     */
    protected Context context = this;
    /**
     * Read in onPostCreate, so a subclass has to set it before then, in onCreate, for the drawer
     * to be locked and the menu button hidden.
     */
    protected boolean menuHidden = false;
    /**
     * Set only by setContentView(int), so it stays null on a screen that never calls that
     * overload.
     */
    protected DrawerLayout mDrawerLayout;

    private ExpandableListView drawerList;
    private TextView connectionBanner;

    /**
     * Posted on the banner view itself, so removeCallbacks on that same view cancels a pending
     * hide.
     */
    private final Runnable hideBanner = new Runnable() {
        @Override
        public void run() {
            if (connectionBanner != null) {
                connectionBanner.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so only the screen in front reacts to
     * connection changes, and each registration has its matching unregistration.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            showConnectionState(intent.getStringExtra(CONNECTION_STATE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The screen's layout goes into the content frame of a3_banner_frame, under the connection
     * banner; the drawer menu lies beside it.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent, since the frame becomes the window's root view.
        View frame = LayoutInflater.from(this).inflate(R.layout.a3_banner_frame, null);
        ViewGroup content = (ViewGroup) frame.findViewById(R.id.banner_content_frame);
        // Attached straight into the content frame, so the screen's own views sit under the banner
        // inside the drawer layout.
        LayoutInflater.from(this).inflate(layoutResID, content, true);
        // The superclass's View overload takes the assembled frame; calling the int overload here
        // would re-enter this method.
        super.setContentView(frame);

        mDrawerLayout = (DrawerLayout) frame.findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) frame.findViewById(R.id.left_drawer);
        // These lookups give null if a3_banner_frame lacks the view, which is why the drawer list
        // and banner are null-checked before use.
        connectionBanner = (TextView) frame.findViewById(R.id.connection_banner);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so the subclass has set its layout and menuHidden by the time they
        // are read here.
        super.onPostCreate(savedInstanceState);

        View navigationButton = findViewById(R.id.navigation_button);
        if (menuHidden) {
            if (mDrawerLayout != null) {
                // Locked closed, the drawer cannot be swiped open either.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            if (navigationButton != null) {
                navigationButton.setVisibility(View.GONE);
            }
        } else if (navigationButton != null) {
            navigationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer();
                }
            });
        }
        // The label under the menu icon goes with the button
        View navigationLabel = findViewById(R.id.navigation_button_label);
        if (navigationLabel != null && navigationButton != null) {
            // Copying the button's visibility makes the label GONE exactly when the menu is
            // hidden.
            navigationLabel.setVisibility(navigationButton.getVisibility());
        }

        if (mDrawerLayout != null) {
            // The menu is built even when the drawer is locked.
            setupDrawer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded on each resume, so coming back to this screen makes its module the active one
        // again.
        String moduleId = getIntent().getStringExtra(MODULE_MODULE_ID_KEY);
        if (moduleId != null) {
            ((ApplicationHandler) getApplicationContext()).setActiveModuleId(moduleId);
        }

        // The drawer's media row follows the shared player, which another screen may have changed
        if (drawerList != null && drawerList.getExpandableListAdapter() instanceof BaseExpandableListAdapter) {
            ((BaseExpandableListAdapter) drawerList.getExpandableListAdapter()).notifyDataSetChanged();
        }

        IntentFilter filter = new IntentFilter(CONNECTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flag keeps broadcasts from other apps from reaching the receiver.
            registerReceiver(connectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectionReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectionReceiver);
        if (connectionBanner != null) {
            // A pending hide would otherwise fire while the screen is paused.
            connectionBanner.removeCallbacks(hideBanner);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /** Puts the module title from the launching intent into the header. */
    public void setTitle() {
        TextView title = (TextView) findViewById(R.id.feature_title);
        if (title != null) {
            title.setText(getIntent().getStringExtra(MODULE_TITLE_KEY));
        }
    }

    /**
     * Shows the module's header image, the wide one in landscape when there is one; the view is
     * hidden when the module has no header.
     */
    public void setHeaderImage() {
        ImageView header = (ImageView) findViewById(R.id.header_image);
        if (header == null) {
            return;
        }
        String url = getIntent().getStringExtra(MODULE_HEADER_KEY);
        String wide = getIntent().getStringExtra(MODULE_HEADER_WIDE_KEY);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: in portrait with url "a" and wide "b", "a" is shown; in landscape, "b". With
        // url empty, "b" is used in either orientation, and with both empty the header is hidden.
        if (isEmpty(url) || (landscape && !isEmpty(wide))) {
            url = wide;
        }
        if (isEmpty(url)) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
            CommonUtilities.getImageLoader(this).displayImage(url, header);
        }
    }

    /** (Re)builds the navigation menu from the top-level modules and wires its rows. */
    public void setupDrawer() {
        if (drawerList == null) {
            return;
        }
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(this);
        // getModules is called only when the list is empty. The adapter then gets a copy of
        // whatever modules holds at that moment, so later changes to the manager's list reach the
        // menu only when setupDrawer runs again.
        if (configurationManager.modules.isEmpty()) {
            configurationManager.getModules();
        }
        NavigationMenuArrayAdapter adapter = new NavigationMenuArrayAdapter(this, R.id.left_drawer,
                new ArrayList<Object>(configurationManager.modules), this);
        drawerList.setAdapter(adapter);

        // Groups and children share onMenuClick; returning true consumes the tap, so a handled
        // group row does not also expand.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return onMenuClick(v);
            }
        });
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return onMenuClick(v);
            }
        });
    }

    /**
     * Header buttons, the media row and the footer arrive as their own views; module rows carry
     * their intent and module id as tags. Returns false only for rows it does not handle, so the
     * list expands or collapses them.
     */
    private boolean onMenuClick(View v) {
        // Fixed-id views are matched first; a view is looked at for a stored intent only when it
        // has none of those ids.
        int id = v.getId();
        if (id == R.id.menu_home_button) {
            openHome();
        } else if (id == R.id.menu_inbox_button) {
            openInbox();
        } else if (id == R.id.menu_push_button) {
            openPushButtonTarget();
        } else if (id == R.id.menu_profile_name || id == R.id.menu_profile_picture) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.menu_footer_logo) {
            Intent search = new Intent(this, AppSearchActivity.class);
            search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(search);
        } else if (id == R.id.menu_media_row) {
            openNowPlaying();
        } else if (v.getTag(R.string.intent_store) instanceof Intent) {
            // The module id tag is cast to String and may be null.
            openModule((Intent) v.getTag(R.string.intent_store), (String) v.getTag(R.string.mod_id_number));
        } else {
            return false;
        }
        if (mDrawerLayout != null) {
            // Every handled tap closes the drawer, even when the target opens nothing, such as the
            // media row with no audio module.
            mDrawerLayout.closeDrawers();
        }
        return true;
    }

    private void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /** Back to the home screen of the configured layout style, as Main chooses it. */
    private void openHome() {
        // HomeActivity extends HomeHorizontalActivity, so this is true on both home screens, and
        // tapping Home there does nothing.
        if (this instanceof HomeHorizontalActivity) {
            return;
        }
        HomeInfo info = ConfigurationManager.getInstance(this).getHomeInfo();
        String style = info == null ? null : info.getPrefLayoutStyle();
        // Example: "tile" or "tile-full" opens HomeActivity; any other style, or no home info,
        // opens HomeHorizontalActivity.
        Class<?> home = ("tile".equals(style) || "tile-full".equals(style)) ? HomeActivity.class : HomeHorizontalActivity.class;
        Intent intent = new Intent(this, home);
        // With CLEAR_TOP and SINGLE_TOP, an existing home instance in the task comes forward with
        // the screens above it finished, and it gets the intent through onNewIntent instead of
        // being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openInbox() {
        HomeInfo info = ConfigurationManager.getInstance(this).getHomeInfo();
        Intent inbox = new Intent(this, NotificationsActivity.class);
        // Without home info only the title is passed, and setHeaderImage on the inbox then hides
        // its header.
        inbox.putExtra(MODULE_TITLE_KEY, getString(R.string.inbox_default_name));
        if (info != null) {
            inbox.putExtra(MODULE_HEADER_KEY, info.getNotification_header());
            inbox.putExtra(MODULE_HEADER_WIDE_KEY, info.getNotification_header_wide());
        }
        inbox.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(inbox);
    }

    /** Chat when the app has chat, the user's interests (tags) otherwise; both need a profile. */
    private void openPushButtonTarget() {
        EndUser profile = ((ApplicationHandler) getApplicationContext()).getProfile();
        HomeInfo info = ConfigurationManager.getInstance(this).getHomeInfo();
        // Missing home info counts as chat off.
        boolean chatEnabled = info != null && info.isChat_enabled();
        // The checks run in order: no profile opens the profile screen, chat off opens the user's
        // tags, and chat on with an unverified phone shows a dialog; otherwise the chat channel
        // opens. Example: a profile with an id but chat off goes to tags whatever its phone state.
        if (!hasProfile(profile)) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (!chatEnabled) {
            Intent tags = new Intent(this, TagsActivity.class);
            tags.putExtra(TagsActivity.TAG_END_USER_ID, profile.getEndUserId());
            startActivity(tags);
        } else if (!profile.isPhoneVerified()) {
            askForProfile(getString(R.string.chat_phone_not_verified));
        } else {
            startActivity(new Intent(this, ChatChannelActivity.class));
        }
    }

    /** The audio module of the item now playing, opened at that item's details. */
    private void openNowPlaying() {
        InternalMediaPlayer player = ApplicationHandler.getMediaPlayer();
        String moduleId = player.getAudioModuleId();
        // Nothing opens when no audio module id is set, the module is not found or no intent pairs
        // with it.
        MyModule module = isEmpty(moduleId) ? null : ConfigurationManager.getInstance(this).getSingleModule(moduleId);
        Intent intent = module == null ? null : AppSupport.pairModuleIntent(module, this);
        if (intent != null) {
            // Tells the audio screen to show the playing item's details.
            intent.putExtra(AudioActivity.JUMP_TO_DETAILS, true);
            startActivity(intent);
        }
    }

    /** Logs the module like a home tile does; chat and check-in need a profile first. */
    private void openModule(Intent intent, String moduleId) {
        AppObject app = ((ApplicationHandler) getApplicationContext()).getCurrentApp();
        if (app != null) {
            // The mode sent with the log follows the inDev flag, the same flag that picks the
            // backend address in CommonUtilities.
            String mode = getResources().getBoolean(R.bool.inDev) ? "development" : "production";
            // The log is sent only when there is a current app to name.
            new ActivityMonitor(getApplicationContext(), app.getAppId(), app.getApiKey(), mode, moduleId, null, "LogModule", null).execute();
        }
        // The target screen tells the module's kind
        String type = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        // Chat and check-in targets are recognised by their activity class names; an intent
        // without a component counts as neither.
        boolean chat = ChatChannelActivity.class.getName().equals(type);
        boolean checkin = CheckinActivity.class.getName().equals(type);
        EndUser profile = ((ApplicationHandler) getApplicationContext()).getProfile();
        if ((chat || checkin) && !hasProfile(profile)) {
            askForProfile("A profile is required for " + (chat ? "real-time chat." : "check-in."));
        } else if (chat && !profile.isPhoneVerified()) {
            askForProfile(getString(R.string.chat_phone_not_verified));
        } else {
            startActivity(intent);
        }
    }

    /**
     * Back or a tap outside dismisses the dialog without navigating; only OK opens the profile
     * screen.
     */
    private void askForProfile(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Uses context rather than this, which here is the click listener.
                        startActivity(new Intent(context, ProfileActivity.class));
                    }
                })
                .show();
    }

    private void showConnectionState(String state) {
        if (connectionBanner == null) {
            return;
        }
        // Any pending hide is cancelled first, so a restored banner's timer cannot hide a later
        // state. For example, restored at 0 s and then lost at 1 s would otherwise vanish at 3 s.
        connectionBanner.removeCallbacks(hideBanner);
        if ("CONNECTION_LOST".equals(state)) {
            showBanner(R.string.connection_lost, R.color.connection_lost_background);
        } else if ("POOR_CONNECTION".equals(state)) {
            showBanner(R.string.connection_poor, R.color.connection_poor_background);
        } else if ("CONNECTION_RESTORED".equals(state)) {
            showBanner(R.string.connection_restored, R.color.connection_restored_background);
            // Only the restored state hides itself, after RESTORED_BANNER_MILLIS; lost and poor
            // stay until another state arrives.
            connectionBanner.postDelayed(hideBanner, RESTORED_BANNER_MILLIS);
        } else {
            connectionBanner.setVisibility(View.GONE);
        }
    }

    private void showBanner(int text, int background) {
        connectionBanner.setText(text);
        connectionBanner.setTextColor(Color.WHITE);
        // background is a color resource id, resolved here to its color value.
        connectionBanner.setBackgroundColor(getResources().getColor(background));
        connectionBanner.setVisibility(View.VISIBLE);
    }

    private static boolean hasProfile(EndUser profile) {
        // A null profile and one without an end user id both count as no profile.
        return profile != null && !isEmpty(profile.getEndUserId());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
