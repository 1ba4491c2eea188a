/*
 * Holds one series' title, image names and videos, filled from one JSON object of the seriesList
 * array. ExpandedVideoActivity's retriever calls populateFromJson and keeps the series only if
 * getVideoList returns a non-empty list. The adapters and SeriesActivity later read these fields.
 */
package com.renbera.modules.expandedvideo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSeries {
	
	private String seriesTitle;
	private String seriesThumbnail;
	private String seriesBanner;
	private String seriesBannerWide;
	private ArrayList<VideoItem> videoList;
	
	public String getSeriesTitle() {
		return seriesTitle;
	}

	public void setSeriesTitle(String seriesTitle) {
		this.seriesTitle = seriesTitle;
	}

	public String getSeriesThumbnail() {
		return seriesThumbnail;
	}

	public void setSeriesThumbnail(String seriesThumbnail) {
		this.seriesThumbnail = seriesThumbnail;
	}

	public String getSeriesBanner() {
		return seriesBanner;
	}

	public void setSeriesBanner(String seriesBanner) {
		this.seriesBanner = seriesBanner;
	}

	public String getSeriesBannerWide() {
		return seriesBannerWide;
	}

	public void setSeriesBannerWide(String seriesBannerWide) {
		this.seriesBannerWide = seriesBannerWide;
	}

	public ArrayList<VideoItem> getVideoList() {
		return videoList;
	}

	public void setVideoList(ArrayList<VideoItem> videoList) {
		this.videoList = videoList;
	}

	public void populateFromJson(JSONObject json) {

		try {
			
			if (json.has("seriesTitle")) {
				setSeriesTitle(json.getString("seriesTitle"));
			}
			
			if (json.has("seriesThumbnail")) {
				setSeriesThumbnail(json.getString("seriesThumbnail"));
			}
			
			if (json.has("seriesBanner")) {
				setSeriesBanner(json.getString("seriesBanner"));
			}
			
			if (json.has("seriesBannerWide")) {
				setSeriesBannerWide(json.getString("seriesBannerWide"));
			}
			
			// videoList stays null unless this key is present. Items are collected in a new list
			// that is set only after the loop, so a non-object element throws JSONException, skips
			// setVideoList and leaves the list null. A VideoItem whose own fields fail to parse is
			// still added, because its populateFromJson catches its own exceptions.
			if (json.has("videoList")) {
				
				ArrayList<VideoItem> videoObjects = new ArrayList<VideoItem>();
				
				JSONArray videos = json.getJSONArray("videoList");
				
				for(int i = 0; i<videos.length();i++){
					JSONObject tempItem = videos.getJSONObject(i);
					
					VideoItem tempVideo = new VideoItem();
					tempVideo.populateFromJson(tempItem);
					videoObjects.add(tempVideo);
				}
				
				setVideoList(videoObjects);
			}

			

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
