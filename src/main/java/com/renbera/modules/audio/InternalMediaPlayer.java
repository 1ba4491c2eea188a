package com.renbera.modules.audio;

import android.media.MediaPlayer;

/**
 * The app's one shared player (see ApplicationHandler.getMediaPlayer). Besides playing, it remembers
 * which item is loaded: the id is the playlist URL, null until an item has been set, and the drawer
 * shows its media row only while an id is set.
 */
public class InternalMediaPlayer extends MediaPlayer {

	/**
	 * Plain fields, not cleared by reset or release of the player; set itemId back to null to hide
	 * the drawer's media row.
	 */
	private String itemId;
	private String itemArtwork;
	private String itemTitle;
	private String audioModuleId;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemArtwork() {
		return itemArtwork;
	}

	public void setItemArtwork(String itemArtwork) {
		this.itemArtwork = itemArtwork;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getAudioModuleId() {
		return audioModuleId;
	}

	public void setAudioModuleId(String audioModuleId) {
		this.audioModuleId = audioModuleId;
	}
}
