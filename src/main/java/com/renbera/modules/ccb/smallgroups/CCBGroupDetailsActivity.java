/*
 * Shows the details of one small group, which arrives as a Serializable Intent extra. onCreate
 * fills labelled text fields and shows the HTML description in a WebView. When the leader has an
 * email address, the leader field becomes clickable and onClick opens a plain-text send intent
 * addressed to that leader. The static helpers format the group's date and its start and end times
 * with date4j.
 */
package com.renbera.modules.ccb.smallgroups;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;

import hirondelle.date4j.DateTime;

import java.util.Locale;

public class CCBGroupDetailsActivity extends ModuleActivity implements View.OnClickListener {
    public static final String TAG = CCBGroupDetailsActivity.class.getName();
    /**
     * The key under which the launching Intent must carry the SmallGroup as a Serializable extra.
     */
    public static final String SMALL_GROUP_EXTRA = "SmallGroup";
    public static final String BUNDLE_GROUP_ID = "BundleId";

    private SmallGroup smallGroup = null;

    @Override
    public void onCreate(Bundle config) {
        super.onCreate(config);
        setContentView(R.layout.ccb_groupdetails_activity);
        // The module id comes from the launching Intent and is handed to the ModuleActivity base
        // class.
        setModId(getIntent().getStringExtra("com.renbera.modules.id"));
        smallGroup = (SmallGroup) getIntent().getSerializableExtra(SMALL_GROUP_EXTRA);
        // Without the extra the layout stays as inflated, with no values filled in and no click
        // listener.
        if (smallGroup != null) {
            ((TextView) findViewById(R.id.title)).setText((smallGroup.name == null) ? "" : smallGroup.name);
            ((TextView) findViewById(R.id.typelbl)).setText("type");
            ((TextView) findViewById(R.id.type)).setText((smallGroup.group_type_name == null) ? "" : smallGroup.group_type_name);
            ((TextView) findViewById(R.id.locationlbl)).setText("location");
            ((TextView) findViewById(R.id.location)).setText((smallGroup.area_name == null) ? "" : smallGroup.area_name);
            ((TextView) findViewById(R.id.daylbl)).setText("day");
            ((TextView) findViewById(R.id.day)).setText((smallGroup.meet_day_name == null) ? "" : smallGroup.meet_day_name);
            ((TextView) findViewById(R.id.timelbl)).setText("time");
            ((TextView) findViewById(R.id.time)).setText((smallGroup.meet_time_name == null) ? "" : smallGroup.meet_time_name);
            ((TextView) findViewById(R.id.leaderlbl)).setText("leader");
            ((TextView) findViewById(R.id.leader)).setText((smallGroup.owner_name == null) ? "" : smallGroup.owner_name);
            // The description is rendered as HTML with no base URL, and only when it is present.
            if (smallGroup.description != null) {
                ((WebView) findViewById(R.id.description)).loadDataWithBaseURL(null, smallGroup.description, "text/html", "utf-8", null);
            }
            // A transparent background lets the activity's background show through the WebView
            // instead of the WebView's own fill.
            findViewById(R.id.description).setBackgroundColor(Color.TRANSPARENT);

            // Without an email, the leader field loses all its compound drawables and gets no
            // click listener. With one, a tap on it reaches onClick.
            if (smallGroup.owner_email_primary == null) {
                ((TextView) findViewById(R.id.leader)).setCompoundDrawables(null, null, null, null);
            } else {
                findViewById(R.id.leader).setOnClickListener(this);
            }
        }
    }

    /**
     * Maps 1 to Sunday through 7 to Saturday and any other number to "Error". A null argument
     * throws a NullPointerException when it is unboxed for the switch.
     */
    public String getWeekDay(Integer i) {
        String s;
        switch ( i ) {
            case 1: s = "Sunday"; break;
            case 2: s = "Monday"; break;
            case 3: s = "Tuesday"; break;
            case 4: s = "Wednesday"; break;
            case 5: s = "Thursday"; break;
            case 6: s = "Friday"; break;
            case 7: s = "Saturday"; break;
            default: s = "Error";
        }
        return s;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Only the leader field is given this listener, and only when owner_email_primary is
        // non-null. A null group name gives the subject "Re: null".
        if (v.getId() == R.id.leader) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{smallGroup.owner_email_primary});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + smallGroup.name);
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // startActivity throws ActivityNotFoundException if no installed app handles the send
            // intent.
            startActivity(intent);

            getSupportLoaderManager().destroyLoader(0);
        }
    }

     /**
      * Returns "" when there is no date. Otherwise date4j parses the text, and the result shows
      * the abbreviated month, the day without a leading zero and the four-digit year, in US
      * locale.
      */
     public static String getDateStr(SmallGroup smallGroup) {
         String dateStr = "";
         if (smallGroup.date == null) {
             return dateStr;
         }

         DateTime date = new DateTime(smallGroup.date);
         dateStr = date.format("MMM D, YYYY", Locale.US);
         return dateStr;
     }

    /**
     * Builds "start - end" from whichever times are present. Start "19:30" with end "21:00" gives
     * "7:30 pm - 9:00 pm", start alone gives "7:30 pm", end alone gives "9:00 pm" with no dash,
     * and neither gives "".
     */
    public static String getTimeStr(SmallGroup smallGroup) {
        String timeStr = "";

        if (smallGroup.start_time != null) {
            DateTime start = new DateTime(smallGroup.start_time);
            // The AM/PM marker is formatted on its own so that only it is lowercased; h12 writes
            // the hour from 1 to 12 without a leading zero.
            timeStr = start.format("h12:mm", Locale.US) + start.format(" a", Locale.US).toLowerCase();
        }

        if (smallGroup.end_time != null) {
            DateTime finish = new DateTime(smallGroup.end_time);
            if (smallGroup.start_time != null) {
                timeStr += " - ";
            }
            timeStr += finish.format("h12:mm", Locale.US) + finish.format(" a", Locale.US).toLowerCase();
        }

        return timeStr;
    }
}
