/*
 * Downloads a list of date patterns, then an RSS or Atom feed, and shows the feed's entries in a
 * list that opens a detail screen per entry. onCreate shows a loading dialog and starts
 * DateFormatRetriever. Its onPostExecute calls pullFeed, whose RSSRetriever parses entries into
 * the shared items list on a background thread and then calls showFeed on the UI thread.
 * convertDateString parses pubDate and published values against the static DATE_FORMATS list, so
 * the patterns must be loaded before the feed is parsed. showFeed binds items to an
 * RSSArrayAdapter, wires row clicks to the detail screen and dismisses the dialog.
 */
package com.renbera.modules.rss;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class to pull an RSS feed and display it in a list.
 */
public class RSSActivity extends A3BannerNotificationActivity {
    /**
     * Intent extra key holding the feed address as a string; pullFeed turns it into a URL.
     */
    public static String FEED_URL = "com.renbera.modules.rss.url";
    /**
     * Intent extra key for the visual-layout flag, read once in onCreate.
     */
    public static String IS_VISUAL_FEED = "com.renbera.modules.rss.isVisualFeed";
    /**
     * Charset handed to the pull parser, so every feed stream is decoded as UTF-8.
     */
    public static String DEFAULT_ENCODING = "UTF-8";

    /**
     * Chooses between the image row layout and the text-summary row layout, both here and in the
     * adapter.
     */
    private Boolean isVisualFeed;
    /**
     * Date patterns fetched from the server. The list is static, so both tasks and every instance
     * share it: DateFormatRetriever fills it and convertDateString reads it.
     */
    private static ArrayList<String> DATE_FORMATS;

    /**
     * Entries parsed by RSSRetriever. The same list object is handed to the adapter, and the click
     * listener reads from it by position.
     */
    ArrayList<RSSItem> items = new ArrayList<>();

    /**
     * Loading dialog shown in onCreate and dismissed by showFeed or onDestroy, whichever comes
     * first.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rss_listview);

        this.setTitle();
        // The configuration says "1" (or "0"); "true" is the default AppSupport passes without one.
        String visualFeed = getIntent().getStringExtra(IS_VISUAL_FEED);
        // Examples: "1" and "true" give true; "0", null or any other text give false, because
        // Boolean.valueOf returns false for null.
        this.isVisualFeed = "1".equals(visualFeed) || Boolean.valueOf(visualFeed);
        // A fresh empty list is installed on each creation, so patterns loaded by an earlier
        // instance are discarded.
        DATE_FORMATS = new ArrayList<>();

        // The dialog is indeterminate and not cancelable, so the screen stays blocked until the
        // feed is shown.
        dialog = ProgressDialog.show(this, "", "Loading...", true, false);
        // With the list just emptied, the patterns are fetched first. DateFormatRetriever then
        // calls pullFeed from its onPostExecute.
        if (DATE_FORMATS.size() == 0) {
            this.pullDateFormats();
        } else {
            this.pullFeed();
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog goes with this window, so a feed that arrives later finds it closed.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Pull a list of date formats from server for parsing.
     */
    private void pullDateFormats() {
        DateFormatRetriever retriever = new DateFormatRetriever();
        retriever.execute();
    }

    /**
     * Start task to pull feed.
     */
    private void pullFeed() {
        try {
            // The feed address comes from the FEED_URL extra. A malformed address skips the
            // download entirely.
            URL url = new URL(getIntent().getStringExtra(FEED_URL));
            RSSRetriever retriever = new RSSRetriever(url);
            retriever.execute();
        } catch (MalformedURLException e) {
            CommonUtilities.logException(this, e);
            // Showing the empty list still dismisses the loading dialog, so the screen is not left
            // blocked.
            showFeed();
        }
    }

    /**
     * BLocking method to return an Input Stream for a given URL.
     */
    private InputStream getInputStream(URL url) {
        // Blocks while connecting, so it is called only from RSSRetriever.doInBackground. It
        // returns null if opening fails, and the caller has to check for that.
        try {
            URLConnection connection = url.openConnection();
            if (connection != null) {
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    return inputStream;
                }
            }
        } catch (IOException e) {
            CommonUtilities.logException(this, e);
        }

