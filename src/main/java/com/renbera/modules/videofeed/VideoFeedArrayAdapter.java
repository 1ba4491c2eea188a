package com.renbera.modules.videofeed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/** 
 * The VideoFeedArrayAdapter is used to build the list view and handle the
 * population of the data.
 *
 */
public class VideoFeedArrayAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	/**
	 * Kept to reach the image loader, the configuration and display metrics.
	 */
	private Context context;
	private LayoutInflater inflater;

	//the array of items either item or container
	private final ArrayList<Object> items;

	//used to identify if we want to show or hide the date on the headers
	private boolean hideDates;

	// VideoFeedArrayAdapter constructor
	VideoFeedArrayAdapter(Context context, int textViewResourceId,
			ArrayList<Object> items, boolean hideDates) {
		super();
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.items = items;
		this.hideDates = hideDates;

	}

	/**
	 * get the count of the array
	 */
	@Override
	public int getCount() {

		return items.size();
	}

	/**
	 * get an item at the given position
	 */
	@Override
	public Object getItem(int position) {

		// Walks the list in order to find the entry; returns null when the position is out of
		// range.
		int index = 0;

		Object result = null;

		for (Object item : items) {
			if (index == position) {
				result = item;
				break;
			}
			index++;
		}

		return result;
	}

	/**
	 * get an item id
	 */
	@Override
	public long getItemId(int position) {

		// The position serves as the row id, so ids are not stable across data changes.
		return position;
	}

	/**
	 * get the body view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_feed_list_item,
					parent, false);
		}
		if (convertView == null) {
			return null;
		}

		//initialize the thumbnail view
		ImageView thumbNailImage = (ImageView) convertView
				.findViewById(R.id.thumbnailImageView);

		//get the item
		Object item = getItem(position);

		// Videos and albums are both drawn with their large thumbnail; any other type leaves the
		// reused image in place.
		if (item instanceof VideoFeedItem) {

			//this is a video, get it from the item
			VideoFeedItem videoFeedItem = (VideoFeedItem) item;

			//get the image loader from the common utitlity
			ImageLoader imageLoader = CommonUtilities
					.getImageLoader(this.context);

			imageLoader.displayImage(videoFeedItem.getThumbnailLarge(),
					thumbNailImage);
		} else if (item instanceof VideoFeedContainer) {

			//this si an album, it has the same thumbnail
			VideoFeedContainer container = (VideoFeedContainer) item;

			//get the image loader from the common utitlity
			ImageLoader imageLoader = CommonUtilities
					.getImageLoader(this.context);

			imageLoader.displayImage(container.getThumbnailLarge(),
					thumbNailImage);
		}

		return convertView;
	}

	/**
	 * this is the layout for the sticky headers
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		//the object for the current section
		Object item = getItem(position);
		boolean isAlbum = item instanceof VideoFeedContainer;

		HeaderViewHolder headerViewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_feed_table_header,
					parent, false);
			headerViewHolder = new HeaderViewHolder();

			headerViewHolder.title = (TextView) convertView
					.findViewById(R.id.video_feed_item_title);
			headerViewHolder.dateText = (TextView) convertView
					.findViewById(R.id.video_feed_item_date);
			headerViewHolder.videoCount = (TextView) convertView
					.findViewById(R.id.video_feed_video_count);

			String color = ConfigurationManager
					.getInstance(this.context)
					.getHomeInfo().getDark_accent_color();

			// Assumes a "#RRGGBB" colour; replacing the "#" with "#E6" gives ARGB alpha 0xE6 (230
			// of 255, about 90% opaque). For "#112233" the result is "#E6112233".
			String transColor = "#E6" + color.substring(1);

			convertView.setBackgroundColor(Color.parseColor(transColor));

			convertView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
		}

		String titleName = "";
		String dateText = "";
		String videoText = "";
		// Heights are in dp and converted below: 41 for a video without a date, 65 with one, 69
		// for an album without a date, and 93 with one.
		int height = 41;

		if (hideDates) {
			// The view is never made visible again, which is fine because hideDates is fixed for
			// the adapter.
			headerViewHolder.dateText.setVisibility(View.GONE);
		}

		// Assumes the header layout's root is a RelativeLayout, and that it already has layout
		// params after inflation.
		RelativeLayout layout = (RelativeLayout) convertView;

		ViewGroup.LayoutParams params = layout.getLayoutParams();

		if (!isAlbum) {

			VideoFeedItem video = (VideoFeedItem) item;

			titleName = video.getTitle();

			if (video.getCreatedDate() != null) {
				dateText = video.getCreatedDate().toString("MMMM d, yyyy");
			}

			if (!hideDates) {
				height = 65;
			}

		} else {

			VideoFeedContainer container = (VideoFeedContainer) item;

			titleName = container.getTitle();

			if (container.getCreatedDate() != null) {
				dateText = container.getCreatedDate().toString("MMMM d, yyyy");
			}
			// Gives the count of direct videos in the album, e.g. "12 videos".
			videoText = container.getVideoFeedItems().size() + " videos";
			if (hideDates) {
				height = 69;
			} else {
				height = 93;
			}

		}

		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				height, this.context.getResources().getDisplayMetrics());

		params.height = height;
		layout.setLayoutParams(params);

		headerViewHolder.title.setText(titleName);
		headerViewHolder.dateText.setText(dateText);
		headerViewHolder.videoCount.setText(videoText);

		return convertView;

	}

	/**
	 * the id for the row. this is an important callback
	 */
	@Override
	public long getHeaderId(int position) {

		// Each position gets its own header id, so every row has its own header rather than
		// grouping rows into sections.
		return position;
	}

	private static class HeaderViewHolder {
		TextView title;
		TextView dateText;
		TextView videoCount;

	}

}
