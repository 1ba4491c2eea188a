package com.renbera.modules.urllist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.Url;
import com.renbera.helpers.JsonUrlParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlListArrayAdapter extends ArrayAdapter<Url> {

	private Context context;
	
	/**
	 * Calls the super class constructor, and sets the internal
	 * reference to context.
	 * @param context Context this list should be created in
	 * @param textViewResourceId Resource id of the layout
	 * @param items ArrayList of items in this list
	 */
	public UrlListArrayAdapter(Context context, int textViewResourceId, ArrayList<Url> items) {
		super(context, textViewResourceId, items);
		this.context = context;
	}

	/**
	 * Overrides android.widget.ArrayAdapter, and passes column data to
	 * the views defined in the xml layout file
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused when the list recycles them, so every field below is set again on each
		// call.
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.url_list_item, parent, false);
		}
		Url url = getItem(position);
		String urlTitleString = null;
		URL urlImageURL = null;
		// The title is tried as JSON first; if it does not parse, the raw string is shown as the
		// title instead.
		if (!url.getUrlTitle().isEmpty()) {
			try {
				JSONObject urlJSON = new JSONObject(url.getUrlTitle());
				if ( urlJSON.has("title")) {
					urlTitleString = urlJSON.getString("title");
				}
				if (urlJSON.has("image")) {
					try {				
						// A malformed image URL is only logged, so the row still shows its title
						// with no image.
						urlImageURL = new URL(urlJSON.getString("image"));
					}
					catch (MalformedURLException ex) {
						CommonUtilities.logException(context, ex);
					}
				}
			}
			catch (JSONException ex) {
				urlTitleString = url.getUrlTitle();
			}
		}
		// The link is stored as the title view's tag so the click handler can read it back from
		// the row.
		String uriString = JsonUrlParser.uriFromJsonString(url.getUrlLink());
		TextView urlTitleView = (TextView) view.findViewById(R.id.url_list_item_URL_title);
		urlTitleView.setText(urlTitleString);
		urlTitleView.setTag(uriString);
		ImageView imageView = (ImageView) view.findViewById(R.id.url_list_item_image);
		// This visibility is overwritten further down; the later GONE call is what decides the
		// final state.
		imageView.setVisibility(urlImageURL!=null ? View.VISIBLE : View.INVISIBLE);
		if ( urlImageURL != null ) {
			ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
			imageLoader.displayImage(urlImageURL.toString(), imageView);
		}
		// Hide the image view entirely when there is no image
		imageView.setVisibility((urlImageURL==null) ? View.GONE : View.VISIBLE);

		return view;
	}

}
