/*
 * Shows the listing held by ApplicationHandler as one ListView: a picture row first, then name,
 * phone, email, address and description rows, each present only when its field is non-null and
 * non-empty. onCreate reads the listing once into listingData. The inner adapter then reads that
 * field on every call instead of its own backing list, so the list stays empty and getCount alone
 * decides how many rows exist. getItemViewType maps a position to a row kind, and
 * contactDataTypeForPosition picks which contact field an action row holds. getView inflates and
 * fills each row and wires taps to dial, send mail, open a map or go back to the search screen.
 */
package com.renbera.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.model.ListingOnly;
import com.renbera.modules.appsearch.AppSearchActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ListingOnlyActivity extends Activity {

	/**
	 * Row kinds returned by getItemViewType. getViewTypeCount reports VIEW_TYPE_COUNT, so every
	 * kind must stay in the range 0 to 3 for the ListView's view recycling.
	 */
	private static final int VIEW_TYPE_PICTURE = 0;
	private static final int VIEW_TYPE_NAME_ROW = 1;
	private static final int VIEW_TYPE_ACTION_ROW = 2;
	private static final int VIEW_TYPE_DESCRIPTION_ROW = 3;
	private static final int VIEW_TYPE_COUNT = 4;
	/**
	 * Which contact field an action row shows, as chosen by contactDataTypeForPosition. These
	 * values are a separate range from the row kinds above and are never returned as a view type.
	 */
	private static final int ROW_TYPE_PHONE = 0;
	private static final int ROW_TYPE_EMAIL = 1;
	private static final int ROW_TYPE_ADDRESS = 2;

	/**
	 * Must be non-null once the list asks for rows: getCount and most of getView call its getters
	 * directly, and only the picture row checks it for null first.
	 */
	private ListingOnly listingData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listing_only_activity);
		super.onCreate(savedInstanceState);
		
		// The listing comes from application-wide state, so it has to be set there before this
		// activity is created.
		listingData = ((ApplicationHandler)getApplicationContext()).getCurrentListing();
		// The empty list is never read by the overrides below. Row count and contents come from
		// listingData through getCount and getView.
		ListingAdapter listingAdapter = new ListingAdapter(this, R.id.listing_table, new ArrayList<Object>(), this);

		final ListView lv = (ListView)findViewById(R.id.listing_table);
		lv.setAdapter(listingAdapter);
		lv.setClickable(true);
	}


	static private class ImageViewHolder {
		public ImageView background;
		public ImageView logo;
		public ImageView backButton;
	}

	static private class NameViewHolder {
		public TextView name;
	}

	static private class ContactViewHolder {
		public TextView contact;
	}
	
	static private class DescriptionViewHolder {
		public TextView description;
	}
	
	private class ListingAdapter extends ArrayAdapter<Object> {

		private LayoutInflater inflater;
		private Context context;

		ListingAdapter(Context context, int textViewResourceId,
				ArrayList<Object> objects, Activity parentActivity) {
			super(context, textViewResourceId, objects);
			
			this.context = context;
			// getSystemService resolves to the enclosing activity's method, because ArrayAdapter
			// has none of its own.
			this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// Starts at 1 for the picture row, which is always present, and each non-empty field
			// adds one row. Example: a listing with only a name and a phone gives 3 rows.
			int count = 1;
			if ((listingData.getName() != null) && (!listingData.getName().equalsIgnoreCase(""))) {
				++count;
			}
			if ((listingData.getPhone() != null) && (!listingData.getPhone().equalsIgnoreCase(""))) {
				++count;
			}
			if ((listingData.getEmail() != null) && (!listingData.getEmail().equalsIgnoreCase(""))) {
				++count;
			}
			if ((listingData.getDisplayAddress() != null) && (!listingData.getDisplayAddress().equalsIgnoreCase(""))) {
				++count;
			}
			if ((listingData.getDescription() != null) && (!listingData.getDescription().equalsIgnoreCase(""))) {
				++count;
			}
			return count;
		}
		
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
		
		/**
		 * Like getCount, a row is present only when its field is non-null and non-empty.
		 */
		private boolean shown(String field) {
			return (field != null) && (!field.equalsIgnoreCase(""));
		}

		@Override
		public int getItemViewType(int position) {
			// Without a name row, the rows after position 1 sit one place higher than the cases
			// below, which count from a listing with a name.
			if ((position > 1) && !shown(listingData.getName()))
				++position;
			// Example: no name, a phone only, and a description gives 3 rows. Position 2 is bumped
			// to 3, and with a phone but no email or address, case 3 falls through to the
			// description row.
			switch (position) {
			case 0:
				return VIEW_TYPE_PICTURE;
			// Position 1 is the first row after the picture. It is the name if present, else the
			// first contact row, else the description.
			case 1:
				if (shown(listingData.getName()))
					return VIEW_TYPE_NAME_ROW;
				if (shown(listingData.getPhone()) || shown(listingData.getEmail()) || shown(listingData.getDisplayAddress()))
					return VIEW_TYPE_ACTION_ROW;
				return VIEW_TYPE_DESCRIPTION_ROW;
			case 2:
				if (shown(listingData.getPhone()) || shown(listingData.getEmail()) || shown(listingData.getDisplayAddress()))
					return VIEW_TYPE_ACTION_ROW;
				return VIEW_TYPE_DESCRIPTION_ROW;
			// Position 3 is an action row if there are at least two contact fields to show,
			// position 4 only if there are all three.
			case 3:
				if (shown(listingData.getPhone())) {
					if (shown(listingData.getEmail()) || shown(listingData.getDisplayAddress()))
						return VIEW_TYPE_ACTION_ROW;
				} else if (shown(listingData.getEmail()) && shown(listingData.getDisplayAddress()))
					return VIEW_TYPE_ACTION_ROW;
				return VIEW_TYPE_DESCRIPTION_ROW;
			case 4:
				if (shown(listingData.getPhone()) && shown(listingData.getEmail()) && shown(listingData.getDisplayAddress()))
					return VIEW_TYPE_ACTION_ROW;
				return VIEW_TYPE_DESCRIPTION_ROW;
			// Reached with a name, all three contact rows and a description, or without a name
			// when position 4 is bumped to 5.
			case 5:
				return VIEW_TYPE_DESCRIPTION_ROW;
			// Positions past the last possible row fall back to the picture kind.
			default:
				return VIEW_TYPE_PICTURE;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row kind decides which layout and holder are used. Each branch reuses
			// convertView only when it is non-null and carries a tag; otherwise it inflates a
			// fresh row.
			int viewType = getItemViewType(position);

			switch (viewType) {
            case VIEW_TYPE_PICTURE: {
                ImageViewHolder pictureHolder;
                if ((convertView == null) || (convertView.getTag() == null)) {
                    convertView = inflater.inflate(R.layout.listing_page_picture_row, parent, false);

                    pictureHolder = new ImageViewHolder();
                    pictureHolder.background = (ImageView)convertView.findViewById(R.id.listing_background_photo);
                    pictureHolder.logo = (ImageView)convertView.findViewById(R.id.listing_page_logo);
                    pictureHolder.backButton = (ImageView)convertView.findViewById(R.id.listing_back_button);
                } else {
                    pictureHolder = ((ImageViewHolder)convertView.getTag());
                }

                final ImageViewHolder holder = pictureHolder;
                // Images load asynchronously through the shared loader, cached in memory and on
                // disk, with nothing shown while loading.
                if ((listingData != null) && (listingData.getBackground() != null) && (!listingData.getBackground().equalsIgnoreCase(""))) {
                    ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                    imageLoader.displayImage(listingData.getBackground(), pictureHolder.background, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build(), new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The scale type switches to center-crop only once the bitmap has
                            // arrived, so the loaded background fills the view.
                            holder.background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                }

                if ((listingData != null) && (listingData.getLogo() != null) && (!listingData.getLogo().equalsIgnoreCase(""))) {
                    ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                    imageLoader.displayImage(listingData.getLogo(), pictureHolder.logo, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());
                }

                // Starts the search screen in a new task with the existing task cleared, so this
                // activity does not remain on the back stack.
                pictureHolder.backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, AppSearchActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });

                break;
            }
			case VIEW_TYPE_NAME_ROW: {
                NameViewHolder nameHolder;
                if ((convertView == null) || (convertView.getTag() == null)) {
                    convertView = inflater.inflate(R.layout.listing_page_name_row, parent, false);

                    nameHolder = new NameViewHolder();
                    nameHolder.name = (TextView)convertView.findViewById(R.id.listing_page_name);
                } else {
                    nameHolder = ((NameViewHolder)convertView.getTag());
                }

                nameHolder.name.setText(listingData.getName());

                break;
            }
			case VIEW_TYPE_ACTION_ROW: {

                ContactViewHolder contactHolder;
                // Uses the same position as getItemViewType, so the chosen field matches the
                // contact row that getCount counted for this slot.
                int dataType = contactDataTypeForPosition(position);
                if ((convertView == null) || (convertView.getTag() == null)) {
                    convertView = inflater.inflate(R.layout.listing_page_action_row, parent, false);

                    contactHolder = new ContactViewHolder();
                    contactHolder.contact = (TextView)convertView.findViewById(R.id.listing_action_item);
                } else {
                    contactHolder = ((ContactViewHolder)convertView.getTag());
                }

                switch (dataType) {
                    case ROW_TYPE_PHONE:
                        contactHolder.contact.setText(listingData.getPhone());
                        contactHolder.contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The number is read from listingData at tap time. ACTION_DIAL
                                // opens the dialer with it filled in rather than placing the call.
                                Intent phoneDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + listingData.getPhone()));
                                startActivity(phoneDial);
                            }
                        });

                        break;
                    case ROW_TYPE_EMAIL:
                        contactHolder.contact.setText(listingData.getEmail());
                        contactHolder.contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The address goes through MailTo to extract the recipient.
                                // EXTRA_EMAIL is set only when parsing yields a recipient, so the
                                // send intent still starts without one.
                                MailTo mailto = MailTo.parse("mailto:" + listingData.getEmail());

                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                if (mailto.getTo() != null)
                                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});

                                startActivity(intent);
                            }
                        });

                        break;
                    case ROW_TYPE_ADDRESS:
                        contactHolder.contact.setText(listingData.getDisplayAddress());
                        contactHolder.contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent googleMaps = new Intent(Intent.ACTION_VIEW);
                                // The row's text comes from getDisplayAddress, but the map query
                                // is built from getFormattedAddress.
                                googleMaps.setData(Uri.parse("http://maps.google.com/maps?q=" + listingData.getFormattedAddress()));
                                startActivity(googleMaps);
                            }
                        });

                        break;
                }

                break;
            }
			case VIEW_TYPE_DESCRIPTION_ROW: {
                DescriptionViewHolder descriptionHolder;
                if ((convertView == null) || (convertView.getTag() == null)) {
                    convertView = inflater.inflate(R.layout.listing_page_description_row, parent, false);

                    descriptionHolder = new DescriptionViewHolder();
                    descriptionHolder.description = (TextView)convertView.findViewById(R.id.listing_page_description);
                } else {
                    descriptionHolder = ((DescriptionViewHolder)convertView.getTag());
                }

                // Only reached when getItemViewType chose the description kind, which is also its
                // fallback when no name or contact row fits the position.
                descriptionHolder.description.setText(listingData.getDescription());

                break;
            }
				
			}

			return convertView;
		}

		private int contactDataTypeForPosition(int position) {
			
			// Maps an action-row position to which contact field it shows. Subtracting 1 skips the
			// picture row and one more skips the name row when the name is shown. With a name
			// present, position 2 gives offset 0, the first non-empty of phone, email, address.
			switch (position-1-(shown(listingData.getName()) ? 1 : 0)) {
			// If the phone is empty, offset 0 falls to email, and if that is empty too, to
			// address. Example: no name, email and address only; position 1 gives offset 0 and
			// shows email.
			case 0:
				if ((listingData.getPhone() != null) && (!listingData.getPhone().equalsIgnoreCase("")))
					return ROW_TYPE_PHONE;
				if ((listingData.getEmail() != null) && (!listingData.getEmail().equalsIgnoreCase("")))
					return ROW_TYPE_EMAIL;
				return ROW_TYPE_ADDRESS;
			// At offset 1, email is chosen only when a phone is also shown. Otherwise offset 1 is
			// the address.
			case 1:
				if (shown(listingData.getPhone())) {
					if ((listingData.getEmail() != null) && (!listingData.getEmail().equalsIgnoreCase("")))
						return ROW_TYPE_EMAIL;
				}
				return ROW_TYPE_ADDRESS;
			// Offset 2 exists only when all three contact fields are shown, and address is always
			// last.
			case 2:
				return ROW_TYPE_ADDRESS;
			}
			
			// getView calls this only for action rows, whose offsets run 0 to 2 both with and
			// without a name, so this fallback is not reached from there.
			return ROW_TYPE_PHONE;
		}

	}

}
