package com.renbera.general.api;

/**
 * Plain holder for an app's numeric id, key and name; every field starts at its Java default (0 or
 * null) until a setter runs.
 */
public class App {
    
    /**
     * A primitive int, so an absent id reads as 0 rather than null, unlike the String appId kept
     * on Info.
     */
    protected int appId;
    protected String appKey;
    protected String appName;

    /**
     * Get the value of appId
     *
     * @return the value of appId
     */
    public int getAppId() {
        return appId;
    }

    /**
     * Set the value of appId
     *
     * @param appId new value of appId
     */
    public void setAppId(int appId) {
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
     * Get the value of appName
     *
     * @return the value of appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Set the value of appName
     *
     * @param appName new value of appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
}
