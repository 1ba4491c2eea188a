package com.renbera.modules.expandedvideo;

import java.util.ArrayList;

/**
 * The series of an expanded video feed; starts with an empty list so adapters can count it before
 * the feed has arrived.
 */
public class ExpandedVideoInfo {

	private ArrayList<VideoSeries> seriesList = new ArrayList<VideoSeries>();

	public ArrayList<VideoSeries> getSeriesList() {
		return seriesList;
	}

	/**
	 * Keeps the given list itself; passing null replaces the starting empty list.
	 */
	public void setSeriesList(ArrayList<VideoSeries> seriesList) {
		this.seriesList = seriesList;
	}
}
