/*
 * Renders each sub-module as a row with its title and an optional icon loaded through Universal
 * Image Loader. getView reuses recycled rows through a ViewHolder kept in the view's tag, so the
 * title and icon views are looked up only when a row is first inflated.
 */
package com.renbera.modules.groupfeature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.CommonUtilities;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GroupFeatureListArrayAdapter extends ArrayAdapter<MyModule> {
    private Context context;

    public GroupFeatureListArrayAdapter(Context context, int textViewResourceId, ArrayList<MyModule> items) {
        super(context, textViewResourceId, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A recycled view that carries no holder tag is handled like no view at all and replaced
        // by a fresh inflation.
        if (v == null || v.getTag() == null) {
            LayoutInflater vi = LayoutInflater.from(this.context);
            // With parent given and attachToRoot false, the row gets the list's layout params
            // while the list itself stays responsible for attaching it.
            v = vi.inflate(R.layout.group_feature_list_item, parent, false);

            holder = new ViewHolder();
            holder.moduleName = (TextView) v.findViewById(R.id.group_feature_item_title);
            holder.moduleIcon = (ImageView) v.findViewById(R.id.group_feature_item_icon);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        MyModule moduleItem = getItem(position);

        if (moduleItem != null) {
            if (moduleItem.getModuleTitle() != null) {
                holder.moduleName.setText(moduleItem.getModuleTitle());
            }

            if (moduleItem.getModuleTile() != null) {
                // The tile value is passed to the loader as the image URI. The image arrives later
                // and goes straight into this row's ImageView.
                ImageLoader imageLoader = CommonUtilities.getImageLoader(this.context);
                imageLoader.displayImage(moduleItem.getModuleTile(), holder.moduleIcon);
                holder.moduleIcon.setVisibility(View.VISIBLE);

            } else {
                // GONE rather than INVISIBLE, so a row without a tile reserves no space for one.
                holder.moduleIcon.setVisibility(View.GONE);
            }

        }

        return v;
    }

    private static class ViewHolder {
        private TextView moduleName;
        private ImageView moduleIcon;
    }

}
