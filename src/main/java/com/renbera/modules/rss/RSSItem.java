/*
 * Holds the fields of one feed entry as plain mutable properties: they are filled through setters
 * and read back through getters, with no checks or conversion in between.
 */
package com.renbera.modules.rss;

import org.joda.time.DateTime;

/**
 * One entry (item or entry) of an RSS or Atom feed.
 */
public class RSSItem {
    /**
     * Every field starts as null and stays null until its setter is called, and each getter
     * returns whatever was last set, null included.
     */
    private String title;
    private String content;
    private String summaryString;
    private String imageUrl;
    private String link;
    /**
     * The publish time is kept twice, once as a Joda DateTime and once as a string, and each
     * setter changes only its own field, so setting one leaves the other as it was.
     */
    private DateTime published;
    private String publishedString;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSummaryString() {
        return summaryString;
    }

    public void setSummaryString(String summaryString) {
        this.summaryString = summaryString;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public DateTime getPublished() {
        return published;
    }

    public void setPublished(DateTime published) {
        this.published = published;
    }

    public String getPublishedString() {
        return publishedString;
    }

    public void setPublishedString(String publishedString) {
        this.publishedString = publishedString;
    }
}
