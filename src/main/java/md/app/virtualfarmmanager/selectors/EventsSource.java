/*
 * Drives the event list for one field. unpackBundle takes fieldId from the bundle. PullEventsTask
 * then loads that field's events from local SQLite in the background and hands an adapter plus the
 * event array to the callback fragment. transitionPage and addEvent open an EventFragment for an
 * existing or a new event, with type ids 1 till, 2 spray, 3 harvest and 4 plant choosing which
 * extra values go into its arguments. deleteItem asks for confirmation and removes the whole field
 * through DeleteFieldTask, either by web request plus local delete or by queuing it with
 * DatabaseSyncService.
 */
package md.app.virtualfarmmanager.selectors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.HomeActivity;
import md.app.virtualfarmmanager.NewEventDialogFragment;
import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.database_objects.Event;
import md.app.virtualfarmmanager.database_objects.HarvestEvent;
import md.app.virtualfarmmanager.database_objects.PlantEvent;
import md.app.virtualfarmmanager.database_objects.SprayEvent;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.EventDataSource;
import md.app.virtualfarmmanager.database_utils.FieldDataSource;
import md.app.virtualfarmmanager.database_utils.VarietyDataSource;
import md.app.virtualfarmmanager.events.EventFragment;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EventsSource extends Source {
	/**
	 * Local id of the field whose events are shown. It stays 0 until unpackBundle runs and is -1
	 * if the bundle lacks fieldId. isEmpty, PullEventsTask, addEvent, packDefaultBundle and
	 * DeleteFieldTask all read it.
	 */
	private int fieldId;
	
	public EventsSource(Context context) {
		super(context);
	}
	
	@Override
	public String getActionBarTitle() {
		return "Event";
	}
	
	@Override
	public String getBreadcrumb() {
		return "  >  Event";
	}
	
	/**
	 * Runs on the calling thread and queries SQLite directly, so it reflects the stored events
	 * rather than whatever the last PullEventsTask delivered.
	 */
	@Override
	public boolean isEmpty() {
		// Instantiate the local Sqlite DB
        EventDataSource eventDataSource = new EventDataSource(getContext());
		
        // Open the DB connection
		eventDataSource.open();

		// Load the full list of Events for the field from local Sqlite
		ArrayList<Event> events = eventDataSource.getAllEvents(fieldId);

		// Close the DB connection
		eventDataSource.close();
		
		return events.isEmpty();
	}

	@Override
	public void unpackBundle(Bundle passedBundle, Fragment attachedFragment) {
		super.unpackBundle(passedBundle, attachedFragment);
		
		fieldId = passedBundle.getInt("fieldId", -1);
	}
	
	/**
	 * Returns at once; the result arrives later through the callback fragment's onDoneLoading.
	 */
	public void obtainValues() {
		new PullEventsTask().execute();
	}
	
	/**
	 * position indexes the event array that PullEventsTask placed in the
	 * SelectionCallbackResponse, so it must come from the adapter built on that same array. Each
	 * branch starts from packDefaultBundle, adds its type's values, replaces the busy container
	 * with a new EventFragment and adds the step to the back stack, so Back returns to the list.
	 */
	public void transitionPage(int position, FragmentManager fragMan, SelectionCallbackResponse scr) {
		Event selectedEvent = scr.getEvents()[position];
		int typeId = selectedEvent.getTypeId();
		Bundle bundle = packDefaultBundle(selectedEvent);
		
		bundle.putInt("typeId", typeId);

		// Keys here must match what the type's view reads; SprayEvent.unpackBundle reads cropType,
		// windSpeed, windDirection and chemical.
		if (typeId == 2) {
			bundle.putString("cropType", selectedEvent.getCropType());
			bundle.putInt("windSpeed", ((SprayEvent) selectedEvent).getWindSpeed());
			bundle.putString("windDirection", ((SprayEvent) selectedEvent).getWindDirection());
			bundle.putString("chemical", ((SprayEvent) selectedEvent).getChemical());
			
			EventFragment sprayEventFragment = new EventFragment();
				sprayEventFragment.setArguments(bundle);
			fragMan.beginTransaction()
				.replace(R.id.busy_fragment_container, sprayEventFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack("")
				.commit();
		} else if (typeId == 3) {
			bundle.putString("cropType", selectedEvent.getCropType());
			bundle.putInt("yield", ((HarvestEvent) selectedEvent).getYield());
			
			EventFragment harvestEventFragment = new EventFragment();
				harvestEventFragment.setArguments(bundle);
			fragMan.beginTransaction()
				.replace(R.id.busy_fragment_container, harvestEventFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack("")
				.commit();
		} else if (typeId == 4) {
			bundle.putString("cropType", selectedEvent.getCropType());
			bundle.putInt("seedPopulation", ((PlantEvent) selectedEvent).getAvgPopulation());
			
			EventFragment plantEventFragment = new EventFragment();
				plantEventFragment.setArguments(bundle);
			fragMan.beginTransaction()
				.replace(R.id.busy_fragment_container, plantEventFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack("")
				.commit();	
		} else {
			// Any type id other than 2, 3 or 4, including 1 for till, opens with only the default
			// values.
			bundle.putInt("typeId", typeId);
			
			EventFragment tillEventFragment = new EventFragment();
				tillEventFragment.setArguments(bundle);
			fragMan.beginTransaction()
				.replace(R.id.busy_fragment_container, tillEventFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack("")
				.commit();
		}
	}
	
	public void requestNewItem(FragmentManager fragmentManager) {
		new NewEventDialogFragment().show(fragmentManager, "");
	}
	
	/**
	 * A new event gets isNew true, where packDefaultBundle sets false, and only fieldId and typeId
	 * are passed, with no eventId. A typeId outside 1 to 4 matches no case, so nothing opens.
	 */
	public void addEvent(int typeId, FragmentManager fragmentManager) {
		Bundle bundle; 
		
		bundle = new Bundle();
		bundle.putBoolean("isNew", true);
		bundle.putInt("fieldId", fieldId);

		switch (typeId) {
			case 1:
				bundle.putInt("typeId", 1);
				EventFragment tillEventFragment = new EventFragment();
					tillEventFragment.setArguments(bundle);
				fragmentManager.beginTransaction()
					.replace(R.id.busy_fragment_container, tillEventFragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack("")
					.commit();
				break;
			case 2:
				bundle.putInt("typeId", 2);
				EventFragment sprayEventFragment = new EventFragment();
					sprayEventFragment.setArguments(bundle);
				fragmentManager.beginTransaction()
					.replace(R.id.busy_fragment_container, sprayEventFragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack("")
					.commit();
				break;
			case 3:
				bundle.putInt("typeId", 3);
				EventFragment harvestEventFragment = new EventFragment();
					harvestEventFragment.setArguments(bundle);
				fragmentManager.beginTransaction()
					.replace(R.id.busy_fragment_container, harvestEventFragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack("")
					.commit();
				break;
			case 4:
				bundle.putInt("typeId", 4);
				EventFragment plantEventFragment = new EventFragment();
					plantEventFragment.setArguments(bundle);
				fragmentManager.beginTransaction()
					.replace(R.id.busy_fragment_container, plantEventFragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack("")
					.commit();
				break;
		}
	}
	
    /**
     * Deletes the field given by fieldId, with all its events, once the user confirms. On Yes the
     * delete task starts and the breadcrumb is popped at once, without waiting for the task.
     * setCancelable(false) keeps the dialog from closing except through its two buttons.
     */
    public void deleteItem() { 
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("Delete Field")
	    	   .setMessage("Would you like to delete this field?  This will also delete ALL events related to the field!")
    	       .setCancelable(false)
    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   // The confirmation dialog is handed to the task so it can be dismissed when
    	        	   // the delete finishes.
    	        	   new DeleteFieldTask(dialog).execute();
    	        	   ((HomeActivity) getCallbackFragment().getActivity()).popBreadcrumbStack();
    	           }
    	       }).setNegativeButton("No", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog deleteDialog = builder.create();
    	deleteDialog.show();
    }
	
	/**
	 * Builds the arguments shared by every existing event type. The date is the month name plus
	 * the day, e.g. month 3, day 14 gives "March 14". A month outside 1 to 12 leaves the name
	 * empty, giving " 14".
	 */
	private Bundle packDefaultBundle(Event selectedEvent) {
        String date = "";
        
        switch (selectedEvent.getMonth()) {
		case 1:
			date = "January"; break;
		case 2:
			date = "February"; break;
		case 3:
			date = "March"; break;
		case 4:
			date = "April"; break;
		case 5:
			date = "May"; break;
		case 6:
			date = "June"; break;
		case 7:
			date = "July"; break;
		case 8:
			date = "August"; break;
		case 9:
			date = "September"; break;
		case 10:
			date = "October"; break;
		case 11:
			date = "November"; break;
		case 12:
			date = "December"; break;
		}
        date = date.concat(" " + selectedEvent.getDay().toString());
			
        Bundle bundle = new Bundle();
        	bundle.putBoolean("isNew", false);
    		bundle.putInt("fieldId", fieldId);
    		bundle.putInt("eventId", selectedEvent.getLocalId());
        	bundle.putString("date", date);
        	bundle.putInt("impWidth", selectedEvent.getImplementWidth());
        	bundle.putInt("ftBehind", selectedEvent.getFtBehind());
        	bundle.putString("notes", selectedEvent.getNotes());
        	
        return bundle;
	}
	
	/**
	 * Adapter over the event array fixed at construction. getItem and getItemId both return the
	 * position, so callers look the event up in the array themselves, as transitionPage does.
	 */
	private class EventAdapter extends BaseAdapter {
		Context context;
		int layoutResId;
		Event[] events;
		
		public EventAdapter(Context context, int layoutResourceId, Event[] data) {
			this.context = context;
			this.layoutResId = layoutResourceId;
			this.events = data;
		}
		
		@Override
		public int getCount() {
			return events.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FieldItemHolder viewHolder;
			
			// A row is inflated only when no recycled view is offered; its two TextViews are kept
			// in a tag holder so reused rows skip findViewById.
			if (convertView == null) {
				// inflate the item layout
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				convertView = inflater.inflate(layoutResId, parent, false);
				
				// initialize the view holder
				viewHolder = new FieldItemHolder();
				viewHolder.tvEventType = ((TextView) convertView.findViewById(R.id.item_event_type));
				viewHolder.tvEventDate = ((TextView) convertView.findViewById(R.id.item_event_date));
				
				convertView.setTag(viewHolder);
			} else {
				// recycle the already inflated view
				viewHolder = (FieldItemHolder) convertView.getTag();
			}

			Event event = events[position];
			
			if (event != null) {
				// update the item view
				viewHolder.tvEventType.setText(events[position].getTitle().substring(0, events[position].getTitle().indexOf(" ")));
				viewHolder.tvEventDate.setText(events[position].getMonth() + "/" + events[position].getDay());
			}
			
			return convertView;
		}
		
		// our ViewHolder
		// caches our TextViews
		class FieldItemHolder {
			TextView tvEventType;
			TextView tvEventDate;
		}
	}

	/**
	 * The database is opened on the worker thread and closed in onPostExecute. Cancelling through
	 * the dialog skips onPostExecute, so no adapter is delivered, and onCancelled closes it.
	 */
	class PullEventsTask extends AsyncTask<Void, Void, ArrayList<Event>> {
    	ProgressDialog dialog;
    	EventDataSource eventDataSource;
    	VarietyDataSource varietyDataSource;
    	
    	@Override
    	protected void onPreExecute() {
    		dialog = ProgressDialog.show(getContext(), "", "Loading...");
			dialog.setCancelable(true);
			// The user can cancel the loading dialog, which cancels this task; cancel(true) also
			// interrupts the worker thread if it is running.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		           public void onCancel(DialogInterface dialog) {
		        	   PullEventsTask.this.cancel(true);
		           }
			});
			
			eventDataSource = new EventDataSource(getContext());
			varietyDataSource = new VarietyDataSource(getContext());
    	}
    	
    	@Override
    	protected ArrayList<Event> doInBackground(Void... params) {
			eventDataSource.open();
			
			return eventDataSource.getAllEvents(fieldId);
    	}

    	@Override
    	protected void onCancelled() {
    		eventDataSource.close();
    	}
    	
    	@Override
    	protected void onPostExecute(ArrayList<Event> result) {
    		super.onPostExecute(result);
    		
    		eventDataSource.close();

    		// Copies the list into an array because the adapter and SelectionCallbackResponse both
    		// take Event[]. An empty result gives a zero-length array and an empty list.
    		Event[] event = new Event[result.size()];
    		
        	// Load the array with events
        	for (int i = 0; i < result.size(); i++) {
        		event[i] = result.get(i);
        	}
    		
    		EventAdapter adapter = new EventAdapter(getContext(), R.layout.item_events_box, event);
    		
    		SelectionCallbackResponse scr = new SelectionCallbackResponse();
    		// The callback fragment must implement LoadDataListener or the cast that follows
    		// throws ClassCastException. The progress dialog is dismissed only after that callback
    		// returns.
    		scr.putAdapter(adapter).putEvents(event);

        	((LoadDataListener) getCallbackFragment()).onDoneLoading(scr);
        	dialog.dismiss();
    	}
    }

    /**
     * Deletes the field given by fieldId directly when online and the web request succeeds.
     * Otherwise it queues the delete: DatabaseSyncService receives the local id and the local row
     * is only marked for deletion.
     */
    class DeleteFieldTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progDialog;
        FieldDataSource fieldDataSource;
        DialogInterface dialog;
        
        public DeleteFieldTask(DialogInterface dialog) {
        	this.dialog = dialog;
        	fieldDataSource = new FieldDataSource(getContext());
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = ProgressDialog.show(getContext(), null, "Please wait...");
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            Log.w("vfm", "DATABASE MODIFICATION:  delete Field");
            
            // check to see if the device has a connection to the network
            boolean deleted = false;
            if (CheckConnection.isOnline(getContext())) {
                Log.d("vfm", "Network connection found; making call to database");
                try {
                	fieldDataSource.open();

                	// create httpclient and httppost objects
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Delete.php"));
                    
                    // create a list of key/value pairs to send to the post request
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("type", "field"));
                    // The server is sent the field's foreign id, looked up from the local id, not
                    // fieldId itself.
                    nameValuePairs.add(new BasicNameValuePair("field_id", fieldDataSource.getForeignId(fieldId) + ""));
                    
                    // place the name value pairs in a url encoded entity
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    
                    // execute the request
                    httpClient.execute(httpPost);
                    
                    // Local deletion runs only if the request returned without an exception. Any
                    // exception queues the deletion as offline.
                    fieldDataSource.deleteItem(fieldId);
                    fieldDataSource.close();
                    deleted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // deleted stays false both when CheckConnection reports no network and when the try
            // block threw before reaching its last line.
            if (!deleted) {
            	fieldDataSource.open();
                Log.d("vfm", "No network connection found; starting DatabaseSyncService");
                Intent intent = new Intent(getContext(), DatabaseSyncService.class);
                intent.putExtra("action", "delete");
                intent.putExtra("item", "field");
                intent.putExtra("local_id", fieldId);
                getContext().startService(intent);
                fieldDataSource.markForDeletion(fieldId);
            	fieldDataSource.close();
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. It closes both the progress and confirmation
         * dialogs, then tells the callback fragment, which must implement SelectionListener, that
         * the selection was deleted.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progDialog.dismiss();
            dialog.dismiss();
            ((SelectionListener) getCallbackFragment()).onDeleteSelection();
        }
    }
}
