/*
 * Turns app modules into launchable screens and supplies shared error dialogs. pairModuleIntent
 * picks the target activity from the module's type string and fills extras from the module's
 * getters. It then adds the module id and any single-valued header images from the module details.
 * Before returning, it asks moduleIsSupported, which maps the type to a minimum version and
 * compares it with the app's own version, so a module this build is too old for yields null. The
 * dialog helpers only build and return the Dialog; callers must show it.
 */
package com.renbera.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.api.Detail;
import com.renbera.general.api.DetailValues;
import com.renbera.general.api.ItemDetails;
import com.renbera.helpers.DotVersion;
import com.renbera.helpers.JsonUrlParser;
import com.renbera.modules.aboutus.AboutUs;
import com.renbera.modules.audio.AudioActivity;
import com.renbera.modules.calendarfeed.CalendarEventActivity;
import com.renbera.modules.calendarfeed.CalendarFeedActivity;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.calendar.CCBCalendarActivity;
import com.renbera.modules.ccb.login.CCBLoginActivity;
import com.renbera.modules.ccb.smallgroups.CCBGroupQueryChooserActivity;
import com.renbera.modules.chat.ChatChannelActivity;
import com.renbera.modules.checkin.CheckinActivity;
import com.renbera.modules.contentonly.ContentOnlyActivity;
import com.renbera.modules.expandedvideo.ExpandedVideoActivity;
import com.renbera.modules.groupfeature.GroupFeatureActivity;
import com.renbera.modules.idcard.IdCard;
import com.renbera.modules.locations.LocationInfoActivity;
import com.renbera.modules.modulepage.ModulePageActivity;
import com.renbera.modules.notifications.NotificationsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.rss.RSSActivity;
import com.renbera.modules.urllist.UrlListView;
import com.renbera.modules.videofeed.VideoFeedActivity;
import com.renbera.modules.webview.InternalWebview;

import java.util.List;

/**
 * Only static helpers are declared here, and none of them use an instance of this class, so
 * callers use them without starting it as an activity.
 */
public class AppSupport extends Activity {
	
