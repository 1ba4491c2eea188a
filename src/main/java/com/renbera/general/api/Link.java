package com.renbera.general.api;

/**
 * Link entry with a primitive int record, so an unset record reads as 0, plus a title and URL that
 * start null.
 */
public class Link {
    
  protected int record;
  protected String linkTitle;
  protected String linkUrl;

    /**
     * Get the value of record
     *
     * @return the value of record
     */
    public int getRecord() {
        return record;
    }

    /**
     * Set the value of record
     *
     * @param record new value of record
     */
    public void setRecord(int record) {
        this.record = record;
    }

    
    

    /**
     * Get the value of linkTitle
     *
     * @return the value of linkTitle
     */
    public String getLinkTitle() {
        return linkTitle;
    }

    /**
     * Set the value of linkTitle
     *
     * @param linkTitle new value of linkTitle
     */
    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    /**
     * Get the value of linkUrl
     *
     * @return the value of linkUrl
     */
    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * Set the value of linkUrl
     *
     * @param linkUrl new value of linkUrl
     */
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

}
