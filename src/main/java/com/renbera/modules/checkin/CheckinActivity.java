/*
 * Builds a check-in form as a ListView of fixed rows, lets the user attach a photo, and posts the
 * check-in to the server. On each resume, the stored profile is copied into one shared Checkin
 * object. Then an optional configuration loads, followed by the campus list, each on a background
 * task, and the campus result decides whether a campus dropdown row exists. The inner
 * CheckinAdapter reads activity fields such as hasProfile, hideWelcome, welcomeText and
 * selectedPicture, and its input rows write their values back into the Checkin object when they
 * lose focus. The save button stores the counts and campus in preferences, adds the location and
 * device identifier, and uploads everything with CheckinUpdater, which reports its outcome through
 * the shared timedOut flag.
 */
package com.renbera.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.adapters.CampusSpinnerAdapter;
import com.renbera.general.api.model.Campus;
import com.renbera.general.api.model.Checkin;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.profile.ProfileActivity;
import com.google.android.gms.maps.model.LatLng;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state that the adapter and the background tasks share. They are inner classes, so
 * they read and write these fields directly, and every onPostExecute callback that touches views
 * runs on the main thread.
 */
public class CheckinActivity extends A3BannerNotificationActivity {
    /**
     * Created in onCreate. Its checkinData is the single Checkin object that every row edits and
     * that performCheckin sends.
     */
    private CheckinAdapter checkinAdapter;
    private Button checkinButton;
    /**
     * Assigned a fresh progress dialog by both onResume and performCheckin, so each later
     * isShowing or dismiss call reaches only the most recently shown one.
     */
    private ProgressDialog dialog;
    /**
     * Starts false in onCreate and is only ever set to true, in onResume, once the profile has a
     * non-empty end-user id. It decides whether saving is allowed and what the profile row shows.
     */
    private boolean hasProfile;
    /**
     * Text of the welcome header row. It is empty until CheckinConfigRetriever copies in the
     * retrieved value.
     */
    private String welcomeText;
    /**
     * When true, the welcome position renders as an empty Space. It becomes true when no config
     * URL was passed, or when the config asks for it.
     */
    private boolean hideWelcome;
    /**
     * The rotated photo scaled to 800 pixels wide, or null for no picture. It drives the picture
     * row's text and preview, the length of the picture options menu, and whether the upload
     * carries a file part.
     */
    private Bitmap selectedPicture;
    /**
     * Reset and set by each background task's doInBackground. Only CheckinUpdater.onPostExecute
     * reads it, and in the upload it is set for any IOException, including an error status, not
     * just timeouts.
     */
    private boolean timedOut;
    /**
     * Obtained from ActivityMonitor in onCreate and sent with each check-in as the "identifier"
     * field.
     */
    private String identifier;
    /**
     * File URI of the temporary file handed to the camera through EXTRA_OUTPUT. onActivityResult
     * reads the captured image back from it for CAMERA_REQUEST.
     */
    private Uri photoUri;

    /**
     * Keys in this activity's private preferences, so counts and campus survive between visits.
     * Values are stored as strings and read with an empty-string default.
     */
    public static final String PREF_KEY_ADULT_COUNT = "adult_count";
    public static final String PREF_KEY_CHILD_COUNT = "child_count";
    public static final String PREF_KEY_CAMPUS_ID = "campus_id";

    /**
     * Intent extra naming the config URL. Without it the welcome header is hidden and campuses
     * load straight away.
     */
    public static final String CHECKIN_CONFIG_URI = "CHECKIN_CONFIG_URI";
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private static final int GALLERY_REQUEST = 1887;
    private static final int CAMERA_REQUEST = 1888;

    /* Views */
    private static final int WELCOME_HEADER = 0;
    /**
     * Row positions continue from WELCOME_HEADER at 0 down to COMMENTS_ROW at 10. The adapter uses
     * them directly as list positions. CAMPUS_ROW at 8 precedes EVENT_ROW and COMMENTS_ROW, so
     * when the campus row is dropped the count shrinks to ten and position 10 is never requested.
     */
    private static final int PROFILE_HEADER = 1;
    private static final int PROFILE_ROW = 2;
    private static final int ATTENDANCE_HEADER = 3;
    private static final int ADULT_COUNT_ROW = 4;
    private static final int CHILD_COUNT_ROW = 5;
    private static final int EVENT_DETAILS_HEADER = 6;
    private static final int ADD_PICTURE_BUTTON = 7;
    private static final int CAMPUS_ROW = 8;
    private static final int EVENT_ROW = 9;
    private static final int COMMENTS_ROW = 10;

    /* View types */
    private static final int VIEW_TYPE_HEADER = 0;
    /**
     * Values returned by getItemViewType. ListView requires them to lie in 0 to VIEW_TYPE_COUNT
     * minus 1, here 0 to 3, and recycles a row only into another row of the same type.
     */
    private static final int VIEW_TYPE_DATA_ENTRY = 1;
    private static final int VIEW_TYPE_SPINNER = 2;
    private static final int VIEW_TYPE_BUTTON = 3;