	/**
	 * A standard dialog showing that the network connectivity is bad and requires action to fix
	 * @param con The Activity the dialog is tied to; it is finished when the dialog is dismissed
	 * @return the created dialog
	 */
	public static Dialog generateInternetErrorDialog(final Activity con) {
		AlertDialog.Builder ad = new AlertDialog.Builder(con);
		
		ad.setTitle("Connection Error");
		ad.setMessage("Please check your network connection and try again.");
		// OK dismisses the dialog and then finishes con, closing the screen that could not load
		// its data.
		ad.setNegativeButton(R.string.error_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				con.finish();
			}
		});
		
		// Because the dialog is cancelable, the cancel listener repeats the OK path; without it,
		// backing out of the dialog would leave the user on the screen that failed to load.
		ad.setCancelable(true);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				con.finish();
			}
		});
		return ad.create();
	}
	
	/**
	 * A standard dialog with a simple message to the user and a dismiss button
	 * @param message The message to send to the user
	 * @return the created dialog
	 */
	public static Dialog generateEmptyDataDialog(Context con, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setMessage(message);
		// The only button just dismisses; unlike the connection dialog, the current activity stays
		// open.
		builder.setNeutralButton("Ok",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		return builder.create();
	}
	
	/**
	 * A standard empty query dialog showing the default empty query message
	 * @return the created dialog
	 */
	public static Dialog generateEmptyDataDialog(Context con) {
		// Uses the app's default empty-query text from resources, then delegates to the
		// two-argument overload.
		String msg = con.getString(R.string.module_default_empty_query);
		return generateEmptyDataDialog(con, msg);
	}
	
	/**
	 * Given a module, return whether the module will parse and execute on the OS
	 * @param module the module to check
	 * @return false if the module type requires a newer app version
	 */
	public static boolean moduleIsSupported(MyModule module) {
		// 0 means no minimum: a null type, or any type not listed below, keeps 0 and is reported
		// as supported, so "webview" or "ccb-calendar" always pass.
		int requiredVersion = 0;
		String type = module.getModuleType();
		if (type != null) {
			switch (type) {
			case "rss-feed":
				requiredVersion = 140300;
				break;
			case "id-card":
				requiredVersion = 140800;
				break;
			case "audio":
				requiredVersion = 140402;
				break;
			case "calendar-feed":
				// Calendar feeds have a separate minimum when they are event feeds, matching the
				// two different activities pairModuleIntent opens for this type.
				if (module.getCalendarEventFeed()) {
					requiredVersion = 220800;
				} else {
					requiredVersion = 141000;
				}
				break;
			case "video":
				requiredVersion = 150500;
				break;
			case "podcast-itunes":
				requiredVersion = 141200;
				break;
			case "location-info":
				requiredVersion = 170400;
				break;
			case "checkin":
				requiredVersion = 180100;
				break;
			case "campaign":
				requiredVersion = 190300;
				break;
			case "chat":
				requiredVersion = 210000;
				break;
			case "profile":
				requiredVersion = 210100;
				break;
			case "expanded-video":
				requiredVersion = 230000;
				break;
            case "group-feature":
                requiredVersion = 240100;
                break;
            case "content-only":
                requiredVersion = 240900;
                break;
			default:
				break;
			}
		}
		if (requiredVersion != 0) {
			DotVersion rV = new DotVersion(requiredVersion);
			// The requirement is compared with this build's version. Only a compareTo result of
			// exactly 1, meaning the requirement is newer, rejects the module, so a requirement
			// equal to the build version passes.
			DotVersion myV = new DotVersion("25.12.0");
			if (rV.compareTo(myV) == 1) {
				Log.d("AppSupport", " - feature requires version " + requiredVersion);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Builds the intent that opens the activity for the given MyModule.
	 * @param module the module to open
	 * @return the intent, or null if the module type is unknown, disabled or unsupported
	 */
	public static Intent pairModuleIntent(MyModule module, final Activity con) {
		// Types are matched by exact string. A type missing from this chain leaves intent null,
		// which also skips the module id and header extras added further down.
		Intent intent = null;
		String moduleType = module.getModuleType();
		if (moduleType != null) {
			if (moduleType.contentEquals("audio")) {
				intent = new Intent(con, AudioActivity.class);
				intent.putExtra(AudioActivity.CONFIG_URL, module.getAudioConfigUri());
				intent.putExtra("com.aware3.module.title", module.getModuleTitle());
				intent.putExtra(AudioActivity.IS_PODCAST, false);
				intent.putExtra(AudioActivity.JUMP_TO_DETAILS, false);
				intent.putExtra(AudioActivity.AUDIO_MODULE_ID, module.getModuleId());
			} else if (moduleType.contentEquals("webview")) { // webview
				// External links open in whatever app handles ACTION_VIEW for the URL, and
				// NEW_TASK lets it start as its own task. Both branches unwrap the stored link
				// through JsonUrlParser before using it.
				if (module.getWebviewExternalLink()) { // open in browser
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(JsonUrlParser.uriFromJsonString(module.getURL().getUrlLink())));
				} else { // open in webview
					intent = new Intent(con, InternalWebview.class);  // Open the specified webpage
					intent.putExtra("com.renbera.webview.title", module.getModuleTitle());
					intent.putExtra("com.renbera.webview.external_nav", module.getWebviewExternalNav());
					intent.putExtra("com.renbera.webview.uri", JsonUrlParser.uriFromJsonString(module.getURL().getUrlLink()));
				}
			} else if (moduleType.contentEquals("calendar-feed")) {
				if (module.getCalendarEventFeed()) {
					intent = new Intent(con, CalendarEventActivity.class);
                    // Module Name
                    intent.putExtra("com.aware3.module.title", module.getModuleTitle());
                    // Configuration URL
                    intent.putExtra(CalendarEventActivity.CONFIG_FEED_URL, module.getCalendarFeedConfigUri());
				} else {
					intent = new Intent(con, CalendarFeedActivity.class);
	                intent.putExtra("com.renbera.modules.calendarfeed.title", module.getModuleTitle());
	                intent.putExtra(CalendarFeedActivity.CONFIG_RAW_URL, module.getCalendarFeedConfigUri());
				}
			} else if (moduleType.contentEquals("ccb-groupfinder")) { // Picks one of the configured queries
				intent = new Intent(con, CCBGroupQueryChooserActivity.class);
				// The three ccb types share one helper to copy the module's extras, so their extra
				// keys are set in ModuleActivity rather than here.
				ModuleActivity.addIntentExtras(intent, module);
			} else if (moduleType.contentEquals("ccb-calendar")) {
				intent = new Intent(con, CCBCalendarActivity.class);
				ModuleActivity.addIntentExtras(intent, module);
			} else if (moduleType.contentEquals("ccb-checkin")) {
				intent = new Intent(con, CCBLoginActivity.class);
				ModuleActivity.addIntentExtras(intent, module);
			} else if (moduleType.contentEquals("id-card")) { // id-card
                intent = new Intent(con, IdCard.class);
                
				intent.putExtra("com.renbera.modules.idcard.title", module.getModuleTitle());
				intent.putExtra("com.renbera.modules.idcard.welcome", module.getIdWelcomeCopy());
				intent.putExtra("com.renbera.modules.idcard.created", module.getIdCreatedCopy());
                // A missing barcode format is sent as an empty string, so the extra is always
                // present.
                if (module.getIdBarcodeFormat()==null)
                    intent.putExtra("com.renbera.modules.idcard.barcode_format", "");
				else
                    intent.putExtra("com.renbera.modules.idcard.barcode_format", module.getIdBarcodeFormat());
			} else if (moduleType.contentEquals("url_listview")) {
				intent = new Intent(con, UrlListView.class);
				intent.putExtra("com.renbera.modules.urllist.id", module.getModuleId());
				intent.putExtra("com.aware3.module.title", module.getModuleTitle());
				intent.putExtra("com.renbera.modules.urllist.list", new ParcelableUrlList(module.getUrlListData()));
			} else if(moduleType.contentEquals("notifications")) {
				ConfigurationManager man = ConfigurationManager.getInstance(con);
				HomeInfo home = man.getHomeInfo();
				// Pass along info to the activity
				intent = new Intent(con, NotificationsActivity.class);                
				intent.putExtra("com.aware3.module.title", module.getModuleTitle());
				// Notification headers come from the app-wide HomeInfo. A single-valued "header"
				// or "header_wide" module detail applied below overwrites these same keys.
				intent.putExtra("com.aware3.module.header", home.getNotification_header());
                intent.putExtra("com.aware3.module.header_wide", home.getNotification_header_wide());
			} else if (moduleType.contentEquals("about_us")) {
		       intent = new Intent().setClass(con, AboutUs.class);
		       intent.putExtra("com.aware3.module.title", module.getModuleTitle());
			} else if (moduleType.contentEquals("podcast-itunes")) {
				intent = new Intent().setClass(con, AudioActivity.class);
				intent.putExtra(AudioActivity.CONFIG_URL, module.getiTunesPodcastConfig());
				intent.putExtra("com.aware3.module.title", module.getModuleTitle());
				intent.putExtra(AudioActivity.IS_PODCAST, true);
				intent.putExtra(AudioActivity.JUMP_TO_DETAILS, false);
				intent.putExtra(AudioActivity.AUDIO_MODULE_ID, module.getModuleId());
            } else if (moduleType.contentEquals("rss-feed")) {
                intent = new Intent().setClass(con, RSSActivity.class);
				intent.putExtra(RSSActivity.FEED_URL, module.getRssUrl());
                // The visual-feed flag travels as a string. When the module sets none, "true" is
                // sent, so the visual feed is the default.
                if (module.getRssUseVisualFeed()==null) // defaults to the visual feed
					intent.putExtra(RSSActivity.IS_VISUAL_FEED, "true");
				else
					intent.putExtra(RSSActivity.IS_VISUAL_FEED, module.getRssUseVisualFeed());
                intent.putExtra("com.aware3.module.title", module.getModuleTitle());
			} else if(moduleType.contentEquals("video")) { // video
	            intent = new Intent().setClass(con, VideoFeedActivity.class);
	            intent.putExtra("com.renbera.modules.videofeed.feedurl", module.getVideoFeedUrl());
	            intent.putExtra("com.renbera.modules.videofeed.title", module.getModuleTitle());
	            intent.putExtra("com.renbera.modules.videofeed.refreshurl", module.getVideoFeedRefreshUrl());
			} else if(moduleType.contentEquals("location-info")) {
	            intent = new Intent().setClass(con, LocationInfoActivity.class);
	            intent.putExtra("com.renbera.modules.locationinfo.configurl", module.getLocationInfoUrl());
	            intent.putExtra("com.renbera.modules.locationinfo.refreshurl", module.getLocationInfoRefreshUrl());
	            intent.putExtra("com.aware3.module.title", module.getModuleTitle());
			} else if(moduleType.contentEquals("checkin")) {
	            intent = new Intent().setClass(con, CheckinActivity.class);
	            intent.putExtra("com.aware3.module.title", module.getModuleTitle());
	            intent.putExtra("CHECKIN_CONFIG_URI", module.getCheckinConfigUrl());
			} else if(moduleType.contentEquals("campaign")) {
	            intent = new Intent().setClass(con, ModulePageActivity.class);
	            intent.putExtra("com.aware3.module.title", module.getModuleTitle());
	            intent.putExtra("com.renbera.modules.modulepage.configurl", module.getCampaignInfoUrl());
			} else if(moduleType.contentEquals("polling")) {  
	            // Polling reuses the campaign page activity and differs only in the config URL
	            // passed to it.
	            intent = new Intent().setClass(con, ModulePageActivity.class);
	            intent.putExtra("com.aware3.module.title", module.getModuleTitle());
	            intent.putExtra("com.renbera.modules.modulepage.configurl", module.getPollingInfoUrl());
			} else if(moduleType.contentEquals("chat")) {
				ConfigurationManager man = ConfigurationManager.getInstance(con);
				HomeInfo home = man.getHomeInfo();
				// When chat is disabled app-wide, the intent stays null and the method returns
				// null even though the type is known.
				if(home.isChat_enabled()){
					intent = new Intent().setClass(con, ChatChannelActivity.class);
				}
			} else if(moduleType.contentEquals("profile")) {
				// The profile screen gets no title or config here, only the module id and headers
				// added after the chain.
				intent = new Intent().setClass(con, ProfileActivity.class);
			} else if(moduleType.contentEquals("expanded-video")) {
	            intent = new Intent().setClass(con, ExpandedVideoActivity.class);
	            intent.putExtra("com.aware3.module.title", module.getModuleTitle());
	            intent.putExtra("com.renbera.modules.expandedvideo.configurl", module.getExpandedVideoConfigUrl());
	            intent.putExtra("com.renbera.modules.expandedvideo.refreshurl", module.getExpandedVideoRefreshUrl());
			} else if(moduleType.contentEquals("group-feature")) {
				intent = new Intent().setClass(con, GroupFeatureActivity.class);
				intent.putExtra("com.aware3.module.title", module.getModuleTitle());
				intent.putExtra("com.renbera.modules.groupfeature.moduleid", module.getModuleId());
			} else if(moduleType.contentEquals("content-only")) {
	            intent = new Intent().setClass(con, ContentOnlyActivity.class);
	            intent.putExtra("com.aware3.module.title", module.getModuleTitle());
	            intent.putExtra("com.aware3.contentonly.configurl", module.getContentOnlyConfigUrl());			
			} else {
				Log.e("AppSupport", "Tried to get a module pair, but couldn't identify a type for : "+moduleType);
			}
		}
		
		ItemDetails details = module.getModuleDetails();
		if (intent != null) {
            // Every built intent carries the module id under this common key, in addition to any
            // module-specific id extras it already has.
            intent.putExtra("com.aware3.module.module_id", module.getModuleId());
			if (details != null)
				for (Detail detail : details.getItem()) {
					DetailValues dv = detail.getDetailValues();
					List<String> items = dv.getItem();
					
					// Only header images are passed along from the module details
					switch(detail.getDetailType()) {
					case "header":
						// Only a detail with exactly one value is used, so an empty list or a list
						// of two images is ignored. If several details of the same type occur, the
						// last one wins, because putExtra replaces the earlier value.
						if (items.size() == 1) {
							String headerUri = items.get(0);
							if (headerUri != null) {
								intent.putExtra("com.aware3.module.header", headerUri);
							}
						}
						break;
					case "header_wide":
						if (items.size() == 1) {
							String headerUri = items.get(0);
							if (headerUri != null) {
								intent.putExtra("com.aware3.module.header_wide", headerUri);
							}
						}
						break;
					default:
						break;
						
					}
				}
		}
		// The support check runs last, so an intent built for a module this version cannot run is
		// discarded. Callers then get null, the same as for an unknown type.
		if (!moduleIsSupported(module)) {
			intent = null;
		}
		return intent;
	}

}
