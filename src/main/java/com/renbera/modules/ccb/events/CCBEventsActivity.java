/*
 * Lists events and, for a signed-in user, marks the ones that user is checked in to. Every request
 * goes through one CCBLoader under id 0, restarted with a new bundle each time. The loader first
 * fetches the event list; setupUi shows it and then asks for the user's registrations, which
 * showRegistrations merges into the events as flags. Tapping an event opens its details, opens
 * check-in, or shows the undo dialog, whose confirmation cancels the registration through the same
 * loader. onLoadFinished tells these results apart by the RequestType stored in the loader's
 * bundle.
 */
package com.renbera.modules.ccb.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.events.Attendance;
import com.renbera.modules.ccb.model.events.CheckIn;
import com.renbera.modules.ccb.model.events.Event;
import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.messages.AirealRestMessage;
import com.renbera.modules.ccb.model.messages.EventsRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.service.CCBLoader;

import java.util.List;

public class CCBEventsActivity extends ModuleActivity implements LoaderManager.LoaderCallbacks<RestMessage>, AdapterView.OnItemClickListener {
	public static final String TAG = CCBEventsActivity.class.getName();
	public static final String USER_EXTRA = "UserExtra";
	public static final String EVENTS_EXTRA = "EventsExtra";
	public static final String CHECKIN_EVENT_EXTRA = "CheckInEventExtra";
	public static final String CCB_ID_EXTRA = "CCBIdExtra";
	public static final String AIREAL_ID_EXTRA = "AirealIdExtra";
	public static final String BUNDLE_EVENT_ID = "EventId";
	public static final String BUNDLE_SELECTED_ITEM = "SelectedItem";
	public static final String BUNDLE_USER_ITEM = "User";	
	public static final String BUNDLE_EVENT_ITEM = "Event";	

	/**
	 * Request code for the check-in screen. onActivityResult ignores it and redraws in every case.
	 */
	public static final int REQUEST_CODE = 546;

	private User user;
	private EventsRestMessage eventsMessage = null;
	private AirealRestMessage checkinMessage = null;

