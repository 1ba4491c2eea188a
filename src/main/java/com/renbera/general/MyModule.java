/*
 * Holds one app module's settings. The constructor copies the non-null fields of an api Module,
 * then inflateModuleURLs and inflateModuleDetails unpack its URL list and typed detail values into
 * the per-type fields below, which callers read through getters. The two inflate methods touch
 * different fields and can run in either order, but each needs construction first so its source
 * data exists. Detail handling branches on moduleType, so a module fills only the fields of its
 * own type and the rest keep their null or false defaults. Instances nest through subModules, with
 * moduleLevel marking depth, and are kept in MyModulesContainer lists.
 */
package com.renbera.general;

import android.util.Log;

import com.renbera.general.api.Detail;
import com.renbera.general.api.ItemDetails;
import com.renbera.general.api.Url;
import com.renbera.json.ModuleDetail;
import com.renbera.json.ModuleDetailValues;
import com.renbera.json.ModuleDetails;

import java.util.ArrayList;
import java.util.List;

/*
 * MyModule is used to store data inflated from Module data. 
 * 
 * This class is used as a member of MyModulesContainer to
 * maintain a persistent store of modules.
 * 
 */
public class MyModule extends com.renbera.general.api.Module
{
	private String rssUrl;
	private String rssUseVisualFeed;
	private String idWelcomeCopy;
	private String idCreatedCopy;
	private String idBarcodeFormat;
	private String audioConfigUri;
	private String calendarFeedConfigUri;
	private String iTunesPodcastConfig;
	private String videoFeedUrl;
	private String locationInfoUrl;
	private String locationInfoRefreshUrl;
	private String videoFeedRefreshUrl;
	private String campaignInfoUrl;
	private String pollingInfoUrl;
	private String expandedVideoConfigUrl;
	private String expandedVideoRefreshUrl;
	private String contentOnlyConfigUrl;
	private String checkinConfigUrl;
	private String ccbEndpoint;
	private String ccbUsername;
	private String ccbPassword;
	/**
	 * Starts as an empty Url so setURLTitle can run before any setURL; inflateModuleURLs replaces
	 * it only when the module has exactly one URL.
	 */
	private Url URL = new Url();
	private ArrayList<Url> urlListData;
	private ArrayList<MyModule> subModules;
	private int moduleLevel; // 0 for parent, 1 for first sub-level, 2 for second sub-level..
	private Boolean isCalendarEventFeed = false;
	private Boolean webviewExternalLink = false;
	private Boolean webviewExternalNav = false;
	/**
	 * Gates the Log.d calls in inflateModuleDetails; it starts false.
	 */
	private boolean dev;
	private String appID;
	private String appKey;
	
	private static final String TAG = "AMP_ModuleDetails";
	
	/**
	 * Copies each inherited field only when the source value is non-null, so a null keeps this
	 * object's inherited default instead of overwriting it. A null module leaves every field at
	 * its default. moduleOrder is copied unconditionally.
	 */
	public MyModule(com.renbera.general.api.Module module)
	{
		if(module != null)
		{
			if(module.getCreated() != null)
				created = module.getCreated();
			if(module.getModified() != null)
				modified = module.getModified();
			if(module.getModuleId() != null)
				moduleId = module.getModuleId();
			if(module.getParentModuleId() != null)
				parentModuleId = module.getParentModuleId();
			if(module.getModuleBannerId() != null)
				moduleBannerId = module.getModuleBannerId();
			if(module.getModuleDetails() != null)
				moduleDetails = module.getModuleDetails();
			if(module.getModuleName() != null)
				moduleName = module.getModuleName();
			moduleOrder = module.getModuleOrder();
			if(module.getModuleTile() != null)
				moduleTile = module.getModuleTile();
			if(module.getModuleTitle() != null)
				moduleTitle = module.getModuleTitle();
			if(module.getModuleType() != null)
				moduleType = module.getModuleType();
			if(module.getModuleUrls() != null)
				moduleUrls = module.getModuleUrls();
			if(module.getModuleTileWide() != null)
				moduleTileWide = module.getModuleTileWide();
			
			// True only for the text "1" in any case; "0", any other text or null gives false.
			wideTile = module.getUseTileWide() != null && module.getUseTileWide().equalsIgnoreCase("1");

			// Every module starts as a non-event calendar feed at the top level;
			// inflateModuleDetails may turn the flag on, and callers set deeper levels through
			// setModuleLevel.
			isCalendarEventFeed=false;
			moduleLevel = 0;
		}
	}

