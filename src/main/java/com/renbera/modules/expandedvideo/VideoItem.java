/*
 * Holds one video's display fields and fills them from a JSON object. VideoSeries.populateFromJson
 * creates one VideoItem per element of its videoList array and calls populateFromJson on it. The
 * getters feed the VideoListingAdapter rows and the singleton's expanded video. Fields with no
 * matching key stay null.
 */
package com.renbera.modules.expandedvideo;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoItem {
	
	private String videoTitle;
	private String videoId;
	private String videoSubtitle;
	private String videoDescription;
	private String videoThumbnail;
	private String embedHtml;
    private String shareUrl;
    private String videoProvider;

	
	public String getVideoTitle() {
		return videoTitle;
	}
	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}
	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public String getVideoSubtitle() {
		return videoSubtitle;
	}
	public void setVideoSubtitle(String videoSubtitle) {
		this.videoSubtitle = videoSubtitle;
	}
	public String getVideoDescription() {
		return videoDescription;
	}
	public void setVideoDescription(String videoDescription) {
		this.videoDescription = videoDescription;
	}
	public String getVideoThumbnail() {
		return videoThumbnail;
	}
	public void setVideoThumbnail(String videoThumbnail) {
		this.videoThumbnail = videoThumbnail;
	}
	public String getEmbedHtml() {
		return embedHtml;
	}
	public void setEmbedHtml(String embedHtml) {
		this.embedHtml = embedHtml;
	}
	public String getShareUrl() {
		return shareUrl;
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
    public String getVideoProvider() {
        return videoProvider;
    }
    public void setVideoProvider(String videoProvider) {
        this.videoProvider = videoProvider;
    }

    /**
     * Copies each key that is present, in the order written; an absent key leaves its field
     * unchanged. If getString throws, the stack trace is printed and the remaining keys are
     * skipped, while fields set before the failure keep their values. The method never throws, so
     * the caller always keeps the item, even when it is only partly filled.
     */
    public void populateFromJson(JSONObject json) {

		try {
			
			if (json.has("videoTitle")) {
				setVideoTitle(json.getString("videoTitle"));
			}
			
			if (json.has("videoId")) {
				setVideoId(json.getString("videoId"));
			}
			
			if (json.has("videoSubtitle")) {
				setVideoSubtitle(json.getString("videoSubtitle"));
			}
			
			if (json.has("videoDescription")) {
				setVideoDescription(json.getString("videoDescription"));
			}
			
			if (json.has("videoThumbnail")) {
				setVideoThumbnail(json.getString("videoThumbnail"));
			}
			
			// The JSON key is spelled embedHTML, while the field is embedHtml.
			if (json.has("embedHTML")) {
				setEmbedHtml(json.getString("embedHTML"));
			}
			
			if (json.has("shareUrl")) {
				setShareUrl(json.getString("shareUrl"));
			}
            if (json.has("videoProvider")) {
                setVideoProvider(json.getString("videoProvider"));
            }

			

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
