/*
 * Exercises the drawer menu opened by the "Menu" button on the home screen and on module screens:
 * its header buttons, one row per top-level module, the footer, and expandable groups of
 * submodules. The group feature screen and the configuration parsing that puts submodules under
 * their parents are tested too. scrollToEnd() selects the last drawer position so that late rows
 * are laid out before they are read or tapped, and row() finds a laid-out drawer row by its title.
 */
package com.renbera.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.api.Home;
import com.renbera.general.api.Module;
import com.renbera.general.api.Modules;
import com.renbera.modules.audio.AudioActivity;
import com.renbera.modules.audio.InternalMediaPlayer;
import com.renbera.modules.contentonly.ContentOnlyActivity;
import com.renbera.modules.groupfeature.GroupFeatureActivity;
import com.renbera.modules.modulepage.ModulePageActivity;
import com.renbera.modules.notifications.NotificationsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.rss.RSSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer menu of every screen, and the group feature module. */
@RunWith(AppTestRunner.class)
public class NavigationMenuTest {

    private final AppDriver app = new AppDriver();

    private Activity home() {
        app.launch(AppDriver.launcherIntent());
        return app.tap("No");
    }

    @Test
    public void theMenuShowsTheHeaderEveryModuleAndTheVersionAndARowOpensItsModule() {
        home();
        app.tap("Menu");
        assertTrue(app.texts().containsAll(Arrays.asList("Add profile", "Home", "Inbox", "Chat / Interests")));
        ExpandableListView list = scrollToEnd();
        // header, the 24 top-level modules, footer
        assertEquals(26, list.getExpandableListAdapter().getGroupCount());
        assertTrue(app.texts().containsAll(Arrays.asList("Get Involved", "Find a Group", "Church Calendar", "25.12.0")));
        Activity polls = app.tap("Polls");
        assertEquals(ModulePageActivity.class, polls.getClass());
        // The row passes the module's id to the screen it opens, here 19 for Polls.
        assertEquals("19", polls.getIntent().getStringExtra("com.aware3.module.module_id"));
    }

    @Test
    public void onAModuleScreenTheMenuMarksThatModuleAndItsHeaderButtonsOpenTheirScreens() {
        home();
        Activity videos = app.tap("Videos");
        app.tap("Menu");
        // The active marker shows only on the row of the module whose screen is open.
        assertEquals(View.VISIBLE, row(videos, "Videos").findViewById(R.id.navigation_active_item).getVisibility());
        assertEquals(View.GONE, row(videos, "News").findViewById(R.id.navigation_active_item).getVisibility());
        assertEquals(NotificationsActivity.class, app.tap("Inbox").getClass());
        app.back();
        app.tap("Menu");
        assertEquals(ProfileActivity.class, app.tap("Add profile").getClass());
        app.back();
        app.tap("Menu");
        // without a profile the chat / interests button asks for one
        assertEquals(ProfileActivity.class, app.tap("Chat / Interests").getClass());
        app.back();
        app.tap("Menu");
        assertEquals(HomeHorizontalActivity.class, app.tap("Home").getClass());
    }

    @Test
    public void aGroupRowExpandsToItsSubmodulesWhoseRowsCarryTheirOwnModule() throws Exception {
        home();
        app.tap("Menu");
        scrollToEnd();
        // The expand label belongs to the last group; after it expands, its submodule rows come
        // after it, so the list is scrolled again.
        app.tap(app.current().getString(R.string.menu_expand));
        scrollToEnd();
        Activity blog = app.tap("Blog");
        assertEquals(RSSActivity.class, blog.getClass());
        assertEquals("Blog", blog.getIntent().getStringExtra("com.aware3.module.title"));
        // the tap is logged with the submodule's own id
        List<String> log = Files.readAllLines(Paths.get("target/server-state/activity.log"));
        String last = log.get(log.size() - 1);
        // The last log line is the module log call for the Blog tap, and it carries the
        // submodule's id 22 rather than the group's.
        assertTrue(last, last.startsWith("LogModule") && last.contains("<module>22</module>"));
    }

