/*
 * Shows the configured modules as a grid of square tiles split across horizontally swiped pages,
 * with dot indicators, sized from the measured background image. onStart builds the pager once,
 * then waits for the background image to be laid out before computing rows, columns and the page
 * count. A successful configuration fetch rebuilds the grid from the saved image size. onStart
 * also requests fine location permission and, when the launching intent carries a push message,
 * marks its id read and shows it in a dialog. The inner adapter slices the module list per page
 * and versions its item ids so every rebuild gets fresh fragments.
 */
package com.renbera.general;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationFetchCompletion;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.modules.chat.ChatManager;
import com.renbera.modules.notifications.NotificationsActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HomeHorizontalActivity extends BaseModule {
    /**
     * Set by generateHomeUI and read directly by the adapter at page-creation time, so the adapter
     * always sees the latest layout; before the first build numberOfPages is 0 and the pager shows
     * no pages.
     */
    protected int itemsCount, itemsPerPage,rows, columns,numberOfPages;
    protected float gridWeight = 0;
    protected float itemEdge, adjustedHeight = 0;
    private ViewPager gridPager;
    private HomeGridPagerAdapter gridPagerAdapter;
    private FragmentManager fragmentManager;
    protected Context context;
    /**
     * Image size from the first call that saw a nonzero value, reused when a configuration fetch
     * triggers a rebuild without a fresh measurement.
     */
    private float ivHeight =0,ivWidth=0;
    private CirclePageIndicator tabIndicator;
    /**
     * onStart runs every time the activity becomes visible; this keeps the first pager setup to
     * one run per instance.
     */
    private boolean hasLoaded;
    /**
     * Bumped on each rebuild and placed in the high bits of item ids, so fragments cached under
     * earlier ids are not reused.
     */
    private int pagerVersion;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_horizontal);
        fragmentManager = getSupportFragmentManager();
        hasLoaded=false;
        // The callback reads context, ivHeight and ivWidth when it runs, not when it is created,
        // so assigning context later in onCreate is enough.
        this.configurationFetchCompletion = new ConfigurationFetchCompletion() {
            @Override
            public void configurationFetchSuccessful() {
                generateHomeUI(ivHeight,ivWidth);
            }

            @Override
            public void configurationFetchFailed() {

            }

            @Override
            public void configurationFetchPresentDialog(int id) {
                // dismissDialog throws IllegalArgumentException when no dialog with that id was
                // shown through showDialog; that case is only logged.
                try {
                    dismissDialog(id);
                }catch(IllegalArgumentException e){
                    CommonUtilities.logException(context,e);
                }

            }
        };
        context = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Locked closed, the drawer cannot be opened by an edge swipe.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Check if the location permission is granted.  May be called several times.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
        if (!hasLoaded) {
            generateHomeUIFirstLoad();
            hasLoaded = true;
        }
        final Intent intent = getIntent();
        //Handle push notification
        if (intent.hasExtra("com.renbera.push_message_text") && intent.hasExtra("com.renbera.push_message_id")) {
            final String pushMessageText = intent.getStringExtra("com.renbera.push_message_text");
            final String pushMessageId = intent.getStringExtra("com.renbera.push_message_id");
            // Removing the extras stops the dialog from appearing again when onStart runs later
            // with the same intent.
            intent.removeExtra("com.renbera.push_message_text");
            intent.removeExtra("com.renbera.push_message_id");
            MyModule module = null;
            if (intent.hasExtra("moduleID")) {
                String goToModule = intent.getStringExtra("moduleID");
                if (goToModule != null) {
                    module = ConfigurationManager.getInstance(this).getSingleModule(goToModule);
                }
                // Removed even when the value was null, so a stale module id never carries over.
                intent.removeExtra("moduleID");
            }
            final Intent moduleIntent;
            if (module != null)
                moduleIntent = AppSupport.pairModuleIntent(module, this);
            else
                moduleIntent = null;
            // A null or empty message skips both the read-marking and the dialog, although the
            // extras were already removed above.
            if (pushMessageText != null && !pushMessageText.equalsIgnoreCase("")) {

                //Set the push notification as read.
                SharedPreferences sharedPref = getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                Set<String> readMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null);
                if (readMessages == null) {
                    readMessages = new HashSet<String>();
                }
                if (!readMessages.contains(pushMessageId)) {
                    readMessages.add(pushMessageId);
                    // clear() drops every other key in this preferences file, so after commit it
                    // holds only the read-message set.
                    editor.clear();
                    editor.putStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, readMessages);
                    editor.commit();
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(pushMessageText);
                builder.setCancelable(true);
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                // With a resolvable target module the positive button opens it; otherwise it opens
                // the notifications inbox.
                if (moduleIntent != null) {
                    builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            startActivity(moduleIntent);
                        }
                    });
                } else {
                    builder.setPositiveButton("View Inbox", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            final HomeInfo homeInfo = ConfigurationManager.getInstance(context).getHomeInfo();

                            final Intent inboxIntent = new Intent(context, NotificationsActivity.class);
                            inboxIntent.putExtra("com.aware3.module.title", getResources().getString(R.string.inbox_default_name));
                            inboxIntent.putExtra("com.aware3.module.header", homeInfo.getNotification_header());
                            inboxIntent.putExtra("com.aware3.module.header_wide", homeInfo.getNotification_header_wide());
                            // CLEAR_TOP with SINGLE_TOP reuses an inbox already on the back stack
                            // and removes the activities above it instead of stacking a second
                            // copy.
                            inboxIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(inboxIntent);
                        }
                    });
                }
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationHandler app = (ApplicationHandler) getApplicationContext();
        // An empty id records that no module is active while the home screen is in front.
        app.setActiveModuleId("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing also removes the items inflated in onCreateOptionsMenu, leaving just the push
        // toggle, whose label follows the current registration state each time the menu opens.
        menu.clear();
        final ApplicationHandler handler = (ApplicationHandler) getApplication();
        if (handler.gcmIsRegistered().equals(ApplicationHandler.GCM_IS_REGISTERED))
            menu.add("Disable Push Notifications");
        else
            menu.add("Enable Push Notifications");
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The adapter is attached before any size is known; getCount returns 0 until the posted
     * runnable computes the layout after the image view has been measured.
     */
    private void generateHomeUIFirstLoad() {
        gridPager = (ViewPager) findViewById(R.id.myviewpager);
        gridPagerAdapter = new HomeGridPagerAdapter(fragmentManager);
        gridPager.setAdapter(gridPagerAdapter);
        //set Listener
        gridPager.setOnClickListener(null);

        //Add indicator dots
        tabIndicator= (CirclePageIndicator) findViewById(R.id.tabIndicator);
        tabIndicator.setViewPager(gridPager);


        final ImageView imageView = (ImageView) findViewById(R.id.homescreen_background_imageview);
        imageView.post(new Runnable() {

            @Override
            public void run() {
                generateHomeUI(imageView.getHeight(),imageView.getWidth());
            }
        });
    }

    private void generateHomeUI(float height,float width) {
        ConfigurationManager.getInstance(this).resetHomeInfo();

        //Set the unread message indicator
        final ImageView unreadMessageIcon = (ImageView) findViewById(R.id.unread_message_icon);
        if (unreadMessageIcon != null) {
            unreadMessageIcon.bringToFront();
            if (ChatManager.getInstance(this).hasUnread())
                unreadMessageIcon.setVisibility(View.VISIBLE);
            else
                unreadMessageIcon.setVisibility(View.GONE);
        }


        //Save height width of launcher image
        if(ivHeight == 0) ivHeight=height;
        if(ivWidth == 0) ivWidth=width;

        //Fetch the Home info
        final HomeInfo info = ConfigurationManager.getInstance(this).getHomeInfo();

        //Menu Button Color
        if (info.getMenu_button_color() != null) {
            final ImageButton navbutton = (ImageButton) findViewById(R.id.navigation_button);
            navbutton.setColorFilter(Color.parseColor(info.getMenu_button_color()));
        }

        if (info.getPrefLayout() != null) {
            ConfigurationManager.getInstance(this).getModules();
            if (ConfigurationManager.getInstance(this).modules != null && ConfigurationManager.getInstance(this).modules.size() > 0) {
                itemsCount = ConfigurationManager.getInstance(this).modules.size();

                //Determine the number of grid columns
                columns = info.getPrefGridColumns();
                // A configured value of 0 means unset and falls back to 3 columns; likewise a grid
                // height of 0 falls back to 0.65 of the screen share.
                columns = columns == 0 ? 3 : columns;

                //Determine the Grid Height
                gridWeight = info.getPrefGridHeight();
                gridWeight = gridWeight == 0 ? (float) .65 : gridWeight;
                // Example: height 1000, width 600, weight 0.65 and 3 columns give 610 usable
                // pixels and a 200-pixel edge, so 3 rows and 9 items per page; 20 modules give
                // 20/9 ≈ 2.22, rounded up to 3 pages.
                adjustedHeight = (gridWeight * height)-40;

                itemEdge = width/columns;
                rows = (int) Math.floor(adjustedHeight / itemEdge);
                // When one tile edge is taller than the usable height, floor gives 0, and one row
                // is forced instead.
                rows = rows == 0 ? 1 : rows;
                //Calculate number of grid pages
                itemsPerPage = rows * columns;
                float count = itemsCount;
                float itemsPer = itemsPerPage;
                // Float division lets ceil count a partly filled last page; integer division would
                // drop it.
                float pages = count/itemsPer;
                numberOfPages = (int) Math.ceil(pages);
                numberOfPages = numberOfPages > 0 ? numberOfPages : 1;

                //Set the Grid size
                gridPager = (ViewPager) findViewById(R.id.myviewpager);

                //Initialise the Adapter
                gridPager.invalidate();
                gridPager.destroyDrawingCache();
                gridPagerAdapter = null;
                // A new adapter is made because page size and count may have changed; a new
                // version gives its pages new item ids, so getItem builds each page afresh.
                pagerVersion++;
                gridPagerAdapter = new HomeGridPagerAdapter(fragmentManager);

                tabIndicator.notifyDataSetChanged();
                gridPagerAdapter.notifyDataSetChanged();


                gridPager.setAdapter(gridPagerAdapter);

                //Set onClickListener
                gridPager.setOnClickListener(null);
                // Height 0 with a weight lets the parent LinearLayout give the pager gridWeight of
                // its height.
                gridPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, gridWeight));

                //set spacer
                float spacerWeight = 1 - (gridWeight + (30 / height));
                TextView spacer = (TextView) findViewById(R.id.home_layout_tile_spacer_horizontal);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, spacerWeight));
            }
        }

        // The drawer and background are set up on every build, even when no layout preference or
        // modules exist.
        setupDrawer();
        setHomeImgs();

    }

    private void setHomeImgs() {


        //Set the background
        final ImageView iv = (ImageView) findViewById(R.id.homescreen_background_imageview);
        final HomeInfo info = ConfigurationManager.getInstance(this).getHomeInfo();
        final String prefBackgroundHome = info.getPrefBackgroundHome();
        if (prefBackgroundHome != null) {
            final ImageLoader loader = CommonUtilities.getImageLoader(this);
            // EXACTLY_STRETCHED scales the image to fill the view's bounds without keeping its
            // aspect ratio.
            loader.displayImage(prefBackgroundHome, iv, new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build());

            //When user touches the launcher image 20 times, open the Screenshot functionality
            iv.setOnTouchListener(new View.OnTouchListener() {
                // Each setHomeImgs call installs a new listener, so a rebuild restarts the count;
                // it also resets after the screenshot screen opens.
                private int count=0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    count++;
                    if (count >= 20) {
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), ScreenshotActivity.class);
                        startActivity(intent);
                        count = 0;
                    }
                    // Returning false leaves the touch event unconsumed.
                    return false;
                }

            });
        }
    }

    /**
     * The stored context is what the dialogs and the adapter use to reach ConfigurationManager.
     */
    public void setContext(Context context){
        this.context=context;
    }

    public Context getContext(){
        return this.context;
    }

    /** Class manages the horizontal swipe paging and delegates the creation of Grid Fragments for each page **/
    public class HomeGridPagerAdapter extends FragmentPagerAdapter {

        public HomeGridPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            ArrayList<MyModule> moduleArray = new ArrayList<>();

            for(int i=0; i<itemsPerPage;i++){

                int moduleIndex = (itemsPerPage*position)+i;
                if(moduleIndex < ConfigurationManager.getInstance(getContext()).modules.size()) {
                    moduleArray.add(ConfigurationManager.getInstance(getContext()).modules.get(moduleIndex));
                }
            }

            // The item edge is passed as both width and height, so tiles are square.
            return HomeHorizontalGridFragment.newInstance(context,moduleArray, rows, columns, itemsPerPage,itemEdge,itemEdge);

        }

        @Override
        public int getCount() {
            return numberOfPages;
        }

        /**
         * With pagerVersion 2, page 1 gets id 2·2³²+1; positions stay in the low 32 bits, so ids
         * from different versions do not collide.
         */
        @Override
        public long getItemId(int position) {
            // The fragment manager keeps pages by this id, so an id from an earlier build would
            // bring back that build's fragment with its old modules and sizes.
            return ((long) pagerVersion << 32) + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager to drop every current page on a data change and
            // request each one again through getItem.
            return POSITION_NONE;
        }
    }
}
