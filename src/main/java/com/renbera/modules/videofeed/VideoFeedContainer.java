/*
 * Builds a feed container from a JSON object: populateFromRaw calls one reader per field. Each
 * reader copies its key only when the key is present and prints, rather than throws, JSON errors.
 * The "created" string is turned into a Joda DateTime by convertDateString, which accepts two
 * formats. Each element of "videos" becomes a VideoFeedItem filled by that item's own
 * populateFromRaw.
 */
package com.renbera.modules.videofeed;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed container built from a raw JSON object; each field is set only when its key is present,
 * so absent keys leave fields null (and an album without "videos" with no videos).
 */
public class VideoFeedContainer {
    private String ID;
    private String type;
    private String title;
    private DateTime createdDate;
    private String videoDescription;
    private String thumbnailSmall;
    private String thumbnailMedium;
    private String thumbnailLarge;
    private ArrayList<VideoFeedItem> videoFeedItems = new ArrayList<VideoFeedItem>();

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setIDWithRaw(JSONObject raw) {
        if(raw.has("id")) {
            try {
                this.setID(raw.getString("id"));
            } catch(JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeWithRaw(JSONObject raw) {
        if(raw.has("type")) {
            try {
                this.setType(raw.getString("type"));
            } catch(JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleWithRaw(JSONObject raw) {
        if(raw.has("title")) {
            try {
                this.setTitle(raw.getString("title"));
            } catch(JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(DateTime createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * If convertDateString cannot parse the value it returns null. A present but malformed
     * "created" therefore overwrites any earlier date with null.
     */
    public void setCreatedDateWithRaw(JSONObject raw) {
        if(raw.has("created")) {
            try {
                this.setCreatedDate(convertDateString(raw.getString("created")));
            } catch (JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    public void setVideoDescription(String videoDescription) {
        this.videoDescription = videoDescription;
    }

    public void setVideoDescriptionWithRaw(JSONObject raw) {
        if(raw.has("description")) {
            try {
                this.setVideoDescription(raw.getString("description"));
            } catch(JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public String getThumbnailSmall() {
        return thumbnailSmall;
    }

    public void setThumbnailSmall(String thumbnailSmall) {
        this.thumbnailSmall = thumbnailSmall;
    }

    public void setThumbnailSmallWithRaw(JSONObject raw) {
        if(raw.has("thumbnailSmall")) {
            try {
                this.setThumbnailSmall(raw.getString("thumbnailSmall"));
            } catch (JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public String getThumbnailMedium() {
        return thumbnailMedium;
    }

    public void setThumbnailMedium(String thumbnailMedium) {
        this.thumbnailMedium = thumbnailMedium;
    }

    public void setThumbnailMediumWithRaw(JSONObject raw) {
        if(raw.has("thumbnailMedium")) {
            try {
                this.setThumbnailMedium(raw.getString("thumbnailMedium"));
            } catch (JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public String getThumbnailLarge() {
        return thumbnailLarge;
    }

    public void setThumbnailLarge(String thumbnailLarge) {
        this.thumbnailLarge = thumbnailLarge;
    }

    public void setThumbnailLargeWithRaw(JSONObject raw) {
        if(raw.has("thumbnailLarge")) {
            try {
                this.setThumbnailLarge(raw.getString("thumbnailLarge"));
            } catch(JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public ArrayList<VideoFeedItem> getVideoFeedItems() {
        return videoFeedItems;
    }

    public void setVideoFeedItems(ArrayList<VideoFeedItem> videoFeedItems) {
        this.videoFeedItems = videoFeedItems;
    }

    /**
     * Items are collected in a local list and assigned only after the whole array is read. If,
     * say, element 2 is not a JSON object, the exception is printed and the earlier list stays in
     * place instead of a partial one.
     */
    public void setVideoFeedItemsWithRaw(JSONObject raw) {
        if(raw.has("videos")) {
            try {
                ArrayList<VideoFeedItem> videoFeedItems = new ArrayList<VideoFeedItem>();
                JSONArray videos = raw.getJSONArray("videos");
                for(int i = 0; i < videos.length(); i++) {
                    VideoFeedItem videoFeedItem = new VideoFeedItem();
                    // Each item parses its own JSON object, so item-level parsing problems are
                    // handled inside VideoFeedItem rather than here.
                    videoFeedItem.populateFromRaw(videos.getJSONObject(i));
                    videoFeedItems.add(videoFeedItem);
                }
                this.setVideoFeedItems(videoFeedItems);
            } catch(JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    /**
     * Each reader touches only its own field. Calling this again on the same object overwrites
     * fields whose keys are present and keeps earlier values for absent keys.
     */
    public void populateFromRaw(JSONObject raw) {
        this.setIDWithRaw(raw);
        this.setTypeWithRaw(raw);
        this.setTitleWithRaw(raw);
        this.setVideoDescriptionWithRaw(raw);
        this.setCreatedDateWithRaw(raw);
        this.setThumbnailSmallWithRaw(raw);
        this.setThumbnailMediumWithRaw(raw);
        this.setThumbnailLargeWithRaw(raw);
        this.setVideoDescriptionWithRaw(raw);
        this.setVideoFeedItemsWithRaw(raw);
    }

    /**
     * Accepts either a full timestamp with a numeric zone offset (yyyy-MM-dd'T'HH:mm:ssZ) or a
     * bare yyyy-MM-dd date. The result carries the formatter's default zone.
     */
    private DateTime convertDateString(String timestamp) {
        ArrayList<DateTimeParser> parsers = new ArrayList<DateTimeParser>();
        DateTimeFormatter firstFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        DateTimeFormatter secondFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        parsers.add(firstFormatter.getParser());
        parsers.add(secondFormatter.getParser());
        // The printer argument is null, so this formatter can only parse. Both parsers are offered
        // as alternatives for the same input.
        DateTimeFormatter converterFormatter = new DateTimeFormatterBuilder().append(null, parsers.toArray(new DateTimeParser[parsers.size()])).toFormatter();
        DateTime converterTime = null;
        try {
            converterTime = converterFormatter.parseDateTime(timestamp);
        } catch (UnsupportedOperationException uoExc) {
            uoExc.printStackTrace();
        } catch (IllegalArgumentException illExc) {
            illExc.printStackTrace();
        }
        // Null comes back for anything neither pattern accepts, such as a slash-separated date.
        // Callers must check for it before formatting.
        return converterTime;
    }
}