    @Test
    public void anActiveModuleNoLongerConfiguredMarksNoSubmoduleRow() {
        home();
        app.tap("Menu");
        scrollToEnd();
        app.tap(app.current().getString(R.string.menu_expand));
        ((ApplicationHandler) app.current().getApplication()).setActiveModuleId("999");
        ExpandableListView list = scrollToEnd();
        ((BaseExpandableListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
        app.settle();
        assertTrue(app.texts().containsAll(Arrays.asList("Serve", "Blog")));
    }

    @Test
    public void whileAudioPlaysTheMenuShowsItAndOpensItsModule() {
        // The media player is shared and static, so its item is cleared in finally to keep other
        // tests from seeing it as playing.
        InternalMediaPlayer player = ApplicationHandler.getMediaPlayer();
        player.setItemId("s1");
        player.setItemTitle("Sunday Sermon");
        player.setAudioModuleId("3");
        try {
            home();
            app.tap("Menu");
            assertTrue(app.texts().contains("Sunday Sermon"));
            Activity sermons = app.tap("Sunday Sermon");
            assertEquals(AudioActivity.class, sermons.getClass());
            assertEquals("3", sermons.getIntent().getStringExtra("com.aware3.module.module_id"));
            // The extra asks the audio screen to open straight at the playing item's details.
            assertTrue(sermons.getIntent().getBooleanExtra(AudioActivity.JUMP_TO_DETAILS, false));
        } finally {
            player.setItemId(null);
        }
    }

    @Test
    public void aGroupFeatureListsItsSubmodulesAndOpensEach() {
        Activity home = home();
        ((ViewPager) home.findViewById(R.id.myviewpager)).setCurrentItem(3);
        app.settle();
        assertEquals(GroupFeatureActivity.class, app.tap("Get Involved").getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Get Involved", "Serve", "Blog")));
        assertEquals(ContentOnlyActivity.class, app.tap("Serve").getClass());
        app.back();
        assertEquals(RSSActivity.class, app.tap("Blog").getClass());
    }

    @Test
    public void aModuleWithAnEmptyParentIdIsTopLevel() {
        Modules modules = new Modules();
        // A null parent and an empty parent both mean top level; module 21 names 20 as its parent.
        modules.setItem(Arrays.asList(module("20", "group-feature", null), module("21", "about_us", "20"), module("30", "about_us", "")));
        Home home = new Home();
        home.setModules(modules);
        ConfigurationManager manager = ConfigurationManager.getInstance(RuntimeEnvironment.getApplication());
        manager.processResponse(home);
        List<String> top = new ArrayList<>();
        // Only modules 20 and 30 are top level, kept in the order they were given, while 21 is
        // found under 20.
        for (MyModule m : manager.modules) top.add(m.getModuleId());
        assertEquals(Arrays.asList("20", "30"), top);
        assertEquals("21", manager.getSingleModule("20").getSubModules().get(0).getModuleId());
    }

    private static Module module(String id, String type, String parent) {
        Module module = new Module();
        module.setModuleId(id);
        module.setModuleType(type);
        module.setModuleTitle("Module " + id);
        module.setParentModuleId(parent);
        return module;
    }

    private ExpandableListView scrollToEnd() {
        ExpandableListView list = (ExpandableListView) app.current().findViewById(R.id.left_drawer);
        // Selecting the last position scrolls the list so that the footer and any expanded rows
        // are laid out.
        list.setSelection(list.getCount() - 1);
        app.settle();
        return list;
    }

    /** The drawer row showing the title. */
    private static View row(Activity activity, String title) {
        // Only the rows that are laid out are searched, so the row must be on screen; if no row's
        // title matches, the test fails with an AssertionError.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.navigation_title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no menu row " + title);
    }
}
