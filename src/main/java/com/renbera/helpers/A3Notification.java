/*
 * Posts a status-bar notification that, when tapped, opens Main with the message and its id (and,
 * in one form, a module id) attached as intent extras. Each constructor first runs init to capture
 * the context, message, app title and a timestamp. It then builds and posts the notification at
 * once, so creating an instance is the whole effect and no further call is needed. Both forms post
 * under notification id 0, so a new notification replaces any earlier one still showing.
 */
package com.renbera.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renbera.general.Main;
import com.renbera.general.R;

public class A3Notification {

    /**
     * Extra keys under which the message text, module id and message id ride on the launch intent.
     */
    public static final String NOTIFICATION_MESSAGE = "notification_message";
    public static final String NOTIFICATION_MODULE_ID = "notification_module_id";
    public static final String NOTIFICATION_ID = "notification_id";
	
    public static final String NOTIFICATION_START = "notification_start";
	public static final String NOTIFICATION_END = "notification_end";

    /**
     * Small icon shown for every notification posted here.
     */
    private static int ICON = R.drawable.app_icon;

    private NotificationManager notificationManager;
    private Context context;

    private String message;
    private String title;
    private String message_id;
    private String module_id;
    private long when;

    /**
     * Posts a notification that carries only the message and its id.
     */
    public A3Notification(Context context, String message, String message_id) {
        init(context, message, message_id);
        messageOnly();
    }
    
    /**
     * Posts a notification that also carries a module id; module_id must be set before
     * messageAndModule reads it.
     */
    public A3Notification(Context context, String message, String message_id, String module_id)
    {
    	init(context, message, message_id);
    	this.module_id = module_id;
    	messageAndModule();
    }
    
    private void init(Context context, String message, String message_id) {
        this.context = context;
        this.message = message;
        this.message_id = message_id;

        // The manager is fetched once per instance and used by whichever posting method the
        // constructor picks.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        title = context.getString(com.caldroid.R.string.app_name);
        // The shown time is fixed when the object is built, not when the notification is posted.
        when = System.currentTimeMillis();
    }

    @SuppressWarnings("deprecation")
	private void messageOnly()
    {
    	// Main finishes once it has opened the home screen, so this starts a new Main, which
    	// hands the message on to the home screen.
    	Intent notificationIntent = new Intent().setClass(context, Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// A unique action keeps this intent from matching an earlier one. With request code 0 and
    	// flags 0, a matching intent would make the system return the old PendingIntent with the
    	// old extras.
    	notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
    	notificationIntent.putExtra(A3Notification.NOTIFICATION_ID, message_id);
        notificationIntent.putExtra(A3Notification.NOTIFICATION_MESSAGE, message);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setWhen(when);
        // Tapping the notification also dismisses it.
        builder.setAutoCancel( true );
        builder.setTicker(message);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(ICON);

        builder.setContentIntent(pendingIntent);
        builder.setOngoing(false);
        
        // Id 0 is shared with messageAndModule, so whichever posts last replaces the other.
        notificationManager.notify(0, builder.build());        
    	
    	
    }
    
    @SuppressWarnings("deprecation")
	private void messageAndModule() 
    {
    	Intent notificationIntent = new Intent().setClass(context, Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(A3Notification.NOTIFICATION_ID, message_id);
        notificationIntent.putExtra(A3Notification.NOTIFICATION_MESSAGE, message);
        notificationIntent.putExtra(A3Notification.NOTIFICATION_MODULE_ID, module_id);
        // The action is set after the extras here; it still makes each PendingIntent distinct, as
        // in messageOnly.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setWhen(when);
        builder.setAutoCancel( true );
        builder.setTicker(message);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(ICON);

        builder.setContentIntent(pendingIntent);
        builder.setOngoing(false);
        
        notificationManager.notify(0, builder.build());
        
    }
}