	public String getAppID()
	{
		return appID;
	}

	public void setAppID(String appID)
	{
		this.appID = appID;
	}

	public String getAppKey()
	{
		return appKey;
	}

	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}

	public String getRssUrl()
	{
		return rssUrl;
	}

	public void setRssUrl(String rssUrl)
	{
		this.rssUrl = rssUrl;
	}

	public String getRssUseVisualFeed()
	{
		return rssUseVisualFeed;
	}

	public void setRssUseVisualFeed(String rssUseVisualFeed)
	{
		this.rssUseVisualFeed = rssUseVisualFeed;
	}

	public String getIdWelcomeCopy()
	{
		return idWelcomeCopy;
	}

	/**
	 * The argument must be non-null because replace is called on it. Each literal backslash
	 * followed by n becomes a real newline, so stored text of Hi, backslash, n, There shows on two
	 * lines.
	 */
	public void setIdWelcomeCopy(String idWelcomeCopy)
	{
		// Filter in line returns to allow for line breaks
		this.idWelcomeCopy = idWelcomeCopy.replace("\\n", "\n");
	}

	public String getIdBarcodeFormat()
	{
		return idBarcodeFormat;
	}

	public void setIdBarcodeFormat(String idBarcodeFormat)
	{
		this.idBarcodeFormat = idBarcodeFormat;
	}

	public String getIdCreatedCopy()
	{
		return idCreatedCopy;
	}

	public void setIdCreatedCopy(String idCreatedCopy)
	{
		this.idCreatedCopy = idCreatedCopy;
	}

	public String getCCBEndpoint()
	{
		return ccbEndpoint;
	}

	public void setCCBEndpoint(String ccbEndpoint)
	{
		this.ccbEndpoint = ccbEndpoint;
	}

	public String getCCBUsername()
	{
		return ccbUsername;
	}

	public void setCCBUsername(String ccbUsername)
	{
		this.ccbUsername = ccbUsername;
	}

	public String getCCBPassword()
	{
		return ccbPassword;
	}

	public void setCCBPassword(String ccbPassword)
	{
		this.ccbPassword = ccbPassword;
	}

	public void setURL(Url url)
	{
		this.URL = url;
	}
	
	/**
	 * Renames the Url currently held in URL in place. After inflateModuleURLs has picked a single
	 * URL, that object is also the first entry of urlListData, so both see the new title.
	 */
	public void setURLTitle(String urlTitle)
	{
		this.URL.setUrlTitle(urlTitle);
	}
	
	public Url getURL()
	{
		return this.URL;
	}
	
	public void setUrlListData(ArrayList<Url> urlList)
	{
		urlListData = urlList;
	}
	
	public ArrayList<Url> getUrlListData()
	{
		return urlListData;
	}
	
	public Boolean getWebviewExternalLink() 
	{
		return webviewExternalLink;
	}

	public void setWebviewExternalLink(Boolean webviewExternalLink)
	{
		this.webviewExternalLink = webviewExternalLink;
	}
	
	public Boolean getWebviewExternalNav()
	{
		return webviewExternalNav;
	}
	
	public void setWebviewExternalNav(Boolean webviewExternalNav)
	{
		this.webviewExternalNav = webviewExternalNav;
	}

	public String getAudioConfigUri()
	{
		return audioConfigUri;
	}

	public void setAudioConfigUri(String audioConfigUri)
	{
		this.audioConfigUri = audioConfigUri;
	}

	public String getCalendarFeedConfigUri()
	{
		return calendarFeedConfigUri;
	}

	public void setCalendarFeedConfigUri(String calendarFeedConfigUri)
	{
		this.calendarFeedConfigUri = calendarFeedConfigUri;
	}

	/**
	 * Only a calendar-feed detail sets this flag and there is no setter, so otherwise it stays as
	 * the constructor left it.
	 */
	public Boolean getCalendarEventFeed() {
		return isCalendarEventFeed;
	}


	public String getiTunesPodcastConfig()
	{
		return iTunesPodcastConfig;
	}

	public void setiTunesPodcastConfig(String iTunesPodcastConfig)
	{
		this.iTunesPodcastConfig = iTunesPodcastConfig;
	}

	public String getVideoFeedUrl()
	{
		return videoFeedUrl;
	}

	public void setVideoFeedUrl(String videoFeedUrl)
	{
		this.videoFeedUrl = videoFeedUrl;
	}

	public String getVideoFeedRefreshUrl()
	{
		return videoFeedRefreshUrl;
	}

	public void setVideoFeedRefreshUrl(String videoFeedRefreshUrl) {
		this.videoFeedRefreshUrl = videoFeedRefreshUrl;
	}
	
	public String getLocationInfoUrl()
	{
		return locationInfoUrl;
	}

	public void setLocationInfoUrl(String locationInfoUrl)
	{
		this.locationInfoUrl = locationInfoUrl;
	}

	public String getLocationInfoRefreshUrl() 
	{
		return locationInfoRefreshUrl;
	}

	public void setLocationInfoRefreshUrl(String locationInfoRefreshUrl)
	{
		this.locationInfoRefreshUrl = locationInfoRefreshUrl;
	}
	
	public String getCampaignInfoUrl()
	{
		return campaignInfoUrl;
	}
	
	public String getPollingInfoUrl()
	{
		return pollingInfoUrl;
	}
	
	public void setPollingInfoUrl(String pollingInfoUrl)
	{
		this.pollingInfoUrl = pollingInfoUrl;
	}

	public void setCampaignInfoUrl(String campaignInfoUrl)
	{
		this.campaignInfoUrl = campaignInfoUrl;
	}

	public String getExpandedVideoConfigUrl()
	{
		return expandedVideoConfigUrl;
	}

	public void setExpandedVideoConfigUrl(String expandedVideoConfigUrl)
	{
		this.expandedVideoConfigUrl = expandedVideoConfigUrl;
	}

	public String getExpandedVideoRefreshUrl()
	{
		return expandedVideoRefreshUrl;
	}

	public void setExpandedVideoRefreshUrl(String expandedVideoRefreshUrl)
	{
		this.expandedVideoRefreshUrl = expandedVideoRefreshUrl;
	}
	
	public ArrayList<MyModule> getSubModules() 
	{
		return subModules;
	}

	public void setSubModules(ArrayList<MyModule> subModules)
	{
		this.subModules = subModules;
	}

	public int getModuleLevel()
	{
		return moduleLevel;
	}

	public void setModuleLevel(int moduleLevel)
	{
		this.moduleLevel = moduleLevel;
	}
	
	public String getContentOnlyConfigUrl() 
	{
		return contentOnlyConfigUrl;
	}

	public void setContentOnlyConfigUrl(String contentOnlyConfigUrl) 
	{
		this.contentOnlyConfigUrl = contentOnlyConfigUrl;
	}
	
	public String getCheckinConfigUrl() 
	{
		return checkinConfigUrl;
	}

	public void setCheckinConfigUrl(String checkinConfigUrl) 
	{
		this.checkinConfigUrl = checkinConfigUrl;
	}

	/**
	 * Copies the module's URL items into a new list that becomes urlListData, so adding to or
	 * removing from that list does not change getModuleUrls(). With exactly one item, that item
	 * also becomes URL; with zero or several, URL keeps its prior value and callers read the list
	 * instead. When the module has no URLs, neither field changes.
	 */
	public void inflateModuleURLs()
	{
		// Add any URLs to urlListData
		if(getModuleUrls() != null)
		{
			ArrayList<com.renbera.general.api.Url> urlList = new ArrayList<com.renbera.general.api.Url>();
			urlList.addAll(getModuleUrls().getItem());
			if(urlList.size() == 1)
				setURL(urlList.get(0));

			// Add url list data to module
			setUrlListData(urlList);
		}
	}
	
	/**
	 * Walks the module's details in order, wraps each detail's values in a ModuleDetail, and
	 * routes the first value into the field that matches both moduleType and the detail type.
	 * Detail types that don't match the module type are ignored. A repeated detail type overwrites
	 * the earlier one, so an rss-feed module given feed-url "a" and then feed-url "b" ends with
	 * rssUrl "b".
	 */
	public void inflateModuleDetails()
	{
		if(getModuleDetails() != null)
		{
			ItemDetails detailsList = getModuleDetails();
			List<Detail> details = detailsList.getItem();
			ModuleDetails moduleDetails = new ModuleDetails();

			for(Detail curDetail: details)
			{
				ModuleDetail moduleDetail = new ModuleDetail();
				moduleDetail.setType(curDetail.getDetailType());

				List<String> detailValues = curDetail.getDetailValues().getItem();
				
				// Skip to next item if the list is empty
				if(detailValues == null || detailValues.size() == 0) continue;
				
				// Copies the strings into a ModuleDetailValues; valueArray below is rebuilt from
				// it, and its first entry is the value that gets routed.
				ModuleDetailValues values = new ModuleDetailValues();
				for(String v: detailValues) { values.addItem(v); }

				moduleDetail.setValues(values);
				moduleDetails.addItem(moduleDetail);

				if(dev) Log.d(TAG, " - type = " + moduleDetail.getType());
				
				String detailType = moduleDetail.getType();
				ArrayList<String> valueArray = new ArrayList<String>();
				
				if( moduleDetail.getValues() != null && values.getValues().size() > 0)
					for(String value: values.getValues())
					{
						if(dev) Log.d(TAG, " -- value = " + value);
						valueArray.add(value);
					}

				// only the first value of each detail is used
				String value = valueArray.get(0);
				
				// moduleType must be non-null once any detail has values, because a switch on a
				// null String throws NullPointerException. Matching is exact and case-sensitive,
				// so "RSS-feed" matches no case and sets nothing.
				switch(moduleType)
				{
					case "checkin":
						if(detailType.equals("config-uri"))
							this.setCheckinConfigUrl(value);
					break;
					case "content-only":
						if(detailType.equals("config-uri"))
							this.setContentOnlyConfigUrl(value);
					break;
					case "rss-feed":
						if(detailType.equals("feed-url")) 
							this.setRssUrl(value);
						if(detailType.equals("use-visual-feed")) 
							this.setRssUseVisualFeed(value);
					break;
					case "video":
						if(detailType.equals("config-uri")) 
							this.setVideoFeedUrl(value);
						if(detailType.equals("refresh-uri"))
							this.setVideoFeedRefreshUrl(value);
					break;
					case "calendar-feed":
						if(detailType.equals("content-url"))
							this.setCalendarFeedConfigUri(value);
						// Only "1" in any case sets the flag, and nothing in this loop clears it,
						// so a later use-event-feed of "0" leaves it true.
						if(detailType.equals("use-event-feed"))
							if(value.equalsIgnoreCase("1"))
								this.isCalendarEventFeed = true;
					break;
					case "location-info":
						if(detailType.equals("config-uri"))
							this.setLocationInfoUrl(value);
						if(detailType.equals("refresh-uri"))
							this.setLocationInfoRefreshUrl(value);
					break;
					case "campaign":
						if(detailType.equals("config-uri"))
							this.setCampaignInfoUrl(value);
					break;
					case "polling":
						if(detailType.equals("config-uri"))
							this.setPollingInfoUrl(value);
					break;
					case "podcast-itunes":
						if(detailType.equals("config-url"))
							this.setiTunesPodcastConfig(value);
					break;
					case "expanded-video":
						if(detailType.equals("config-uri")) 
							this.setExpandedVideoConfigUrl(value);
						if(detailType.equals("refresh-uri"))
							this.setExpandedVideoRefreshUrl(value);
					break;
					// Details apply in order and the value is ignored: external_nav after
					// external_link leaves the link flag false and nav true, while external_link
					// after external_nav leaves both true.
					case "webview":
						if(detailType.equals("external_link"))
							this.setWebviewExternalLink(true);
						if(detailType.equals("external_nav")) {
							this.setWebviewExternalLink(false);
							this.setWebviewExternalNav(true);
						}
					break;
					// Only the detail's type is checked here; its value is ignored.
					case "url_listview":
						if(detailType.equals("external_link"))
							this.setWebviewExternalLink(true);
					break;
					case "audio":
						if(detailType.equals("config-url"))
							this.setAudioConfigUri(value);
					break;
					// The CCB module types share the same endpoint and credential details.
					case "ccb-groupfinder":
					case "ccb-calendar":
					case "ccb-checkin":
						if(detailType.equals("endpoint"))
							this.setCCBEndpoint(value);
						if(detailType.equals("username"))
							this.setCCBUsername(value);
						if(detailType.equals("password"))
							this.setCCBPassword(value);
					break;
					// The welcome text goes through setIdWelcomeCopy, which turns backslash-n
					// sequences into line breaks; the created and barcode-format values are stored
					// as received.
					case "id-card":
						if(detailType.equals("welcome")) 
							this.setIdWelcomeCopy(value);
						if(detailType.equals("created"))
							this.setIdCreatedCopy(value);
						if(detailType.equals("barcode-format"))
							this.setIdBarcodeFormat(value);
					break;
				}
			}
		}
	}
}
