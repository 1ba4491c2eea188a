package com.renbera.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push messages Google Cloud Messaging delivers (com.google.android.c2dm.intent.RECEIVE)
 * and hands each, with its extras ("payload"), to GcmMessageHandler.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the received action and extras, and only its target changes to the
        // handler service.
        Intent handler = new Intent(intent);
        handler.setClass(context, GcmMessageHandler.class);
        context.startService(handler);
    }
}
