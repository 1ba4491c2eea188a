package com.renbera.general.api;

/**
 * Flat holder for app-level settings, all stored as set with no parsing or checks.
 */
public class Info {
    /**
     * Kept as a String here, while App stores appId as an int; converting between them needs
     * explicit parsing.
     */
    protected String appId;
    protected String appKey;
    protected String appStatus;
    protected String analyticsKey;
    protected String analyticsAndroid;
    protected String appleId;
    protected Backgrounds backgrounds;
    protected String welcomeMessage;
    protected String aboutUs;
    protected String whoWeAre;
    protected String supportedVersion;
    /**
     * The only boxed number in this class, so it can be null; unboxing a null throws
     * NullPointerException.
     */
    protected Integer supportedAndroid;
    protected String streamingFbMessage;
    protected String streamingEmailMessage;
    protected String fbPostMessage;
    protected String fbLoginMessage;
    protected String bannerHexBackground;
    /**
     * Nested holder; null until setPush is called.
     */
    protected Push push;
    protected String nonprofit;
    protected String layout;
    /**
     * Flag-like fields such as this one and chatEnabled are Strings, not booleans, so callers must
     * compare the text themselves.
     */
    protected String hideTileLabels;
    protected String headerBannerLogo;
    protected String tagsTitle;
    protected String lockedTagsError;
    protected String chatEnabled;
    protected String notificationHeaderImage;
    protected String notificationHeaderImageWide;
    
    /**
     * Get the value of appId
     *
     * @return the value of appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Set the value of appId
     *
     * @param appId new value of appId
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Get the value of appKey
     *
     * @return the value of appKey
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Set the value of appKey
     *
     * @param appKey new value of appKey
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Get the value of backgrounds
     *
     * @return the value of backgrounds
     */
    public Backgrounds getBackgrounds() {
        return backgrounds;
    }

    /**
     * Set the value of backgrounds
     *
     * @param backgrounds new value of backgrounds
     */
    public void setBackgrounds(Backgrounds backgrounds) {
        this.backgrounds = backgrounds;
    }

