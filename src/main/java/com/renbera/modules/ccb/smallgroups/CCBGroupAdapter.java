/*
 * Adapts a list of SmallGroup objects into list rows for an Android list view. Each row shows the
 * group name on a background that alternates between even and odd rows, plus up to four
 * icon-and-text detail slots. getView reuses recycled rows through a ViewHolder. It fills the
 * slots from two lists built in the same order by textValuesArrayForGroup and
 * imageNamesArrayForGroup, so the icon in each slot matches its text.
 * setImageViewImageFromDrawable then turns each icon name into a drawable resource. setData only
 * swaps the list reference, so the caller has to call notifyDataSetChanged for the view to
 * refresh.
 */
package com.renbera.modules.ccb.smallgroups;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;

import java.util.ArrayList;
import java.util.List;

public class CCBGroupAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Stays null until setData is called; getCount reports zero rows until then.
     */
    private List<SmallGroup> smallGroups = null;
    private Boolean isEnabled = true;

    public CCBGroupAdapter(Context c) {
        context = c;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps a reference rather than a copy, so later changes to the caller's list show up the next
     * time rows are drawn.
     */
    public void setData (List<SmallGroup> smallGroupList) {
        smallGroups = smallGroupList;
    }

    @Override
    public int getCount() {
        return (smallGroups == null)? 0 : smallGroups.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws from List.get just as a direct call would. A null list
        // or a null element gives null.
        return (smallGroups != null && smallGroups.get(position) != null)? smallGroups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once the data changes.
        return position;
    }

    /**
     * Holds the row's child views so that a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        private ImageView imageValue1;
        private ImageView imageValue2;
        private ImageView imageValue3;
        private ImageView imageValue4;
        private TextView textValue1;
        private TextView textValue2;
        private TextView textValue3;
        private TextView textValue4;
        private TextView titleText;
        private View background;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if(convertView == null) {
            // Passing false for attachToRoot lets the parent supply layout parameters without the
            // row being added to the parent here.
            convertView = inflater.inflate(R.layout.ccb_smallgroup_item, parent, false);
            holder = new ViewHolder();

            holder.titleText = (TextView)convertView.findViewById(R.id.small_group_title);
            holder.textValue1 = (TextView)convertView.findViewById(R.id.small_group_label1);
            holder.textValue2 = (TextView)convertView.findViewById(R.id.small_group_label2);
            holder.textValue3 = (TextView)convertView.findViewById(R.id.small_group_label3);
            holder.textValue4 = (TextView)convertView.findViewById(R.id.small_group_label4);
            holder.imageValue1 = (ImageView)convertView.findViewById(R.id.small_group_image1);
            holder.imageValue2 = (ImageView)convertView.findViewById(R.id.small_group_image2);
            holder.imageValue3 = (ImageView)convertView.findViewById(R.id.small_group_image3);
            holder.imageValue4 = (ImageView)convertView.findViewById(R.id.small_group_image4);
            // The freshly inflated row is not attached to anything yet, so the root of the title's
            // hierarchy is the row itself. Its background is the one recoloured per position.
            holder.background = convertView.findViewById(R.id.small_group_title).getRootView();

            convertView.setTag(holder);
        }else {
            // Depends on every recycled view having come from this adapter with its holder set as
            // the tag.
            holder = (ViewHolder)convertView.getTag();
        }

        // Unlike getItem, this reads the element without a null check, so each element in the list
        // must be non-null.
        SmallGroup smallGroup = smallGroups.get(position);
        holder.titleText.setText(smallGroup.name);

        // Both branches set a colour, because a recycled row would otherwise keep the colour from
        // its previous position: even rows get #F5F5F5 and odd rows get #E6E6E6.
        if(position % 2 == 0) {
            holder.background.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }else {
            holder.background.setBackgroundColor(Color.parseColor("#E6E6E6"));
        }

        // For a group with day "Tuesday", no area, time "7 PM", type "Bible Study" and no
        // grouping, the texts are [Tuesday, 7 PM, Bible Study]. The icons are day, time and type,
        // so slot 4 is cleared and its icon hidden.
        ArrayList<String> textArray = textValuesArrayForGroup(smallGroup);
        ArrayList<String> imageArray = imageNamesArrayForGroup(smallGroup);

        // Each of the four slots is either filled or cleared on every call, so a recycled row
        // never shows values left over from another group.
        for (int i=0; i<4; i++) {
            switch (i) {
            case 0:
                if (i < textArray.size()) {
                    holder.textValue1.setText(textArray.get(i));
                }
                else {
                    holder.textValue1.setText(null);
                }

                if (i < imageArray.size()) {
                    holder.imageValue1.setVisibility(View.VISIBLE);
                    setImageViewImageFromDrawable(holder.imageValue1, imageArray.get(i));
                } else {
                    // INVISIBLE hides the icon but keeps its space, so the text columns stay lined
                    // up across rows.
                    holder.imageValue1.setVisibility(View.INVISIBLE);
                }

            break;
            case 1:
                if (i < textArray.size()) {
                    holder.textValue2.setText(textArray.get(i));
                }
                else {
                    holder.textValue2.setText(null);
                }

                if (i < imageArray.size()) {
                    holder.imageValue2.setVisibility(View.VISIBLE);
                    setImageViewImageFromDrawable(holder.imageValue2, imageArray.get(i));
                } else {
                    holder.imageValue2.setVisibility(View.INVISIBLE);
                }

            break;
            case 2:
                if (i < textArray.size()) {
                    holder.textValue3.setText(textArray.get(i));
                }
                else {
                    holder.textValue3.setText(null);
                }

                if (i < imageArray.size()) {
                    holder.imageValue3.setVisibility(View.VISIBLE);
                    setImageViewImageFromDrawable(holder.imageValue3, imageArray.get(i));
                } else {
                    holder.imageValue3.setVisibility(View.INVISIBLE);
                }

            break;
            case 3:
                if (i < textArray.size()) {
                    holder.textValue4.setText(textArray.get(i));
                }
                else {
                    holder.textValue4.setText(null);
                }

                if (i < imageArray.size()) {
                    holder.imageValue4.setVisibility(View.VISIBLE);
                    setImageViewImageFromDrawable(holder.imageValue4, imageArray.get(i));
                } else {
                    holder.imageValue4.setVisibility(View.INVISIBLE);
                }

            break;
            // Never reached, since the loop index only runs from 0 to 3.
            default:
            }

        }

        return convertView;
    }

    /**
     * Collects the non-null day, area and time names in that order, then a combined type line. A
     * missing field is skipped rather than left as a gap, so the values after it move into earlier
     * slots.
     */
    private ArrayList<String> textValuesArrayForGroup(SmallGroup theGroup) {
        ArrayList<String> textValuesArray = new ArrayList<String>();

        if (theGroup != null) {

        if (theGroup.meet_day_name != null) {
            textValuesArray.add(theGroup.meet_day_name);
        }

        if (theGroup.area_name != null) {
            textValuesArray.add(theGroup.area_name);
        }

        if (theGroup.meet_time_name != null) {
            textValuesArray.add(theGroup.meet_time_name);
        }

        // With both names present the type line reads "group_type_name - grouping_name". With only
        // one present, that one is used, and the order of the two checks below doesn't matter
        // because only one of them can match.
        if ( (theGroup.group_type_name != null) || (theGroup.grouping_name != null) ) {
            String type = null;
            if ( (theGroup.group_type_name != null) && (theGroup.grouping_name != null) ) {
                type = theGroup.group_type_name + " - " + theGroup.grouping_name;
            }
            else {
                if (theGroup.group_type_name != null) {
                    type = theGroup.group_type_name;
                }
                if (theGroup.grouping_name != null) {
                    type = theGroup.grouping_name;
                }
            }

            if (type != null) {
                textValuesArray.add(type);
            }
        }

        }

        return textValuesArray;
    }

    /**
     * Each condition mirrors textValuesArrayForGroup one for one, which keeps the two lists the
     * same length and order; change both methods together.
     */
    private ArrayList<String> imageNamesArrayForGroup(SmallGroup theGroup) {
        ArrayList<String> imageNamesArray = new ArrayList<String>();

        if (theGroup != null) {

        if (theGroup.meet_day_name != null){
            imageNamesArray.add("ccb_queryday_icon.png");
        }

        if (theGroup.area_name != null) {
            imageNamesArray.add("ccb_querylocation_icon.png");
        }

        if (theGroup.meet_time_name != null) {
            imageNamesArray.add("ccb_querytime_icon.png");
        }

        if ( (theGroup.group_type_name != null) || (theGroup.grouping_name != null) ){
            imageNamesArray.add("ccb_querytype_icon.png");
        }

        }

        return imageNamesArray;
    }

    /**
     * The names act only as keys chosen among four drawable resources, never as file paths. A null
     * or unknown name leaves the view's current drawable in place.
     */
    private void setImageViewImageFromDrawable(ImageView toImageView, String uriString) {
        if ( (toImageView != null) && (uriString != null) ) {
            if (uriString.equals("ccb_queryday_icon.png")) {
                toImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ccb_queryday_icon));
            }
            else if (uriString.equals("ccb_querylocation_icon.png")) {
                toImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ccb_querylocation_icon));
            }
            else if (uriString.equals("ccb_querytime_icon.png")) {
                toImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ccb_querytime_icon));
            }
            else if (uriString.equals("ccb_querytype_icon.png")) {
                toImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ccb_querytype_icon));
            }

        }
    }
}
