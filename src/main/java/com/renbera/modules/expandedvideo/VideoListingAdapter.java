/*
 * Feeds a ListView with one row per video of a single series. Each row shows the video's title and
 * subtitle and loads a thumbnail by URL through the shared image loader. When the video has no
 * thumbnail, the series thumbnail is used instead. Rows are recycled through a view holder stored
 * as the row's tag. The series' video list must be non-null, because counting and lookup read it
 * directly.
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

public class VideoListingAdapter extends BaseAdapter {

    private final Context context;
    private VideoSeries seriesInfo;

    public VideoListingAdapter(Context context, VideoSeries seriesInfo) {
        this.context = context;
        this.seriesInfo = seriesInfo;
    }

    @Override
    public int getCount() {
        return seriesInfo.getVideoList().size();
    }

    @Override
    public Object getItem(int i) {
        return seriesInfo.getVideoList().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position also serves as the item id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SeriesViewHolder viewHolder;

        VideoItem videoItem = seriesInfo.getVideoList().get(position);

        String imageString;

        // A null or empty video thumbnail falls back to the series image. For example, a video
        // with thumbnail "v1.jpg" gives base + "api/image/v1.jpg", while one with "" uses the
        // series thumbnail name instead.
        if (videoItem.getVideoThumbnail() != null && !videoItem.getVideoThumbnail().equalsIgnoreCase("")) {
            imageString = CommonUtilities.getBaseUrl(context) + "api/image/" + videoItem.getVideoThumbnail();
        } else {
            imageString = CommonUtilities.getBaseUrl(context) + "api/image/" + seriesInfo.getSeriesThumbnail();
        }

        // On first use, the row is inflated and its three child views are cached in a holder;
        // recycled rows reuse the holder and skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.expanded_video_list_item, parent, false);

            viewHolder = new SeriesViewHolder();

            viewHolder.videoThumbnail = (ImageView) convertView.findViewById(R.id.video_item_thumbnail);
            viewHolder.videoTitle = (TextView) convertView.findViewById(R.id.video_item_title);
            viewHolder.videoSubtitle = (TextView) convertView.findViewById(R.id.video_item_subtitle);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (SeriesViewHolder) convertView.getTag();
        }

        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
        // Caches images in memory and on disk and shows no placeholder while loading. A recycled
        // row gets a new image request for its new position.
        imageLoader.displayImage(imageString, viewHolder.videoThumbnail, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());

        viewHolder.videoTitle.setText(videoItem.getVideoTitle());
        viewHolder.videoSubtitle.setText(videoItem.getVideoSubtitle());

        return convertView;
    }

    static class SeriesViewHolder {
        TextView videoTitle;
        TextView videoSubtitle;
        ImageView videoThumbnail;
    }
}