        return null;
    }

    /**
     * Populate the listview with RSS items.
     */
    private void showFeed() {
        // Runs on the UI thread once items holds everything parsed. An empty list gives an empty
        // view.
        ListView listView = (ListView) findViewById(R.id.rss_list_view);

        // This layout ID only goes to the ArrayAdapter superclass; the adapter's getView inflates
        // its own layout from the same flag.
        int layoutResId = isVisualFeed ? R.layout.rss_visual_item : R.layout.rss_list_item;
        RSSArrayAdapter adapter = new RSSArrayAdapter(this, layoutResId, items, isVisualFeed);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into items because the adapter was built over this
                // same list.
                RSSItem item = items.get(position);

                Intent i = new Intent(view.getContext(), RSSItemDetail.class);
                // Only fields that are present become extras. RSSItemDetail hides the date line
                // and the link button when theirs are absent.
                if (item.getTitle() != null) {
                    i.putExtra(RSSItemDetail.CONFIG_TITLE, item.getTitle());
                }
                if (item.getPublished() != null) {
                    // Formats with the full month name, an unpadded day and a four-digit year,
                    // unlike the zero-padded day used in the list rows.
                    i.putExtra(RSSItemDetail.CONFIG_PUBLISHED, item.getPublished().toString("MMMM d, yyyy"));
                }
                if (item.getContent() != null) {
                    i.putExtra(RSSItemDetail.CONFIG_CONTENT, item.getContent());
                }
                if (item.getLink() != null) {
                    i.putExtra(RSSItemDetail.CONFIG_LINK, item.getLink());
                }

                startActivity(i);
            }
        });

        // Dismissing only while the dialog is showing avoids a second dismissal after onDestroy.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Parse a timestamp using any of the retrieved date formats.
     */
    private DateTime convertDateString(String timestamp) {
        // Builds one parser per fetched pattern on every call, so each date in a feed rebuilds the
        // whole set.
        ArrayList<DateTimeParser> parsers = new ArrayList<>();

        for (String pattern: DATE_FORMATS) {
            parsers.add(DateTimeFormat.forPattern(pattern).getParser());
        }

        DateTime result = null;
        try {
            // With no patterns, for example after the format download failed, parsing is skipped
            // and null is returned.
            if (parsers.size() > 0) {
                // A null printer gives a parse-only formatter that accepts a timestamp matching
                // any one of the patterns.
                DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                        .append(null, parsers.toArray(new DateTimeParser[parsers.size()]))
                        .toFormatter();
                // Throws IllegalArgumentException when no pattern fits. It is caught below, so the
                // entry keeps a null published date.
                result = formatter.parseDateTime(timestamp);
            }
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            CommonUtilities.logException(this, e);
        }

        return result;
    }

    /**
     * Context-aware class to retrieve and parse RSS feed.
     */
    private class RSSRetriever extends AsyncTask<String, Void, String> {
        /**
         * The feed address is fixed at construction; the String params passed to execute are not
         * used.
         */
        URL url;

        /**
         * Constructor.
         */
        RSSRetriever(URL url) {
            this.url = url;
        }

        /**
         * Pulls an RSS feed and adds its parsed entries to the item list.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace awareness is off, so prefixed names arrive whole; this is what lets
                // the content:encoded check below match.
                factory.setNamespaceAware(false);

                InputStream stream = getInputStream(url);
                // A failed connection returns early. onPostExecute still runs showFeed with
                // whatever items holds.
                if (stream == null) { return null; }

                XmlPullParser parser = factory.newPullParser();
                parser.setInput(stream, RSSActivity.DEFAULT_ENCODING);

                // Name of the element the next TEXT event belongs to; while it is null, text is
                // ignored.
                String name = null;

                // Item being filled; it is replaced by a new one after each closing entry or item
                // tag.
                RSSItem item = new RSSItem();

                // The outer scan skips everything outside entry and item elements, so
                // channel-level title, link and description never reach an item.
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equalsIgnoreCase("entry") || parser.getName().equalsIgnoreCase("item")) {
                            name = null;

                            // The inner loop starts on the entry or item start tag itself, so name
                            // briefly holds "entry" or "item" until the first child tag replaces
                            // it.
                            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                if (parser.getEventType() == XmlPullParser.START_TAG) {
                                    name = parser.getName();
                                } else if (parser.getEventType() == XmlPullParser.TEXT) {
                                    // Example: for <title>News</title>, the START_TAG sets name to
                                    // title and the TEXT event News is stored. A later TEXT event
                                    // under the same name overwrites the earlier value.
                                    if (name != null) {
                                        String content = parser.getText();

                                        if (!content.isEmpty()) {
                                            if (name.equalsIgnoreCase("title")) {
                                                item.setTitle(content);
                                            } else if (name.equalsIgnoreCase("published") || name.equalsIgnoreCase("pubDate")) {
                                                // pubDate is the RSS element and published the Atom
                                                // one. A value no pattern matches leaves the date
                                                // null.
                                                item.setPublished(convertDateString(content));

                                                try {
                                                    if (item.getPublished() != null) {
                                                        // List rows show this preformatted text, with a
                                                        // zero-padded day, rather than the DateTime itself.
                                                        item.setPublishedString(item.getPublished().toString("MMMM dd, yyyy"));
                                                    }
                                                } catch (Exception e){
                                                    CommonUtilities.logException(context, e);
                                                }
                                            } else if (name.equalsIgnoreCase("content") || name.equalsIgnoreCase("content:encoded") || name.equalsIgnoreCase("description")) {
                                                // The raw HTML is kept for the detail web view; the
                                                // plain-text summary and the image address are
                                                // derived from it below.
                                                item.setContent(content);

                                                try {
                                                    String summaryString = Html.fromHtml(item.getContent()).toString();
                                                    try {
                                                        // Example: the text "Teaser\n\nBody" becomes "Body",
                                                        // while text without a blank line is kept whole.
                                                        if (summaryString.contains("\n\n")) summaryString = summaryString.substring(summaryString.indexOf("\n\n") + 2);
                                                    } catch (StringIndexOutOfBoundsException e) {
                                                        CommonUtilities.logException(context, e);
                                                    }
                                                    item.setSummaryString(summaryString);

                                                    String imageUrl = "";
                                                    // Takes the first "img" anywhere in the raw HTML and
                                                    // assumes one quote character follows src=. Example:
                                                    // <img alt="a" src="pics/p.jpg"> skips the five
                                                    // characters src=" and reads up to the next double
                                                    // quote, giving pics/p.jpg.
                                                    if (content.contains("img")) {
                                                        try {
                                                            int imageStart = content.indexOf("img");
                                                            String imageString = content.substring(imageStart);
                                                            int start = imageString.indexOf("src=") + 5;
                                                            String sourceString = imageString.substring(start);
                                                            // If no closing double quote follows, end is -1 and
                                                            // substring throws, which leaves imageUrl empty.
                                                            int end = sourceString.indexOf('\"');
                                                            imageUrl = sourceString.substring(0, end);
                                                        } catch (StringIndexOutOfBoundsException e) {
                                                            CommonUtilities.logException(context, e);
                                                        }
                                                    }

                                                    // An empty string is stored when no image is found,
                                                    // and that empty address is what the adapter passes
                                                    // to the image loader.
                                                    item.setImageUrl(imageUrl);
                                                } catch (Exception e) {
                                                    CommonUtilities.logException(context, e);
                                                }

                                            } else if (name.equalsIgnoreCase("link")) {
                                                // Only the element's text is read, so a link carried
                                                // only in an attribute leaves the link null.
                                                item.setLink(content);
                                            }
                                        }
                                    }
                                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                                    // The closing entry or item tag commits the item and returns
                                    // to the outer loop, whose next() steps past this tag.
                                    if (parser.getName().equalsIgnoreCase("entry") || parser.getName().equalsIgnoreCase("item")) {
                                        items.add(item);
                                        item = new RSSItem();
                                        break;
                                    }
                                    // Clearing name after any other closing tag keeps text between
                                    // elements from being stored under the previous element.
                                    name = null;
                                }
                                parser.next();
                            }
                        }
                    }
                    parser.next();
                }


            } catch (XmlPullParserException|IOException e) {
                // After a parse or read error, the items added before the failure stay in the list
                // and are shown.
                CommonUtilities.logException(context, e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after the background parse, which is where the list view may
            // be touched.
            showFeed();
        }
    }

    /**
     * Async class to pull date formats from the server.
     */
    private class DateFormatRetriever extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Parses the response as a JSON array of Joda-Time pattern strings and appends
                // each one to DATE_FORMATS.
                readJsonFromUrl(CommonUtilities.getBaseUrl(getApplicationContext()) + "content/static/java-date-formats.php");
            } catch (IOException | JSONException e){
                // On failure DATE_FORMATS stays empty, so dates are left unparsed, but the feed is
                // still loaded.
                CommonUtilities.logException(context, e);
            }
            return null;
        }


        /**
         * Reads one char at a time until the end of the stream; the BufferedReader passed in keeps
         * each read from going to the stream itself.
         */
        private String readAll(Reader rd) throws IOException {
            StringBuilder sb = new StringBuilder();
            int cp;
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
            return sb.toString();
        }

        public void readJsonFromUrl(String url) throws IOException, JSONException {
            InputStream is = new URL(url).openStream();
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String jsonText = readAll(rd);
                JSONArray json = new JSONArray(jsonText);
                for (int i = 0; i < json.length(); i++) {
                    DATE_FORMATS.add(json.getString(i));
                }
            } finally {
                // Closing in finally releases the stream even when the JSON does not parse.
                is.close();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Starting the feed only here ensures the patterns are in place before any date is
            // converted, whether or not the fetch succeeded.
            pullFeed();
        }
    }
}
