/*
 * Keeps one shared instance that carries the selected video feed item, its container, the config,
 * the video series and the expanded video item between callers. Each field holds whatever was last
 * set and is null until then, and every caller of getInstance sees the same values.
 */
package com.renbera.modules.videofeed;

import com.renbera.modules.expandedvideo.VideoItem;
import com.renbera.modules.expandedvideo.VideoSeries;

public class VideoFeedSingleton
{
    /**
     * The instance is created eagerly when the class is first used, so getInstance never returns
     * null.
     */
    private static final VideoFeedSingleton holder = new VideoFeedSingleton();

    private VideoFeedItem selectedVideoFeedItem;
    private VideoFeedContainer selectedVideoFeedContainer;
    private VideoFeedConfig videoFeedConfig;
    private VideoSeries videoSeries;
    private VideoItem expandedVideoItem;
    /**
     * A boxed flag that starts at false. setExpandedVideo accepts null, and after that, unboxing
     * the getter's result throws NullPointerException.
     */
    private Boolean isExpandedVideo = false;

    public static VideoFeedSingleton getInstance()
    {
        return holder;
    }

    public VideoFeedItem getSelectedVideoFeedItem()
    {
        return selectedVideoFeedItem;
    }

    public void setSelectedVideoFeedItem(VideoFeedItem selectedVideoFeedItem)
    {
        this.selectedVideoFeedItem = selectedVideoFeedItem;
    }

    public VideoFeedContainer getSelectedVideoFeedContainer()
    {
        return selectedVideoFeedContainer;
    }

    public void setSelectedVideoFeedContainer(VideoFeedContainer selectedVideoFeedContainer)
    {
        this.selectedVideoFeedContainer = selectedVideoFeedContainer;
    }

    public VideoFeedConfig getVideoFeedConfig()
    {
        return videoFeedConfig;
    }

    public void setVideoFeedConfig(VideoFeedConfig videoFeedConfig)
    {
        this.videoFeedConfig = videoFeedConfig;
    }

    public VideoSeries getVideoSeries()
    {
        return videoSeries;
    }

    public void setVideoSeries(VideoSeries videoSeries)
    {
        this.videoSeries = videoSeries;
    }

    public VideoItem getExpandedVideoItem()
    {
        return expandedVideoItem;
    }

    public void setExpandedVideoItem(VideoItem expandedVideoItem)
    {
        this.expandedVideoItem = expandedVideoItem;
    }

    public Boolean getExpandedVideo()
    {
        return isExpandedVideo;
    }

    public void setExpandedVideo(Boolean expandedVideo)
    {
        isExpandedVideo = expandedVideo;
    }
}
