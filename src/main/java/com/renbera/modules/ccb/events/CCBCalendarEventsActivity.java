/*
 * Lists the events handed over in the EVENTS_EXTRA message and opens CCBEventDetailsActivity for
 * the event that is tapped. onCreate inflates the layout through setupFromCalendar, then sets the
 * title from the intent. The events field is what onItemClick indexes into, so it has to hold the
 * same list the adapter shows. The loader callbacks can also replace the list when an EVENTS_LIST
 * result arrives on loader 0.
 */
package com.renbera.modules.ccb.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.events.Event;
import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.messages.EventsRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.service.CCBLoader;

import java.util.List;

public class CCBCalendarEventsActivity extends ModuleActivity implements
        LoaderManager.LoaderCallbacks<RestMessage>, AdapterView.OnItemClickListener {

    public static final String EVENTS_EXTRA = "EventsExtra";

    public static final String TAG = CCBCalendarEventsActivity.class.getName();

    private EventsRestMessage eventsMessage = null;
    private List<Event> events = null;
    private CCBEventsAdapter eventsAdapter;
    private ListView eventsList;

    private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);

    private User user;

    @Override
    public void onCreate (Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setModId(getIntent().getStringExtra("com.renbera.modules.id"));

        Intent intent = getIntent();
        // The User extra is read and stored but not passed on to the details activity.
        user = (User) intent.getSerializableExtra("User");
        EventsRestMessage initEvents = (EventsRestMessage) intent.getSerializableExtra(EVENTS_EXTRA);
        // Without the extra the layout is still inflated, with an empty list.
        setupFromCalendar(initEvents == null ? null : initEvents.response.items);

        TextView titleView = (TextView)findViewById(R.id.events_activity_title);
        titleView.setText(intent.getStringExtra("com.renbera.modules.ccb.title"));

    }

    public void setupFromCalendar(List<Event> items){
        setContentView(R.layout.ccb_calendar_events_activity);
        ListView listView = (ListView) findViewById(R.id.events_list);
        listView.setOnItemClickListener(this);
        // Kept in step with the adapter's data, because onItemClick turns the clicked position
        // into an event from this list.
        this.events = items;
        setupUi(items);
    }

    public void setupUi(List<Event> events){
        // With a null list no adapter is set and the list view stays empty.
        if (events != null) {
            eventsList = (ListView) findViewById(R.id.events_list);
            eventsAdapter = new CCBEventsAdapter(this);
            eventsAdapter.setData(events);
            eventsList.setAdapter(eventsAdapter);
            eventsList.setOnItemClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public Loader<RestMessage> onCreateLoader(int id, Bundle args) {

        return new CCBLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RestMessage> loader, RestMessage restMessage) {
        closeProgressDialog();
        if (restMessage == null){
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
            return;
        }
        // The request type is read back from the bundle the loader was built with; results of any
        // type other than EVENTS_LIST are ignored.
        Integer type = ((CCBLoader) loader).getBundle().getInt("RequestType");
        CCBLoader.RequestType requestType = CCBLoader.RequestType.getType(type);
        if (requestType == CCBLoader.RequestType.EVENTS_LIST){
            eventsMessage = (EventsRestMessage) restMessage;
            if (eventsMessage.response.errors != null){
                dialogHandler.sendMessage(CCBDialogHandler.getMessage(eventsMessage.response));
            }else if (eventsMessage.response.items == null || eventsMessage.response.items.size() == 0){
                dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
            }else {
                this.events = eventsMessage.response.items;
                setupUi(eventsMessage.response.items);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<RestMessage> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent(this, CCBEventDetailsActivity.class);
        intent.putExtra("com.renbera.modules.id", getModId());
        // The event must be Serializable to go into the extra, and the details activity is told
        // that the calendar is the source.
        intent.putExtra("Events", events.get(position));
        intent.putExtra("EventDetailsSource", CCBEventDetailsActivity.CALENDAR_AS_SOURCE);
        startActivity(intent);
        // Loader 0 is dropped so its cached result is not delivered again when this activity comes
        // back.
        getSupportLoaderManager().destroyLoader(0);
    }
}
