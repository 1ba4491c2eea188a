/*
 * Shows the current app's notifications in a swipeable list, loads them from the server off the UI
 * thread, and keeps read and deleted state on the device. onCreate wires up the list,
 * swipe-to-delete, read-all and delete-all, then starts the first load; pull-to-refresh starts
 * later loads. NotificationRetriever downloads JSON, builds Notification objects and drops those
 * whose ids are in the deleted set; onPostExecute then puts the result into both the activity's
 * list and the adapter's. Read ids and deleted ids live in two SharedPreferences string sets,
 * written by markMessageAsRead and deleteMessage and read when binding rows and filtering
 * downloads.
 */
package com.renbera.modules.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.AppSupport;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses A3BannerNotificationActivity to provide access to historical notifications
 */

public class NotificationsActivity extends A3BannerNotificationActivity {
    /**
     * The list the activity edits. The adapter holds its own reference, so every replacement of
     * this field (after a load or delete-all) also reassigns the adapter's field.
     */
    private ArrayList<Notification> notifications;
    private SwipeRefreshLayout refresher;
    private NotificationAdapter notificationAdapter;
    RecyclerView notificationList;
    /**
     * Created by each retrieveNotifications call, which replaces the reference, and dismissed in
     * onPostExecute or onDestroy.
     */
    ProgressDialog dialog;
    /**
     * Written on the background thread by doInBackground and read in onPostExecute to choose
     * between showing results and showing the timeout alert.
     */
    public boolean timedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications_activity);

        setTitle();
        setHeaderImage();

        notifications = new ArrayList<>();

        notificationList = (RecyclerView) findViewById(R.id.notifications_table);
        // A one-column grid gives a single vertical list.
        notificationList.setLayoutManager(new GridLayoutManager(this, 1));

        // The adapter and the activity start out sharing the same list instance.
        notificationAdapter = new NotificationAdapter(this, notifications);
        notificationList.setAdapter(notificationAdapter);

        refresher = (SwipeRefreshLayout) findViewById(R.id.notification_refresh);
        refresher.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe gesture shows the spinner itself; onPostExecute turns it off
                        // again.
                        refresher.setRefreshing(true);
                        retrieveNotifications();
                    }
                }
        );

        // Allows swipes in both directions only; dragging is off because onMove returns false.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                final int position = viewHolder.getAdapterPosition();
                // The adapter position indexes the activity's list, which is the instance the
                // adapter reads at this point.
                final Notification notification = notifications.get(position);

                // deleteMessage returns true only when the id was newly added to the deleted set;
                // if it was already there, the list is left unchanged.
                boolean updated = deleteMessage(notification);
                if (updated) {

                    notifications.remove(position);
                    // Keeps the adapter pointed at the shortened list. notifyItemRemoved animates
                    // just this row instead of rebinding every row.
                    notificationAdapter.notifications = notifications;
                    notificationAdapter.notifyItemRemoved(position);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // The background is drawn only during a swipe; dX is the row's horizontal offset.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;
                    Paint p = new Paint();
                    p.setColor(Color.parseColor("#FF1B14"));

                    //swipe right
                    if (dX > 0){
                        // For a rightward swipe the rectangle spans from the row's left edge to x
                        // = dX, filling the area the row has moved off.
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                    } else { //swipe left
                        // For a leftward swipe dX is negative, so right + dX lies inside the row;
                        // with right = 1080 and dX = -200 the rectangle covers x 880 to 1080.
                        c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                    }

                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        });

        // Binds the callback above to this list.
        itemTouchHelper.attachToRecyclerView(notificationList);

        Button readAllButton = (Button) findViewById(R.id.notifications_read_all);
        readAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllAsRead();
            }
        });

        Button deleteAllButton = (Button) findViewById(R.id.notifications_delete_all);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Confirmation dialogue to prevent an accidental delete
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Are you sure you wish to delete all messages?");
                    builder.setCancelable(true);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            markAllAsDeleted();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // The first load runs at creation; later loads come from the pull-to-refresh listener.
        retrieveNotifications();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog goes with this window, so a load that ends later finds it closed.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }


    /**
    * Creates an asynchronous notification retrieval
    * This supports our pull-to-refresh behavior
    */
    private void retrieveNotifications(){
        //Get the current application
        ApplicationHandler handler = (ApplicationHandler) this.getApplicationContext();

        // With no profile, the id stays null and the retriever requests the endpoint without a
        // user segment.
        String endUserId = null;
        EndUser endUser = handler.getProfile();
        if (endUser != null) {
            endUserId = endUser.getEndUserId();
        }

        //Show a dialog while we are loading
        dialog = ProgressDialog.show(this, "", "Loading...", true, false);

        //Retrieve the notifications from the server
        NotificationRetriever retriever = new NotificationRetriever(endUserId, this);
        // The progress dialog above is not cancelable, so it stays until onPostExecute or
        // onDestroy dismisses it.
        retriever.execute();
    }

    /**
    * Marks all notifications as read and refreshes our list
    */
    private void markAllAsRead(){
        // Each notification not yet read causes its own synchronous commit of the read set.
        for (Notification notification : notifications){
            this.markMessageAsRead(notification);
        }

        ((ApplicationHandler) getApplicationContext()).setHasUnreadNotifications(false);
        // Rebinding every row hides all unread indicators, because the adapter checks the read set
        // while binding.
        notificationAdapter.notifyDataSetChanged();
    }

    /**
    * Mark a single message as read; deleting a message also marks it as read
    * @param notification the notification to mark
    * @return true if the message was not already marked as read
    */
    private boolean markMessageAsRead(Notification notification){
        boolean updated = false;

        // Read ids live in their own preference file under one string-set key; a missing set is
        // treated as empty.
        SharedPreferences sharedPref = this.getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> readMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null);
        if (readMessages == null){
            readMessages = new HashSet<>();
        }

        //If the message hasn't already been marked as read, let's do that
        if (!readMessages.contains(notification.getNotificationId())){
            readMessages.add(notification.getNotificationId());

            // clear() empties the whole preference file, so after the commit it holds only this
            // set.
            editor.clear();
            editor.putStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, readMessages);
            // commit writes synchronously, so the adapter sees the new set on its next bind.
            editor.commit();
            updated = true;
        }

        return updated;
    }

    /**
    * Marks all messages as deleted
    */
    private void markAllAsDeleted(){
        // Each deleteMessage call also marks its notification as read.
        for (Notification notification : notifications){
            this.deleteMessage(notification);
        }

        ((ApplicationHandler) getApplicationContext()).setHasUnreadNotifications(false);
        // A fresh empty list replaces the old one, and the adapter is pointed at it so both stay
        // in step.
        notifications = new ArrayList<>();
        notificationAdapter.notifications = notifications;
        notificationAdapter.notifyDataSetChanged();
    }

    /**
    * Deletes a single message; it is not removed locally, but is flagged permanently in the local shared preferences
    * @param notification the notification to delete
    * @return true if the message was not already flagged as deleted
    */
    private boolean deleteMessage(Notification notification){
        boolean updated = false;

        //Start by marking the message as read
        this.markMessageAsRead(notification);

        //Now let's flag it for deletion
        SharedPreferences sharedPref = this.getSharedPreferences(ApplicationHandler.NOTIFICATION_DELETED_PREF, this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> deletedMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES, null);
        if (deletedMessages == null){
            deletedMessages = new HashSet<>();
        }

        // Same add-if-absent pattern as the read set: returns true only for a new id, and clear()
        // leaves this file holding only the deleted set.
        if (!deletedMessages.contains(notification.getNotificationId())){
            deletedMessages.add(notification.getNotificationId());

            editor.clear();
            editor.putStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES, deletedMessages);
            editor.commit();
            updated = true;
        }

        return updated;
    }

    /**
    * Inner class with logic for rendering our notifications
    */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.CustomViewHolder> {
        /**
         * Replaced from outside whenever the activity replaces its list; the adapter itself never
         * reassigns it.
         */
        ArrayList<Notification> notifications;
        Context context;

        NotificationAdapter(Context context, ArrayList<Notification> items){
            this.notifications = items;
            this.context = context;
        }

        @Override
        public NotificationAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_layout, null);
            return new NotificationAdapter.CustomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationAdapter.CustomViewHolder customViewHolder, int i) {
            // Rows are recycled, so every visible property below is set on each bind, not only the
            // first time a row is shown.
            final Notification item = notifications.get(i);

            customViewHolder.message.setText(item.getMessage());
            customViewHolder.date.setText(this.formatScheduledDate(item.getScheduledDate()));

            //Does this notification have an associated module? If so, let's give some indication that we can go to that module
            if (item.getModuleId() != null){
                customViewHolder.arrow.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.arrow.setVisibility(View.GONE);
            }

            //Show the unread indicator unless our user has already read this notification
            SharedPreferences sharedPref = context.getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, this.context.MODE_PRIVATE);
            Set<String> readMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null);
            // The indicator is shown by default and hidden only when the id is in the read set, so
            // a missing set shows every row as unread.
            customViewHolder.unreadIndicator.setVisibility(View.VISIBLE);
            if (readMessages != null && readMessages.contains(item.getNotificationId())) {
                customViewHolder.unreadIndicator.setVisibility(View.GONE);
            }

            customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Mark the notification as read
                    boolean updated = markMessageAsRead(item);
                    if (updated) {
                        notificationAdapter.notifyDataSetChanged();
                    }

                    //Show the notification and provide a "View" button for its module
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(item.getMessage());
                    builder.setCancelable(true);
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    if (item.getModuleId() != null) {
                        // The View button does nothing if the configuration has no module with
                        // this id or no intent is paired for it.
                        builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyModule module = ConfigurationManager.getInstance(context).getSingleModule(item.getModuleId());
                                if (module != null) {
                                    Intent moduleIntent = AppSupport.pairModuleIntent(module, (Activity) context);
                                    if (moduleIntent != null) {
                                        startActivity(moduleIntent);
                                    }
                                }
                            }
                        });
                    }
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts whichever list the adapter currently references.
            return notifications.size();
        }


        /**
        * Returns a string formatted in a more readable format
        * @param scheduled the scheduled date as sent by the server
        * @return the readable date, or an empty string if it can't be parsed
        */
        private String formatScheduledDate(String scheduled){

            // Expects server dates such as "2020-03-04 15:05:09" (24-hour). An unparseable or
            // null date yields an empty string.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
            if (scheduled == null) {
                return "";
            }

            Calendar cal = Calendar.getInstance();
            try {
                // The text must start with the server pattern. Otherwise the exception is logged
                // and an empty string is shown.
                cal.setTime(dateFormatter.parse(scheduled));
            } catch (ParseException e) {
                CommonUtilities.logException(context, e);
                return "";
            }

            // Output uses the month without a leading zero, a two-digit day and year, a 12-hour
            // clock and an AM/PM marker; hour 15 becomes 3 with PM.
            dateFormatter = new SimpleDateFormat("M/dd/yy, h:mm aa", Locale.US);
            return dateFormatter.format(cal.getTime());
        }

        /**
        * Inner class that forms our view holder
        */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            TextView message;
            TextView date;
            LinearLayout arrow;
            View unreadIndicator;

            /**
             * Looks up the four views once per holder so that binding does not search the layout
             * again.
             */
            CustomViewHolder(View view) {
                super(view);

                message = (TextView) view.findViewById(R.id.notification_item_text);
                date = (TextView) view.findViewById(R.id.notification_item_time);
                arrow = (LinearLayout) view.findViewById(R.id.notification_arrow);
                unreadIndicator = view.findViewById(R.id.notification_item_unread);
            }
        }
    }

    private class NotificationRetriever extends AsyncTask<String, Void, String> {
        URL url;
        /**
         * Stays null when nothing was downloaded, which onPostExecute takes as a sign to keep the
         * current list.
         */
        ArrayList<Notification> retrievedNotifications;
        Context context;

        NotificationRetriever(String endUserId, Context context) {

            try {
                //Build the URL
                String baseUrl = CommonUtilities.getBaseUrl(context);
                AppObject currentApp = ((ApplicationHandler)context.getApplicationContext()).getCurrentApp();

                // The endpoint is the base URL, then "api/push/retrieve/", then the app id, with
                // "/" and the end user id appended when a user id exists.
                String endPoint = baseUrl + "api/push/retrieve/" + currentApp.getAppId();

                if (endUserId != null){
                    endPoint += "/" + endUserId;
                }

                this.url = new URL(endPoint);

                // Assigned only after the URL is built, so if building fails, both url and context
                // stay null.
                this.context = context;
            } catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        /**
         * Downloads the notifications and keeps those that are not flagged as deleted
         *
         * @param params arguments from activity
         * @return the raw response, or null if nothing was retrieved
         */
        @Override
        protected String doInBackground(String... params) {
            // Reset at the start of each load so a timeout from an earlier load does not carry
            // over.
            NotificationsActivity.this.timedOut = false;
            String responseString;
            // In milliseconds; used for both connecting and reading.
            int timeout = 10000;


            responseString = null;
            try {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // getInputStream connects here, outside the inner try, so a connect timeout
                // reaches the SocketTimeoutException handler.
                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {

                    String DEFAULT_ENCODING = "UTF-8";
                    // Reads line by line through an 8-character buffer and adds "\n" back after
                    // each line.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    responseString = builder.toString();
                } catch (IOException e) {
                    // A read timeout during readLine is an IOException and lands here: it is
                    // logged, timedOut stays false, and responseString stays null.
                    CommonUtilities.logException(context, e);
                }
            } catch (SocketTimeoutException e) {
                // Only timeouts raised outside the inner try set the flag that triggers the
                // timeout alert.
                NotificationsActivity.this.timedOut = true;
            } catch (Exception e) {
                CommonUtilities.logException(context, e);
            }


            //Parse our JSON from the response
            if (responseString == null) {
                // Returning here leaves retrievedNotifications null.
                return null;
            }

            ArrayList<Notification> notifications = new ArrayList<>();
            JSONArray items = null;
            try {
                JSONObject responseData = new JSONObject(responseString);
                // A body without "items" yields an empty list, which onPostExecute treats as a
                // successful load and so empties the screen.
                if (responseData.has("items")) {
                    items = responseData.getJSONArray("items");

                    for (int i = 0; i != items.length(); ++i) {
                        JSONObject item = items.getJSONObject(i);

                        Notification notification = new Notification();
                        notification.buildFromJson(item);

                        //We want to store this notification if it is _not_ deleted
                        SharedPreferences sharedPref = context.getSharedPreferences(ApplicationHandler.NOTIFICATION_DELETED_PREF, context.MODE_PRIVATE);
                        // The deleted set is read again for each item.
                        Set<String> deletedMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES, null);
                        boolean found = false;
                        if (deletedMessages != null){
                            found = deletedMessages.contains(notification.getNotificationId());
                        }

                        if (!found){
                            notifications.add(notification);
                        }
                    }
                }
            } catch (JSONException e){
                // Malformed JSON stops parsing; items parsed before the error stay in the list.
                CommonUtilities.logException(context, e);
            }

            // Set even when parsing failed, so any non-null response replaces the displayed list.
            retrievedNotifications = notifications;

            // onPostExecute only passes this string to super; the list travels through
            // retrievedNotifications.
            return responseString;
        }

        /**
         * This is run on the UI thread after the query is complete to update the UI
         *
         * @param s the result from the query
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Both loading indicators are cleared whatever the outcome.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (refresher.isRefreshing()) {
                refresher.setRefreshing(false);
            }

            // On a timeout, the list is left unchanged and an alert is shown instead.
            if (!timedOut) {
                //If we were supplied good results, let's add them to our local array
                if (retrievedNotifications != null) {
                    // The activity and the adapter both switch to the new list.
                    notifications = retrievedNotifications;

                    notificationAdapter.notifications = retrievedNotifications;
                    notificationAdapter.notifyDataSetChanged();
                }

            } else {
                //Spawn a "timeout" dialog
                if (!isFinishing() && !isDestroyed()) {
                    // Shown only while the activity is alive, since the task can finish after the
                    // window is gone; the context is the activity passed at construction.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("We're having trouble connecting. Please try again later.");
                    builder.setCancelable(true);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
