/*
 * register and unregister both go through post. It builds a JSON body with the app's id and key,
 * the registration id, the device identifier from ActivityMonitor and the platform, then encrypts
 * it. It sends the result as a multipart POST to a path under the backend address from
 * CommonUtilities. Any failure, from building the JSON to a non-2xx answer, reaches the caller as
 * an IOException.
 */
package com.renbera.general;

import android.content.Context;

import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.modules.appsearch.AppObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Tells the backend which push registration id belongs to this device and app, the way the other
 * posts do it: one encrypted_payload part holding the JSON.
 */
public final class ServerUtilities {

    private ServerUtilities() {
    }

    /** Registers the id for the current app; throws when there is none or the backend refuses. */
    public static void register(Context context, String regId) throws IOException {
        AppObject app = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
        // With no current app there is no id or key to send, so nothing is posted.
        if (app == null) {
            throw new IOException("No current app to register the push id for");
        }
        post(context, "api/push/register", regId, app);
    }

    /** Removes the id of the given app at the backend. */
    public static void unregister(Context context, String regId, AppObject app) throws IOException {
        // The app is passed in, so an id can be removed for an app other than the current one.
        post(context, "api/push/unregister", regId, app);
    }

    private static void post(Context context, String path, String regId, AppObject app) throws IOException {
        JSONObject payload = new JSONObject();
        try {
            payload.put("app_id", app.getAppId());
            payload.put("api_key", app.getApiKey());
            payload.put("registration_id", regId);
            payload.put("identifier", new ActivityMonitor(context).getIdentifier());
            payload.put("platform", "Android");
        } catch (JSONException e) {
            // Wrapping keeps IOException the only checked exception callers handle.
            throw new IOException(e);
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody("encrypted_payload", EncryptionUtility.getInstance(context).encryptData(payload.toString()));

        HttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(CommonUtilities.getBaseUrl(context) + path);
            post.setEntity(builder.build());
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The body is read to its end before the status check, so the connection is
                // finished with before shutdown.
                entity.consumeContent();
            }
            int status = response.getStatusLine().getStatusCode();
            // For example, 200 or 204 pass, while 302, 404 or 500 throw.
            if (status < 200 || status >= 300) {
                throw new IOException("Push " + path + " answered " + status);
            }
        } finally {
            // Runs also when execute or the status check throws, so each call shuts down its own
            // client.
            client.getConnectionManager().shutdown();
        }
    }
}
