/*
 * Holds one audio entry's title, author, description, artwork URL, file URL and date, filled
 * through setters. Every field stays null until it is set, and nothing here checks or loads the
 * URLs.
 */
package com.renbera.modules.audio;

import org.joda.time.DateTime;

/**
 * One entry of an audio or podcast feed; fileUrl is the playlist URL that identifies it in the player.
 */
public class AudioItem {

	private String title;
	private String author;
	private String audioDescription;
	private String squareImageUrl;
	private String fileUrl;
	/**
	 * Kept as a Joda-Time DateTime, so callers format or compare it with that library's methods
	 * rather than as text.
	 */
	private DateTime date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAudioDescription() {
		return audioDescription;
	}

	public void setAudioDescription(String audioDescription) {
		this.audioDescription = audioDescription;
	}

	public String getSquareImageUrl() {
		return squareImageUrl;
	}

	public void setSquareImageUrl(String squareImageUrl) {
		this.squareImageUrl = squareImageUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}
}
