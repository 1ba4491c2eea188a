// Stands in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): the
// connection to the services. The stand-in services live in this process, so connecting always
// succeeds; the connection callbacks are told on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;

    private GoogleApiClient(List<Api> apis, List<ConnectionCallbacks> callbacks) {
        this.apis = apis;
        this.callbacks = callbacks;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    /** Connects at once; the timeout is never reached. */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // This runs on any thread, the main one included; the Play services blockingConnect must
        // not be called on the main thread.
        if (!connected) {
            connected = true;
            Handler main = new Handler(Looper.getMainLooper());
            for (final ConnectionCallbacks callback : callbacks) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnected(null);
                    }
                });
            }
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        // Kept as the real client does; connecting in process never fails, so it is never called.
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            // The in-process services need nothing from the context.
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(new ArrayList<>(apis), new ArrayList<>(callbacks));
        }
    }
}