    /**
     * VIEW_TYPE_COUNT must match the four type values above, because ListView sizes its recycling
     * pools from it. ROW_COUNT covers positions 0 through 10.
     */
    private static final int VIEW_TYPE_COUNT = 4;
    private static final int ROW_COUNT = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_activity);
        Bundle bundle = getIntent().getExtras();

        /* Set page Title */
        TextView titleView = (TextView) findViewById(R.id.feature_title);
        // The launching intent must carry extras. getExtras returns null otherwise, and this line
        // and onResume both read from it.
        titleView.setText(bundle.getString("com.aware3.module.title"));

        //Creating Checkin Identifier:
        ActivityMonitor monitor = new ActivityMonitor(this);
        identifier = monitor.getIdentifier();

        /* Fill checkin data with pre-saved values (adult count, child count, campus) */
        Checkin checkinData = new Checkin();
        // On a first visit all three preferences are missing, so the fields start empty. A campus
        // id restored here may later be replaced by setCampusDropdown.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        checkinData.setAdultCount(sharedPref.getString(PREF_KEY_ADULT_COUNT, ""));
        checkinData.setChildCount(sharedPref.getString(PREF_KEY_CHILD_COUNT, ""));
        checkinData.setCampusId(sharedPref.getString(PREF_KEY_CAMPUS_ID, ""));
        /* Retrieve the data for this list */
        checkinAdapter = new CheckinAdapter(this, R.id.checkin_table, new ArrayList<Object>());
        // Must be set before the list is attached, because getView reads checkinData on its first
        // layout.
        checkinAdapter.checkinData = checkinData;

        /* Add the checkin data adapter to the view */
        ListView checkinList = (ListView) findViewById(R.id.checkin_table);

        // Lets the EditTexts inside rows take focus instead of the rows themselves.
        checkinList.setItemsCanFocus(true);
        checkinList.setAdapter(checkinAdapter);
        checkinList.setDivider(null);

        // Returning false keeps normal scrolling. hideKeyboard also clears focus, which fires the
        // focus-change listeners that copy typed text into checkinData.
        checkinList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // Defaults until onResume and the config callback change them.
        hasProfile = false;
        hideWelcome = false;
        welcomeText = "";


        checkinButton = (Button) findViewById(R.id.checkin_save_button);
        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus first makes the field being edited fire its focus-loss listener,
                // so its text is in checkinData before performCheckin reads it. Values are copied
                // into checkinData only on focus loss.
                hideKeyboard();
                if(hasProfile) {
                    performCheckin(checkinAdapter.checkinData);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Complete your profile to check-in.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // After the user taps OK, the profile screen opens. Coming back runs
                            // onResume, which checks the profile again and can set hasProfile.
                            Intent profileIntent = new Intent(context, ProfileActivity.class);
                            startActivity(profileIntent);

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        setHeaderImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Show loading dialog while profile data and campus data are retrieved */
        dialog = ProgressDialog.show(this, "", "Loading...", true, false);

        /* Check if the user has completed their profile */
        EndUser profile = ((ApplicationHandler) getApplication()).getProfile();
        // A profile counts as complete only when its end-user id is non-null and non-empty.
        // Otherwise the name, email and phone fields stay as they were.
        if (profile.getEndUserId() != null && !profile.getEndUserId().equalsIgnoreCase("")) {
            hasProfile = true;

            /* Load the person's information */
            Checkin data = checkinAdapter.checkinData;
            data.setFirstName(profile.getFirstName());
            data.setLastName(profile.getLastName());
            data.setEmailAddress(profile.getEmail());
            data.setPhoneNumber(profile.getPhoneNumber());

            // With firstName "Ana" and lastName "Ruiz" the profile row reads "Ana Ruiz".
            checkinAdapter.profileName = data.getFirstName() + " " + data.getLastName();
            checkinAdapter.profilePhotoUrl = profile.getProfilePhotoUrl();
            // Redraws the rows so the profile row picks up the new name and photo URL.
            checkinAdapter.notifyDataSetChanged();
        }

        /* If available, retrieve the configuration for this organization */
        String configUrl = getIntent().getExtras().getString(CHECKIN_CONFIG_URI);
        if (configUrl != null) {
            // Campuses are fetched only after the config task finishes, from its onPostExecute, so
            // the welcome settings are in place before the dropdown is built.
            retrieveConfig(configUrl);
        } else {
            // No config to read, so the welcome row is replaced by an empty space.
            hideWelcome = true;
            retrieveCampuses();
        }

    }

    /**
     * Retrieve the custom configuration for this check-in screen such as welcomeText, hide-welcome-text, etc.
     */
    private void retrieveConfig(String configUrl) {
        // AsyncTask runs doInBackground on a worker thread and onPostExecute back on the main
        // thread.
        CheckinConfigRetriever configRetriever = new CheckinConfigRetriever(this, configUrl);
        configRetriever.execute();
    }

    /**
     * Retrieve the campuses for this organization
     */
    private void retrieveCampuses() {
        CampusRetriever campusRetriever = new CampusRetriever(this);
        campusRetriever.execute();
    }

    /**
     * Check the person in
     *
     * @param data The checkin info to post
     */
    private void performCheckin(Checkin data) {
        /* Save the number of adults, number of children, and campus for next time */
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Edits are staged here and written by the commit below, so the saved values are whatever
        // checkinData held when the button was pressed.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_KEY_ADULT_COUNT, data.getAdultCount());
        editor.putString(PREF_KEY_CHILD_COUNT, data.getChildCount());
        editor.putString(PREF_KEY_CAMPUS_ID, data.getCampusId());

        // When no location is available, latitude and longitude keep their previous values, null
        // on a fresh Checkin, and the upload then omits both fields.
        LatLng location = getCurrentLocation();
        if(location != null) {
            data.setLatitude(String.valueOf(location.latitude));
            data.setLongitude(String.valueOf(location.longitude));
        }

        data.setDeviceIdentifier(identifier);

        // commit writes the preferences synchronously before the upload starts.
        editor.commit();

        /* Show loading dialog */
        dialog = ProgressDialog.show(this, "", "Loading...", true, false);

        /* Perform update in the background */
        CheckinUpdater updater = new CheckinUpdater(data, getApplicationContext());
        updater.execute();

    }

    /**
     * The which index follows the options array built in the picture row: 0 is gallery, 1 is
     * camera, and then either Remove and Cancel or just Cancel. With no picture the array has
     * three entries, so index 2 is Cancel; the selectedPicture check makes that case only dismiss
     * the dialog.
     */
    private void handlePictureOptions(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                /* Select picture from gallery */
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, GALLERY_REQUEST);
                break;
            case 1:
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                try {
                    // The empty temp file in the external cache gives the camera a place to write.
                    // If creation fails, photoUri keeps its previous value, null on first use, and
                    // the camera still starts.
                    File file = File.createTempFile("temp", ".jpg", getExternalCacheDir());
                    photoUri = Uri.fromFile(file);
                } catch(Exception e){
                    CommonUtilities.logException(this, e);
                }

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // The captured image is read back from photoUri in onActivityResult rather than
                // from the result intent.
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                break;
            case 2:
                if (selectedPicture != null) {
                    removePicture();
                }
                dialog.dismiss();
                break;
            case 3:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Clearing the bitmap means the next upload has no file part and the picture row returns to
     * its add-photo text.
     */
    private void removePicture() {
        selectedPicture = null;
        ImageView photo = (ImageView) findViewById(R.id.checkin_picture);
        photo.setImageDrawable(getResources().getDrawable(R.drawable.checkin_profile_placeholder));
        checkinAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST || requestCode == CAMERA_REQUEST) {
                // Cleared before decoding, so a failure below leaves no picture rather than the
                // old one.
                selectedPicture = null;

                try {
                    Bitmap bitMap;
                    Uri imageUri;

                    if(requestCode == GALLERY_REQUEST) {
                        imageUri = data.getData();
                        InputStream is = getContentResolver().openInputStream(imageUri);
                        // Decode options come from CommonUtilities.sampledDecode with a target of
                        // 800, matching the width the picture is finally scaled to.
                        bitMap = BitmapFactory.decodeStream(is, null, CommonUtilities.sampledDecode(this, imageUri, 800));
                    } else {
                        // For a camera capture the image lives at photoUri, the file the camera
                        // was told to write.
                        imageUri = photoUri;
                        bitMap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, CommonUtilities.sampledDecode(this, imageUri, 800));
                    }

                    Matrix matrix = new Matrix();

                    /* If possible, rotate the bitmap according to it's EXIF */
                    String[] filePathColumn = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
                    // When the query returns a cursor, its ORIENTATION column already holds
                    // degrees and is applied directly. When it returns null, the EXIF tag of the
                    // URI's file path is mapped to degrees instead.
                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    /* For gallery images */
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int orientationColumnIndex = cursor.getColumnIndex(filePathColumn[1]);
                        int orientationDegrees = cursor.getInt(orientationColumnIndex);

                        matrix.postRotate(orientationDegrees);
                    } /* For camera images */
                    else {
                        String picturePath = imageUri.getPath();

                        if(picturePath != null) {
                            ExifInterface exif = new ExifInterface(picturePath);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                            // Only the three plain rotation values turn the matrix. Any other EXIF
                            // value, normal included, leaves it as the identity, so the bitmap
                            // keeps its decoded orientation.
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                matrix.postRotate(90);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                matrix.postRotate(180);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                matrix.postRotate(270);
                            }
                        }
                    }

                    // Applies the rotation. After a 90 or 270 degree turn, width and height swap,
                    // which the aspect ratio below relies on.
                    bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);

                    /* Resize picture maintaining aspect ratio of original picture */

                    double aspectRatio = (double)bitMap.getHeight() / (double)bitMap.getWidth();

                    // The width is always 800 and the height follows the ratio. A 1000x750 bitmap
                    // gives ratio 0.75 and becomes 800x600; a 600x800 one gives ratio 1.333 and
                    // height 1066, since the cast truncates 1066.67. Smaller images are scaled up.
                    int scaledHeight = (int)(800 * aspectRatio);
                    selectedPicture = Bitmap.createScaledBitmap(bitMap, 800, scaledHeight, true);

                } catch (Exception e) {
                    // Any failure while opening, decoding, querying or scaling lands here. The
                    // picture stays null and the user is asked to choose another.
                    CommonUtilities.logException(this, e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("The selected photo couldn't be loaded. Please choose another.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // Redraws the picture row so it shows the new preview, or the add-photo state
                // after a failure.
                checkinAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The checkin has been completed, dismiss the progress dialog, notify the user that checkin was
     * successful, then return to previous page
     */
    private void checkinDone() {
        /* Done, remove loading dialog */
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        /* Hide the keyboard so the full dialog is shown */
        hideKeyboard();

        /* Create Alert dialog with the success message */
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You are checked in! We're glad you're here.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Besides closing the keyboard, clearing focus triggers the focused EditText's focus-loss
     * listener, so its text is saved into checkinData. The save button and the touch listeners
     * depend on this. With nothing focused it does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Get the last known location of this user, if available
     *
     * @return LatLng object of user's current location, may return null if the location is unavailable
     */
    @SuppressWarnings("ResourceType")
    private LatLng getCurrentLocation() {
        LatLng output = null;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        /* Default criteria for selecting the location provider */
        Criteria criteria = new Criteria();

        // Passing false lets getBestProvider return a provider even if it is disabled, and a
        // disabled provider may have no last known location.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        if (bestProvider != null) {
            try {
                Location location = locationManager.getLastKnownLocation(bestProvider);
                Double lat, lon;
                try {
                    // When the provider has no stored fix, getLastKnownLocation returns null and
                    // this call throws the NullPointerException caught below.
                    lat = location.getLatitude();
                    lon = location.getLongitude();

                    output = new LatLng(lat, lon);
                }catch (NullPointerException nPException){
                    CommonUtilities.logException(this, nPException);
                    output = null;
                }
            } catch (SecurityException se) {
                CommonUtilities.logException(this, se);
                output = null;
            } catch (Exception ex) {
                CommonUtilities.logException(this, ex);
                output = null;
            }
        } else {
            /* Location provider not available */
            output = null;
        }

        return output;
    }

    /**
     * Populate the campuses dropdown, also handle the case where a single campus needs no selection, or when no campus is defined
     * Once done, remove the loading indicator
     *
     * @param campuses The campuses for this organization
     */
    private void setCampusDropdown(ArrayList<Campus> campuses) {

        // Zero campuses means no campus row and none sent. One campus is selected silently with no row shown.
        // Two or more show the dropdown, prefilled from preferences.
        switch (campuses.size()) {
            case 0:
                /* Hide the campus dropdown if none are available */
                checkinAdapter.selectedCampus = null;
                // Cleared so that an id saved during an earlier visit is not sent when the
                // organization has no campuses.
                checkinAdapter.checkinData.setCampusId("");
                checkinAdapter.hasCampuses = false;
                break;
            case 1:
                /* Automatically select the campus if only 1 */
                checkinAdapter.selectedCampus = campuses.get(0);
                // With a single campus its id is sent even though no row lets the user see or
                // change it.
                checkinAdapter.checkinData.setCampusId(campuses.get(0).getCampusId());
                /* Hide the campus dropdown since it only has 1 */
                checkinAdapter.hasCampuses = false;
                break;
            default:
                /* Show the campus dropdown */
                checkinAdapter.hasCampuses = true;
                // The adapter keeps this list reference. Spinner positions index directly into it.
                checkinAdapter.campuses = campuses;

                /* Select the saved campus, if available */
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                String campusId = sharedPref.getString(PREF_KEY_CAMPUS_ID, "");
                // The spinner uses this only when checkinData holds no campus id. Since onCreate
                // reads the same key, the two usually agree.
                checkinAdapter.prefillCampus = campusId;

                break;
        }
        /* All done loading now, hide the loading */
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Redraws with the new row count and, with two or more campuses, the campus row switches
        // to the spinner type.
        checkinAdapter.notifyDataSetChanged();
    }


    /* As follows are classes used to populate the list view */
    static class HeaderViewHolder {
        TextView title;
    }

    static class InputViewHolder {
        TextView label;
        EditText input;
    }

    static class SpinnerViewHolder {
        TextView label;
        Spinner input;
    }

    static class ButtonViewHolder {
        Button actionButton;
        CircularImageView imagePreview;
        //Primarily to be used to pad out the "Add Photo"
        View textPadding;
    }

    /**
     * Builds the fixed rows from position numbers instead of list items. The activity sets its
     * public fields, and its input rows write user edits back into checkinData.
     */
    public class CheckinAdapter extends ArrayAdapter<Object> {

        /**
         * Taken from the enclosing activity while the adapter is constructed.
         */
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public boolean hasCampuses;
        public Campus selectedCampus;

        /**
         * Stays null until setCampusDropdown's default case, which sets hasCampuses to true at the
         * same time. The spinner row that reads it exists only then.
         */
        public ArrayList<Campus> campuses;
        public String prefillCampus;
        public String profileName;
        public String profilePhotoUrl;
        public Checkin checkinData;

        public CheckinAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
            super(context, textViewResourceId, items);

            hasCampuses = false;
            // Replaced in onResume when a profile exists. The profile row shows this field only
            // when hasProfile is true.
            profileName = "Add my info";
        }

        @Override
        public int getCount() {
            if (hasCampuses) {
                return ROW_COUNT;
            } else {
                return ROW_COUNT - 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * The  method will return the type of the view to be used as a singular value so that
         * various types can be tracked accordingly
         *
         * @param position The top down ordered position in the UI.
         * @return The correct type of UI to be shown.
         */
        @Override
        public int getItemViewType(int position) {
            // Any position not listed below would fall back to 0, the header type.
            int viewType = 0;

            switch (position) {
                case ATTENDANCE_HEADER:
                    viewType = VIEW_TYPE_HEADER;
                    break;

                case ADULT_COUNT_ROW:
                    viewType = VIEW_TYPE_DATA_ENTRY;
                    break;

                case CHILD_COUNT_ROW:
                    viewType = VIEW_TYPE_DATA_ENTRY;
                    break;

                case EVENT_DETAILS_HEADER:
                    viewType = VIEW_TYPE_HEADER;
                    break;

                case EVENT_ROW:
                    viewType = VIEW_TYPE_DATA_ENTRY;
                    break;

                case COMMENTS_ROW:
                    viewType = VIEW_TYPE_DATA_ENTRY;
                    break;

                case CAMPUS_ROW:
                    // The same position changes type with hasCampuses: spinner when true, plain
                    // input when false, where getView fills it with the event field.
                    // notifyDataSetChanged in setCampusDropdown makes the list ask again.
                    viewType = hasCampuses ? VIEW_TYPE_SPINNER : VIEW_TYPE_DATA_ENTRY;
                    break;

                case PROFILE_HEADER:
                    viewType = VIEW_TYPE_HEADER;
                    break;

                case PROFILE_ROW:
                    viewType = VIEW_TYPE_BUTTON;
                    break;

                case WELCOME_HEADER:
                    viewType = VIEW_TYPE_HEADER;
                    break;

                case ADD_PICTURE_BUTTON:
                    viewType = VIEW_TYPE_BUTTON;
                    break;
            }
            return viewType;
        }

        /**
         * Generate UI based on in the above which ever view is currently attempting to be built
         *
         * @param position the top down ordered position
         * @param convertView Input view from which we may possibly recycle UI
         * @param parent The list the row belongs to
         * @return View which is custom build relative to the caller method
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are built by view type first and then by position. ListView passes back as
            // convertView only a row of the same type, which is why each holder cast matches.
            int rowType = getItemViewType(position);
            switch (rowType) {
                case VIEW_TYPE_BUTTON:
                    /* Initialize view elements, if not already created */
                    ButtonViewHolder buttonViewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.edit_table_button_row, parent, false);
                        buttonViewHolder = new ButtonViewHolder();
                        buttonViewHolder.actionButton = (Button) convertView.findViewById(R.id.edit_table_button);
                        buttonViewHolder.imagePreview = (CircularImageView) convertView.findViewById(R.id.edit_table_button_round_image);
                        buttonViewHolder.textPadding = convertView.findViewById(R.id.edit_table_left_text_margin);

                        convertView.setTag(buttonViewHolder);
                    } else {
                        buttonViewHolder = (ButtonViewHolder) convertView.getTag();
                    }

                    /* Populate the view */
                    View buttonDivider = convertView.findViewById(R.id.edit_table_button_divider);

                    /* Force resize to 40dp */
                    RelativeLayout layout = (RelativeLayout) convertView;
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    // For example, at a display density of 2.0, 40dp becomes 80 pixels.
                    int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                    params.height = pixels;
                    layout.setLayoutParams(params);

                    switch (position) {
                        case ADD_PICTURE_BUTTON:
                            /* All configuration is dynamic on this one, button pic, button color, buttontext */
                            buttonDivider.setVisibility(View.VISIBLE);
                            // With a picture the button reads as a change-photo action with a
                            // round preview. Without one the preview is hidden and the padding
                            // view takes its place.
                            if (selectedPicture != null) {
                                buttonViewHolder.actionButton.setText(R.string.checkin_change_photo_button);
                                buttonViewHolder.imagePreview.setVisibility(View.VISIBLE);
                                buttonViewHolder.imagePreview.setImageBitmap(selectedPicture);
                                buttonViewHolder.textPadding.setVisibility(View.GONE);

                            } else {
                                buttonViewHolder.actionButton.setText(R.string.checkin_add_photo_button);
                                buttonViewHolder.imagePreview.setVisibility(View.GONE);
                                buttonViewHolder.textPadding.setVisibility(View.VISIBLE);

                            }

                            buttonViewHolder.actionButton.setTextColor(Color.BLACK);
                            // The listener is set again on every bind, because a recycled row may
                            // previously have been the profile row with a different listener.
                            buttonViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideKeyboard();

                                    // The menu has four entries with a picture and three without,
                                    // matching the indices handlePictureOptions switches on.
                                    String[] options = new String[selectedPicture != null ? 4 : 3];
                                    options[0] = "Select from gallery";
                                    options[1] = "Take picture";

                                    if (selectedPicture != null) {
                                        options[2] = "Remove picture";
                                        options[3] = "Cancel";
                                    } else {
                                        options[2] = "Cancel";
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("Add a picture to your check-in")
                                            .setItems(options, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    handlePictureOptions(dialog, which);
                                                }
                                            });
                                    builder.create();
                                    builder.show();
                                }
                            });
                            break;
                        case PROFILE_ROW:
                            buttonDivider.setVisibility(View.GONE);

                            buttonViewHolder.imagePreview.setVisibility(View.VISIBLE);
                            // The placeholder is reset first, so a recycled row never keeps an
                            // earlier image while the profile photo loads, or when there is no
                            // photo URL.
                            buttonViewHolder.imagePreview.setImageDrawable(getDrawable(R.drawable.checkin_profile_placeholder));
                            buttonViewHolder.textPadding.setVisibility(View.GONE);


                            if (hasProfile) {
                                buttonViewHolder.actionButton.setText(profileName);
                                if(profilePhotoUrl != null && !profilePhotoUrl.equalsIgnoreCase("")) {
                                    // The image URL is the base URL plus "api/image/" plus the
                                    // stored profile photo value.
                                    final String fullUrl = CommonUtilities.getBaseUrl(context)+"api/image/" + profilePhotoUrl;
                                    ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                                    imageLoader.displayImage(fullUrl, buttonViewHolder.imagePreview, new DisplayImageOptions.Builder()
                                            .cacheInMemory(true)
                                            .cacheOnDisc(true)
                                            .showImageOnLoading(null)
                                            .build());
                                }
                            } else {
                                buttonViewHolder.actionButton.setText(R.string.checkin_profile_button);
                            }

                            buttonViewHolder.actionButton.setTextColor(Color.BLACK);
                            // The profile screen opens whether or not a profile already exists.
                            buttonViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent profileIntent = new Intent(context, ProfileActivity.class);
                                    startActivity(profileIntent);
                                }
                            });
                            break;
                    }
                    break;

                case VIEW_TYPE_SPINNER:
                    /* Initialize view elements, if not already created */
                    SpinnerViewHolder spinnerViewHolder;
                    if (convertView == null) {
                        /* Load UI from XML */
                        convertView = inflater.inflate(R.layout.edit_table_input_spinner_row, parent, false);
                        spinnerViewHolder = new SpinnerViewHolder();
                        spinnerViewHolder.label = (TextView) convertView.findViewById(R.id.edit_table_spinner_label);
                        spinnerViewHolder.input = (Spinner) convertView.findViewById(R.id.edit_table_input_spinner);

                        /* Cache the views for re-use */
                        convertView.setTag(spinnerViewHolder);
                    } else {
                        spinnerViewHolder = (SpinnerViewHolder) convertView.getTag();
                    }

                    /* Set the spinner label */
                    spinnerViewHolder.label.setText(R.string.checkin_campus_label);

                    /* Populate the dropdown list */
                    CampusSpinnerAdapter campusAdapter = new CampusSpinnerAdapter(CheckinActivity.this.context, campuses);
                    spinnerViewHolder.input.setAdapter(campusAdapter);

                    /* Set initial campus drop down selection */
                    String campusId = "";
                    // checkinData's campus id wins. Only when it is null or empty does
                    // prefillCampus from preferences apply. Matching is case-insensitive, and with
                    // no match the spinner keeps its default position.
                    if (checkinData != null && checkinData.getCampusId() != null && !checkinData.getCampusId().equalsIgnoreCase("")) {
                        campusId = checkinData.getCampusId();
                    } else {
                        campusId = prefillCampus;
                    }
                    if (!campusId.equalsIgnoreCase("")) {
                        for (Campus campus : campuses) {
                            if (campus.getCampusId().equalsIgnoreCase(campusId)) {
                                spinnerViewHolder.input.setSelection(campuses.indexOf(campus));
                                break;
                            }
                        }
                    }

                    /* Hide the keyboard when the dropdown appears */
                    spinnerViewHolder.input.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            hideKeyboard();
                            return false;
                        }
                    });

                    /* Perform action after selection is made */
                    spinnerViewHolder.input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ((TextView) parent.getChildAt(0)).setTextSize(20);

                            Campus selectedCampus = campuses.get(position);

                            /* Save the selected campus */
                            checkinData.setCampusId(selectedCampus.getCampusId());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            /* Do Nothing */
                        }
                    });
                    break;
                case VIEW_TYPE_DATA_ENTRY:
                    /* Initialize view elements, if not already created */
                    InputViewHolder inputViewHolder;
                    if (convertView == null) {
                        /* Load UI from XML */
                        convertView = inflater.inflate(R.layout.edit_table_input_row, parent, false);
                        inputViewHolder = new InputViewHolder();
                        inputViewHolder.label = (TextView) convertView.findViewById(R.id.edit_table_input_label);
                        inputViewHolder.input = (EditText) convertView.findViewById(R.id.edit_table_input_field);
                        /* Cache the views for re-use */
                        convertView.setTag(inputViewHolder);
                    } else {
                        inputViewHolder = (InputViewHolder) convertView.getTag();
                    }

                    View divider = convertView.findViewById(R.id.edit_table_input_divider);

                    /* Populate UI elements and update the values and appearance accordingly */
                    switch (position) {
                        case ADULT_COUNT_ROW:
                            /* Set UI labels */
                            inputViewHolder.label.setText(R.string.checkin_adult_count_label);
                            divider.setVisibility(View.VISIBLE);
                            /* Input field setup */
                            if (checkinData != null && checkinData.getAdultCount() != null && !checkinData.getAdultCount().equalsIgnoreCase("")) {
                                inputViewHolder.input.setText(checkinData.getAdultCount());
                            } else {
                                inputViewHolder.input.setText("");
                            }
                            // Counts reach checkinData only when this field loses focus. Text
                            // still being typed is saved by hideKeyboard clearing focus.
                            inputViewHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (!hasFocus) {
                                        final EditText fieldInput = (EditText) view;
                                        checkinData.setAdultCount(fieldInput.getText().toString());
                                    }
                                }
                            });
                            // Two characters of digits only, so the largest count that can be
                            // entered is 99.
                            inputViewHolder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

                            inputViewHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            /* Keyboard action moves to the next field */
                            inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            break;
                        case CHILD_COUNT_ROW:
                            /* Set UI labels */
                            inputViewHolder.label.setText(R.string.checkin_child_count_label);
                            /* Disable divider for the last input line in a group item */
                            divider.setVisibility(View.GONE);
                            /* Input field setup */
                            if (checkinData != null && checkinData.getChildCount() != null && !checkinData.getChildCount().equalsIgnoreCase("")) {
                                inputViewHolder.input.setText(checkinData.getChildCount());
                            } else {
                                inputViewHolder.input.setText("");
                            }
                            inputViewHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (!hasFocus) {
                                        final EditText fieldInput = (EditText) view;
                                        checkinData.setChildCount(fieldInput.getText().toString());
                                    }
                                }
                            });
                            // Same limit as the adult count, 0 to 99, and the same commit on focus
                            // loss.
                            inputViewHolder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

                            inputViewHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            /* Keyboard action moves to the next field */
                            inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            break;
                        // With campuses, this position holds the event field. Without them, the
                        // list ends here, and this last position shows the comments field, which
                        // is why its divider is hidden and its keyboard action is Done.
                        case EVENT_ROW:
                            if (hasCampuses) {
                                /* Set UI labels */
                                inputViewHolder.label.setText(R.string.checkin_event_label);
                                divider.setVisibility(View.VISIBLE);
                                /* Input field setup */
                                if (checkinData != null && checkinData.getEventName() != null && !checkinData.getEventName().equalsIgnoreCase("")) {
                                    inputViewHolder.input.setText(checkinData.getEventName());
                                } else {
                                    inputViewHolder.input.setText("");
                                }
                                // The event name is capped at 26 characters and comments at 150,
                                // in both places each field can appear.
                                inputViewHolder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(26)});
                                inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
                                inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                inputViewHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean hasFocus) {
                                        if (!hasFocus) {
                                            final EditText fieldInput = (EditText) view;
                                            checkinData.setEventName(fieldInput.getText().toString());
                                        }
                                    }
                                });
                            } else {
                                /* Set UI labels */
                                inputViewHolder.label.setText(R.string.checkin_comments_label);
                                divider.setVisibility(View.GONE);
                                /* Input field setup */
                                if (checkinData != null && checkinData.getComments() != null && !checkinData.getComments().equalsIgnoreCase("")) {
                                    inputViewHolder.input.setText(checkinData.getComments());
                                } else {
                                    inputViewHolder.input.setText("");
                                }
                                inputViewHolder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
                                inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
                                inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                inputViewHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean hasFocus) {
                                        if (!hasFocus) {
                                            final EditText fieldInput = (EditText) view;
                                            checkinData.setComments(fieldInput.getText().toString());
                                        }
                                    }
                                });
                            }
                            break;
                        // Only reached when hasCampuses is false, since otherwise this position is
                        // a spinner. The campus slot then shows the event field, shifting every
                        // later field up one row.
                        case CAMPUS_ROW:
                            /* Set UI labels */
                            inputViewHolder.label.setText(R.string.checkin_event_label);
                            divider.setVisibility(View.VISIBLE);
                            /* Input field setup */
                            if (checkinData != null && checkinData.getEventName() != null && !checkinData.getEventName().equalsIgnoreCase("")) {
                                inputViewHolder.input.setText(checkinData.getEventName());
                            } else {
                                inputViewHolder.input.setText("");
                            }
                            inputViewHolder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(26)});
                            inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
                            inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            inputViewHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (!hasFocus) {
                                        final EditText fieldInput = (EditText) view;
                                        checkinData.setEventName(fieldInput.getText().toString());
                                    }
                                }
                            });
                            break;
                        // Only requested when hasCampuses is true, because the count of ten
                        // otherwise stops at position 9.
                        case COMMENTS_ROW:
                            /* Set UI labels */
                            inputViewHolder.label.setText(R.string.checkin_comments_label);
                            divider.setVisibility(View.GONE);
                            /* Input field setup */
                            if (checkinData != null && checkinData.getComments() != null && !checkinData.getComments().equalsIgnoreCase("")) {
                                inputViewHolder.input.setText(checkinData.getComments());
                            } else {
                                inputViewHolder.input.setText("");
                            }
                            inputViewHolder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
                            inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
                            inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            inputViewHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (!hasFocus) {
                                        final EditText fieldInput = (EditText) view;
                                        checkinData.setComments(fieldInput.getText().toString());
                                    }
                                }
                            });
                            break;
                    }
                    break;

                case VIEW_TYPE_HEADER:
                    /* Special case for the hide welcome flag */
                    if (position == WELCOME_HEADER && hideWelcome) {
                        convertView = new Space(context);
                        break;
                    }

                    /* Initialize view elements, if not already created */
                    HeaderViewHolder headerViewHolder;
                    // A recycled view may be the hidden welcome header's untagged spacer.
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = inflater.inflate(R.layout.edit_table_header, parent, false);
                        headerViewHolder = new HeaderViewHolder();
                        headerViewHolder.title = (TextView) convertView.findViewById(R.id.edit_header_title);
                        convertView.setTag(headerViewHolder);
                    } else {
                        headerViewHolder = (HeaderViewHolder) convertView.getTag();
                    }

                    switch (position) {
                        case WELCOME_HEADER:
                            /* Set the welcome text title */
                            headerViewHolder.title.setText(welcomeText);
                            break;

                        case PROFILE_HEADER:
                            /* Set the profile setup header */
                            headerViewHolder.title.setText(R.string.checkin_profile_header);
                            break;

                        case ATTENDANCE_HEADER:
                            /* Set the attendance header */
                            headerViewHolder.title.setText(R.string.checkin_attendance_header);
                            break;

                        case EVENT_DETAILS_HEADER:
                            /* Set the event details header */
                            headerViewHolder.title.setText(R.string.checkin_detail_header);
                            break;
                    }
                    break;
                default:
                    // Covers any view type outside the four handled above by returning a blank
                    // view.
                    convertView = new View(context);
                    break;
            }
            return (convertView);
        }
    }



    /**
     * Class for sending checkin information to the server
     */
    private class CheckinUpdater extends AsyncTask<String, Void, String> {

        /**
         * The endpoint is fixed at construction. data is the activity's shared Checkin, and
         * context is the application context passed in.
         */
        String url;
        Checkin data;
        Context context;

        public CheckinUpdater(Checkin checkinData, Context context) {
            data = checkinData;

            /* Set up the URL to make the request to */
            String endpoint = CommonUtilities.getBaseUrl(context);
            AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
            // The endpoint is the base URL plus "api/checkin/" plus the current app id.
            url = endpoint + "api/checkin/" + currentApp.getAppId();

            this.context = context;
        }


        @Override
        protected String doInBackground(String... strings) {
            // The outcome is passed to onPostExecute through this field, not through the return
            // value, which is always null.
            timedOut = false;
            try {

                /* Prepare data for POST */
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // Builds a multipart form with one text part per Checkin field.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                builder.addTextBody("first_name", data.getFirstName());
                builder.addTextBody("last_name", data.getLastName());
                builder.addTextBody("phone", data.getPhoneNumber());
                builder.addTextBody("email", data.getEmailAddress());
                builder.addTextBody("count_adult", data.getAdultCount());
                builder.addTextBody("count_child", data.getChildCount());
                builder.addTextBody("event_name", data.getEventName());
                builder.addTextBody("comments", data.getComments());
                builder.addTextBody("campus_id", data.getCampusId());

                // Coordinates go out only when both are present, which performCheckin arranges
                // when a location was found.
                if(data.getLatitude() != null && data.getLongitude() != null){
                    builder.addTextBody("user_latitude", data.getLatitude());
                    builder.addTextBody("user_longitude", data.getLongitude());
                }
                builder.addTextBody("identifier", data.getDeviceIdentifier());

                /* Add the picture file to the request */
                if (selectedPicture != null) {
                    // The two variation fields, each 100, are sent only together with the file
                    // part.
                    builder.addTextBody("variations[0][height]", "100");
                    builder.addTextBody("variations[0][width]", "100");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The picture is JPEG-encoded at quality 90 in memory and attached as
                    // "temp.jpg" under the part name "file".
                    selectedPicture.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] pictureBytes = bos.toByteArray();

                    String fileName = "temp.jpg";
                    ByteArrayBody bab = new ByteArrayBody(pictureBytes, "image/jpeg", fileName);
                    builder.addPart("file", bab);
                }
                post.setEntity(builder.build());

                /* Perform request */
                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();
                // The response body is consumed before the connection manager is shut down. Only
                // the status code is used afterwards.
                resEntity.consumeContent();

                client.getConnectionManager().shutdown();
                // A check-in the server answers with an error status is not stored either.
                if (response.getStatusLine().getStatusCode() >= 300) {
                    throw new IOException("Check-in answered " + response.getStatusLine());
                }

            } catch (SocketTimeoutException ste) {
                // SocketTimeoutException is a subclass of IOException, so it has to be caught
                // first to be handled separately.
                timedOut = true;
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
                timedOut = true;
            }
            // Always null; onPostExecute decides between success and error from timedOut alone.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A post that timed out, failed with another IOException or was refused is no check-in: the user
            // is told and stays on the screen to try again.
            if (!timedOut) {
                checkinDone();
            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CheckinActivity.this);
                builder.setMessage("We're having trouble connecting. Please try again later.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
        }
    }

    /**
     * Class for retrieving checkin configuration information from the config URL
     */
    private class CheckinConfigRetriever extends AsyncTask<String, Void, String> {

        URL url;
        Context context;

        private String retrievedWelcomeText;
        private boolean retrievedHideWelcome;

        /**
         * The config URL is parsed here, on the main thread. A malformed URL is logged.
         */
        public CheckinConfigRetriever(Context context, String url) {

            try {
                this.url = new URL(url);
                this.context = context;
            } catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        /**
         * Basic information retrieval from a URL and return string result
         */
        @Override
        protected String doInBackground(String... strings) {
            /* Set URL connection variables */
            timedOut = false;
            // 10000 milliseconds, so both connecting and reading each give up after 10 seconds.
            final int TIMEOUT = 10000;

            /* Build request and parse for response */
            String response = null;
            try {
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);

                /* Wait for response */
                InputStream stream = new BufferedInputStream(urlConnection.getInputStream());

                try {
                    /* Read in the whole response */
                    final String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Each line is appended with a newline, so the response keeps its line breaks
                    // and ends with one.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");

                    }
                    response = sb.toString();

                } catch (IOException ie) {
                    CommonUtilities.logException(context, ie);
                }
            } catch (SocketTimeoutException ste) {
                timedOut = true;
            } catch (IOException e) {
                // On any failure the response stays null. The retrieved values keep their
                // defaults, null welcome text and false hide flag, which onPostExecute still
                // applies.
                CommonUtilities.logException(context, e);
            }

            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getJSONObject throws JSONException when "result" is missing, which the catch
                    // below handles and logs.
                    JSONObject resultJson = responseJson.getJSONObject("result");

                    if (resultJson != null && resultJson.has("items")) {
                        JSONObject jsonItems = resultJson.getJSONObject("items");

                        retrievedWelcomeText = jsonItems.has("welcomeText") ? jsonItems.getString("welcomeText") : "";
                        // The flag is compared as text, so a JSON true and a string "TRUE" both
                        // hide the welcome row. Any other value, or no value, leaves it shown.
                        retrievedHideWelcome = jsonItems.has("hideWelcomeText") && jsonItems.getString("hideWelcomeText").equalsIgnoreCase("true");
                    }
                } catch (JSONException e) {
                    CommonUtilities.logException(context, e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Applied on the main thread before the campus load starts, so the redraw at the end
            // of setCampusDropdown shows the new welcome settings.
            welcomeText = retrievedWelcomeText;
            hideWelcome = retrievedHideWelcome;
            /* Retrieve campuses now that the configuration is ready */
            retrieveCampuses();
        }
    }

    /**
     * Class for retrieving campuses from the organization's campuses URL
     */
    private class CampusRetriever extends AsyncTask<String, Void, String> {

        URL url;
        Context context;

        ArrayList<Campus> retrievedCampuses = new ArrayList<>();

        /**
         * The campus URL is the base URL plus "api/setup/campuses/" plus the current app id.
         */
        public CampusRetriever(Context context) {
            try {
                /* Build the URL to get all campuses for this organization */
                AppObject currentApp = ((ApplicationHandler) getApplicationContext()).getCurrentApp();
                String endpoint = CommonUtilities.getBaseUrl(context);
                this.url = new URL(endpoint + "api/setup/campuses/" + currentApp.getAppId());
                this.context = context;
            } catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        /**
         * Basic information retrieval from a URL and return string result
         */
        @Override
        protected String doInBackground(String... strings) {
            /* Set URL connection variables */
            timedOut = false;
            // The same 10-second connect and read limits as the config request.
            final int TIMEOUT = 10000;

            /* Build request and parse for response */
            String response = null;
            try {
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);

                /* Wait for response */
                InputStream stream = new BufferedInputStream(urlConnection.getInputStream());

                try {
                    /* Read in the whole response */
                    final String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");

                    }
                    response = sb.toString();

                } catch (IOException ie) {
                    CommonUtilities.logException(context, ie);
                }
            } catch (SocketTimeoutException ste) {
                timedOut = true;
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            }

            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    JSONObject resultJson = responseJson.getJSONObject("result");

                    if (resultJson != null) {
                        // Each item must carry "id" and "title". For example, an items array with
                        // one object whose id is "a" and title is "North" yields a single campus,
                        // which setCampusDropdown selects automatically. A missing field throws,
                        // keeping the campuses parsed so far.
                        JSONArray itemsJson = resultJson.getJSONArray("items");

                        for (int i = 0; i < itemsJson.length(); i++) {
                            JSONObject itemJson = itemsJson.getJSONObject(i);

                            Campus campus = new Campus();
                            campus.setCampusId(itemJson.getString("id"));
                            campus.setCampusName(itemJson.getString("title"));

                            retrievedCampuses.add(campus);
                        }
                    }
                } catch (JSONException e) {
                    CommonUtilities.logException(context, e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Called even after a failed load. The empty list then takes the no-campus branch and
            // still dismisses the loading dialog.
            setCampusDropdown(retrievedCampuses);
        }
    }

}
