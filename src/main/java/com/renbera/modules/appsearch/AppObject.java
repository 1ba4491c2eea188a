package com.renbera.modules.appsearch;

/**
 * An app as found by the app search (or restored from preferences): its id and key for the
 * backend, how it is shown in the search results, its standalone package and whether it is a
 * listing-only app.
 */
public class AppObject {
    /**
     * appId and apiKey go to the backend as a pair; every string stays null until set.
     */
    private String appId;
    private String apiKey;
    private String appName;
    private String appSubtitle;
    private String appImage;
    private String packageId;
    /**
     * Distance is kept as text and shown as given.
     */
    private String distance;
    /**
     * Defaults to false, so an object restored without the flag counts as a full app.
     */
    private boolean listingOnly;

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppSubtitle() {
        return this.appSubtitle;
    }

    public void setAppSubtitle(String appSubtitle) {
        this.appSubtitle = appSubtitle;
    }

    public String getAppImage() {
        return this.appImage;
    }

    public void setAppImage(String appImage) {
        this.appImage = appImage;
    }

    public String getPackageId() {
        return this.packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getDistance() {
        return this.distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isListingOnly() {
        return this.listingOnly;
    }

    public void setListingOnly(boolean listingOnly) {
        this.listingOnly = listingOnly;
    }
}
