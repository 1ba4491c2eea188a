/*
 * Builds the rows of the feed list, inflating either an image row (title, date, picture) or a text
 * row (title, date, summary) depending on the isVisual flag fixed at construction. Each newly
 * inflated row gets a ViewHolder stored as its tag, so recycled rows reuse the child views already
 * looked up instead of searching for them again.
 */
package com.renbera.modules.rss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter class to map data to RSS list view.
 */
public class RSSArrayAdapter extends ArrayAdapter<RSSItem> {
    public static final String CONFIG_SHARING_STRING = "com.renbera.modules.calendarfeed.item.sharingstring";

    private Context context;
    private Boolean isVisual;
    /**
     * Item for the row currently being bound; each getView call overwrites it.
     */
    private RSSItem rssItem;

    // Constructor for the class
    // -------------------------
    public RSSArrayAdapter(Context context, int textViewResourceId, ArrayList<RSSItem> items, Boolean isVisual) {
        // ArrayAdapter keeps the layout ID passed here, while getView inflates its own layout from
        // isVisual.
        super(context, textViewResourceId, items);
        this.context = context;
        this.isVisual = isVisual;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rssView = convertView;

        // Only a row with no recycled view is inflated. Because isVisual never changes, a recycled
        // view always carries the matching holder.
        if (rssView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder viewHolder = new ViewHolder();

            if (isVisual) {
                // Inflating with a null parent means the list does not apply the layout root's
                // layout parameters.
                rssView = vi.inflate(R.layout.rss_visual_item, null);

                viewHolder.titleText = (TextView) rssView.findViewById(R.id.rss_visual_item_title);
                viewHolder.dateText = (TextView) rssView.findViewById(R.id.rss_visual_item_date);
                viewHolder.itemImage = (ImageView) rssView.findViewById(R.id.rss_visual_item_image);
            } else {
                rssView = vi.inflate(R.layout.rss_list_item, null);

                viewHolder.titleText = (TextView) rssView.findViewById(R.id.rss_list_item_title);
                viewHolder.dateText = (TextView) rssView.findViewById(R.id.rss_list_item_date);
                viewHolder.summaryText = (TextView) rssView.findViewById(R.id.rss_list_item_summary);
            }

            rssView.setTag(viewHolder);
        }

        rssItem = getItem(position);

        final ViewHolder holder = (ViewHolder) rssView.getTag();

        if (isVisual) {
            holder.titleText.setText(rssItem.getTitle());
            holder.dateText.setText(rssItem.getPublishedString());

            // Images load asynchronously into the row's ImageView, cached in memory and on disk,
            // with no placeholder while loading. An item without an image passes an empty address.
            ImageLoader loader = CommonUtilities.getImageLoader(context);
            loader.displayImage(rssItem.getImageUrl(), holder.itemImage, (new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build()));
        } else {
            holder.titleText.setText(rssItem.getTitle());
            holder.dateText.setText(rssItem.getPublishedString());
            holder.summaryText.setText(rssItem.getSummaryString());
        }

        return rssView;
    }

    /*
    To manage listview in a more effient fashion using hooks.
     */
    static class ViewHolder {
        /**
         * summaryText is set only for text rows and itemImage only for visual rows; in the other
         * kind of row that field stays null.
         */
        public TextView titleText;
        public TextView dateText;
        public TextView summaryText;
        public ImageView itemImage;
    }
}
