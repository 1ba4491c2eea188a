/*
 * Base activity for module screens, offering dialogs keyed by integer IDs, a push-notification
 * opt-in flow, intents for phone, browser, maps and email, view-update helpers, time conversion
 * and SOAP calls. On resume, a flag in the configuration's home info decides whether the opt-in
 * dialog appears, and the flag is saved first so the prompt shows once. Network work goes through
 * BaseAsyncTask, which shows the loading dialog before it runs; onPause cancels such a task if it
 * is still running. SOAP calls read their endpoint and credential values from default shared
 * preferences, so those keys must be stored before soapCall is used.
 */
package com.renbera.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbera.configuration.ConfigurationFetchCompletion;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;

import hu.javaforum.android.androidsoap.HttpTransport;
import hu.javaforum.android.androidsoap.Transport;
import hu.javaforum.android.androidsoap.soap.Envelope;
import hu.javaforum.android.androidsoap.soap.impl.SimpleBody;
import hu.javaforum.android.androidsoap.soap.impl.SimpleEnvelope;
import hu.javaforum.android.androidsoap.soap.impl.SimpleHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModule extends A3BannerNotificationActivity {

	/**
	 * Intent extra key that getModuleID reads to find which module this screen shows.
	 */
	public static String MODULE_ID_KEY = "com.aware3.module.id";
	public static String MODULE_NAME_KEY = "com.aware3.module.name";

	/**
	 * IDs built by onCreateDialog(int, Bundle); any other ID is passed on to the superclass.
	 */
	protected static final int INTERNET_LOADING_DIALOG = 1;
	protected static final int INTERNET_ERROR_DIALOG = 2;
	protected static final int EMPTY_DIALOG = 3;
	protected static final int BASIC_TEXT_DIALOG = 4;
	/**
	 * Keys read by the EMPTY_DIALOG and BASIC_TEXT_DIALOG branches, which read the bundle
	 * directly, so a non-null bundle must be passed to showDialog for those IDs.
	 */
	protected static final String EMPTY_DIALOG_MESSAGE_KEY = "empty_message";
	protected static final String BASIC_TEXT_DIALOG_MESSAGE_BUNDLE_KEY = "dialog_message";
	protected static final String BASIC_TEXT_DIALOG_TITLE_BUNDLE_KEY = "dialog_title";
	
	public static final String INTENT_PUSH_MESSAGE_ID = "com.renbera.push_message_id";
	public static final String INTENT_PUSH_MESSAGE_TEXT = "com.renbera.push_message_text";
	public static final String INTENT_REDIRECT_TO_MODULE_EXTRA_MODULEID = "moduleID";

	protected ConfigurationManager configurationManager;
	protected ConfigurationFetchCompletion configurationFetchCompletion;
	/**
	 * Only read in this class, in onPause; the code that starts a task has to store it here for
	 * the pause-time cancel to reach it.
	 */
	protected BaseAsyncTask baseAsyncTask;
	
	/**
	 * Handled by onCreateDialog(int), not the bundle variant; it works as a switch label because
	 * it is final with a constant initializer.
	 */
	protected final int SHOW_PUSH_OPTIN_DIALOG = 64184;

	public BaseModule(){
		super();
		
		this.configurationManager = ConfigurationManager.getInstance(this.getBaseContext());
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//check for pushnotification opt-in value...
		HomeInfo info = this.configurationManager.getHomeInfo();
		
		// True once the prompt has been shown, whatever the user then answered.
		if(!info.getPrefPushOptInSeen())
		{
			
			// Set and saved before the dialog opens, so the prompt does not come back on later
			// resumes, even if it is dismissed without an answer.
			info.setPrefPushOptInSeen(true);
			info.saveToPreferences(this.getApplicationContext());
			this.showDialog(this.SHOW_PUSH_OPTIN_DIALOG);
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a task still RUNNING is cancelled, with interruption allowed, and the reference is
		// then cleared; a pending or finished task and its reference are left as they are.
		if (baseAsyncTask != null
				&& baseAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {

			baseAsyncTask.cancel(true);

			baseAsyncTask = null;

		}
	}

	/**
	 * onPreExecute shows the loading dialog on the UI thread and removeLoadingDialog takes it
	 * down; a subclass overriding onPreExecute must call super to keep the dialog.
	 */
	public abstract class BaseAsyncTask extends AsyncTask<String, Integer, Object> {

		protected void removeLoadingDialog() {
			removeActivityDialog(INTERNET_LOADING_DIALOG);
		}

		@Override
		protected void onPreExecute() {
			//set up the loading/progress dialog here...
			showDialog(INTERNET_LOADING_DIALOG);

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds only the opt-in dialog; any other ID falls out of the switch and returns null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = null;
		switch(id){
		//put the opt in dialog here
		case SHOW_PUSH_OPTIN_DIALOG:
		builder.setTitle("Push Notification Opt In");
		builder.setMessage("This application features push notification support. Would you like to opt into this service?");
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setOptIn();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setOptOut();
				dialog.dismiss();
			}
		});
		alert = builder.create();
		break;
		}

		return alert;

	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the item first; only when it returns false is the title checked
		// against the two push entries, and the menu is invalidated so it can be rebuilt after the
		// toggle.
		boolean superVersion = super.onOptionsItemSelected(item);

		if (superVersion == false) {
			CharSequence text = item.getTitle();
			if (text == "Enable Push Notifications") {
				this.setOptIn();
				this.supportInvalidateOptionsMenu();
				return true;
			}else if(text == "Disable Push Notifications"){
				this.setOptOut();
				this.supportInvalidateOptionsMenu();
				return true;
		}
			
		
		}else{
			return superVersion;
		}
		
		
		
		return superVersion;
	
	}
	
	/**
	 * Unregisters only when the application has a current app; otherwise nothing happens.
	 */
	private void setOptOut()
	{
		ApplicationHandler app =((ApplicationHandler)getApplication()); 
		if(app.getCurrentApp() != null)
		{
			app.gcmUnregistration(app.getCurrentApp());			
		}
	}
	
	/**
	 * The cast requires the running Application to be an ApplicationHandler.
	 */
	private void setOptIn()
	{
		((ApplicationHandler)getApplication()).gcmRegistration();
	}


	protected String getModuleID() {

		// The launching intent must carry extras, or getExtras returns null and this call throws.
		return getIntent().getExtras().getString(BaseModule.MODULE_ID_KEY);
	}

	/**
	 * removeDialog can throw when no dialog with that ID was created; the exception is swallowed
	 * so callers can remove the loading dialog unconditionally.
	 */
	protected void removeActivityDialog(int dialogID) {
		try {
			this.removeDialog(dialogID);
		} catch (Exception e) {
			// THERE WAS NO DIALOG
		}
	}

	protected MyModule getThisMod() {
		return ConfigurationManager.getInstance(this).getSingleModule(
				getModuleID());
	}

	@Override
	// for modules extending this base module, remember to remove the PD
	// creating dialog...
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog;
		switch (id) {
			case INTERNET_LOADING_DIALOG:
				dialog = MyProgressDialog.show(this, "", "", false, true);
				break;
			case INTERNET_ERROR_DIALOG:
				dialog = AppSupport.generateInternetErrorDialog(this);
				break;
			case EMPTY_DIALOG:
				// The custom message is used only when the key is present and its text is not
				// exactly "Empty"; otherwise the default empty-data dialog is built.
				if (bundle.containsKey(EMPTY_DIALOG_MESSAGE_KEY)
						&& !bundle.getString(EMPTY_DIALOG_MESSAGE_KEY)
								.contentEquals("Empty")) {
					dialog = AppSupport.generateEmptyDataDialog(this,
							bundle.getString(EMPTY_DIALOG_MESSAGE_KEY));
				} else {
					dialog = AppSupport.generateEmptyDataDialog(this);
				}

				break;
			case BASIC_TEXT_DIALOG:
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(bundle
						.getString(BASIC_TEXT_DIALOG_MESSAGE_BUNDLE_KEY));
				b.setTitle(bundle
						.getString(BASIC_TEXT_DIALOG_TITLE_BUNDLE_KEY));

				b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dial, int which) {
						dial.dismiss();
					}
				});
				dialog = b.create();
				break;
				default:
					dialog = super.onCreateDialog(id, bundle);
					break;
		}

		return dialog;
	}

	/**
	 * Returns the same object so calls can be chained; put replaces any existing field of that
	 * name.
	 */
	protected final JSONObject addJSONField(JSONObject jsonMessage,
			String fieldName, String fieldValue) throws JSONException {
		jsonMessage.put(fieldName, fieldValue);
		return jsonMessage;
	}

	protected void openEmailSelector(String[] recipientNames) {
		Intent openEmailApp = new Intent(Intent.ACTION_SEND);

		// This MIME type limits the chooser to apps that handle email messages.
		openEmailApp.setType("message/rfc822");
		openEmailApp.putExtra(Intent.EXTRA_EMAIL, recipientNames);
		startActivity(Intent.createChooser(openEmailApp, "Select Email Application"));
		
	}
	
	/**
	 * The loading dialog is removed first, so the error dialog does not open on top of it.
	 */
	protected void showErrorDialog(){
		this.removeActivityDialog(INTERNET_LOADING_DIALOG);
		this.showDialog(INTERNET_ERROR_DIALOG);
	}

	protected void openPhoneApp(String numberToCall) {

		try {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
			// the number is appended to the tel: scheme as given.
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ numberToCall));
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install a phone application",
					Toast.LENGTH_LONG).show();
		}
	}

	protected void openBrowser(String urlToOpen) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(urlToOpen));
			startActivity(intent);
			
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install an internet browser application",
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Parses the input as UTC and formats it in the device's default zone. For example, "14:30"
	 * with both formats "HH:mm", on a device two hours ahead of UTC at that instant, gives
	 * "16:30". Throws ParseException when the input does not match the first format.
	 */
	protected String convertAndParseTime(String timeToConvert,
			String initialTimeFormat, String endingTimeFormat) throws ParseException {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(initialTimeFormat);
		SimpleDateFormat desiredFormat = new SimpleDateFormat(endingTimeFormat);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		desiredFormat.setTimeZone(TimeZone.getDefault());
		
		return desiredFormat.format(dateFormatter.parse(timeToConvert));
	
	
	}
	
	protected String convertAndParseTime(String timeToConvert, String endingTimeFormat) throws ParseException{
		
		// Source format assumed when the caller gives only the target format.
		String defaultFormat = "yyyy-MM-dd HH:mm:ss";
		return this.convertAndParseTime(timeToConvert, defaultFormat, endingTimeFormat);
		
	}

	/**
	 * The image view is found under parent, but the visibility step looks viewID up in the
	 * activity's own layout.
	 */
	protected void setImageViewImageWithDrawable(int viewID, int drawableID, View parent){
		ImageView iv = (ImageView) parent.findViewById(viewID);
		iv.setImageResource(drawableID);
		testViewVisibility(viewID, View.VISIBLE);
	}
	
	protected void setTextViewText(int viewID, String text){
		
		TextView t = (TextView)this.findViewById(viewID);
		this.testViewVisibility(t, View.VISIBLE);
		t.setText(text);
	
	}

	protected void setWebViewHtml(int webViewID, String html){
		WebView v = (WebView)this.findViewById(webViewID);
		this.testViewVisibility(v, View.VISIBLE);
		// Newlines become <br/> and the text is wrapped in a 12px sans span; html must be
		// non-null, since replaceAll is called on it.
		v.loadDataWithBaseURL(null, "<span style='font-family: sans; font-size:12px; '>"+html.replaceAll("\n", "<br/>")+"</span>", "text/html", "utf-8", null);
	}
	
	protected void setTextViewText(int textViewID, String textToSet, View parent){
		
		TextView t = (TextView)parent.findViewById(textViewID);
		t.setText(textToSet);
		testViewVisibility(t, View.VISIBLE);
		
	
	}
	
	/**
	 * Unlike the other overloads, this one skips a null view quietly.
	 */
	protected void setTextViewText(TextView tv, String textToSet){
		
		if(tv != null){
		this.testViewVisibility(tv, View.VISIBLE);
		tv.setText(textToSet);
		}
	
	
	}
	
	
	protected void openMapsActivity(String location) {

		try {
			// A geo:0,0 URI with a q parameter asks the map app to search for the location text,
			// which is appended as given.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("geo:0,0?q=" + location));
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install a map application",
					Toast.LENGTH_LONG).show();
		}

	}
	
	protected void testViewVisibility(View theView, int visibilitySetting){
		
		
		// Null views are skipped, and visibility is set only when it differs from the requested
		// value.
		if(theView != null){
			if(theView.getVisibility()!= visibilitySetting){
			theView.setVisibility(visibilitySetting);
			}
		}
		
	}
	
	protected void testViewVisibility(int idOfViewToTest, int visibilitySetting){
		
		View theView = this.findViewById(idOfViewToTest);
		
		testViewVisibility(theView, visibilitySetting);
	}
	
	protected void testViewVisibilityWithParent(View parent, int idOfViewToTest, int visibilitySetting){
		View theView = parent.findViewById(idOfViewToTest);
		testViewVisibility(theView, visibilitySetting);
	}

	/**
	 * Builds a transport and envelope from stored preference URLs, sets the SoapAction header, and
	 * returns the response converted to clazzToReceive; any failure propagates. It does network
	 * I/O, so it belongs in background code such as an AsyncTask's doInBackground.
	 */
	protected final Object soapCall(Class clazzToReceive, HashMap hashMapIn, String wsMethodName, String actionMethod) throws Exception{
		
			    Transport t = generateTransport();
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("SoapAction", actionMethod);
				Envelope env = generateEnvelope(wsMethodName, hashMapIn);
				

				//retrieves the response of the soap call and converts the object to its
				// intended type
				return t.call(env, clazzToReceive, headers);
			
	}
	
	private final Envelope generateEnvelope(String wsMethodName, HashMap hashMapIn){
		Envelope envelope = new SimpleEnvelope(this.getStringFromDefaultSharePrefs("envURL"));

		// initialize the header
		envelope.setHeader(new SimpleHeader());

		// initialize the body and pass parameters
		envelope.setBody(new SimpleBody(wsMethodName, hashMapIn));
		return envelope;
	}

	protected final String getUserParameter(String user){
		// Wraps the raw value in tags without escaping any characters.
		return "<user>" + user + "</user>";
	}

	protected final String getQueryParameter(String myQuery){
		return "<query>" + myQuery + "</query>";
	}

	protected final String getBasicParameters(){
		// Joins the three preference values with no separator or tags; a missing key adds an empty
		// string.
		return getAppIDParameter() + getAppKeyParameter() + getDevParameter();
	}

	protected final String getAppIDParameter(){
		return this.getStringFromDefaultSharePrefs("appID");
	}

	protected final String getAppKeyParameter(){
		return this.getStringFromDefaultSharePrefs("appkey");
	}

	protected final String getDevParameter(){
		return this.getStringFromDefaultSharePrefs("devNum");
	}

	/**
	 * A key absent from default shared preferences gives "".
	 */
	private String getStringFromDefaultSharePrefs(String key){
		return PreferenceManager.getDefaultSharedPreferences(this).getString(
				key, "");
	}

	private final Transport generateTransport(){
		return new HttpTransport(this.getStringFromDefaultSharePrefs("httpTransURL"));
	}

	

	
}
