package com.renbera.modules.locations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Screen for one location, passed in as a serialized LocationDetails under
 * LOCATION_DETAILS_OBJECT. Sections whose data is null or empty are hidden instead of drawn blank.
 */
public class LocationDetailActivity extends A3BannerNotificationActivity {
	
	//Some variables for the View Pager
    private ArrayList<ImageView> locationLogoList;
    private int imagesRetrieved;
    
    //The location being viewed
    private LocationDetails details;
    
    
    private CirclePageIndicator pageIndicator;
    
    public static final String LOCATION_DETAILS_OBJECT = "com.renbera.modules.locationdetailview.locationdetails";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.location_detail_activity);
		//Get the details from the intent
		
		details = (LocationDetails)this.getIntent().getSerializableExtra(LOCATION_DETAILS_OBJECT);
		
		setupView();
	}
	
	/**
	 * Must run after setContentView, since every view here is looked up by id. A null details
	 * (missing extra) throws on the first getImages call.
	 */
	private void setupView(){
		
		//Determine what content to set up
        //First if we have images, we assume we are getting 1 or more images
        //Section not drawn if no images
        if(details.getImages() == null || details.getImages().size() == 0){
            // With no images both the pager and its indicator are hidden, and no retrieval task
            // starts.
            ViewPager logoArea = (ViewPager)findViewById(R.id.location_image_header);
            logoArea.setVisibility(View.GONE);
            CirclePageIndicator imagePaging = (CirclePageIndicator)findViewById(R.id.location_logo_page_indicator);
            imagePaging.setVisibility(View.GONE);
        }else{
        	//If there is only 1 image, we remove the location pager indicator
            if(details.getImages().size() == 1){
                // A single image needs no paging dots, but the pager itself stays visible.
                CirclePageIndicator imagePaging = (CirclePageIndicator)findViewById(R.id.location_logo_page_indicator);
                imagePaging.setVisibility(View.GONE);
            }
            //Create the array of image views and start retrieving the images
            locationLogoList = new ArrayList<ImageView>();
            // The counter is reset before any task starts, so imageLoaded compares a fresh count
            // against the image total.
            imagesRetrieved = 0;
            backgroundImageRetrieve();
        }
		
		// Hiding the cell also hides the call button inside it, so onCallClick is reached only
		// when a phone is set.
		if(details.getPhone() == null || details.getPhone().equalsIgnoreCase("")){
			//Hide the call button
			RelativeLayout phoneCell = (RelativeLayout)findViewById(R.id.location_phone_cell);
			phoneCell.setVisibility(View.GONE);
		}else{
			//Set the phone field
			TextView phoneText = (TextView)findViewById(R.id.location_phone_text);
			phoneText.setText(details.getPhone());
		}
		
		if(details.getEmail() == null || details.getEmail().equalsIgnoreCase("")){
			//Hide the email
			RelativeLayout emailCell = (RelativeLayout)findViewById(R.id.location_email_cell);
			emailCell.setVisibility(View.GONE);
		}else{
			//Set the email field
			TextView emailText = (TextView)findViewById(R.id.location_email_text);
			emailText.setText(details.getEmail());
		}
		
		//Set the background color of the details pane
		LinearLayout locationDetailInfoArea = (LinearLayout)findViewById(R.id.location_details_area);
		locationDetailInfoArea.setBackgroundColor(this.getResources().getColor(R.color.white_background));
		
		//Set the text of the title
		TextView nameText = (TextView)findViewById(R.id.location_name_text);
		nameText.setText(details.getTitle());
		
		LinearLayout descriptionCell = (LinearLayout)findViewById(R.id.location_description_cell);
		WebView descriptionText = (WebView)findViewById(R.id.location_description_text);
		
		if(details.getLocationDescription() == null || details.getLocationDescription().equals("")){
			//Hide that portion of the view
			descriptionCell.setVisibility(View.GONE);
		}else{
			//Set the text
			// The description is wrapped in a styled HTML page; newlines become <br/> tags so line
			// breaks survive.
			descriptionText.loadDataWithBaseURL(null, formatWebViewString(details.getLocationDescription()), "text/html", "UTF-8", null);
			
			//Reload so the loaded content is rendered
			descriptionText.reload();
		}
		
		LinearLayout hoursCell = (LinearLayout)findViewById(R.id.location_hours_cell);
		WebView hoursText = (WebView)findViewById(R.id.location_hours_text);
		
		if(details.getLocationHours() == null || details.getLocationHours().equals("")){
			//Hide that portion of the view
			hoursCell.setVisibility(View.GONE);
		}else{
			hoursText.loadDataWithBaseURL(null, formatWebViewString(details.getLocationHours()), "text/html", "UTF-8", null);
			hoursText.reload();
		}
		
		//Address
		RelativeLayout addressCell = (RelativeLayout)findViewById(R.id.location_address_cell);
		TextView address1 = (TextView)findViewById(R.id.location_address_1);
		TextView address2 = (TextView)findViewById(R.id.location_address_2);
		TextView address3 = (TextView)findViewById(R.id.location_address_3);
		
		//Street address 1 is always shown
		address1.setText(details.getStreetAddress1());
		
		// Null parts print as "null", e.g. city "Austin" with a null state gives "Austin, null
		// 78701".
		String combinedCityState = details.getCity() + ", " + details.getState() + " " + details.getZipCode();
		
		// Without a second street line the city/state/zip moves up to row two and the third row is
		// dropped.
		if(details.getStreetAddress2() == null || details.getStreetAddress2().equals("")){
			//Remove 1 cell, and adjust the address cell size
			address3.setVisibility(View.GONE);
			address2.setText(combinedCityState);
			
			// This reads the height set in the layout. The value is in pixels, and is negative if
			// the layout uses a constant like wrap_content.
			int rowHeight = address1.getLayoutParams().height;
			// The cell is sized to two and a half rows, e.g. a 40px row gives 100px.
			int newHeight = rowHeight*2 + rowHeight/2;
			
			// LinearLayout params assume the address cell's parent is a LinearLayout; other params
			// types would be wrong here.
			addressCell.setLayoutParams( new LinearLayout.LayoutParams(addressCell.getLayoutParams().width, newHeight));
		}else{
			address2.setText(details.getStreetAddress2());
			address3.setText(combinedCityState);
		}
	}
	
	/**
	 * Views are added to locationLogoList in URL order before any task finishes, so pager position
	 * i always matches image i.
	 */
	private void backgroundImageRetrieve(){
        //Create a background async task to retrieve each image
        for(String imageUrl : details.getImages()){
            // The ImageView is built from the inherited context field, not from this.
            ImageView imageView = new ImageView(context);
            locationLogoList.add(imageView);
            LocationLogoRetriever retriever = new LocationLogoRetriever(imageView, imageUrl);
            retriever.execute();
        }
    }
	
	/**
	 * Downloads one image off the UI thread and puts it in its ImageView on the UI thread.
	 */
	private class LocationLogoRetriever extends AsyncTask<String, Void, Bitmap>{
        ImageView imageView;
        String imageUrl;
        LocationLogoRetriever(ImageView forView, String imageUrl){
            this.imageView = forView;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap retrievedImage = null;
            try{
                // Any failure, such as a bad URL, network error or undecodable data, is logged and
                // gives a null bitmap.
                URL url = new URL(this.imageUrl);
                InputStream in = url.openStream();
                // decodeStream returns null for data it cannot decode.
                retrievedImage = BitmapFactory.decodeStream(in);
             }catch(Exception e){
                 CommonUtilities.logException(context, e);
            }
            return retrievedImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the view empty, but it still counts as done. Otherwise one
            // failed image would stop the pager from ever being set up.
            imageView.setImageBitmap(result);
            imageLoaded();
        }    
    }
    
    //Callback for each finished image load
    private void imageLoaded(){
        // Tasks finish in any order. Only the count matters, and the pager is built once, when the
        // last image arrives.
        imagesRetrieved++;
        if(imagesRetrieved == details.getImages().size()){
            //Setup the image pager
            setupImagePager();
        }
    }
    
    /**
     * Runs only after every image has been attempted, so the adapter sees a full list.
     */
    private void setupImagePager(){
        ViewPager logoPager = (ViewPager)findViewById(R.id.location_image_header);
        logoPager.setAdapter( new LocationLogoPagerAdapter(this) );
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            //When the page changes
            @Override
            public void onPageSelected(int position) {
            }
            //Methods not used
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        };
        // The listener is empty, but it is set on both the pager and the indicator.
        logoPager.setOnClickListener(null);
        logoPager.setOnPageChangeListener(pageChangeListener);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.location_logo_page_indicator);
        pageIndicator.setViewPager(logoPager);
        // This is set after setViewPager because the indicator takes over as the pager's listener.
        pageIndicator.setOnPageChangeListener(pageChangeListener);
    }
    
    /**
     * Pages are the ImageViews prebuilt in locationLogoList; the adapter creates none of its own.
     */
    private class LocationLogoPagerAdapter extends PagerAdapter{
        Context context;
        LocationLogoPagerAdapter(Context context){
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, so plain identity matches them.
            return view == object;
        }

        public int getCount() {
            return details.getImages().size();
        }

        /**
         * POSITION_NONE makes the pager rebuild every page when notifyDataSetChanged is called.
         */
        public int getItemPosition(Object object){
            //This tells view pager the position cannot be identified
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //Get the image at the position
            ImageView imageView = locationLogoList.get(position);
            //Get the width of our phone
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            //The image will be as wide as the screen
            LinearLayout.LayoutParams imageViewSize = new LinearLayout.LayoutParams(screenWidth, container.getLayoutParams().height);
            imageView.setLayoutParams(imageViewSize);
            
            //Scales the image properly
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            //Add and return the image
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page's ImageView leaves the pager, so instantiateItem can add it again later.
            container.removeView((View) object);
        }
    }
    
    public void onEmailClick(View view){
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	intent.setType("message/rfc822");
    	// EXTRA_EMAIL must be a String array even when there is one address.
    	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { details.getEmail() });
    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, details.getEmailSubject());
    	
    	this.startActivity(intent);
    }
    
    public void onCallClick(View view){
    	Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
    	// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
    	intent.setData(Uri.parse("tel:" + details.getPhone()));
    	
    	this.startActivity(intent);
    }

    public void onDirectionsClick(View view){
    	// Coordinates that were never set default to 0,0, so directions would point there.
    	Intent intent = new Intent(Intent.ACTION_VIEW, 
    			Uri.parse("http://maps.google.com/maps?daddr=" + details.getAddressLatitude() + "," + details.getAddressLongitude()));
    	this.startActivity(intent);
    }
	
	private String formatWebViewString(String stringToFormat){
		// A CSS font-size without a unit may be ignored by the WebView.
		String typeFace = "font-family:lato;font-size:14;";
		String color = "color:#818181";
		
		String urlString = "<html><head/><body style=\"" + typeFace + color + "\">";
		
		// stringToFormat must not be null. Its HTML is passed through as-is, not escaped.
		urlString += stringToFormat.replace("\n", "<br/>");
		
		urlString += "</body></html>";
		
		return urlString;
	}
}
