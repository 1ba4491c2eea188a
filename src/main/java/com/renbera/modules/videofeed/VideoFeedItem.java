/*
 * Holds the metadata of one video entry and fills it from a JSON object. populateFromRaw hands the
 * same object to one setXWithRaw method per field. Each of those reads a single key and copies it
 * only when the key is present and not JSON null; otherwise it leaves the field as it was. So
 * string fields stay null and int fields stay 0 when their key is missing, except embedHtml, which
 * is set to an empty string. The "created" value becomes a Joda DateTime through
 * convertDateString, and any read or parse failure is printed rather than thrown, so a partly
 * filled item can still be used.
 */
package com.renbera.modules.videofeed;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable bean with no validation: the plain setters store whatever they get, including null,
 * and the getters return the stored value as is.
 */
public class VideoFeedItem
{

    private String ID = null;
    private String type = null;
    private String title = null;
    private String provider = null;
    private DateTime createdDate = null;
    private String videoDescription = null;

    private String thumbnailSmall = null;
    private String thumbnailMedium = null;
    private String thumbnailLarge = null;

    private String embedUri = null;
    private String embedHtml = null;

    /**
     * The count and size fields stay at 0 when their JSON key is absent, so a real 0 can't be told
     * apart from a missing value.
     */
    private int likes;
    private int plays;
    private int comments;
    private int duration;
    private int width;
    private int height;

    private String shareUrl;

    public VideoFeedItem()
    {

    }

    public String getID()
    {
        return ID;
    }

    public void setID(String ID)
    {
        this.ID = ID;
    }

