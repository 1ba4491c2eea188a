/*
 * Holds the home screen configuration received in the server's Info record: layout and grid
 * settings, colors, images, push keys, version and status values, and flags. setFromInfo copies
 * each non-null Info value over the current one, so repeated calls merge rather than replace; the
 * two flags are the exception and are reset to false unless the value is "1". Fields that
 * setFromInfo never touches, such as the seen flags and the analytics id, keep whatever a caller
 * set and survive the merge. saveToPreferences serializes the whole object with Gson into one
 * preferences entry, and storedHomeInfo reads it back; ConfigurationManager loads the stored copy,
 * applies the fresh Info, and saves it again.
 */
package com.renbera.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renbera.general.Main;
import com.renbera.general.api.Backgrounds;
import com.renbera.general.api.Info;
import com.renbera.general.api.Push;
import com.renbera.helpers.DotVersion;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeInfo {
    private String prefLayout; //preferred layout string

    private String prefBackgroundHome;  //home screen background name
    private boolean prefFbSeen; //has facebook modal been seen
    private String prefFbLogin; //facebook login message
    private String prefFbPostCopy; //facebook post message
    private String prefAnalyticsKey; //analytics key
    private String prefAnalyticsId; //analytics id
    private boolean prefPushOptInSeen; //push modal seen
    private String prefSupportedVersion; //supported version name
    private int prefSupportedVersionInt; //supported android version number
    private String prefAppSatus; //the status of this app
    private String prefAboutUs; //about us information for the app.
    private String prefPersonalIdCode; //personal ID code

    /**
     * The "layout" value from the layout JSON. It is set only when that JSON parses and the app
     * version meets the required version.
     */
    private String prefLayoutStyle;

    private float prefGridHeight; //home screen tile height
    private int prefGridColumns; //home screen tile columns for regular devices
    private int prefGridColumnsTabletPortrait; //home screen tile columns for tablets, in portrait mode
    private int prefGridColumnsTabletLandscape; //home screen tile columns for tablets, in landscape mode

    private String prefUrbanAirShipKey; //push key
    private String prefUrbanAirshipSecret; //push private key

    /**
     * Set from the hide-tile-labels value; true only when that value is "1".
     */
    private boolean prefHideTiles;

    /**
     * Colors from the "colors" object of the layout JSON, read from the keys menu_button,
     * mosaic_header, accent_dark and accent_light.
     */
    private String menu_button_color;
    private String mosaic_header_color;
    private String dark_accent_color;
    private String light_accent_color;

    /**
     * Image values copied from the Info header banner logo and the two notification header images.
     */
    private String banner_logo;
    private String notification_header;
    private String notification_header_wide;

    /**
     * Copied from Info only when non-null, so an absent value keeps the stored one.
     */
    private String tags_title;
    private String locked_tags_error;
    /**
     * Follows the same rule as prefHideTiles: true only for "1". Any other value or null
     * overwrites a stored true with false.
     */
    private boolean chat_enabled;

    /**
     * Fields start at Java defaults (null, false, 0) and are then filled from info. A null info
     * leaves them all at their defaults.
     */
    public HomeInfo(Info info) {
        this.setFromInfo(info);
    }

    public void setPrefLayout (String layout) {
        this.prefLayout = layout;
    }

    public String getPrefLayout () {
        return  this.prefLayout;
    }

    public void setPrefBackgroundHome (String home) {
        this.prefBackgroundHome = home;
    }

    public String getPrefBackgroundHome() {
        return this.prefBackgroundHome;
    }

    public void setPrefFbSeen (boolean fbSeen) {
        this.prefFbSeen = fbSeen;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getPrefFbSeen() {
        return this.prefFbSeen;
    }

    public void setPrefFbLogin (String fbLogin) {
        this.prefFbLogin = fbLogin;
    }

    public String getPrefFbLogin() {
        return this.prefFbLogin;
    }

    public void setPrefFbPostCopy (String fbPostCopy) {
        this.prefFbPostCopy = fbPostCopy;
    }

    public String getPrefFbPostCopy() {
        return this.prefFbPostCopy;
    }

    public void setPrefAnalyticsKey (String analyticsKey) {
        this.prefAnalyticsKey = analyticsKey;
    }

    public String getPrefAnalyticsKey() {
        return this.prefAnalyticsKey;
    }

    public void setPrefAnalyticsId (String analyticsId) {
        this.prefAnalyticsId = analyticsId;
    }

    public String getPrefAnalyticsId() {
        return this.prefAnalyticsId;
    }

    public void setPrefPushOptInSeen (boolean pushOptInSeen) {
        this.prefPushOptInSeen = pushOptInSeen;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getPrefPushOptInSeen() {
        return this.prefPushOptInSeen;
    }

    public void setPrefSupportedVersion (String supportedVersion) {
        this.prefSupportedVersion = supportedVersion;
    }

    public String getPrefSupportedVersion() {
        return this.prefSupportedVersion;
    }

    public void setPrefSupportedVersionInt (int supportedVersionInt) {
        this.prefSupportedVersionInt = supportedVersionInt;
    }

    /**
     * Zero until an Info with a supported Android value has been applied.
     */
    public int getPrefSupportedVersionInt() {
        return this.prefSupportedVersionInt;
    }

    public void setPrefAppStatus (String appStatus) {
        this.prefAppSatus = appStatus;
    }

    public String getPrefAppStatus() {
        return this.prefAppSatus;
    }

    public void setPrefAboutUs (String aboutUs) {
        this.prefAboutUs = aboutUs;
    }

    public String getPrefAboutUs() {
        return this.prefAboutUs;
    }

    public void setPrefPersonalIdCode (String personalIdCode) {
        this.prefPersonalIdCode = personalIdCode;
    }

    public String getPrefPersonalIdCode() {
        return this.prefPersonalIdCode;
    }

    public void setPrefGridHeight (float gridHeight) {
        this.prefGridHeight = gridHeight;
    }

    /**
     * Zero until a layout JSON with "grid_height" has been parsed.
     */
    public float getPrefGridHeight () {
        return this.prefGridHeight;
    }

    public void setPrefGridColumns (int gridColumns) {
        this.prefGridColumns = gridColumns;
    }

    public int getPrefGridColumns() {
        return this.prefGridColumns;
    }

    public void setPrefGridColumnsTabletPortrait (int gridColumns) {
        this.prefGridColumnsTabletPortrait = gridColumns;
    }

    public int getPrefGridColumnsTabletPortrait() {
        return this.prefGridColumnsTabletPortrait;
    }

    public void setPrefGridColumnsTabletLandscape (int gridColumns) {
        this.prefGridColumnsTabletLandscape = gridColumns;
    }

    public int getPrefGridColumnsTabletLandscape() {
        return this.prefGridColumnsTabletLandscape;
    }

    public void setPrefUrbanAirShipKey (String uaKey) {
        this.prefUrbanAirShipKey = uaKey;
    }

    public String getPrefUrbanAirShipKey() {
        return this.prefUrbanAirShipKey;
    }

    public void setPrefUrbanAirshipSecret (String uaSecret) {
        this.prefUrbanAirshipSecret = uaSecret;
    }

    public String getPrefUrbanAirshipSecret() {
        return this.prefUrbanAirshipSecret;
    }

    public void setPrefHideTiles (boolean hideTiles) {
        this.prefHideTiles = hideTiles;
    }

    public String getPrefLayoutStyle() {
        return this.prefLayoutStyle;
    }

    public void setPrefLayoutStyle (String layoutStyle) {
        this.prefLayoutStyle = layoutStyle;
    }

    public boolean getPrefHideTiles () {
        return this.prefHideTiles;
    }

    public String getMenu_button_color() {
        return this.menu_button_color;
    }

    public void setMenu_button_color(String menu_button_color) {
        this.menu_button_color = menu_button_color;
    }

    public String getMosaic_header_color() {
        return this.mosaic_header_color;
    }

    public void setMosaic_header_color(String mosaic_header_color) {
        this.mosaic_header_color = mosaic_header_color;
    }

    public String getBanner_logo() {
        return this.banner_logo;
    }

    public void setBanner_logo(String banner_logo) {
        this.banner_logo = banner_logo;
    }

    public String getTags_title() {
        return this.tags_title;
    }

    public void setTags_title(String tags_title) {
        this.tags_title = tags_title;
    }

    public String getLocked_tags_error() {
        return this.locked_tags_error;
    }

    public void setLocked_tags_error(String locked_tags_error) {
        this.locked_tags_error = locked_tags_error;
    }

    public boolean isChat_enabled() {
        return this.chat_enabled;
    }

    public void setChat_enabled(boolean chat_enabled) {
        this.chat_enabled = chat_enabled;
    }

    public String getNotification_header() {
        return this.notification_header;
    }

    public void setNotification_header(String notification_header) {
        this.notification_header = notification_header;
    }

    public String getNotification_header_wide() {
        return this.notification_header_wide;
    }

    public void setNotification_header_wide(String notification_header_wide) {
        this.notification_header_wide = notification_header_wide;
    }

    /**
     * A null info changes nothing. For each other field, a null value leaves the current value in
     * place.
     */
    public void setFromInfo (Info info) {
        if (info != null) {
            if (info.getAboutUs() != null) {
                this.setPrefAboutUs(info.getAboutUs());
            }

            if (info.getAnalyticsAndroid() != null) {
                this.setPrefAnalyticsKey(info.getAnalyticsAndroid());
            }

            // Only the home entry of the backgrounds record is read.
            if (info.getBackgrounds() != null) {
                Backgrounds backgrounds = info.getBackgrounds();
                if (backgrounds.getHome() != null) {
                    this.setPrefBackgroundHome(backgrounds.getHome());
                }
            }

            if (info.getFbLoginMessage() != null) {
                this.setPrefFbLogin(info.getFbLoginMessage());
            }

            if (info.getFbPostMessage() != null) {
                this.setPrefFbPostCopy(info.getFbPostMessage());
            }

            // The layout is parsed into style, grid and color fields only when Main.VERSION_NAME
            // compares at or above the fixed required version. Otherwise only the raw layout
            // string is kept.
            if (info.getLayout() != null) {
                DotVersion requiredVersion = new DotVersion("141100");
                DotVersion mainVersion = new DotVersion(Main.VERSION_NAME);
                if (mainVersion.compareTo(requiredVersion) >= 0) {
                    try {
                        // If any JSON read throws JSONException, the catch still stores the raw
                        // layout. Fields already set earlier in this block keep their new values;
                        // for example, a "colors" value that is not an object fails after the
                        // style and grid fields are set.
                        JSONObject layoutObj = new JSONObject(info.getLayout());
                        if (layoutObj.has("layout")) {
                            String layout = layoutObj.getString("layout");
                            this.setPrefLayoutStyle(layout);
                        }

                        if (layoutObj.has("grid_height")) {
                            // Read as a string, then parsed, so "120.5" gives 120.5f. A
                            // non-numeric string throws NumberFormatException, which the
                            // JSONException handler does not catch, so it leaves setFromInfo and
                            // the later fields are not applied.
                            float grid_height = Float.parseFloat(layoutObj.getString("grid_height"));
                            this.setPrefGridHeight(grid_height);
                        }

                        if (layoutObj.has("grid_columns")) {
                            // getInt throws JSONException for a value that cannot be read as a
                            // number, which leads into the catch below.
                            int grid_columns = layoutObj.getInt("grid_columns");
                            this.setPrefGridColumns(grid_columns);
                        }

                        if (layoutObj.has("grid_columns_tablet")) {
                            String grid_columns = layoutObj.getString("grid_columns_tablet");
                            // Expects "portrait-landscape", for example "3-5" gives 3 portrait and
                            // 5 landscape columns. A value without "-", for example "4", gives
                            // both.
                            String[] parts = grid_columns.split("-");
                            // With "3-5", parts is ["3", "5"], so the first element sets portrait
                            // and the last sets landscape. With "4", both use the single element.
                            // A non-numeric part throws NumberFormatException out of setFromInfo.
                            this.setPrefGridColumnsTabletPortrait(Integer.parseInt(parts[0]));
                            this.setPrefGridColumnsTabletLandscape(Integer.parseInt(parts[parts.length - 1]));
                        }

                        if (layoutObj.has("colors")) {
                            JSONObject colors = layoutObj.getJSONObject("colors");

                            if (colors.has("menu_button")) {
                                String menu_button_color = colors.getString("menu_button");
                                this.setMenu_button_color(menu_button_color);
                            }

                            if (colors.has("mosaic_header")) {
                                String mosaic_header_color = colors.getString("mosaic_header");
                                this.setMosaic_header_color(mosaic_header_color);
                            }

                            if (colors.has("accent_dark")) {
                                String dark_accent = colors.getString("accent_dark");
                                this.setDark_accent_color(dark_accent);
                            }

                            if (colors.has("accent_light")) {
                                String light_accent = colors.getString("accent_light");
                                this.setLight_accent_color(light_accent);
                            }
                        }

                        // The raw layout string is stored after parsing, so both the raw and the
                        // parsed values are kept.
                        this.setPrefLayout(info.getLayout());
                    }
                    catch (JSONException e) {
                        this.setPrefLayout(info.getLayout());
                        e.printStackTrace();
                    }
                }
                else {
                    this.setPrefLayout(info.getLayout());
                }
            }

            // The push key and secret are each copied only when present, so an Info without a push
            // record keeps the stored keys.
            if (info.getPush() != null) {
                Push push = info.getPush();
                if (push.getUaKey() != null) {
                    this.setPrefUrbanAirShipKey(push.getUaKey());
                }

                if (push.getUaSecret() != null) {
                    this.setPrefUrbanAirshipSecret(push.getUaSecret());
                }
            }

            // The boxed value is null-checked before it is unboxed into the int field.
            if (info.getSupportedAndroid() != null) {
                this.setPrefSupportedVersionInt(info.getSupportedAndroid());
            }

            if (info.getSupportedVersion() != null) {
                this.setPrefSupportedVersion(info.getSupportedVersion());
            }

            // Copied as given. No values are checked here.
            if (info.getAppStatus() != null) {
                this.setPrefAppStatus(info.getAppStatus());
            }

            // Only "1", in any case, turns hiding on, like the other flags.
            if (info.getHideTileLabels() != null && info.getHideTileLabels().equalsIgnoreCase("1")) {
                this.setPrefHideTiles(true);
            }
            else {
                this.setPrefHideTiles(false);
            }

            // Each of the following image and tag values is copied only when non-null.
            if (info.getHeaderBannerLogo() != null) {
                this.setBanner_logo(info.getHeaderBannerLogo());
            }
            if (info.getNotificationHeaderImage() != null) {
                this.setNotification_header(info.getNotificationHeaderImage());
            }
            if (info.getNotificationHeaderImageWide() != null) {
                this.setNotification_header_wide(info.getNotificationHeaderImageWide());
            }
            if (info.getTagsTitle() != null) {
                this.setTags_title(info.getTagsTitle());
            }
            if (info.getLockedTagsError() != null) {
                this.setLocked_tags_error(info.getLockedTagsError());
            }
            // Unlike the copied fields, a null or non-"1" value resets the flag to false instead
            // of keeping the stored value.
            if (info.getChatEnabled() != null && info.getChatEnabled().equalsIgnoreCase("1")) {
                this.setChat_enabled(true);
            }
            else {
                this.setChat_enabled(false);
            }
        }
    }

    public String getDark_accent_color() {
        return dark_accent_color;
    }

    public void setDark_accent_color(String dark_accent_color) {
        this.dark_accent_color = dark_accent_color;
    }

    public String getLight_accent_color() {
        return light_accent_color;
    }

    public void setLight_accent_color(String light_accent_color) {
        this.light_accent_color = light_accent_color;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences are updated at once, so a
     * storedHomeInfo call right after this one sees the new JSON.
     */
    public void saveToPreferences (Context applicationContext) {
        // Get SharedPrefs package information into memory
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = preferences.edit();

        // Stores the homepage HomeInfo settings
        editor.putString("HomeConfigurationInfo", this.getJSONString());

        editor.apply();
    }


    /**
     * Gson serializes every non-transient field under its field name, so renaming a field changes
     * its JSON key, and an older stored value for it then loads as the default.
     */
    private String getJSONString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * With no stored entry, the default "" is parsed and Gson returns null, which is why storeInfo
     * checks for null and creates a new HomeInfo. Malformed stored JSON makes Gson throw.
     */
    public static HomeInfo storedHomeInfo (Context applicationContext) {
        // Get SharedPrefs package information into memory
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        Gson gson = new Gson();

        String jsonString = preferences.getString("HomeConfigurationInfo", "");
        return gson.fromJson(jsonString, HomeInfo.class);
    }
}
