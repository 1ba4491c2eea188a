/*
 * Edits the device user's profile in a scrolling form and sends it to the server as a create,
 * update or delete request, with a separate passcode reset. onResume loads the profile object from
 * the application. ProfileAdapter builds one row per position, and each text field writes into
 * that same object when it loses focus. Picked or captured photos are kept as scaled bitmaps until
 * a request uploads them. The save button hides the keyboard, which ends editing and commits the
 * focused field, and then starts ProfileUpdater; its onPostExecute stores the profile back in the
 * application and re-enables the button. Activity fields shared by all of these track whether a
 * profile exists, whether edits are unsaved and whether a request is running.
 */
package com.renbera.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.chat.ChatManager;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends A3BannerNotificationActivity
{
	/**
	 * Row positions in the list, 0 to 13. getCount decides how many of them are shown, so the last
	 * rows appear only for a profile that already has a server id.
	 */
	private static final int PICTURE_ROW = 0;
	private static final int NAME_HEADER = 1;
	/**
	 * Photo-type values for currentPhotoType and handlePictureOptions. They are a separate set
	 * from the row positions even though the numbers overlap: COVER_PHOTO equals NAME_HEADER and
	 * PROFILE_PHOTO equals FIRST_NAME_ROW.
	 */
	private static final int PROFILE_PHOTO = 2;
	private static final int COVER_PHOTO = 1;
	private static final int FIRST_NAME_ROW = 2;
	private static final int LAST_NAME_ROW = 3;
	private static final int CONTACT_HEADER = 4;
	private static final int EMAIL_ROW = 5;
	private static final int PHONE_ROW = 6;
	private static final int LOCATION_HEADER = 7;
	private static final int ADDRESS_ROW = 8;
	private static final int ZIP_ROW = 9;
	private static final int SETTINGS_HEADER = 10;
	private static final int TAGS_BUTTON_ROW = 11;
	private static final int RESET_PASSCODE_ROW = 12;
	private static final int DELETE_BUTTON_ROW = 13;
	/**
	 * Full row count, used only when the profile has a passcode. Without a passcode the count is
	 * one less, and before a profile exists the list stops at SETTINGS_HEADER, giving 10 rows.
	 */
	private static final int ROW_COUNT = 14;
	/**
	 * View types returned by getItemViewType. VIEW_TYPE_COUNT must stay one above the highest type
	 * so ListView keeps a separate recycle pool for each layout.
	 */
	private static final int VIEW_TYPE_PICTURE = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	private static final int VIEW_TYPE_DATA_ENTRY = 2;
	private static final int VIEW_TYPE_BUTTON = 3;
	private static final int VIEW_TYPE_INLINE_BUTTON = 4;
	private static final int VIEW_TYPE_COUNT = 5;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts only on these two and
	 * ignores any other code.
	 */
	private static final int GALLERY_REQUEST = 1887;
	private static final int CAMERA_REQUEST = 1888;
	/**
	 * Request kinds for ProfileUpdater. Each one picks the URL suffix, and CREATE_PROFILE also
	 * decides how onPostExecute treats a successful reply.
	 */
	private static final int CREATE_PROFILE = 0;
	private static final int UPDATE_PROFILE = 1;
	private static final int RESEND_TEXT = 2;
	private static final int DELETE_PROFILE = 3;
	/**
	 * Which photo the pending gallery or camera result belongs to. It is set just before the
	 * picker or camera is started and read when the result comes back.
	 */
	private int currentPhotoType;
	/**
	 * True once the profile has a server id. It switches the save button between create and update
	 * and lengthens the list to include the settings rows.
	 */
	private boolean hasProfile;
	/**
	 * Bitmaps chosen on this screen and not yet uploaded. ProfileUpdater attaches a photo only
	 * while its bitmap is non-null, so photos already stored on the server are not sent again.
	 */
	private Bitmap selectedProfilePhoto;
	private Bitmap selectedCoverPhoto;
	/**
	 * Whether a photo exists, either chosen locally or stored on the server. It decides whether
	 * the photo menu offers "Remove Picture".
	 */
	private boolean hasProfilePhoto;
	private boolean hasCoverPhoto;
	/**
	 * File URI the camera writes its picture to. handlePictureOptions creates a fresh temp file
	 * for it on every menu choice.
	 */
	private Uri photoUri;
	private Button saveButton;
	/**
	 * Progress dialog shared by all requests; whichever task finishes dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * The single profile object that the form reads from and writes into, and that every request
	 * serializes.
	 */
	private EndUser retrievedProfile;
	private ProfileAdapter profileAdapter;
	/**
	 * Set from the text_sent field of a server reply; it triggers the verification notice.
	 */
	private boolean textSent = false;
	/**
	 * Unsaved-edit flag. Field edits and photo changes set it, a request that did not fail clears
	 * it, and onBackPressed checks it.
	 */
	private boolean dataChanged;
	/**
	 * True while a save or delete is running. resetPasscode and deleteProfile do nothing while it
	 * is set.
	 */
	private boolean processing;
	/**
	 * Id from the last server reply that carried an "id". A create counts as successful only when
	 * this is non-empty.
	 */
	private String generatedEndUserId = "";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.setContentView(R.layout.profile_activity);
		super.onCreate(savedInstanceState);
		// The navigation button is hidden and menuHidden, a field inherited from the base
		// activity, is set to match.
		ImageButton menu = (ImageButton) findViewById(R.id.navigation_button);
		menu.setVisibility(View.GONE);
		this.menuHidden = true;
		TextView topLabel = (TextView) findViewById(R.id.feature_title);
		topLabel.setText(R.string.profile_page_title);
		// The adapter starts with an empty item list because rows come from getCount and position
		// numbers, not from items.
		profileAdapter = new ProfileAdapter(this, R.id.profile_table, new ArrayList<Object>(), this);
		ListView profileList = (ListView) findViewById(R.id.profile_table);
		// Lets the EditText fields inside rows take focus.
		profileList.setItemsCanFocus(true);
		profileList.setAdapter(profileAdapter);
		profileList.setDivider(null);
		// Any touch on the list hides the keyboard and clears focus, which commits the field being
		// edited through its focus listener. Returning false lets the list still scroll and handle
		// clicks.
		profileList.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				hideKeyboard();
				return false;
			}
		});
		saveButton = (Button) findViewById(R.id.profile_save_button);
		// The button stays disabled while a request runs (ProfileUpdater.onPostExecute turns it
		// back on), so a second tap cannot send a second request.
		saveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveButton.setEnabled(false);
				processing = true;
				hideKeyboard();
				// The focus listener of the field being edited has already run inside
				// hideKeyboard, so retrievedProfile holds the latest text when the request is
				// built.
				if (hasProfile)
					updateProfile();
				else
					createProfile();
			}
		});
		setButtonLabel();
	}
	
	

	/**
	 * The profile is reloaded from the application on each resume, so edits made elsewhere show
	 * here. hasProfile is only ever set to true here, never back to false. dataChanged is kept: a
	 * photo picked or taken is delivered just before this resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		ApplicationHandler appState = (ApplicationHandler) getApplication();
		retrievedProfile = appState.getProfile();
		// An id that is null or empty means no profile has been created on the server.
		if (retrievedProfile.getEndUserId() != null && !retrievedProfile.getEndUserId().equalsIgnoreCase(""))
			hasProfile = true;
		// Photos the profile holds (also those stored on the server) can be removed.
		hasProfilePhoto = selectedProfilePhoto != null || retrievedProfile.isHasProfilePhoto();
		hasCoverPhoto = selectedCoverPhoto != null || retrievedProfile.isHasCoverPhoto();
		textSent = false;
		processing = false;
		setButtonLabel();
	}

	@Override
	public void onBackPressed()
	{
		hideKeyboard();
		// The prompt appears only for an existing profile. Unsaved input on a new profile is
		// discarded without asking.
		if (dataChanged && hasProfile)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setMessage("You have unsaved changes to your profile. Would you like to apply the changes?");
	        builder.setCancelable(true);
	        builder.setPositiveButton("Yes",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        // updateProfile only starts the request in the background; the back
	                        // navigation follows at once, without waiting for the result.
	                        updateProfile();   
	                        ProfileActivity.super.onBackPressed();
	                    }
	                }); 
	        builder.setNegativeButton("No",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	ProfileActivity.super.onBackPressed();
	                    }
	                });
	        AlertDialog alert = builder.create();
	        alert.show();
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Handles a choice from the photo menu: 0 is gallery, 1 is camera, and after those come either
	 * "Remove Picture" and "Cancel" or just "Cancel". With the three-option menu, index 2 is
	 * "Cancel". The has-photo check below then skips the removal, so that choice is a plain
	 * dismiss.
	 */
	private void handlePictureOptions(DialogInterface dialog, int which, int photoType)
	{
		try
		{
			// A new temp JPEG is created in the external cache dir for every choice, even gallery
			// or cancel. If creation fails, the error is logged and photoUri keeps its previous
			// value.
			File f = File.createTempFile("temp", ".jpg", getExternalCacheDir());
			photoUri = Uri.fromFile(f);
		}
		catch (Exception e)
		{
			CommonUtilities.logException(this, e);
		}
		hideKeyboard();
		switch (which)
		{
		case 0:
			Intent photoSelectionIntent = new Intent(
					Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			currentPhotoType = photoType;
			startActivityForResult(photoSelectionIntent, GALLERY_REQUEST);
			break;
		case 1:
			// The camera writes its full image to photoUri through EXTRA_OUTPUT, so
			// onActivityResult reads that file rather than the returned intent.
			Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			currentPhotoType = photoType;
			photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(photoIntent, CAMERA_REQUEST);
			break;
		case 2:
			if ((photoType == COVER_PHOTO && hasCoverPhoto) || (photoType == PROFILE_PHOTO && hasProfilePhoto))
				removePicture(photoType);
			dialog.dismiss();
			break;
		case 3:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the chosen photo in memory, on screen and in the profile's has-photo flag, which
	 * buildJsonString sends to the server. It also marks the profile as changed.
	 */
	private void removePicture(int photoType)
	{
		dataChanged = true;
		if (photoType == COVER_PHOTO)
		{
			hasCoverPhoto = false;
			ImageView photo = (ImageView) findViewById(R.id.profile_cover_photo);
			selectedCoverPhoto = null;
			photo.setImageDrawable(getResources().getDrawable(R.drawable.photo_placeholder));
			photo.setScaleType(ScaleType.CENTER);
			retrievedProfile.setHasCoverPhoto(false);
		}
		else
		{
			hasProfilePhoto = false;
			selectedProfilePhoto = null;
			ImageView photo = (ImageView) findViewById(R.id.profile_picture);
			// The profile picture view sits in the list's first row, so findViewById returns null
			// when that row is not attached. In that case only the fields are cleared.
			if (photo != null)
				photo.setImageDrawable(getResources().getDrawable(R.drawable.checkin_profile_placeholder));
			retrievedProfile.setHasProfilePhoto(false);
		}
	}
	
	/**
	 * Hides the soft keyboard and clears focus from the focused view. Clearing focus fires
	 * onFocusChange with hasFocus false, which is how the form rows commit their text, so callers
	 * rely on this before reading retrievedProfile.
	 */
	private void hideKeyboard()
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			getCurrentFocus().clearFocus();
		}
	}
	
	private void setButtonLabel()
	{
		// The label follows hasProfile and is refreshed after each point where that flag can
		// change: onCreate, onResume and the end of a request.
		int buttonLabel = hasProfile ? R.string.profile_update_button_label : R.string.profile_new_button_label;
		saveButton.setText(buttonLabel);
	}
	
	/**
	 * Loads a picked or captured photo, rotates it upright, scales it and shows it. Cancelled
	 * results and other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && (requestCode == GALLERY_REQUEST || requestCode == CAMERA_REQUEST))
		{
			Uri imageUri;
			// The old photo is cleared first, so if loading fails below the placeholder stays
			// instead of the previous image.
			removePicture(currentPhotoType);
			if (hasProfile)
				dataChanged = true;
			try
			{
				Bitmap bitMap;
				if (requestCode == GALLERY_REQUEST)
				{
					// Gallery results carry a content URI in the intent. The camera result uses
					// the photoUri that was set before the camera started.
					imageUri = data.getData();
				    InputStream is = getContentResolver().openInputStream(imageUri);
				    bitMap = BitmapFactory.decodeStream(is, null, CommonUtilities.sampledDecode(this, imageUri, 1000));
				}
				else
				{
					imageUri = photoUri;
					bitMap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, CommonUtilities.sampledDecode(this, imageUri, 1000));
				}
				Matrix matrix = new Matrix();
				// For media store content the ORIENTATION column gives the rotation in degrees.
				// When the resolver returns no cursor, the orientation is read from the file's
				// EXIF tag instead.
				String [] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
				Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
				if (cursor != null)
				{
					cursor.moveToFirst();
					int orientationColumnIndex = cursor.getColumnIndex(filePathColumn[1]);
					int orientationDegrees = cursor.getInt(orientationColumnIndex);
					matrix.postRotate(orientationDegrees);
					cursor.close();
				}
				else
				{
					String path = imageUri.getPath();
					if (path != null)
					{
						ExifInterface exif = new ExifInterface(imageUri.getPath());
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
							matrix.postRotate(90);
						else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
							matrix.postRotate(180);
						else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
							matrix.postRotate(270);		
					}
				}
				// Applies the rotation. With an identity matrix this produces an unrotated copy.
				bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
				// Height over width after rotation, so both targets keep their shape. A 3000 wide
				// by 2000 high image gives 0.6667: a cover of 1000x666 and a profile picture of
				// 800x533, the int cast dropping the fraction.
				double aspectRatio = ((double)bitMap.getHeight() / (double)bitMap.getWidth());
				if (currentPhotoType == COVER_PHOTO)
				{
					int newWidth = 1000;
					int newHeight = (int)(newWidth * aspectRatio);
					selectedCoverPhoto = Bitmap.createScaledBitmap(bitMap, newWidth, newHeight, true);
					ImageView photo = (ImageView) findViewById(R.id.profile_cover_photo);
					photo.setImageBitmap(selectedCoverPhoto);
					photo.setScaleType(ScaleType.CENTER_CROP);
					hasCoverPhoto = true;
					retrievedProfile.setHasCoverPhoto(true);
				}
				else
				{
					int newWidth = 800;
					int newHeight = (int)(newWidth * aspectRatio);
					selectedProfilePhoto = Bitmap.createScaledBitmap(bitMap, newWidth, newHeight, true);
					CircularImageView photo = (CircularImageView) ProfileActivity.this.findViewById(R.id.profile_picture);
					photo.setImageBitmap(selectedProfilePhoto);
					hasProfilePhoto = true;
					retrievedProfile.setHasProfilePhoto(true);
				}
				// Clears the pending type; 0 is neither COVER_PHOTO nor PROFILE_PHOTO.
				currentPhotoType = 0;
			}
			catch (Exception e)
			{
				// Any failure in opening, decoding or reading orientation ends here, including a
				// null bitmap failing at getWidth. The photo stays removed and the user is asked
				// to pick another.
				CommonUtilities.logException(this, e);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setMessage("The selected photo couldn't be loaded. Please choose another.");
		        builder.setCancelable(true);
		        builder.setPositiveButton("OK",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                         dialog.cancel();
		                    }
		                });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		}
	}
	
	/**
	 * Runs only when no save or delete is in progress; the reset task itself never sets
	 * processing.
	 */
	private void resetPasscode()
	{
		if (!processing)
		{
			dialog = ProgressDialog.show(this, "", "Submitting...", true, false);
			EndUserPasscodeResetTask resetTask = new EndUserPasscodeResetTask(retrievedProfile.getEndUserId(), this);
			resetTask.execute();
		}
	}
	
	/**
	 * Submits a new profile only when profileIsComplete holds; otherwise it shows the message
	 * returned by validateEndUser.
	 */
	private void createProfile()
	{
		if (retrievedProfile.profileIsComplete())
		{
			dialog = ProgressDialog.show(this, "", "Submitting...", true, false);
			ProfileUpdater updater = new ProfileUpdater(retrievedProfile, this, CREATE_PROFILE);
			updater.execute();
		}
		else
		{
			String errorMessage = retrievedProfile.validateEndUser();
			// No request is sent, so the form can be completed and submitted again.
			processing = false;
			saveButton.setEnabled(true);
			if (!isFinishing())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setMessage(errorMessage);
			    builder.setCancelable(true);
			    builder.setPositiveButton("OK",
			            new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                   }
			            });
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		}
	}

	/**
	 * Sends without any validation or processing check. It is called from the save button and from
	 * the back-press prompt.
	 */
	private void updateProfile()
	{
		dialog = ProgressDialog.show(this, "", "Submitting...", true, false);
		ProfileUpdater updater = new ProfileUpdater(retrievedProfile, this, UPDATE_PROFILE);
		updater.execute();
	}
	
	/**
	 * processing is set here rather than by the caller, and ProfileUpdater.onPostExecute clears
	 * it.
	 */
	private void deleteProfile()
	{
		if (!processing)
		{
			processing = true;
			dialog = ProgressDialog.show(this, "", "Submitting...", true, false);
			ProfileUpdater updater = new ProfileUpdater(retrievedProfile, this, DELETE_PROFILE);
			updater.execute();
		}
	}

	/**
	 * Shared failure path of the passcode reset. It dismisses the progress dialog and shows a
	 * cancelable message with no button, skipped if the activity is closing.
	 */
	private void timedOut()
	{
		if (dialog.isShowing())
			dialog.dismiss();
		if (!isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("We're having trouble connecting. Please try again later.");
		    builder.setCancelable(true);
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}

	/**
	 * Sends the profile as one multipart POST. The constructor fixes the URL from the request
	 * type. doInBackground builds an encrypted JSON part plus any new photos and records the
	 * reply's id and text_sent in activity fields. onPostExecute then applies the outcome on the
	 * UI thread.
	 */
	private class ProfileUpdater extends AsyncTask<String, Void, String>
	{
		String url;
		EndUser data;
		int requestType;
		boolean failed;

		public ProfileUpdater(EndUser profile, Context context, int requestType)
		{
			data = profile;
			this.requestType = requestType;
			String baseUrl = CommonUtilities.getBaseUrl(context);
			ApplicationHandler handler = (ApplicationHandler) context.getApplicationContext();
			AppObject app = handler.getCurrentApp();
			// Example with app id 42 and user id abc: a create posts to base + "api/users/42" and
			// an update to "api/users/42/abc/edit". The resend kind uses the activity's
			// generatedEndUserId, and a delete uses the device identifier.
			url = baseUrl + "api/users/" + app.getAppId();
			switch(requestType)
			{
			case CREATE_PROFILE:
				break;
			case UPDATE_PROFILE:
				url += ("/" + profile.getEndUserId() + "/edit");
				break;
			case RESEND_TEXT:
				url += ("/" + generatedEndUserId + "/verify");
				break;
			case DELETE_PROFILE:
				url += ("/identifier/" + profile.getDeviceId() + "/delete");
				break;
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
	        {
	            HttpClient client = new DefaultHttpClient();
	            HttpPost post = new HttpPost(url);
                // The whole profile JSON travels encrypted in a single text part named
                // encrypted_payload.
                String encryptedString = EncryptionUtility.getInstance(context).encryptData(buildJsonString(data));
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("encrypted_payload", encryptedString);

                // Only photos chosen on this screen are uploaded, as JPEG at quality 100. The
                // profile picture goes in part "file" and the cover in part "file2".
                if (hasProfilePhoto && selectedProfilePhoto != null)
                {
	                ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                selectedProfilePhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	                byte[] byteArray = stream.toByteArray();
	                ByteArrayBody body = new ByteArrayBody(byteArray, "image/jpeg", "profile.jpeg");
	                builder.addPart("file", body);
                }
                if (hasCoverPhoto && selectedCoverPhoto != null)
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    selectedCoverPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    ByteArrayBody body = new ByteArrayBody(byteArray, "image/jpeg", "cover.jpeg");
                    builder.addPart("file2", body);
                }

                post.setEntity(builder.build());
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                // The body is read unless it is declared empty; a response that gives no length
                // (-1, e.g. chunked) is read too, so its id or text_sent flag is picked up.
                if ( entity != null && entity.getContentLength() != 0 )
                {
                	StringBuilder sb = new StringBuilder();
                	try
                	{
	                    // The reader uses a buffer of 65728 characters. Lines are joined with no
	                    // separator, which leaves a JSON body parseable.
	                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()),
	                            65728);
	                    String line = null;
	                    while ((line = reader.readLine()) != null)
	                    {
	                        sb.append(line);
	                    }
	                    JSONObject jsonObj = new JSONObject(sb.toString());
	                    // Each key is copied only when present, so a reply without an id leaves
	                    // generatedEndUserId as it was. The body is parsed before the status
	                    // check, so an error reply can still set these fields.
	                    if (jsonObj.has("id") && jsonObj.getString("id") != null)
	                    	generatedEndUserId = jsonObj.getString("id");
	                    if (jsonObj.has("text_sent") && jsonObj.getString("text_sent") != null)
	                    	textSent = jsonObj.getBoolean("text_sent");
                	}
                	catch (Exception e)
                	{
                		// A body that is not JSON is logged and ignored. Whether the request
                		// failed is decided only by the status code below.
                		CommonUtilities.logException(context, e);
                	}
                    // Releases the response stream before the connection manager shuts down.
                    entity.consumeContent();
                }
                client.getConnectionManager().shutdown();
                // An error status (such as a profile the server no longer holds) is a failed request.
                if (response.getStatusLine().getStatusCode() >= 300)
                	throw new IOException("Profile request answered " + response.getStatusLine());
	        }
             catch (SocketTimeoutException ste)
	        {
	        	// A timeout sets failed without logging. This catch must stay above the
	        	// IOException catch because SocketTimeoutException is a subclass of IOException.
	        	failed = true;
	        }
	        catch (IOException e)
	        {
	            CommonUtilities.logException(context, e);
	            failed = true;
	        }
			// The outcome travels in fields (failed, generatedEndUserId, textSent), not in the
			// return value.
			return null;
		}

		/**
		 * Runs on the UI thread and applies the result. A failed request of any kind shows the
		 * error and keeps dataChanged; every path ends by storing the profile in the application,
		 * clearing processing, and enabling the save button.
		 */
		@Override
		protected void onPostExecute(String s)
		{
			super.onPostExecute(s);
			if (dialog.isShowing() && !isFinishing())
				dialog.dismiss();
			// This branch handles every failed request and every create; a successful update or
			// delete skips it.
			if (requestType == CREATE_PROFILE || failed)
			{
				// A create counts as successful only if it did not fail and the server returned an id.
				// setProfileRetrieved(false) flags the stored profile as not retrieved, apparently
				// so it is loaded again.
				if (!failed && generatedEndUserId != null && !generatedEndUserId.equalsIgnoreCase(""))
				{
					hasProfile = true;
					retrievedProfile.setEndUserId(generatedEndUserId);
					ApplicationHandler appState = (ApplicationHandler)context.getApplicationContext();
					appState.setProfileRetrieved(false);
				}
				else if (!isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setMessage("We were unable to complete your request. Please check your network status and try again.");
			        builder.setCancelable(true);
			        builder.setPositiveButton("OK",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                         dialog.cancel();
			                    }
			                });
			        AlertDialog alert = builder.create();
			        alert.show();
				}
			}
			else if (requestType == DELETE_PROFILE)
			{
				// removePhotos makes the picture row draw placeholders on its next bind; the
				// adapter then resets the flag.
				profileAdapter.removePhotos = true;
				hasProfilePhoto = false;
				selectedProfilePhoto = null;
				hasCoverPhoto = false;
				selectedCoverPhoto = null;
				// After a delete the screen starts over with an empty profile of this device, and
				// the chat is cleared with it.
				String deviceId = retrievedProfile.getDeviceId();
				retrievedProfile = new EndUser();
				retrievedProfile.setDeviceId(deviceId);
				hasProfile = false;
				ChatManager.getInstance(context).clearChat();
			}
			// Shown after any request kind whenever the last reply set text_sent.
			if (textSent && !isFinishing())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setMessage("A verification text is on its way; touch the link to verify your phone number.");
		        builder.setCancelable(true);
		        builder.setPositiveButton("OK",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                         dialog.cancel();
		                    }
		                });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			((ApplicationHandler)context.getApplicationContext()).setProfile(retrievedProfile);
			if (!failed)
				dataChanged = false;
			processing = false;
			saveButton.setEnabled(true);
			setButtonLabel();
			// Redraws the rows and applies a new row count if hasProfile changed, for example 10
			// rows before a create and 13 or 14 after it.
			profileAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Builds the plain JSON that doInBackground encrypts. The parameter shadows the activity
		 * field, so it reads the profile given to the constructor. The has-photo flags let a
		 * removal reach the server even though no file is attached. On a JSONException the error
		 * is logged and an empty string is returned.
		 */
		private String buildJsonString(EndUser retrievedProfile)
		{
			JSONObject jsonObj = new JSONObject();
			ApplicationHandler appState = (ApplicationHandler)context.getApplicationContext();
			AppObject appObj = appState.getCurrentApp();
			String profileString = "";
			try
			{
				jsonObj.put("app_id", appObj.getAppId());
				jsonObj.put("first_name", retrievedProfile.getFirstName());
				jsonObj.put("last_name", retrievedProfile.getLastName());
				jsonObj.put("phone", retrievedProfile.getPhoneNumber());
				jsonObj.put("email", retrievedProfile.getEmail());
				jsonObj.put("street_one", retrievedProfile.getStreetAddress());
				jsonObj.put("postal_code", retrievedProfile.getPostalCode());
				jsonObj.put("identifier", retrievedProfile.getDeviceId());
				jsonObj.put("cover_photo", retrievedProfile.isHasCoverPhoto());
				jsonObj.put("profile_photo", retrievedProfile.isHasProfilePhoto());
				profileString = jsonObj.toString();
			} catch (JSONException e)
			{
				CommonUtilities.logException(context, e);
			}
			return profileString;
		}
	}

	/**
	 * Builds the form rows from position numbers and activity fields rather than from the item
	 * list. getItemViewType maps a position to one of five layouts, and getView fills that layout,
	 * rebinding recycled views each time.
	 */
	public class ProfileAdapter extends ArrayAdapter<Object>
	{
		private LayoutInflater inflater;
		/**
		 * Set by a finished delete. The next picture-row bind shows both placeholders and resets
		 * it to false.
		 */
		public boolean removePhotos = false;

		public ProfileAdapter(Context context, int textViewResourceId, ArrayList<Object> items, Activity parentActivity)
		{
			super(context, textViewResourceId, items);
			// Uses the activity's getSystemService, since the adapter is an inner class.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// Example: a saved profile without a passcode shows 13 rows, 0 to 12, and row 12
			// becomes the delete button through getItemViewType. With a passcode, row 12 is the
			// reset button and row 13 is delete. With no profile, the rows stop at ZIP_ROW (9).
			if (hasProfile)
				return (retrievedProfile.isHasPasscode()) ? ROW_COUNT : (ROW_COUNT - 1);
			else
				return SETTINGS_HEADER;
		}

		@Override
		public int getViewTypeCount()
		{
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position)
		{
			int viewType = VIEW_TYPE_PICTURE;
			
			switch(position)
			{
			case PICTURE_ROW:
				viewType = VIEW_TYPE_PICTURE;
				break;
			case NAME_HEADER:
			case CONTACT_HEADER:
			case LOCATION_HEADER:
				viewType = VIEW_TYPE_HEADER;
				break;
			case SETTINGS_HEADER:
				viewType = hasProfile ? VIEW_TYPE_HEADER : VIEW_TYPE_BUTTON;
				break;
			case FIRST_NAME_ROW:
			case LAST_NAME_ROW:
			case EMAIL_ROW:
			case PHONE_ROW:
			case ADDRESS_ROW:
			case ZIP_ROW:
				viewType = VIEW_TYPE_DATA_ENTRY;
				break;
			case TAGS_BUTTON_ROW:
				viewType = VIEW_TYPE_INLINE_BUTTON;
				break;
			case RESET_PASSCODE_ROW:
				// Without a passcode this position holds the delete button, because getCount drops
				// the last row.
				viewType = retrievedProfile.isHasPasscode() ? VIEW_TYPE_INLINE_BUTTON : VIEW_TYPE_BUTTON;
				break;
			case DELETE_BUTTON_ROW:
				viewType = VIEW_TYPE_BUTTON;
				break;
			}

			return viewType;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// ListView hands back only a convertView of the same type, so each branch can cast the
			// tag to its own holder.
			int rowType = getItemViewType(position);

			switch (rowType)
			{
			case VIEW_TYPE_PICTURE:
				if (convertView == null)
					convertView = inflater.inflate(R.layout.profile_page_picture, parent, false);
				CircularImageView profilePhoto = (CircularImageView)convertView.findViewById(R.id.profile_picture);
				// Applied on every bind, so a recycled view gets the same border.
				profilePhoto.setBorderColor(Color.parseColor("#F5F5F5"));
				profilePhoto.setBorderWidth(4);
				final ImageView coverPhoto = (ImageView) convertView.findViewById(R.id.profile_cover_photo);
				
				// The cover source is chosen in order: the placeholder after a delete, then a
				// newly chosen bitmap, then the server copy under api/image/.
				if (removePhotos)
				{
					coverPhoto.setImageDrawable(getResources().getDrawable(R.drawable.photo_placeholder));
					coverPhoto.setScaleType(ScaleType.CENTER);
				}
				else if (selectedCoverPhoto != null)
					coverPhoto.setImageBitmap(selectedCoverPhoto);
				else if (retrievedProfile != null && retrievedProfile.getCoverPhotoUrl() != null && !retrievedProfile.getCoverPhotoUrl().equalsIgnoreCase(""))
				{
					String url = CommonUtilities.getBaseUrl(context) + "api/image/" + retrievedProfile.getCoverPhotoUrl();
			        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
			        DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.showImageOnLoading(null)
					.build();
			        imageLoader.displayImage(url, coverPhoto, options, new SimpleImageLoadingListener()
			        {

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage)
						{
							// The cover switches to CENTER_CROP only once the download completes;
							// removePicture leaves it at CENTER for the placeholder.
							coverPhoto.setScaleType(ScaleType.CENTER_CROP);
						}
			        	
			        });
				}
				coverPhoto.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						hideKeyboard();
						// The menu length follows hasCoverPhoto at tap time: four entries with
						// Remove, otherwise three. handlePictureOptions relies on this indexing.
						String[] pictureOptions = new String[(hasCoverPhoto ? 4 : 3)];
						pictureOptions[0] = "Select from gallery";
						pictureOptions[1] = "Take picture";
						if (hasCoverPhoto)
						{
							pictureOptions[2] = "Remove Picture";
							pictureOptions[3] = "Cancel";
						}
						else
							pictureOptions[2] = "Cancel";
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						AlertDialog dialog;
						builder.setTitle("Add a cover photo").setItems(pictureOptions, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								handlePictureOptions(dialog, which, COVER_PHOTO);
							}
						});
						dialog = builder.create();
						dialog.show();
					}
				});

				if (removePhotos)
					profilePhoto.setImageDrawable(getResources().getDrawable(R.drawable.checkin_profile_placeholder));
				else if (selectedProfilePhoto != null)
					profilePhoto.setImageBitmap(selectedProfilePhoto);
				else if (retrievedProfile != null && retrievedProfile.getProfilePhotoUrl() != null && !retrievedProfile.getProfilePhotoUrl().equalsIgnoreCase(""))
				{
					String url = CommonUtilities.getBaseUrl(context) + "api/image/" + retrievedProfile.getProfilePhotoUrl();
			        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
			        DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.showImageOnLoading(null)
					.build();
			        imageLoader.displayImage(url, profilePhoto, options);
				}
				profilePhoto.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						hideKeyboard();
						// Same layout as the cover menu, keyed on hasProfilePhoto, with
						// PROFILE_PHOTO passed on.
						String[] pictureOptions = new String[(hasProfilePhoto ? 4 : 3)];
						pictureOptions[0] = "Select from gallery";
						pictureOptions[1] = "Take picture";
						if (hasProfilePhoto)
						{
							pictureOptions[2] = "Remove Picture";
							pictureOptions[3] = "Cancel";
						}
						else
							pictureOptions[2] = "Cancel";
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						AlertDialog dialog;
						builder.setTitle("Add a profile picture").setItems(pictureOptions, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								handlePictureOptions(dialog, which, PROFILE_PHOTO);
							}
						});
						dialog = builder.create();
						dialog.show();
						}
				});
				// Reset after drawing so later binds show the chosen or stored photos again.
				removePhotos = false;
				break;
			case VIEW_TYPE_HEADER:
				HeaderViewHolder headerViewHolder;
				// A new header view gets its holder stored in the tag; a recycled one reuses it.
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.edit_table_header, parent, false);
					headerViewHolder = new HeaderViewHolder();
					headerViewHolder.title = (TextView) convertView.findViewById(R.id.edit_header_title);
					convertView.setTag(headerViewHolder);
				}
				else
					headerViewHolder = (HeaderViewHolder) convertView.getTag();
				
				switch(position)
				{
				case NAME_HEADER:
					headerViewHolder.title.setText(R.string.profile_name_header);
					break;
				case CONTACT_HEADER:
					headerViewHolder.title.setText(R.string.profile_contact_header);
					break;
				case LOCATION_HEADER:
					headerViewHolder.title.setText(R.string.profile_address_header);
					break;
				case SETTINGS_HEADER:
					headerViewHolder.title.setText(R.string.profile_settings_header);
					break;
				}
				
				break;
			case VIEW_TYPE_DATA_ENTRY:
				InputViewHolder inputViewHolder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.edit_table_input_row, parent, false);
					inputViewHolder = new InputViewHolder();
					inputViewHolder.label = (TextView) convertView.findViewById(R.id.edit_table_input_label);
					inputViewHolder.input = (EditText) convertView.findViewById(R.id.edit_table_input_field);
					inputViewHolder.helpIcon = (ImageView) convertView.findViewById(R.id.edit_table_input_help);
					convertView.setTag(inputViewHolder);
				}
				else
					inputViewHolder = (InputViewHolder) convertView.getTag();
				View divider = convertView.findViewById(R.id.edit_table_input_divider);
				// A recycled field may come from the phone or ZIP row: their length limit and
				// keyboard are undone here, each row sets its own below.
				inputViewHolder.input.setFilters(new InputFilter[0]);
				inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
				switch(position)
				{
				case FIRST_NAME_ROW:
					inputViewHolder.helpIcon.setVisibility(View.GONE);
					inputViewHolder.label.setText(R.string.profile_first_name_label);
					divider.setVisibility(View.VISIBLE);
					// Each field is rebound from retrievedProfile, because a recycled view may
					// still hold another row's text and listener.
					if (retrievedProfile != null && retrievedProfile.getFirstName() != null && !retrievedProfile.getFirstName().equalsIgnoreCase(""))
						inputViewHolder.input.setText(retrievedProfile.getFirstName());
					else
						inputViewHolder.input.setText("");
					inputViewHolder.input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					inputViewHolder.input.setHint(R.string.field_hint_required);
					// On focus loss the text is written into retrievedProfile. dataChanged is set
					// only when the text differs ignoring case; a null stored value always counts
					// as a change, since equalsIgnoreCase(null) is false.
					inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (!hasFocus)
							{
								EditText fieldInput = (EditText)v;
								if (!fieldInput.getText().toString().equalsIgnoreCase(retrievedProfile.getFirstName()))
									dataChanged = true;
								retrievedProfile.setFirstName(fieldInput.getText().toString());
							}
						}
					});
					break;
				case LAST_NAME_ROW:
					inputViewHolder.helpIcon.setVisibility(View.GONE);
					inputViewHolder.label.setText(R.string.profile_last_name_label);
					divider.setVisibility(View.GONE);
					if (retrievedProfile != null && retrievedProfile.getLastName() != null && !retrievedProfile.getLastName().equalsIgnoreCase(""))
						inputViewHolder.input.setText(retrievedProfile.getLastName());
					else
						inputViewHolder.input.setText("");
					inputViewHolder.input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					inputViewHolder.input.setHint(R.string.field_hint_required);
					inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (!hasFocus)
							{
								EditText fieldInput = (EditText)v;
								if (!fieldInput.getText().toString().equalsIgnoreCase(retrievedProfile.getLastName()))
									dataChanged = true;
								retrievedProfile.setLastName(fieldInput.getText().toString());
							}
						}
					});
					break;
				case EMAIL_ROW:
					inputViewHolder.helpIcon.setVisibility(View.GONE);
					inputViewHolder.label.setText(R.string.profile_email_label);
					divider.setVisibility(View.VISIBLE);
					if (retrievedProfile != null && retrievedProfile.getEmail() != null && !retrievedProfile.getEmail().equalsIgnoreCase(""))
						inputViewHolder.input.setText(retrievedProfile.getEmail());
					else
						inputViewHolder.input.setText("");
					inputViewHolder.input.setHint(R.string.field_hint_required);
					inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (!hasFocus)
							{
								EditText fieldInput = (EditText)v;
								if (!fieldInput.getText().toString().equalsIgnoreCase(retrievedProfile.getEmail()))
									dataChanged = true;
								retrievedProfile.setEmail(fieldInput.getText().toString());
							}
						}
					});
					break;
				case PHONE_ROW:
					inputViewHolder.label.setText(R.string.profile_phone_label);
					divider.setVisibility(View.GONE);
					if (retrievedProfile != null && retrievedProfile.getPhoneNumber() != null && !retrievedProfile.getPhoneNumber().equalsIgnoreCase(""))
					{
						// Stored numbers longer than the 14-character input limit are shown
						// without their first three characters; a 17-character value, for example,
						// shows its last 14.
						if (retrievedProfile.getPhoneNumber().length() > 14)
						{
							String onlyNational = retrievedProfile.getPhoneNumber().substring(3);
							inputViewHolder.input.setText(onlyNational);
						}
						else
							inputViewHolder.input.setText(retrievedProfile.getPhoneNumber());
						// The help icon appears only for a stored, unverified number and explains
						// how to get it verified.
						if (retrievedProfile.isPhoneVerified())
							inputViewHolder.helpIcon.setVisibility(View.GONE);
						else
						{
							inputViewHolder.helpIcon.setVisibility(View.VISIBLE);
							inputViewHolder.helpIcon.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
							        builder.setMessage("Looks like your phone number is not verified. Make sure you have entered the correct mobile number and touch the Update Profile button to verify your phone number.");
							        builder.setCancelable(true);
							        builder.setPositiveButton("OK",
							                new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface dialog, int id) {
							                         dialog.cancel();
							                    }
							                });
							        AlertDialog alert = builder.create();
							        alert.show();
								}
							});
						}
					}
					else
						inputViewHolder.input.setText("");
					inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (!hasFocus)
							{
								EditText fieldInput = (EditText)v;
								if (!fieldInput.getText().toString().equalsIgnoreCase(retrievedProfile.getPhoneNumber()))
									dataChanged = true;
								retrievedProfile.setPhoneNumber(fieldInput.getText().toString());
							}
						}
					});
					// PhoneNumberFormattingTextWatcher formats the digits as the user types,
					// following the device locale.
					inputViewHolder.input.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
					inputViewHolder.input.setInputType(InputType.TYPE_CLASS_PHONE);
					inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					// The 14-character cap matches the threshold the display logic above uses to
					// trim stored numbers.
					inputViewHolder.input.setFilters(new InputFilter[]
					{
				        new InputFilter.LengthFilter(14)
				    });					break;
				case ADDRESS_ROW:
					inputViewHolder.helpIcon.setVisibility(View.GONE);
					inputViewHolder.label.setText(R.string.profile_street_label);
					divider.setVisibility(View.VISIBLE);
					if (retrievedProfile != null && retrievedProfile.getStreetAddress() != null && !retrievedProfile.getStreetAddress().equalsIgnoreCase(""))
						inputViewHolder.input.setText(retrievedProfile.getStreetAddress());
					else
						inputViewHolder.input.setText("");
					inputViewHolder.input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (!hasFocus)
							{
								EditText fieldInput = (EditText)v;
								if (!fieldInput.getText().toString().equalsIgnoreCase(retrievedProfile.getStreetAddress()))
									dataChanged = true;
								retrievedProfile.setStreetAddress(fieldInput.getText().toString());
							}
						}
					});
					break;
				case ZIP_ROW:
					inputViewHolder.helpIcon.setVisibility(View.GONE);
					inputViewHolder.label.setText(R.string.profile_zip_label);
					divider.setVisibility(View.GONE);
					if (retrievedProfile != null && retrievedProfile.getPostalCode() != null && !retrievedProfile.getPostalCode().equalsIgnoreCase(""))
						inputViewHolder.input.setText(retrievedProfile.getPostalCode());
					else
						inputViewHolder.input.setText("");
					inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (!hasFocus)
							{
								EditText fieldInput = (EditText)v;
								if (!fieldInput.getText().toString().equalsIgnoreCase(retrievedProfile.getPostalCode()))
									dataChanged = true;
								retrievedProfile.setPostalCode(fieldInput.getText().toString());
							}
						}
					});
					// The ZIP field takes at most 5 characters from a numeric keyboard; the reset
					// at the top of this case undoes both for other rows.
					inputViewHolder.input.setFilters(new InputFilter[]
					{
				        new InputFilter.LengthFilter(5)
				    });
					inputViewHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				}
				
				break;
			case VIEW_TYPE_INLINE_BUTTON:
				InlineButtonViewHolder inlineButtonViewHolder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.edit_table_inline_button_row, parent, false);
					inlineButtonViewHolder = new InlineButtonViewHolder();
					inlineButtonViewHolder.topDivider = convertView.findViewById(R.id.edit_table_inline_button_divider);
					inlineButtonViewHolder.inlineButton = (Button) convertView.findViewById(R.id.edit_table_inline_button);
					convertView.setTag(inlineButtonViewHolder);
				}
				else
					inlineButtonViewHolder = (InlineButtonViewHolder) convertView.getTag();
				Button inlineButton = inlineButtonViewHolder.inlineButton;
				switch(position)
				{
				case TAGS_BUTTON_ROW:
					// The tags button label comes from the configured home info. The tags screen
					// receives the user's id under the extra key below.
					HomeInfo info = ConfigurationManager.getInstance(context).getHomeInfo();
					inlineButton.setText(info.getTags_title());
					inlineButton.setTextColor(Color.BLACK);
					inlineButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent tagIntent = new Intent(context, TagsActivity.class);
							tagIntent.putExtra("com.renbera.modules.profile.tags.endUserId", retrievedProfile.getEndUserId());
							startActivity(tagIntent);
						}
					});
					inlineButtonViewHolder.topDivider.setVisibility(View.GONE);
					break;
				case RESET_PASSCODE_ROW:
					inlineButton.setText(R.string.reset_passcode_label);
					inlineButton.setTextColor(Color.BLACK);
					// Starts a passcode reset, which resetPasscode skips while a save or delete is
					// running.
					inlineButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							resetPasscode();
						}
					});
					inlineButtonViewHolder.topDivider.setVisibility(View.VISIBLE);
					break;
				}
				break;
			case VIEW_TYPE_BUTTON:
				ButtonViewHolder buttonViewHolder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.edit_table_button_row, parent, false);
					buttonViewHolder = new ButtonViewHolder();
					buttonViewHolder.actionButton = (Button) convertView.findViewById(R.id.edit_table_button);
					convertView.setTag(buttonViewHolder);
				}
				else
					buttonViewHolder = (ButtonViewHolder) convertView.getTag();
				View buttonDivider = convertView.findViewById(R.id.edit_table_button_divider);
				// The divider above the action button is always hidden.
				buttonDivider.setVisibility(View.GONE);
				switch(position)
				{
				// RESET_PASSCODE_ROW reaches this case only when the profile has no passcode,
				// where it is the last row.
				case RESET_PASSCODE_ROW:
				case DELETE_BUTTON_ROW:
					buttonViewHolder.actionButton.setText(R.string.profile_delete_button_label);
					buttonViewHolder.actionButton.setTextColor(Color.RED);
					buttonViewHolder.actionButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Deletion needs confirmation: OK closes the dialog and starts
							// deleteProfile, and Cancel only closes it.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
					        builder.setMessage("Are you sure you want to delete your profile?");
					        builder.setCancelable(true);
					        builder.setPositiveButton("OK",
					                new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int id) {
					                         dialog.cancel();
					                         deleteProfile();
					                    }
					                });
					        builder.setNegativeButton("Cancel",
					                new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int id) {
					                         dialog.cancel();
					                    }
					                });
					        AlertDialog alert = builder.create();
					        alert.show();
						}
					});
					break;
				}
			}
			return convertView;
		}
	}

	/**
	 * Sends a GET to api/user/reset for this user and, unless the request timed out or failed
	 * (a not-found answer included), tells the user to check their email.
	 */
	private class EndUserPasscodeResetTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Stays null if the URL could not be built.
		 */
		private URL url;
		private boolean timedOut = false;
		Context context;

		public EndUserPasscodeResetTask(String endUserId, Context context)
		{
			try
			{
				String baseUrl = CommonUtilities.getBaseUrl(context);
				ApplicationHandler handler = (ApplicationHandler) context.getApplicationContext();
				AppObject app = handler.getCurrentApp();
				// Example: app id 42 and user abc give base + "api/user/reset?app_id=42&id=abc".
				url = new URL(baseUrl + "api/user/reset?" + "app_id=" + app.getAppId() + "&id=" + endUserId);
				this.context = context;
			}
			catch (MalformedURLException e)
			{
				CommonUtilities.logException(context, e);
			}
		}

		@Override
		protected String doInBackground(String... args)
		{
			String results = null;
			// 10 000 ms, applied to the connect and to each read.
			int connectionTimeout = 10 * 1000;
			timedOut = false;
			try
			{
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(connectionTimeout);
				connection.setReadTimeout(connectionTimeout);
				InputStream in = new BufferedInputStream(connection.getInputStream());
				try
				{
					String DEFAULT_ENCODING = "UTF-8";
					// The reader uses an 8-character buffer, and lines are rejoined with "\n".
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
						sb.append(line).append("\n");
					results = sb.toString();
				} catch (IOException e)
				{
					// A read error after connecting is logged but leaves timedOut false, so the
					// success message still shows.
					CommonUtilities.logException(context, e);
				}
			}
			catch (SocketTimeoutException ste)
			{
				timedOut = true;
			} catch (FileNotFoundException f)
			{
				timedOut = true;// 404 error: no reset was made.
			} catch (IOException e)
			{
				CommonUtilities.logException(context, e);
				timedOut = true;
			}

			return results;
		}

		@Override
		protected void onPostExecute(String results)
		{
			super.onPostExecute(results);
			// A timeout or failure shows the connection message; a reply shows the email prompt.
			if (timedOut)
				timedOut();
			else
			{
				if (dialog.isShowing())
					dialog.dismiss();
				if (!isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    builder.setMessage("Check your email to complete the giving passcode reset process.");
				    builder.setCancelable(true);
				    builder.setPositiveButton("OK",
				            new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int id) {
				                        dialog.cancel();
				                   }
				            });
				    AlertDialog alert = builder.create();
				    alert.show();
				}
			}
		}
	}

	/**
	 * View holders cached in each recycled row's tag, so getView does not call findViewById again
	 * on reuse.
	 */
	private static class HeaderViewHolder
	{
		TextView title;
	}

	/**
	 * Holder for the data-entry rows: label, field and the help icon used only by the phone row.
	 */
	private static class InputViewHolder
	{
		TextView label;
		ImageView helpIcon;
		EditText input;
	}

	private static class ButtonViewHolder
	{
		Button actionButton;
	}
	
	/**
	 * Holder for inline button rows; topDivider is shown for the reset row and hidden for tags.
	 */
	private static class InlineButtonViewHolder
	{
		View topDivider;
		Button inlineButton;
	}
}
