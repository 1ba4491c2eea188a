/*
 * Backs a list of group-search query labels, one row per string, drawn with alternating grey
 * backgrounds and an icon chosen by row position. Rows are recycled through a ViewHolder kept in
 * each view's tag, so inflation and view lookups run only when no view is handed back.
 */
package com.renbera.modules.ccb.model.smallgroups;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.R;

import java.util.List;

public class CCBQueryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;

    private List<String> queries = null;

    private Boolean isEnabled = true;

    public CCBQueryAdapter(Context context) {
        super();

        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list reference without notifying observers, so a shown list refreshes only
     * after notifyDataSetChanged.
     */
    public void setData(List<String> queries) {
        this.queries = queries;
    }

    public List<String> getData() {
        return queries;
    }

    @Override
    public int getCount() {
        return (queries == null) ? 0 : queries.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the string at the position or null; a position outside the list still throws
        // from get.
        return (queries == null || queries.get(position) == null) ? null : queries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.ccb_querypicker_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.query_item_name);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            // The root of the inflated row is the view that receives the stripe colour.
            holder.background = convertView.findViewById(R.id.query_item_name).getRootView();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Even positions get the lighter grey and odd positions the darker one, so neighbouring
        // rows differ.
        holder.background.setBackgroundColor((position % 2 == 0) ? Color.parseColor("#F5F5F5") : Color.parseColor("#E6E6E6"));

        holder.textView.setText(queries.get(position));
        // Positions 0 to 3 line up with the location, day, time and type queries and get their
        // icons; any later position keeps res at -1 and hides the icon.
        int res = -1;
        switch (position) {
            case 0: res = R.drawable.ccb_querylocation_icon;
                break;
            case 1: res = R.drawable.ccb_queryday_icon;
                break;
            case 2: res = R.drawable.ccb_querytime_icon;
                break;
            case 3: res = R.drawable.ccb_querytype_icon;
                break;
        }
        if (res == -1)
        {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setImageResource(res);
        }

        return convertView;
    }

    static class ViewHolder
    {
        private TextView textView;
        private ImageView imageView;
        private View background;
    }
}
