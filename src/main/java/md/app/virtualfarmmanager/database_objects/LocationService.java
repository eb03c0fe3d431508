/*
 * Runs coverage logging as a bound service: a client gets it through LocalBinder, hands it a
 * LocationGetter and the event's local id, then calls startListening and later stopListening.
 * Starting records the time and shows a notification only if GPS was on. Saving starts
 * SendPointsTask, which asks EventGPSDataSource for the event's points with that start time and
 * posts them to vfm_Write3.php when online, or passes them to DatabaseSyncService otherwise.
 */
package md.app.virtualfarmmanager.database_objects;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.EventsMapActivity;
import md.app.virtualfarmmanager.NotificationHelper;
import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.EventDataSource;
import md.app.virtualfarmmanager.database_utils.EventGPSDataSource;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Bound service that keeps coverage logging going for the event EventsMapActivity opened, with a
 * notification while it logs. Stopping with save sends the points logged since the start.
 */
public class LocationService extends Service {

	/**
	 * Returns the service object itself, so a client bound in the same process calls its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * Must be set before startListening or stopListening, which both call it without a null check.
	 */
	private LocationGetter locationGetter;
	private int launchingEventId;
	/**
	 * Reset by each startListening; it picks which points a save sends.
	 */
	private long startTime;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setLocationGetter(LocationGetter locationGetter) {
		this.locationGetter = locationGetter;
	}

	public LocationGetter getLocationGetter() {
		return locationGetter;
	}

	public void setLaunchingEventId(int eventId) {
		this.launchingEventId = eventId;
	}

	public boolean startListening(ProgressDialog dialog) {
		// Recorded before the GPS check, so even a refused start moves it.
		startTime = System.currentTimeMillis();
		if (!locationGetter.startListening(dialog)) {
			return false;
		}
		new NotificationHelper(this).buildEventMappingNotification();
		return true;
	}

	/**
	 * With save, the points logged since the start go to the server, or to the sync queue when
	 * offline, and the given activity is finished.
	 */
	public void stopListening(boolean save, EventsMapActivity activity) {
		locationGetter.stopListening();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if (save) {
			// The id and start time are copied into the task, so a later start cannot change what
			// this save sends.
			new SendPointsTask(launchingEventId, startTime).execute();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	private class SendPointsTask extends AsyncTask<Void, Void, Void> {
		private final int eventId;
		private final long since;

		SendPointsTask(int eventId, long since) {
			this.eventId = eventId;
			this.since = since;
		}

		@Override
		protected Void doInBackground(Void... params) {
			EventGPSDataSource eventGPSDataSource = new EventGPSDataSource(LocationService.this);
			eventGPSDataSource.open();
			// Read before the connectivity check, so both branches carry the same JSON.
			String points = eventGPSDataSource.getNewJSONArray(eventId, since).toString();
			eventGPSDataSource.close();

			if (CheckConnection.isOnline(LocationService.this)) {
				EventDataSource eventDataSource = new EventDataSource(LocationService.this);
				eventDataSource.open();
				// The server is given the event's foreign id; the offline intent below carries the
				// local id instead.
				int eventForeignId = eventDataSource.getForeignId(eventId);
				eventDataSource.close();
				try {
					HttpPost httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write3.php"));
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("item", "event_gps"));
					nameValuePairs.add(new BasicNameValuePair("event_id", "" + eventForeignId));
					nameValuePairs.add(new BasicNameValuePair("json_array", points));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					new DefaultHttpClient().execute(httpPost);
				} catch (Exception e) {
					// A failed post is logged and is not passed to the sync queue.
					Log.e("vfm", "Sending the coverage points failed", e);
				}
			} else {
				Intent intent = new Intent(LocationService.this, DatabaseSyncService.class);
				intent.putExtra("action", "write");
				intent.putExtra("item", "event_gps");
				intent.putExtra("event_id", eventId);
				intent.putExtra("json_array", points);
				startService(intent);
			}
			return null;
		}
	}
}
