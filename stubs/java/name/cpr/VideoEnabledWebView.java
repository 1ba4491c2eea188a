// Stand-in for the VideoEnabledWebView library's name.cpr.VideoEnabledWebView: a WebView, inflatable from
// layouts, whose full-screen video is shown by a VideoEnabledWebChromeClient.
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * This stub adds nothing to WebView, unlike the library's class, which also reports whether a
 * video is full screen.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
