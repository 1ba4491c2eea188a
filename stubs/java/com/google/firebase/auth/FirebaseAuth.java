// Stands in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication). There is no auth
// server here, so signing in with a custom token trusts the token: a JWT-shaped token
// (header.payload.signature) signs in its payload's "uid" claim, any other token signs in the
// token text itself, which must then be usable as a database key. The sign-in completes on the
// main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCustomToken(final String token) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String uid = uidOf(token);
                if (uid == null) {
                    source.setException(new IllegalArgumentException("The custom token format is incorrect."));
                    return;
                }
                source.setResult(new AuthResult(new FirebaseUser(uid)));
            }
        });
        return source.getTask();
    }

    private static String uidOf(String token) {
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                String uid = new JSONObject(new String(payload, "UTF-8")).optString("uid", "");
                return uid.isEmpty() ? null : uid;
            } catch (Exception e) {
                return null;
            }
        }
        return token.matches("[^./#$\\[\\]\\s]{1,128}") ? token : null;
    }
}