	/**
	 * Empty, error, failure and undo dialogs are shown by sending messages to this handler rather
	 * than directly.
	 */
	private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);

	private CCBEventsAdapter eventsAdapter;
	private ListView eventsList;
	private List<Event> events = null;
	private List<Attendance> attendances = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModId(getIntent().getStringExtra("com.renbera.modules.id"));
		// user may be null. That decides whether registrations are fetched and what tapping an
		// event does.
		user = (User) getIntent().getSerializableExtra(BUNDLE_USER_ITEM);

		setupFromLogin();
	}

	public void setupFromLogin() {
		setContentView(R.layout.ccb_checkin_events_activity);
		openProgressDialog();
		((ListView) findViewById(R.id.events_list)).setOnItemClickListener(this);

		// The request type is stored as an enum ordinal and turned back into a RequestType with
		// getType in onLoadFinished.
		Bundle bundle = getAuthenticatedBundle(getIntent());
		bundle.putInt("RequestType", CCBLoader.RequestType.EVENTS_LIST.ordinal());

		// restartLoader, unlike initLoader, replaces the previous request on id 0 with this
		// bundle, so only the latest request is live.
		this.getSupportLoaderManager().restartLoader(0, bundle, this);
	}

	private void showRegistrations(AirealRestMessage message) {
		if (events != null && message != null && message.list != null) {
			for (CheckIn c : message.list) {
				// check if event in list of events is in list of attendance
				// registrations
				if (events.contains(c)) {
					// just set the isRegistered flag
					Event e = events.get(events.indexOf(c));
					e.isRegistered = true;
					// The registration id is copied so undoCheckin can send it in the cancel
					// request.
					e.aireal_id = c.aireal_id;
				}
			}
			// The adapter holds this same list, so notifying it is enough to redraw the changed
			// check-in indicators.
			eventsAdapter.notifyDataSetChanged();
			eventsList.invalidateViews();
		}
	}

	public void setupUi(List<Event> events) {
		if (events != null) {
			// Clears the flags on the stored list before a new registration lookup, so events no
			// longer registered lose their indicator.
			for (Event e : this.events) {
				e.isRegistered = false;
			}
			eventsList = ((ListView) findViewById(R.id.events_list));
			eventsAdapter = new CCBEventsAdapter(this);
			eventsAdapter.setData(events);
			eventsList.setAdapter(eventsAdapter);
			eventsList.setOnItemClickListener(this);
			// registrations can only be looked up for a signed-in user
			if (user != null) {
				openProgressDialog();
				Bundle bundle = getAuthenticatedBundle(getIntent());
				bundle.putString("AirealEmail", user.email);
				bundle.putInt("RequestType", CCBLoader.RequestType.AIREAL_EVENT_LISTREGISTRATIONS.ordinal());
				this.getSupportLoaderManager().restartLoader(0, bundle, this);
			}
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
		// The progress dialog is closed for every result, including a null one.
		closeProgressDialog();
		if (restMessage == null) {
			dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
			return;
		}
		// Every request uses loader id 0, so the request type is read back from the loader's own
		// bundle.
		Bundle b = ((CCBLoader)loader).getBundle();
		Integer type = b.getInt("RequestType");
		CCBLoader.RequestType requestType = CCBLoader.RequestType.getType(type);
		if (requestType == CCBLoader.RequestType.EVENTS_LIST) {
			eventsMessage = (EventsRestMessage) restMessage;
			// Checks run in order (no response, errors, then no items); only a non-empty item list
			// is stored and shown.
			if (eventsMessage.response == null) {
				dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
			} else if (eventsMessage.response.errors != null) {
				dialogHandler.sendMessage(CCBDialogHandler.getMessage(eventsMessage.response));
			} else if (eventsMessage.response.items == null || eventsMessage.response.items.size() == 0) {
				dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
			} else {
				this.events = eventsMessage.response.items;
				setupUi(eventsMessage.response.items);
			}
		} else if (requestType == CCBLoader.RequestType.AIREAL_EVENT_LISTREGISTRATIONS) {
			checkinMessage = (AirealRestMessage) restMessage;
			if (checkinMessage == null) {
				dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
			} else {
				showRegistrations(checkinMessage);
			}
		} else if (requestType == CCBLoader.RequestType.AIREAL_EVENT_CANCELREGISTRATION) {
			checkinMessage = (AirealRestMessage) restMessage;
			if (checkinMessage == null) {
				dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
			}else if (checkinMessage.response.getStatus() != 200) {
				dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_AIREAL_CHECKIN_STATUS_CHANGED_FAILED_DIALOG);
			} else {
				// The event stored in the bundle by undoCheckin is marked unregistered, and then
				// the list is redrawn.
				Event event = (Event) b.getSerializable(BUNDLE_EVENT_ITEM);
				event.isRegistered = false;
				eventsAdapter.notifyDataSetChanged();
				eventsList.invalidateViews();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<RestMessage> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// There are three outcomes: with no user, the tap opens read-only details; for an
		// unregistered event, it opens check-in; for a registered one, it shows the undo dialog.
		if (user == null) {
			Intent intent = new Intent(this, CCBEventDetailsActivity.class);
			intent.putExtra("com.renbera.modules.id", getModId());
			intent.putExtra(CCBEventDetailsActivity.EVENT_EXTRA, events.get(position));
			startActivity(intent);
			this.getSupportLoaderManager().destroyLoader(0);
		} 
		else if (!events.get(position).isRegistered) {
			Intent intent = new Intent(this, CCBCheckInActivity.class);
			intent.putExtra("com.renbera.modules.id", getModId());
			intent.putExtra(BUNDLE_USER_ITEM, user);
			intent.putExtra(CCBEventDetailsActivity.EVENT_EXTRA, events.get(position));
			// Before check-in is started, authenticate is given both the launching intent and the
			// new intent.
			authenticate(getIntent(), intent);
			startActivityForResult(intent, REQUEST_CODE);
		} 
		else {
			// The position travels in the message, so the dialog can hand it back to undoCheckin.
			dialogHandler.sendMessage(CCBDialogHandler.getEventsMessage(position, CCBDialogHandler.MSG_SHOW_UNDO_CHECKIN_DIALOG));
		}
	}

	public void undoCheckin(int selectedItemIndex) {
		// -1 is the undo dialog's default when no position has been set, and nothing is sent for
		// it.
		if(selectedItemIndex != -1)
		{
			Bundle bundle = getAuthenticatedBundle(getIntent());
			bundle.putInt("RequestType", CCBLoader.RequestType.AIREAL_EVENT_CANCELREGISTRATION.ordinal());
			bundle.putString("AirealEventIdAireal", events.get(selectedItemIndex).aireal_id);
			bundle.putSerializable(BUNDLE_EVENT_ITEM, events.get(selectedItemIndex));
			this.getSupportLoaderManager().restartLoader(0, bundle, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, including a cancelled check-in, runs setupUi again, and with a user present
		// that fetches registrations anew.
		setupUi(events);
	}
}
