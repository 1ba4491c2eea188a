/*
 * Holds video-feed display settings read from a JSON object: a list of external URI strings under
 * "external_uris" and a hide-dates flag under "hide_dates". populateFromJson runs both readers in
 * turn, and each one prints JSON errors instead of throwing them.
 */
package com.renbera.modules.videofeed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedConfig implements Serializable {
    private ArrayList<String> externalURIArray;
    private boolean hideDates = false;

    public ArrayList<String> getExternalURIArray() {
        return externalURIArray;
    }

    public void setExternalURIArray(ArrayList<String> externalURIArray) {
        this.externalURIArray = externalURIArray;
    }

    public boolean isHideDates() {
        return hideDates;
    }

    public void setHideDates(boolean hideDates) {
        this.hideDates = hideDates;
    }

   public void setExternalURIArrayWithJson(JSONObject json) {
        // When the key is absent, the list keeps its previous value, which is null if it was never
        // set.
        if(json.has("external_uris")) {
            try {
                ArrayList<String> receivedUriArray = new ArrayList<String>();
                JSONArray externalUris = json.getJSONArray("external_uris");
                for(int i = 0; i < externalUris.length(); i++) {
                    receivedUriArray.add(externalUris.getString(i));
                }
                // The new list is assigned only after every entry is read. A JSONException part
                // way through therefore keeps the old list rather than a partial one.
                this.setExternalURIArray(receivedUriArray);
            } catch (JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    public void setHideDatesWithJson(JSONObject json) {
        if(json.has("hide_dates")) {
            try {
                Boolean hideDates = true;
                // Only the integer 1 turns the flag on; 0, 2 or -1 all give false. On a
                // JSONException the flag keeps its previous value.
                if(json.getInt("hide_dates") != 1) {
                    hideDates = false;
                }
                this.setHideDates(hideDates);
            } catch(JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        } else {
            // Unlike the URI list, a missing key resets the flag to false.
            this.setHideDates(false);
        }
    }

    public void populateFromJson(JSONObject json) {
        this.setExternalURIArrayWithJson(json);
        this.setHideDatesWithJson(json);
    }
}
