/*
 * Shows one end user's tags, which are fetched from the server on every resume, and lets the user
 * switch public tags on or off, posting each change back. TagRetriever downloads and parses JSON
 * off the UI thread, then swaps the result into TagAdapter. The adapter draws a help-button row
 * first and one row per tag after it. Tapping a public tag flips its assigned flag locally and
 * starts TagUpdater, which posts an encrypted payload. Both tasks use the activity's one progress
 * dialog field and report socket timeouts through timedOut(), and both use the end user id read in
 * onCreate.
 */
package com.renbera.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.model.Tag;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.chat.ChatManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsActivity extends A3BannerNotificationActivity
{	
	/**
	 * Row kinds returned by getItemViewType: position 0 is the help button and every later
	 * position is a tag row. VIEW_TYPE_COUNT must equal the number of kinds so the list recycles
	 * each layout only into rows of its own kind.
	 */
	private static final int VIEW_TYPE_INLINE_BUTTON = 0;
	private static final int VIEW_TYPE_TAG_ROW = 1;
	private static final int VIEW_TYPE_COUNT = 2;
	/**
	 * Reassigned by every retrieveTags call and by every TagUpdater constructor, so dismiss calls
	 * act on whichever dialog was shown last.
	 */
	private ProgressDialog dialog;
	private TagAdapter tagAdapter;
	/**
	 * Read from the launching intent and used both in TagRetriever's URL and in the end_user_id
	 * field of TagUpdater's JSON.
	 */
	private String endUserId;
	
	/**
	 * Intent extra key. Callers must supply extras holding it, because onCreate reads getExtras()
	 * with no null check.
	 */
	public static final String TAG_END_USER_ID = "com.renbera.modules.profile.tags.endUserId";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.tags_activity);
        
        ImageButton menuButton = (ImageButton)findViewById(R.id.navigation_button);
		menuButton.setVisibility(View.GONE);
        
		menuHidden = true;

		final HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
        
		TextView titleView = (TextView) findViewById(R.id.feature_title);
		titleView.setText(homeInfo.getTags_title());
		
		// The items list passed in stays empty, because getCount and getView read the adapter's
		// own tags field instead.
		tagAdapter = new TagAdapter(this, R.id.profile_table, new ArrayList<Object>(), this);
        // This runs before onResume, so the TagRetriever built there already sees the id.
        endUserId = getIntent().getExtras().getString(TAG_END_USER_ID);
        
    	ListView tagList = (ListView) findViewById(R.id.tags_table);
        tagList.setAdapter(tagAdapter); 
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads on every resume, including the return from the help page opened in a browser.
		retrieveTags();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// Chat channels are refreshed only when the home configuration enables chat; this runs
		// after the superclass has handled the back press.
		final HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
		if(homeInfo.isChat_enabled())
		{
			ChatManager.getInstance(this).refreshChannels();
		}
	}
	
	private void retrieveTags()
	{
		// The last two arguments make the dialog indeterminate and not cancelable, so only a
		// task's onPostExecute or timedOut() removes it.
		dialog = ProgressDialog.show(TagsActivity.this, "", 
                "Loading...", 
                true,
                false);
		
		TagRetriever tagRetriever = new TagRetriever(this);
        tagRetriever.execute();
	}
	
	private void timedOut()
	{
		// The progress dialog is dismissed first. The alert is skipped when the activity is
		// finishing, since a dialog cannot be shown for a window that is going away.
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		
		if(!this.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("We're having trouble connecting. Please try again later.");
			builder.setCancelable(true);
					
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
    public class TagAdapter extends ArrayAdapter<Object>
    {
        /**
         * Replaced wholesale by TagRetriever.onPostExecute. TagUpdater changes entries in place
         * and only asks for a redraw.
         */
        public ArrayList<Tag> tags = new ArrayList<Tag>();
        private LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        
        
        public TagAdapter(Context context, int textViewResourceId, ArrayList<Object> items, Activity parentActivity)
        {                      
            super(context, textViewResourceId, items);            
        }
        
        @Override
        public int getCount() 
        {
        	// One extra row for the help button at position 0. An empty tag list still gives a
        	// count of 1, so only the button shows.
        	return tags.size()+1;
        }
        
        @Override
        public int getViewTypeCount() 
        {                              
            return VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position) 
        {
        	return (position == 0) ? 
        			VIEW_TYPE_INLINE_BUTTON 
        			: VIEW_TYPE_TAG_ROW ;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {               
            int rowType = this.getItemViewType(position);
            
            switch(rowType)
            {
            	case VIEW_TYPE_INLINE_BUTTON:
            	{
            		InlineButtonViewHolder inlineButtonViewHolder;

            		if (convertView == null) 
            		{
            			convertView = inflater.inflate(R.layout.edit_table_inline_help_row, parent, false);
            			inlineButtonViewHolder = new InlineButtonViewHolder();
            			
            			inlineButtonViewHolder.inlineButton = (Button) convertView.findViewById(R.id.edit_table_help_button);
            			
            			convertView.setTag(inlineButtonViewHolder);
            		} 
            		else 
            		{
            			inlineButtonViewHolder = (InlineButtonViewHolder) convertView.getTag();
            		}
            		
            		// The cast requires the root of edit_table_inline_help_row to be a
            		// RelativeLayout.
            		RelativeLayout helpLayout = (RelativeLayout)convertView;
            		
            		ViewGroup.LayoutParams layoutParams = helpLayout.getLayoutParams();
            		// Converts 60 dp to pixels for the current screen; at a density of 2.0 this
            		// gives 120 px.
            		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            		layoutParams.height = px;
            		helpLayout.setLayoutParams(layoutParams);
            		
            		inlineButtonViewHolder.inlineButton.setText(R.string.tags_help_button_label);
            		inlineButtonViewHolder.inlineButton.setTextColor(Color.BLACK);
            		
            		inlineButtonViewHolder.inlineButton.setOnClickListener(new View.OnClickListener() 
            		{
                        public void onClick(View v) 
                        {
                        	Intent webPageIntent = new Intent(Intent.ACTION_VIEW);
                    		// The browser starts as a new task, so this activity resumes, and
                    		// reloads, when the user comes back.
                    		webPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    		String url = CommonUtilities.getBaseUrl(TagsActivity.this)+"content/static/interests-help.html";
                    		webPageIntent.setData(Uri.parse(url));
                    		TagsActivity.this.startActivity(webPageIntent);
                        }
                    });
            		
            		break;
            	}
            	
            	case VIEW_TYPE_TAG_ROW:
            	{
            		TagViewHolder tagViewHolder;

            		if (convertView == null) 
            		{
            			convertView = inflater.inflate(R.layout.profile_tag_assignment_row, parent, false);
            			tagViewHolder = new TagViewHolder();
            			
                    	tagViewHolder.tagTitle = (TextView) convertView.findViewById(R.id.profile_tag_name);
                    	tagViewHolder.tagStatus = (ImageView) convertView.findViewById(R.id.profile_tag_status);
                    	tagViewHolder.chatEnabled = (ImageView) convertView.findViewById(R.id.profile_chat_status);
                    	
                    	convertView.setTag(tagViewHolder);
            		} 
            		else 
            		{
            			tagViewHolder = (TagViewHolder) convertView.getTag();
            		}
                
                    // Skips the help row: list position 3 maps to tags index 2.
                    int tagIndex = position-1;
                    final Tag currentTag = tags.get(tagIndex);
                    tagViewHolder.tagTitle.setText(currentTag.getTagTitle());
                    
                    // Icon rules: public and unassigned shows a grey check, public and assigned
                    // shows a green check, and a non-public tag shows the lock whatever its
                    // assigned flag is.
                    if(currentTag.getPublic())
                    {
                    	if(!currentTag.getAssigned())
                    	{
                    		tagViewHolder.tagStatus.setImageDrawable(getResources().getDrawable(R.drawable.check_grey));
                    	}else{
                    		tagViewHolder.tagStatus.setImageDrawable(getResources().getDrawable(R.drawable.check_green));
                    	}
                    }else{
                    	tagViewHolder.tagStatus.setImageDrawable(getResources().getDrawable(R.drawable.locked_tag));
                    }
                    
                    // Both branches set visibility, because a recycled row may still hold the
                    // state of a different tag.
                    if(currentTag.getChatEnabled())
                    {
                    	tagViewHolder.chatEnabled.setVisibility(View.VISIBLE);
                    	if(currentTag.getAssigned()){
	                    	tagViewHolder.chatEnabled.setImageDrawable(getResources().getDrawable(R.drawable.chat_subscribed_icon));
                    	}else{
                    		tagViewHolder.chatEnabled.setImageDrawable(getResources().getDrawable(R.drawable.chat_icon));
                    	}
                    }else{
                    	tagViewHolder.chatEnabled.setVisibility(View.GONE);
                    }
                    
                    // The listener is set again on every bind so it captures this row's Tag rather
                    // than the one the recycled view showed before.
                    convertView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							if(currentTag.getPublic())
	                    	{
								// The flip happens before the request, so the posted is_assigned
								// value is the new state. onPostExecute only redraws from this
								// already-changed Tag.
								currentTag.setAssigned(currentTag.getAssigned() ? false : true);
								TagUpdater tagUpdater = new TagUpdater(currentTag, TagsActivity.this);
								tagUpdater.execute();
	                    	}else{
	                    		// A non-public tag cannot be toggled; instead the configured
	                    		// locked-tag message is shown, unless the activity is finishing.
	                    		if(!TagsActivity.this.isFinishing())
	                			{
		                			HomeInfo homeInfo = ConfigurationManager.getInstance(TagsActivity.this).getHomeInfo();
			                		AlertDialog.Builder builder = new AlertDialog.Builder(TagsActivity.this);
			                		builder.setMessage(homeInfo.getLocked_tags_error());
			                		builder.setCancelable(true);
			                				
			                		AlertDialog alert = builder.create();
			                		alert.show();
	                			}
	                    	}
						}
                    });
                    
                    break;
            	}
            }
            
            
            return convertView;
        }
    }
    
    static class InlineButtonViewHolder 
    {
    	Button inlineButton;
    }
    
    static class TagViewHolder 
    {
    	TextView tagTitle;
    	ImageView tagStatus;
    	ImageView chatEnabled;
    }
    
    private class TagUpdater extends AsyncTask<String, Void, String>
    {
    	/**
    	 * The Tag whose current assigned flag is sent. It is the same object the adapter holds.
    	 */
    	Tag data= null;
    	private String url;
    	private Context context;
    	private boolean timedOut = false;
    	
    	public TagUpdater(Tag inputData, Context inputContext)
    	{
    		data = inputData;
    		// Runs in the constructor, which is called on the UI thread from the row click, so the
    		// dialog appears before the request starts.
    		dialog = ProgressDialog.show(inputContext, "", 
		                "Loading...", 
		                true,
		                false);
    		
    		String baseUrl = CommonUtilities.getBaseUrl(inputContext);
    		AppObject currentApp = ((ApplicationHandler)inputContext.getApplicationContext()).getCurrentApp();  		
    		// The request path is made of the app id and the tag id, for example base +
    		// "api/tags/7/42/user/edit" for app 7 and tag 42.
    		url = baseUrl+"api/tags/"+currentApp.getAppId()+"/"+inputData.getTagId()+"/user/edit";
    		
    		context = inputContext;
    	}
    	 
	    @Override
	    protected String doInBackground(String... arg0) 
	    {
	    	timedOut = false;
	    	try 
	    	{
	    		// Builds the JSON first and then encrypts it. If building fails, buildJsonString
	    		// returns an empty string and that is what gets encrypted.
	    		String encryptedData = EncryptionUtility.getInstance(context).encryptData(buildJsonString(data));
	    		URL editUrl = new URL(url);
	    		HttpsURLConnection conn = (HttpsURLConnection)editUrl.openConnection();
	    		// A read longer than 10 s or a connect longer than 15 s throws
	    		// SocketTimeoutException, which sets timedOut and leads to the alert.
	    		conn.setReadTimeout(10000);
	    		conn.setConnectTimeout(15000);
	    		conn.setRequestMethod("POST");
	    		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    		conn.setDoInput(true);
	    		conn.setDoOutput(true);
	    		
    			// Uri.Builder percent-encodes the ciphertext into a single form field,
    			// encrypted_payload=..., and getEncodedQuery returns it without a leading '?'.
    			Uri.Builder builder = new Uri.Builder().appendQueryParameter("encrypted_payload", encryptedData);
    			String query = builder.build().getEncodedQuery();
    			OutputStream os = conn.getOutputStream();
    			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
    			writer.write(query);
    			writer.flush();
    			writer.close();
    			os.close();
    			
    			// Reading the response code makes the connection complete the exchange. The code
    			// itself is not checked.
    			conn.getResponseCode();
	    	} 
	    	catch (SocketTimeoutException e) 
	    	{ 
	    		timedOut = true;
	    	} 
	    	catch (IOException e) 
	    	{ 
	    		CommonUtilities.logException(context, e);
	    	}  
	        // The result is always null; onPostExecute decides what to do only from the timedOut
	        // flag.
	        return null;
	    }
	    
	    protected void onPostExecute(String feed)
	    {
    	    super.onPostExecute(feed);
    	    
    	    // On a timeout the adapter is not redrawn, so the row shows its old icons even though
    	    // its Tag already holds the flipped flag.
    	    if(timedOut)
    	    {
    	    	timedOut();
    	    }
    	    else
    	    {
	    	    if(dialog.isShowing())
	    	    {
	    	    	dialog.dismiss();
	    	    }

	    	    tagAdapter.notifyDataSetChanged();
    	    }
	    }
	    
	    /**
	     * Serializes app_id, tag_id, is_assigned and end_user_id. If JSONException is thrown, it
	     * returns the empty string it started with.
	     */
	    private String buildJsonString(Tag inputData)
	    {
	    	String result = "";
	    	
	    	JSONObject tagObject = new JSONObject();
	    	AppObject currentApp = ((ApplicationHandler)context.getApplicationContext()).getCurrentApp(); 
	    	
	    	try
	    	{
	    		tagObject.put("app_id", currentApp.getAppId());
	    		tagObject.put("tag_id", inputData.getTagId());
	    		tagObject.put("is_assigned", inputData.getAssigned());
	    		tagObject.put("end_user_id",endUserId);
	    		result = tagObject.toString();
	    	}
	    	catch(JSONException e)
	    	{
	    		CommonUtilities.logException(context, e); 
	    	} 

	    	return result;
	    }
    }
    
    private class TagRetriever extends AsyncTask<String, Void, String>
    {
    	private Context context;
    	
    	URL url;
    	ArrayList<Tag> retrievedTags;
    	private boolean timedOut = false;
    	
    	public TagRetriever(Context inputContext)
    	{
    		try 
    		{
    			String baseUrl = CommonUtilities.getBaseUrl(inputContext);
	    		AppObject currentApp = ((ApplicationHandler)inputContext.getApplicationContext()).getCurrentApp();
	    		// The URL is built once in the constructor, for example base +
	    		// "api/tags/7/abc/all" for app 7 and end user abc. If it is malformed, the
	    		// exception is logged and url stays null.
	    		url = new URL(baseUrl+"api/tags/"+currentApp.getAppId()+"/"+endUserId+"/all");
	    		context = inputContext;
    		} 
    		catch (MalformedURLException e) 
    		{
    			CommonUtilities.logException(inputContext, e); 
			}
    	}
    	 
	    @Override
	    protected String doInBackground(String... arg0) 
	    {
	    	timedOut = false;
	    	String result = null;
	    	// A new list on every run, so onPostExecute hands the adapter a list no other task is
	    	// filling.
	    	retrievedTags = new ArrayList<Tag>();
	    	
	        try 
	        {
	        	URLConnection connection = url.openConnection();
	    		connection.setConnectTimeout(10000);
	    		connection.setReadTimeout(10000);
	        	InputStream in = new BufferedInputStream(connection.getInputStream()); 
	        	
		    	try //Read the input as a string
			    {
				    String DEFAULT_ENCODING = "UTF-8";
				    // Reads the body line by line, adding a newline after each one, so the full
				    // text of the JSON document is kept.
				    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8); 
				    StringBuilder sb = new StringBuilder();
				    String line = null;
				    while ((line = reader.readLine()) != null) 
				    { 
				    	sb.append(line).append("\n");
				    } 
			 
				    result = sb.toString();
			     
			    } 
			    catch (IOException e) 
			    {
			    	CommonUtilities.logException(context, e); 
			    } 
	        } 
	        catch (SocketTimeoutException e) 
	    	{ 
	    		timedOut = true;
	    	}
	        catch(FileNotFoundException notfound)
	        {}
	        catch(IOException ioException)
	        {
	        	CommonUtilities.logException(context, ioException);
	        }
	        
	        // With no body the list stays empty and the adapter shows only the help row.
	        if(result != null)
	        {
	        	try
	            {
	        		JSONObject tagsObject =  new JSONObject(result);
	        		// Expects an object with an "items" array. If parsing fails partway, tags
	        		// added before the failure are kept and delivered.
	        		JSONArray tagsArray = tagsObject.getJSONArray("items");

	        		for(int i=0;i<tagsArray.length();i++)
	        		{
	        			JSONObject tagData = tagsArray.getJSONObject(i);
	        			Tag tag = new Tag();
	        			tag.populateFromJSON(tagData);
	        			retrievedTags.add(tag);
	        		}
	            }
	            catch(JSONException jsonException)
	            {
	            	CommonUtilities.logException(context, jsonException); 
	            }
	        }
	        
	        return null;
	    }
	    
	    protected void onPostExecute(String feed) 
	    {
    	    super.onPostExecute(feed);
    	    
    	    if(timedOut)
    	    {
    	    	timedOut();
    	    }
    	    else
    	    {
	    	    // Swapped in on the UI thread before notifyDataSetChanged, so getCount and getView
	    	    // never see a list that is half filled.
	    	    tagAdapter.tags = retrievedTags;
	    	    tagAdapter.notifyDataSetChanged();
	    	    
	    	    if(dialog.isShowing())
	    	    {
	    	    	dialog.dismiss();
	    	    }
    	    }
	    }
    }
}
