package com.renbera.modules.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Reads the activity's own items list instead of a copy, so items appended later show up on the
 * next notify or redraw.
 */
class AudioArrayAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<AudioItem> items;
	private Boolean isPodcast;

	public AudioArrayAdapter(Context context, ArrayList<AudioItem> listItems, Boolean isPodcast) {
		this.context = context;
		this.items = listItems;
		this.isPodcast = isPodcast;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	private static class AudioViewHolder {
		ImageView audioArtwork;
		TextView audioTitle;
		TextView audioDate;
		View nowPlaying;
	}
	
	private static class PodcastViewHolder {
		TextView title;
		TextView day;
		TextView month;
		View nowPlaying;
	}

	// create the optionView -- the individual list item view
	public View getView(int position, View convertView, ViewGroup parent) {
		AudioItem item = items.get(position);
		
		InternalMediaPlayer player = ApplicationHandler.getMediaPlayer();

		//If the player is playing the current item
		Boolean nowPlaying = (player.getItemId() != null && player.getItemId().equals(item.getFileUrl()));
		
		if(this.isPodcast){
			PodcastViewHolder podcastViewHolder;
			// Check if there is a previously bound holder so that we can reuse it.
			if(convertView != null && convertView.getTag() != null){
				podcastViewHolder = (PodcastViewHolder)convertView.getTag();
			}else{

				// get the layout
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.podcast_list_item, parent, false);
				
				// Create the holder
				podcastViewHolder = new PodcastViewHolder();
				
				// map view elements to view holder
				podcastViewHolder.title = (TextView) convertView.findViewById(R.id.podcast_list_item_title);
				podcastViewHolder.day = (TextView) convertView.findViewById(R.id.podcast_list_item_date_day);
				podcastViewHolder.month = (TextView) convertView.findViewById(R.id.podcast_list_item_date_month);
				podcastViewHolder.nowPlaying = convertView.findViewById(R.id.podcast_list_now_playing);
				
				//Set the view holder to be the tag of this view
				convertView.setTag(podcastViewHolder);
			}

			podcastViewHolder.title.setText(item.getTitle());
			// getDate() is null when the date was missing or matched no pattern: no day and month then.
			podcastViewHolder.day.setText(item.getDate() == null ? "" : item.getDate().toString("d"));
			podcastViewHolder.month.setText(item.getDate() == null ? "" : item.getDate().toString("MMM").toUpperCase());
			if(nowPlaying){
				podcastViewHolder.nowPlaying.setAlpha(1);
			}else{
				podcastViewHolder.nowPlaying.setAlpha(0);
			}
		}else{
			
			AudioViewHolder audioViewHolder;
			// Check if there is a previously bound holder so that we can reuse it.
			if(convertView != null && convertView.getTag() != null){
				audioViewHolder = (AudioViewHolder)convertView.getTag();
			}else{

				// get the layout
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.audio_list_item, parent, false);
				
				// Create the holder
				audioViewHolder = new AudioViewHolder();
				
				// map view elements to view holder
				audioViewHolder.nowPlaying = convertView.findViewById(R.id.audio_now_playing);
				audioViewHolder.audioArtwork = (ImageView) convertView.findViewById(R.id.audio_artwork);
				audioViewHolder.audioTitle = (TextView) convertView.findViewById(R.id.audio_list_item_title);
				audioViewHolder.audioDate = (TextView) convertView.findViewById(R.id.audio_list_item_date);
			}
			
			// The podcast branch has no such check, so a null item fails there.
			if ( item != null){

				ImageLoader loader = CommonUtilities.getImageLoader(context);
				// display the thumbnail
				loader.displayImage(item.getSquareImageUrl(), audioViewHolder.audioArtwork, new DisplayImageOptions.Builder()
						.cacheInMemory(true).cacheOnDisc(true).showImageOnLoading( null).build());
				
				if(nowPlaying){
					audioViewHolder.nowPlaying.setAlpha(1);
				}else{
					audioViewHolder.nowPlaying.setAlpha(0);
				}
				
				audioViewHolder.audioTitle.setText(item.getTitle());
				audioViewHolder.audioDate.setText(item.getDate() == null ? "" : item.getDate().toString("M/d/yyyy"));
			}
		}
		

		return convertView;
	}
}
