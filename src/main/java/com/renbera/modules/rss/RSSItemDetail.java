/*
 * Shows one feed entry from the extras set by the feed list: its title, date, a button that opens
 * the link, a share button, and the entry's HTML in a web view. onCreate runs the setup methods
 * only when extras exist. Each method reads its own key, and a missing date or link hides the
 * matching view.
 */
package com.renbera.modules.rss;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;

/**
 * RSSItem Detail class. Manages the detail view of an RSS item.
 */
public class RSSItemDetail extends A3BannerNotificationActivity {
    /**
     * Extra keys written by RSSActivity; each is set only when that field exists.
     */
    public static String CONFIG_TITLE = "com.renbera.modules.rss.item.title";
    public static String CONFIG_PUBLISHED = "com.renbera.modules.rss.item.published";
    public static String CONFIG_CONTENT = "com.renbera.modules.rss.item.content";
    public static String CONFIG_LINK = "com.renbera.modules.rss.item.link";

    /**
     * Extras of the starting intent, kept so the click listeners can read them later.
     */
    private Bundle extras;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        setContentView(R.layout.rss_item_details);

        if (intent != null) {
            this.extras = intent.getExtras();
            // Without extras the layout is shown as inflated, with no listeners attached.
            if (extras != null) {
                setItemTitle();
                setPublished();
                setLink();
                setShare();
                setupWebview();
            }
        }
    }

    /**
     * Set the title.
     */
    private void setItemTitle() {
        String title = extras.getString(CONFIG_TITLE);
        // A missing title leaves the view's layout text in place rather than hiding it.
        if (title != null) {
            TextView titleView = (TextView) findViewById(R.id.rss_detail_title);
            titleView.setText(title);
        }
    }

    /**
     * Set the published field.
     */
    private void setPublished() {
        String published = extras.getString(CONFIG_PUBLISHED);

        TextView publishedView = (TextView) findViewById(R.id.rss_detail_published);
        if(published != null) {
            publishedView.setText(published);
        } else {
            // GONE also removes the space the date would take up.
            publishedView.setVisibility(View.GONE);
        }
    }

    /**
     * Set link button if it exists; otherwise, hide it.
     */
    private void setLink() {
        String link = extras.getString(CONFIG_LINK);
        Button button = (Button) findViewById(R.id.rss_detail_link);
        if (link != null) {
            // The link opens in whatever app handles ACTION_VIEW for its URI.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(link));
                    startActivity(i);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Share the title and link.
     */
    private void setShare() {
        Button button = (Button) findViewById(R.id.rss_share_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Shares plain text made of the title and the link joined by " - ", through a
                // chooser titled "Share with".
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, extras.getString(RSSItemDetail.CONFIG_TITLE) + " - " + extras.getString(RSSItemDetail.CONFIG_LINK));
                context.startActivity(Intent.createChooser(sharingIntent, "Share with"));
            }
        });
    }

    /**
     * Display the HTML body content of the item.
     */
    private void setupWebview() {
        WebView viewer = (WebView) findViewById(R.id.rss_item_webview);
        // This first client is replaced below once content is present; without content no page is
        // loaded.
        viewer.setWebChromeClient(new WebChromeClient());
        viewer.setWebViewClient(new WebViewClient());

        WebSettings webSettings = viewer.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(false);
        // JavaScript and DOM storage are enabled for the entry HTML, while file access stays off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);

        // This is the raw HTML taken from the feed's content, content:encoded or description
        // element.
        String content = extras.getString(CONFIG_CONTENT);
        if (content != null) {
            final ProgressDialog dialog;

            // Shown before loading and again by onPageStarted; onPageFinished dismisses it.
            dialog = ProgressDialog.show(this, "", "Loading...", true);

            // Wraps the entry HTML in a page whose styles scale images to the screen width and set
            // margins and fonts. The title and date classes take effect only if the content uses
            // them.
            content = "<html><head><style> " +
                    "  img { " +
                    "      max-width: 100%; " +
                    "      height: auto; " +
                    "      padding: 5px; " +
                    "  } " +
                    "  body, html { " +
                    "      margin: 10px; " +
                    "      padding: 0; " +
                    "      font-family: 'Avenir Light', 'Helvetica Neue', sans-serif; " +
                    "      font-size: 14px; " +
                    "  } " +
                    "  .title { " +
                    "      font-size: 18px; " +
                    "      font-weight: 700; " +
                    "      padding-bottom: 4px; " +
                    "  } " +
                    "  .date { " +
                    "      color: gray; " +
                    "      font-size: 14px; " +
                    "      padding-bottom: 4px; " +
                    "  }" +
                    "</style><meta name=" + '\"' + "viewport" + '\"' + " content=" + '\"' +
                    "width=device-width, initial-scale:1.0, maximum-scale=1.0, user-scalable=0" + '\"' +
                    " /></head><body>" +

                    content +

                    "</body></html>";

            // Loads the page inline with a null base URL; the declared UTF-8 charset matches the
            // encoding the feed was parsed with.
            viewer.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", "UTF-8", null);
            viewer.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Open links in external webview
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Returning true stops the web view from loading the address itself, so every
                    // link tapped in the entry opens outside this page.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The check keeps an already dismissed dialog from being dismissed again.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Shows the dialog again at each page start, so loading the wrapped content
                    // also shows it.
                    dialog.show();
                }
            });
        }
    }
}
