/*
 * Feeds the series grid with one cell per series, showing its title and a thumbnail loaded by URL
 * through the shared image loader. ExpandedVideoActivity creates the adapter with an empty
 * ExpandedVideoInfo and swaps in fetched data through updateVideoInfo. Cells are recycled through
 * a view holder kept as the view's tag.
 */
package com.renbera.modules.expandedvideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VideoSeriesAdapter extends BaseAdapter {

	private final Context context;
	private ExpandedVideoInfo videoInfo;

	public VideoSeriesAdapter(Context context, ExpandedVideoInfo videoInfo) {
		this.context = context;
		this.videoInfo = videoInfo;
	}

	/**
	 * Swaps the backing data and notifies the grid so it recounts and redraws; without
	 * notifyDataSetChanged, the grid would keep showing the old cells.
	 */
	public void updateVideoInfo(ExpandedVideoInfo videoInfo) {
		this.videoInfo = videoInfo;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return videoInfo.getSeriesList().size();
	}

	@Override
	public Object getItem(int i) {
		return videoInfo.getSeriesList().get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ExpandedVideoViewHolder viewHolder;

		VideoSeries series = videoInfo.getSeriesList().get(position);

		// Always uses the series thumbnail, built as base URL + "api/image/" + image name; for
		// example, "s.jpg" gives base + "api/image/s.jpg".
		String imageString = CommonUtilities.getBaseUrl(context) + "api/image/" + series.getSeriesThumbnail();

		// On first use, the cell is inflated and its two child views are cached in a holder;
		// recycled cells reuse the holder.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.expanded_video_series_item, parent, false);

			viewHolder = new ExpandedVideoViewHolder();

			viewHolder.seriesThumbnail = (ImageView) convertView.findViewById(R.id.video_series_thumbnail);
			viewHolder.seriesTitle = (TextView) convertView.findViewById(R.id.video_series_title);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ExpandedVideoViewHolder) convertView.getTag();
		}

		ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
		imageLoader.displayImage(imageString, viewHolder.seriesThumbnail, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showImageOnLoading(null).build());

		viewHolder.seriesTitle.setText(series.getSeriesTitle());

		return convertView;
	}

	static class ExpandedVideoViewHolder {
		TextView seriesTitle;
		ImageView seriesThumbnail;
	}
}
