/*
 * Shows a titled in-app WebView for a URI passed in the launching intent, or hands that URI to
 * another app. onCreate reads the title, the URI and an external-navigation flag from the extras.
 * setupWebview then chooses by URI form: telephone, SMS, market and mail links, some web links and
 * some Facebook links become an intent for another app and the activity finishes, while anything
 * else loads in the WebView. A progress dialog covers each page load. The initialLoadIsComplete
 * flag is set when that dialog closes after a load, and it decides whether later web links in the
 * page go to an external app when external_nav is on.
 */
package com.renbera.modules.webview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;
import com.renbera.helpers.JsonUrlParser;

public class InternalWebview extends A3BannerNotificationActivity {
    private WebView viewer;
    private String title;
    private String uri;
    private Boolean external_nav = false;
    /**
     * False while a page is loading; it becomes true in onPageFinished only if the progress dialog
     * was still showing.
     */
    private Boolean initialLoadIsComplete = false;

    /**
     * Keys for the launching intent's extras. The navigation flag reads as false when its key is
     * missing.
     */
    public static final String CONFIG_TITLE = "com.renbera.webview.title";
    public static final String CONFIG_URI = "com.renbera.webview.uri";
    public static final String CONFIG_EXT_NAV = "com.renbera.webview.external_nav";

    @Override
    protected void onResume() {

        // Forwards the activity's pause and resume to the WebView, once setupWebview has assigned
        // it.
        if (viewer != null) {
            viewer.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {

        if (viewer != null) {
            viewer.onPause();
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The intent must carry extras, because getExtras returns null otherwise and this call
        // throws.
        title = extras.getString(InternalWebview.CONFIG_TITLE);
        uri = extras.getString(InternalWebview.CONFIG_URI);
        external_nav = extras.getBoolean(InternalWebview.CONFIG_EXT_NAV);

        // setupWebview sets the content view and may finish the activity, and it runs before the
        // superclass onCreate.
        setupWebview();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewer != null) {
            // The WebView is detached from its parent layout and cleared before destroy is called
            // on it.
            LinearLayout ll = (LinearLayout) findViewById(R.id.webview_layout);
            ll.removeView(viewer);
            viewer.removeAllViews();
            viewer.destroy();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebview() {

        setContentView(R.layout.webview_activity);

        viewer = (WebView) findViewById(R.id.main_webview);

        TextView tv = (TextView) findViewById(R.id.feature_title);
        tv.setText(title);

        WebSettings settings = viewer.getSettings();
        // JavaScript, zoom controls, file access and DOM storage are on for every page this viewer
        // loads.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Getting http images for http/https sites with lollipop.
        	// CHECKSTYLE:OFF
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // CHECKSTYLE:ON
        }

        // An indeterminate dialog with an empty title; it is shown at once and shown again at each
        // page start.
        final ProgressDialog dialog = ProgressDialog.show(InternalWebview.this, "", "Loading...", true);

        viewer.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    initialLoadIsComplete = true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                dialog.show();
                // Each new page, including one followed from a link, resets the flag. While that
                // page loads, web links stay in the WebView even when external_nav is on.
                initialLoadIsComplete = false;
            }

            // Telephony and messaging links inside pages go to another app, and with external_nav so
            // does every web link once the first page has loaded; returning false lets the WebView
            // load everything else itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // Handle tel etc.. links
                if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:")
                        || url.startsWith("mmsto:") || (initialLoadIsComplete && external_nav
                        && (url.startsWith("http:") || url.startsWith("https:")))) {
                    // For example, "tel:5551234" in a page opens as ACTION_VIEW with that URI.
                    // With external_nav on and the first page finished, an "https:" link goes out
                    // the same way.
                    Intent misc_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(misc_intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles the link: the page stays as it is.
                    }
                    // Returning true even when no app was found stops the WebView from loading the
                    // link itself.
                    return true;
                }
                return false;
            }
        });

        Intent nextIntent = null;

        // The prefixes are checked in turn, and only the first match builds nextIntent. A
        // "facebook" URI that starts with http or https and also contains "give" takes the browser
        // branch instead.
        if (uri.startsWith("tel:")) {
            // open phone dialer with a number
            nextIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        } else if (uri.startsWith("sms:")) {
            String msisdn = "";
            String body = "";
            // The number follows "sms://" or, in the plain form, "sms:".
            msisdn = uri.substring(uri.startsWith("sms://") ? 6 : 4);

            int slashIndex = msisdn.indexOf('/');
            if (slashIndex > -1) {
                msisdn = msisdn.substring(0, slashIndex);
            }

            if (uri.contains("body=")) {
                // Everything after the first "body=" is taken as it stands, without URL decoding,
                // including any later parameters.
                body = uri.substring(uri.indexOf("body=") + "body=".length());
            }

            nextIntent = new Intent(Intent.ACTION_SENDTO);
            nextIntent.putExtra("address", msisdn);
            nextIntent.putExtra("sms_body", body);
            nextIntent.setData(Uri.parse("smsto:" + msisdn));

        } else if (uri.startsWith("market:")) {
            nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } else if (uri.startsWith("mailto:")) {
            // Only the recipient and subject of the parsed mailto are copied into the ACTION_SEND
            // intent, and each is left out when MailTo returns null for it.
            MailTo mt = MailTo.parse(uri);

            nextIntent = new Intent(Intent.ACTION_SEND);
            nextIntent.setType("text/plain");

            if (mt.getTo() != null) {
                nextIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
            }

            if (mt.getSubject() != null) {
                nextIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            }
        } else if ((uri.startsWith("http:") || uri.startsWith("https:")) && ((initialLoadIsComplete && external_nav) || uri.contains("give"))) {
            // Open external browser
            String parsedUri = JsonUrlParser.uriFromJsonString(uri);
            nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parsedUri));
        } else if (uri.contains("facebook")) {

            // Only an installed build of that package at or above this version code gets the fb
            // link. A missing package or an older build leaves nextIntent null, and the URI loads
            // in the WebView instead.
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
                final int fbVersion = info.versionCode;
                if (fbVersion >= 3002850) {
                    String fbAppUri = "fb://facewebmodal/f?href=" + uri;
                    nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbAppUri));
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // Just Use the browser version
            }
        }

        if (nextIntent != null) {
            Intent i = getIntent();
            Intent reloadIntent = new Intent(this, InternalWebview.class);
            if (i.getExtras() != null) {
                reloadIntent.putExtras(i.getExtras());
            }
            if (i.getData() != null) {
                reloadIntent.setData(i.getData());
            }
            reloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Then finish current activity and launch the new one
            finish();
            // finish only asks for the activity to close, so it can still start nextIntent here.
            try {
                startActivity(nextIntent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles the link: the screen just closes.
            }

            // No page load follows to dismiss the dialog in onPageFinished, so it is closed here.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            // Every URI that no branch claimed, including plain web links, loads in this WebView.
            viewer.loadUrl(uri);
        }
    }
}
