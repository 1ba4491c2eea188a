/*
 * Lists the videos of one series and opens the player for a chosen video. The series comes from
 * VideoFeedSingleton, where ExpandedVideoActivity stored it before starting this page, and
 * VideoListingAdapter displays it. A tap stores the chosen VideoItem and the expanded flag in the
 * same singleton. Those two calls must come before the startActivity that opens
 * VideoFeedDisplayActivity.
 */
package com.renbera.modules.expandedvideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;
import com.renbera.modules.videofeed.VideoFeedDisplayActivity;
import com.renbera.modules.videofeed.VideoFeedSingleton;

public class SeriesActivity extends A3BannerNotificationActivity {
	
	public static final String SERIES_OBJECT = "com.renbera.modules.expandedvideo.series.seriesobject";
	public static final String PLAYER_CONFIG_OBJECT = "com.renbera.modules.expandedvideo.series.videoplayerconfig";
	
	private VideoListingAdapter listingAdapter;
	private ListView seriesVideos;
	private VideoSeries series;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.expanded_video_series_activity);
		
		// This must already be set in the singleton; this page reads no intent extra for it.
		// Series opened from ExpandedVideoActivity have a non-empty video list.
		series = VideoFeedSingleton.getInstance().getVideoSeries();
		
		TextView header = (TextView) findViewById(R.id.feature_title);
		
		if (header != null) {
			header.setText(series.getSeriesTitle());
		}
		
		setHeaderImage();
		
		listingAdapter = new VideoListingAdapter(SeriesActivity.this, series);
		
		seriesVideos = (ListView) findViewById(R.id.video_series_list);
		seriesVideos.setAdapter(listingAdapter);

        final SeriesActivity activity = this;
        seriesVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row positions match getVideoList indices, because the adapter reads the same
                // list.
                VideoItem video = series.getVideoList().get(position);

                VideoFeedSingleton.getInstance().setExpandedVideoItem(video);
                VideoFeedSingleton.getInstance().setExpandedVideo(true);

                Intent detailsPage = new Intent(activity, VideoFeedDisplayActivity.class);

                startActivity(detailsPage);
            }
        });
	}
}
