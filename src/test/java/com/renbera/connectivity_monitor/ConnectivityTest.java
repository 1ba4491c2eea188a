/*
 * Checks the connection banner by faking network changes. change() installs a new active
 * NetworkInfo on the shadow ConnectivityManager, broadcasts CONNECTIVITY_ACTION, settles the app
 * and reads the banner's text. On wifi the app also downloads its speed settings and speed test
 * file. failing() routes one of those downloads through a proxy that drops every connection, and
 * puts the default ProxySelector back when closed. Each test first launches the home screen and
 * answers No to the launch prompt.
 */
package com.renbera.connectivity_monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** The connection banner every screen shows when ConnectivityMonitor reports a change. */
@RunWith(AppTestRunner.class)
public class ConnectivityTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void eachConnectivityChangeShowsTheBannerOfTheConnectionFound() {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // The banner stays hidden until a change is reported.
        assertEquals(View.GONE, banner(home).getVisibility());

        // A connected EDGE network is reported as poor, losing it as no connection, and a
        // following LTE connection as restored.
        assertEquals("Poor internet connection", change(home, NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("No internet connection", change(home, NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("Internet connection restored", change(home, NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // The banner is hidden by hand so the next check can only pass if this change shows it
        // again, since the previous change left it visible with the same text.
        banner(home).setVisibility(View.GONE);
        // on wifi the speed test file named by the speed settings is downloaded, well within the limit
        assertEquals("Internet connection restored", change(home, NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0));
    }

    @Test
    public void onWifiASpeedTestWhoseDownloadsFailShowsTheConnectionLost() throws Exception {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // Downloads of the speed test file fail while this socket is open, and closing it at the
        // end of the block restores them.
        try (ServerSocket down = failing("speed-test.txt")) {
            assertEquals("No internet connection", change(home, NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0));
        }
        // The banner is hidden again so the second check cannot pass on the banner the first
        // change left showing.
        banner(home).setVisibility(View.GONE);
        try (ServerSocket down = failing("speed-settings.json")) {
            assertEquals("No internet connection", change(home, NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0));
        }
    }

    /**
     * Until the returned socket is closed, downloads of the named file fail: they go through a proxy that closes each
     * connection at once.
     */
    private static ServerSocket failing(final String file) throws IOException {
        // Port 0 takes any free port on the address that mobileapp.example resolves to, with a
        // backlog of 50. The overridden close() puts the saved selector back before the socket
        // itself closes.
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("mobileapp.example")) {
            @Override
            public void close() throws IOException {
                ProxySelector.setDefault(DEFAULT_PROXIES);
                super.close();
            }
        };
        // Accepts each connection and closes it at once. accept() throws after the socket is
        // closed, which ends the loop and the thread.
        Thread closer = new Thread(() -> {
            try {
                while (true) proxy.accept().close();
            } catch (IOException closed) {
                // the proxy is gone
            }
        }, "failing-proxy");
        // A daemon thread, so one left blocked in accept never keeps the JVM alive.
        closer.setDaemon(true);
        closer.start();
        // The selector is installed JVM-wide: any URI whose path ends with the file name goes
        // through the proxy, and every other URI goes directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().endsWith(file)
                        ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            // Failed connections are not reported anywhere, so the download's own error is what
            // the app sees.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return proxy;
    }

    /**
     * Read when the class loads, before any test replaces the selector, so close() restores the
     * selector that was in place at the start.
     */
    private static final ProxySelector DEFAULT_PROXIES = ProxySelector.getDefault();

    /** The device's network becomes this one; the text of the banner shown after the change. */
    private String change(Activity activity, NetworkInfo.DetailedState state, int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The subtype picks the mobile network kind, and the connected flag and simple state both
        // follow the detailed state.
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, subtype, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Broadcast as the system would, then settled so the monitor's receiver and any speed test
        // finish before the banner is read.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.settle();
        TextView banner = banner(activity);
        // Returns null when the banner is hidden, so comparing against a text also checks that the
        // banner is showing.
        return banner.getVisibility() == View.VISIBLE ? banner.getText().toString() : null;
    }

    private static TextView banner(Activity activity) {
        return (TextView) activity.findViewById(R.id.connection_banner);
    }
}
