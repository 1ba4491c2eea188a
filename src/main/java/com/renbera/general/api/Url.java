package com.renbera.general.api;

/**
 * Title and link pair for a URL entry; both start null.
 */
public class Url {
    protected String urlTitle;
    protected String urlLink;

    /**
     * Get the value of urlTitle
     *
     * @return the value of urlTitle
     */
    public String getUrlTitle() {
        return urlTitle;
    }

    /**
     * Set the value of urlTitle
     *
     * @param urlTitle new value of urlTitle
     */
    public void setUrlTitle(String urlTitle) {
        this.urlTitle = urlTitle;
    }

    /**
     * Get the value of urlLink
     *
     * @return the value of urlLink
     */
    public String getUrlLink() {
        return urlLink;
    }

    /**
     * Set the value of urlLink
     *
     * @param urlLink new value of urlLink
     */
    public void setUrlLink(String urlLink) {
        this.urlLink = urlLink;
    }
    
}