    /**
     * Every setXWithRaw method has this shape. The has and isNull checks together skip both an
     * absent key and an explicit JSON null, so neither one clears a value that was set earlier.
     */
    public void setIDWithRaw(JSONObject raw)
    {
        if (raw.has("id") && !raw.isNull("id"))
        {
            try
            {
                // If getString throws here, the exception is caught and printed, and the previous
                // ID stays in place.
                this.setID(raw.getString("id"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getProvider()
    {
        return provider;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public void setProviderWithRaw(JSONObject raw)
    {
        if (raw.has("provider") && !raw.isNull("provider"))
        {
            try
            {
                this.setProvider(raw.getString("provider"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setTypeWithRaw(JSONObject raw)
    {
        if (raw.has("type") && !raw.isNull("type"))
        {
            try
            {
                this.setType(raw.getString("type"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTitleWithRaw(JSONObject raw)
    {
        if (raw.has("title") && !raw.isNull("title"))
        {
            try
            {
                this.setTitle(raw.getString("title"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public DateTime getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(DateTime createdDate)
    {
        this.createdDate = createdDate;
    }

    /**
     * Unlike the string fields, a "created" value that is present but can't be parsed still
     * changes state: convertDateString returns null, and that null replaces any earlier date.
     */
    public void setCreatedDateWithRaw(JSONObject raw)
    {
        if (raw.has("created") && !raw.isNull("created"))
        {
            try
            {
                this.setCreatedDate(convertDateString(raw.getString("created")));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getVideoDescription()
    {
        return videoDescription;
    }

    public void setVideoDescription(String videoDescription)
    {
        this.videoDescription = videoDescription;
    }

    public void setVideoDescriptionWithRaw(JSONObject raw)
    {
        if (raw.has("description") && !raw.isNull("description"))
        {
            try
            {
                this.setVideoDescription(raw.getString("description"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getThumbnailSmall()
    {
        return thumbnailSmall;
    }

    public void setThumbnailSmall(String thumbnailSmall)
    {
        this.thumbnailSmall = thumbnailSmall;
    }

    public void setThumbnailSmallWithRaw(JSONObject raw)
    {
        if (raw.has("thumbnailSmall") && !raw.isNull("thumbnailSmall"))
        {
            try
            {
                this.setThumbnailSmall(raw.getString("thumbnailSmall"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getThumbnailMedium()
    {
        return thumbnailMedium;
    }

    public void setThumbnailMedium(String thumbnailMedium)
    {
        this.thumbnailMedium = thumbnailMedium;
    }

    public void setThumbnailMediumWithRaw(JSONObject raw)
    {
        if (raw.has("thumbnailMedium") && !raw.isNull("thumbnailMedium"))
        {
            try
            {
                this.setThumbnailMedium(raw.getString("thumbnailMedium"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getThumbnailLarge()
    {
        return thumbnailLarge;
    }

    public void setThumbnailLarge(String thumbnailLarge)
    {
        this.thumbnailLarge = thumbnailLarge;
    }

    public void setThumbnailLargeWithRaw(JSONObject raw)
    {
        if (raw.has("thumbnailLarge") && !raw.isNull("thumbnailLarge"))
        {
            try
            {
                this.setThumbnailLarge(raw.getString("thumbnailLarge"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getEmbedUri()
    {
        return embedUri;
    }

    public void setEmbedUri(String embedUri)
    {
        this.embedUri = embedUri;
    }

    public void setEmbedUriWithRaw(JSONObject raw)
    {
        if (raw.has("embedUri") && !raw.isNull("embedUri"))
        {
            try
            {
                this.setEmbedUri(raw.getString("embedUri"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getEmbedHtml()
    {
        return embedHtml;
    }

    public void setEmbedHtml(String embedHtml)
    {
        this.embedHtml = embedHtml;
    }

    /**
     * The else branch makes this the only raw setter that writes when its key is missing or null.
     * After populateFromRaw, embedHtml is therefore an empty string rather than null in that case.
     */
    public void setEmbedHtmlWithRaw(JSONObject raw)
    {
        if (raw.has("embedHtml") && !raw.isNull("embedHtml"))
        {
            try
            {
                this.setEmbedHtml(raw.getString("embedHtml"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            this.setEmbedHtml("");
        }
    }

    public int getLikes()
    {
        return likes;
    }

    public void setLikes(int likes)
    {
        this.likes = likes;
    }

    /**
     * getInt throws JSONException when the value can't be read as a number, such as "abc". The
     * catch prints it, and likes keeps its prior value, which is 0 on a fresh item.
     */
    public void setLikesWithRaw(JSONObject raw)
    {
        if (raw.has("likes") && !raw.isNull("likes"))
        {
            try
            {
                this.setLikes(raw.getInt("likes"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getPlays()
    {
        return plays;
    }

    public void setPlays(int plays)
    {
        this.plays = plays;
    }

    public void setPlaysWithRaw(JSONObject raw)
    {
        if (raw.has("plays") && !raw.isNull("plays"))
        {
            try
            {
                this.setPlays(raw.getInt("plays"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getComments()
    {
        return comments;
    }

    public void setComments(int comments)
    {
        this.comments = comments;
    }

    public void setCommentsWithRaw(JSONObject raw)
    {
        if (raw.has("comments") && !raw.isNull("comments"))
        {
            try
            {
                this.setComments(raw.getInt("comments"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public void setDurationWithRaw(JSONObject raw)
    {
        if (raw.has("duration") && !raw.isNull("duration"))
        {
            try
            {
                this.setDuration(raw.getInt("duration"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setWidthWithRaw(JSONObject raw)
    {
        if (raw.has("width") && !raw.isNull("width"))
        {
            try
            {
                this.setWidth(raw.getInt("width"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setHeightWithRaw(JSONObject raw)
    {
        if (raw.has("height") && !raw.isNull("height"))
        {
            try
            {
                this.setHeight(raw.getInt("height"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call reads a different key, so the order of the calls does not change the result.
     * Absent keys leave fields untouched, so populating an item that already holds data merges the
     * two sources instead of replacing the old values; only a new VideoFeedItem gives values from
     * this JSON alone.
     */
    public void populateFromRaw(JSONObject raw)
    {
        this.setIDWithRaw(raw);
        this.setProviderWithRaw(raw);
        this.setTypeWithRaw(raw);
        this.setTitleWithRaw(raw);
        this.setVideoDescriptionWithRaw(raw);
        this.setCreatedDateWithRaw(raw);
        this.setThumbnailSmallWithRaw(raw);
        this.setThumbnailMediumWithRaw(raw);
        this.setThumbnailLargeWithRaw(raw);
        this.setEmbedUriWithRaw(raw);
        this.setEmbedHtmlWithRaw(raw);
        this.setLikesWithRaw(raw);
        this.setPlaysWithRaw(raw);
        this.setCommentsWithRaw(raw);
        this.setDurationWithRaw(raw);
        this.setHeightWithRaw(raw);
        this.setWidthWithRaw(raw);
        // The share URL is read with the same skip-on-absent rule as the other fields.
        this.setShareUrlWithJson(raw);
    }

    /**
     * Builds a parse-only Joda formatter that tries two layouts, and returns null instead of
     * throwing when neither one fits.
     */
    private DateTime convertDateString(String timestamp)
    {
        // Accepts either a full ISO timestamp or a plain date
        ArrayList<DateTimeParser> parsers = new ArrayList<DateTimeParser>();
        // First layout: date, a literal T, time to whole seconds, and a numeric zone offset. The
        // parsed instant comes back in the default time zone.
        parsers.add(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").getParser());
        // Second layout: year, month and day alone. The result is midnight of that day in the
        // default time zone.
        parsers.add(DateTimeFormat.forPattern("yyyy-MM-dd").getParser());
        // A null printer makes the formatter usable only for parsing, and the array of parsers
        // lets either layout match the input.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null, parsers.toArray(new DateTimeParser[parsers.size()])).toFormatter();

        DateTime parsedDate = null;
        try
        {
            // Text outside both layouts, such as fractional seconds or trailing characters, raises
            // IllegalArgumentException and leaves parsedDate null.
            parsedDate = formatter.parseDateTime(timestamp);
        }
        catch (UnsupportedOperationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        return parsedDate;
    }

    public String getShareUrl()
    {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl)
    {
        this.shareUrl = shareUrl;
    }

    public void setShareUrlWithJson(JSONObject json)
    {
        if (json.has("shareUrl") && !json.isNull("shareUrl"))
        {
            try
            {
                this.setShareUrl(json.getString("shareUrl"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