    /**
     * Get the value of welcomeMessage
     *
     * @return the value of welcomeMessage
     */
    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    /**
     * Set the value of welcomeMessage
     *
     * @param welcomeMessage new value of welcomeMessage
     */
    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }    

    /**
     * Get the value of aboutUs
     *
     * @return the value of aboutUs
     */
    public String getAboutUs() {
        return aboutUs;
    }

    /**
     * Set the value of aboutUs
     *
     * @param aboutUs new value of aboutUs
     */
    public void setAboutUs(String aboutUs) {
        this.aboutUs = aboutUs;
    }

    /**
     * Get the value of whoWeAre
     *
     * @return the value of whoWeAre
     */
    public String getWhoWeAre() {
        return whoWeAre;
    }

    /**
     * Set the value of whoWeAre
     *
     * @param whoWeAre new value of whoWeAre
     */
    public void setWhoWeAre(String whoWeAre) {
        this.whoWeAre = whoWeAre;
    }

    /**
     * Get the value of streamingFbMessage
     *
     * @return the value of streamingFbMessage
     */
    public String getStreamingFbMessage() {
        return streamingFbMessage;
    }

    /**
     * Set the value of streamingFbMessage
     *
     * @param streamingFbMessage new value of streamingFbMessage
     */
    public void setStreamingFbMessage(String streamingFbMessage) {
        this.streamingFbMessage = streamingFbMessage;
    }

    /**
     * Get the value of streamingEmailMessage
     *
     * @return the value of streamingEmailMessage
     */
    public String getStreamingEmailMessage() {
        return streamingEmailMessage;
    }

    /**
     * Set the value of streamingEmailMessage
     *
     * @param streamingEmailMessage new value of streamingEmailMessage
     */
    public void setStreamingEmailMessage(String streamingEmailMessage) {
        this.streamingEmailMessage = streamingEmailMessage;
    }

    /**
     * Get the value of fbPostMessage
     *
     * @return the value of fbPostMessage
     */
    public String getFbPostMessage() {
        return fbPostMessage;
    }

    /**
     * Set the value of fbPostMessage
     *
     * @param fbPostMessage new value of fbPostMessage
     */
    public void setFbPostMessage(String fbPostMessage) {
        this.fbPostMessage = fbPostMessage;
    }

    /**
     * Get the value of fbLoginMessage
     *
     * @return the value of fbLoginMessage
     */
    public String getFbLoginMessage() {
        return fbLoginMessage;
    }

    /**
     * Set the value of fbLoginMessage
     *
     * @param fbLoginMessage new value of fbLoginMessage
     */
    public void setFbLoginMessage(String fbLoginMessage) {
        this.fbLoginMessage = fbLoginMessage;
    }

    /**
     * Get the value of bannerHexBackground
     *
     * @return the value of bannerHexBackground
     */
    public String getBannerHexBackground() {
        return bannerHexBackground;
    }

    /**
     * Set the value of bannerHexBackground
     *
     * @param bannerHexBackground new value of bannerHexBackground
     */
    public void setBannerHexBackground(String bannerHexBackground) {
        this.bannerHexBackground = bannerHexBackground;
    }

    /**
     * Get the value of appStatus
     *
     * @return the value of appStatus
     */
    public String getAppStatus() {
        return appStatus;
    }

    /**
     * Set the value of appStatus
     *
     * @param appStatus new value of appStatus
     */
    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    /**
     * Get the value of analyticsKey
     *
     * @return the value of analyticsKey
     */
    public String getAnalyticsKey() {
        return analyticsKey;
    }

    /**
     * Set the value of analyticsKey
     *
     * @param analyticsKey new value of analyticsKey
     */
    public void setAnalyticsKey(String analyticsKey) {
        this.analyticsKey = analyticsKey;
    }    

    /**
     * Plain accessor with no default; returns null until set.
     */
    public String getAnalyticsAndroid() {
        return analyticsAndroid;
    }

    public void setAnalyticsAndroid(String analyticsAndroid) {
        this.analyticsAndroid = analyticsAndroid;
    }

    /**
     * Get the value of push
     *
     * @return the value of push
     */
    public Push getPush() {
        return push;
    }

    /**
     * Set the value of push
     *
     * @param push new value of push
     */
    public void setPush(Push push) {
        this.push = push;
    }    

    /**
     * Get the value of appleId
     *
     * @return the value of appleId
     */
    public String getAppleId() {
        return appleId;
    }

    /**
     * Set the value of appleId
     *
     * @param appleId new value of appleId
     */
    public void setAppleId(String appleId) {
        this.appleId = appleId;
    }

    /**
     * Get the value of supportedVersion
     *
     * @return the value of supportedVersion
     */
    public String getSupportedVersion() {
        return supportedVersion;
    }

    /**
     * Set the value of supportedVersion
     *
     * @param supportedVersion new value of supportedVersion
     */
    public void setSupportedVersion(String supportedVersion) {
        this.supportedVersion = supportedVersion;
    }

    /**
     * Get the value of supportedAndroid
     *
     * @return the value of supportedAndroid
     */
    public Integer getSupportedAndroid() {
        return supportedAndroid;
    }

    /**
     * Set the value of supportedAndroid
     *
     * @param supportedAndroid new value of supportedAndroid
     */
    public void setSupportedAndroid(Integer supportedAndroid) {
        this.supportedAndroid = supportedAndroid;
    }

    /**
     * Get the value of nonprofit
     *
     * @return the value of nonprofit
     */
    public String getNonprofit() {
        return nonprofit;
    }

    /**
     * Set the value of nonprofit
     *
     * @param nonprofit new value of nonprofit
     */
    public void setNonprofit(String nonprofit) {
        this.nonprofit = nonprofit;
    }

    /**
     * Get the value of layout
     *
     * @return the value of layout
     */
    public String getLayout() {
        return layout;
    }

    /**
     * Set the value of layout
     *
     * @param layout new value of layout
     */
    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * Get the value of hideTileLabels
     *
     * @return the value of hideTileLabels
     */
    public String getHideTileLabels() {
        return hideTileLabels;
    }

    /**
     * Set the value of hideTileLabels
     *
     * @param hideTileLabels new value of hideTileLabels
     */
    public void setHideTileLabels(String hideTileLabels) {
        this.hideTileLabels = hideTileLabels;
    }

    /**
     * Get the value of headerBannerLogo
     *
     * @return the value of headerBannerLogo
     */
    public String getHeaderBannerLogo() {
        return headerBannerLogo;
    }

    /**
     * Set the value of headerBannerLogo
     *
     * @param headerBannerLogo new value of headerBannerLogo
     */
    public void setHeaderBannerLogo(String headerBannerLogo) {
        this.headerBannerLogo = headerBannerLogo;
    }

    /**
     * Get the value of tagsTitle
     *
     * @return the value of tagsTitle
     */
    public String getTagsTitle() {
        return tagsTitle;
    }

    /**
     * Set the value of tagsTitle
     *
     * @param tagsTitle new value of tagsTitle
     */
    public void setTagsTitle(String tagsTitle) {
        this.tagsTitle = tagsTitle;
    }

    /**
     * Get the value of lockedTagsError
     *
     * @return the value of lockedTagsError
     */
    public String getLockedTagsError() {
        return lockedTagsError;
    }

    /**
     * Set the value of lockedTagsError
     *
     * @param lockedTagsError new value of lockedTagsError
     */
    public void setLockedTagsError(String lockedTagsError) {
        this.lockedTagsError = lockedTagsError;
    }

    /**
     * Get the value of chatEnabled
     *
     * @return the value of chatEnabled
     */
    public String getChatEnabled() {
        return chatEnabled;
    }

    /**
     * Set the value of chatEnabled
     *
     * @param chatEnabled new value of chatEnabled
     */
    public void setChatEnabled(String chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    /**
     * Get the value of notificationHeaderImage
     *
     * @return the value of notificationHeaderImage
     */
    public String getNotificationHeaderImage() {
        return notificationHeaderImage;
    }

    /**
     * Set the value of notificationHeaderImage
     *
     * @param notificationHeaderImage new value of notificationHeaderImage
     */
    public void setNotificationHeaderImage(String notificationHeaderImage) {
        this.notificationHeaderImage = notificationHeaderImage;
    }

    /**
     * Plain accessor; returns null until setNotificationHeaderImageWide is called.
     */
    public String getNotificationHeaderImageWide() {
        return notificationHeaderImageWide;
    }

    public void setNotificationHeaderImageWide(String notificationHeaderImageWide) {
        this.notificationHeaderImageWide = notificationHeaderImageWide;
    }
}
