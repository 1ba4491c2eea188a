/*
 * Shows a swipeable pager of web pages whose addresses come from a JSON config fetched in the
 * background. onCreate sets the title and starts a CampaignInfoRetriever, which downloads the
 * config and reads result.items as a list of page strings. It then hands that list to setupPages
 * on the UI thread. setupPages wraps each string in a ModulePageWebView, stores the views in
 * modulePages, and attaches a ModulePagerAdapter and a circle page indicator to the pager. The
 * adapter serves pages straight from modulePages, so each view is built once and reused as the
 * user swipes.
 */
package com.renbera.modules.modulepage;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.modules.modulepage.childViews.ModulePageWebView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity displays a pager of web pages.
 * The page URLs are loaded from the json source given by the MODULE_PAGE_CONFIG_URL parameter in the Intent.
 */
public class ModulePageActivity extends A3BannerNotificationActivity {

    public static final String MODULE_PAGE_CONFIG_URL = "com.renbera.modules.modulepage.configurl";
    CirclePageIndicator pageIndicator;

    /**
     * Filled once by setupPages; the adapter reads it by position.
     */
    private ArrayList<ModulePageWebView> modulePages;
    private ProgressDialog dialog;
    // Specifies if we have timed out during the data retrieval process.
    private boolean timedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.module_page_activity);
        modulePages = new ArrayList<ModulePageWebView>();

        // The page title and the config URL both come from the intent extras, so the activity must
        // be started with extras set.
        Bundle bundle = getIntent().getExtras();
        TextView titleView = (TextView)findViewById(R.id.feature_title);
        titleView.setText(bundle.getString("com.aware3.module.title"));
        CampaignInfoRetriever retriever = new CampaignInfoRetriever(bundle.getString(MODULE_PAGE_CONFIG_URL));
        retriever.execute();

    }

    /**
     * Runs on the UI thread after the fetch. Only a list of exactly one page hides the indicator;
     * an empty list gives a pager with zero pages and leaves the indicator visible.
     */
    private void setupPages(ArrayList<String> campaignPages) {
        for (String page : campaignPages) {
            ModulePageWebView campaignWebView = new ModulePageWebView(context, page);

            modulePages.add(campaignWebView);
        }
        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager modulePager = (ViewPager) findViewById(R.id.module_pager);
        modulePager.setAdapter(new ModulePagerAdapter(this));

        // All three callbacks are empty, so this listener, shared by the pager and the indicator,
        // has no effect on paging.
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

        };

        modulePager.setOnClickListener(null);
        modulePager.setOnPageChangeListener(listener);

        pageIndicator = (CirclePageIndicator)findViewById(R.id.module_page_indicator);
        // setViewPager ties the indicator dots to the pager's page count and current position.
        pageIndicator.setViewPager(modulePager);
        pageIndicator.setOnPageChangeListener(listener);

        if(campaignPages.size() == 1) {
            pageIndicator.setVisibility(View.GONE);
        }
    }

    private class ModulePagerAdapter extends PagerAdapter {

        Context context;

        ModulePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {

            // Returns the stored view for this position instead of creating one; the parent check
            // keeps an already attached view from being added a second time, which would throw.
            ModulePageWebView webView = modulePages.get(position);

            if(webView.getParent() == null) {

                container.addView(webView);
            }

            return webView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page leaves the pager but stays in modulePages, and is added again as it was.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return modulePages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, since instantiateItem returns the view itself.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page count as removed on notifyDataSetChanged, so the
            // pager rebuilds all pages from modulePages.
            return POSITION_NONE;
        }

    }

    //An asynctask for retrieving the module page URLs in the background
    private class CampaignInfoRetriever extends AsyncTask<String, Void, String> {

        URL url;
        ArrayList<String> campaignPages = new ArrayList<String>();

        CampaignInfoRetriever(String configUrl) {
            try {
                // A config URL that cannot be parsed is logged and leaves url null.
                url = new URL(configUrl);
            } catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Without a config URL there is nothing to fetch: the pager is built with no pages.
            if (url == null) {
                return null;
            }
            // Reset only after the URL check, so an early return keeps any earlier value.
            timedOut = false;
            String json = null;
            int CONNECTION_TIMEOUT = 10000;
            URLConnection conn;
            
            try {
                conn = url.openConnection();
                // Set connection parameters.
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                InputStream in = new BufferedInputStream(conn.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");

                    }
                    json = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                }
            } catch (SocketTimeoutException ste) {
                // Only a timeout while connecting or opening the stream sets this; a timeout
                // during readLine is logged by the inner handler instead.
                timedOut = true;
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            }

            if (json != null) {
                JSONObject campaigninfo;
                try {
                    // A missing result or items key throws JSONException; the page strings added
                    // before it are kept.
                    campaigninfo = new JSONObject(json).getJSONObject("result");
                    if (campaigninfo != null) {
                        JSONArray pages = campaigninfo.getJSONArray("items");
                        for (int i = 0; i < pages.length(); ++i) {
                            // Each entry is kept as a string and later passed unchanged to a
                            // ModulePageWebView.
                            campaignPages.add(pages.getString(i));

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
            // setupPages runs even after a failed fetch, with whatever pages were parsed.
            setupPages(campaignPages);
        }
    }
}
