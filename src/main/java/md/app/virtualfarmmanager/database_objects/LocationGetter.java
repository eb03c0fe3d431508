package md.app.virtualfarmmanager.database_objects;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import md.app.virtualfarmmanager.EventsMapActivity;
import md.app.virtualfarmmanager.SoilMapActivity;
import md.app.virtualfarmmanager.database_utils.EventGPSDataSource;

/**
 * Listens to the GPS provider. For coverage logging each fix becomes a stored point of the event,
 * drawn by EventsMapActivity; for soil testing each fix moves the user's marker on SoilMapActivity.
 * The activities draw on the map themselves.
 */
public class LocationGetter implements LocationListener {
	private static final long MIN_TIME_MS = 1000;

	private Context context;
	private LocationManager locationManager;
	private ProgressDialog waitDialog;

	// Coverage logging
	private Event event;
	private ArrayList<MyLatLng> latLngs;
	private EventGPSDataSource eventGPSDataSource;
	private Variety currentVariety;
	private boolean paused;
	/** The first fix after a start or a resume begins a new run. */
	private boolean nextIsStartPoint;

	// Soil testing
	private SoilMapActivity soilMapActivity;
	private double currentBestLatitude, currentBestLongitude;

	public LocationGetter(Context context, Event event, GoogleMap map, ArrayList<MyLatLng> latLngs) {
		this.context = context;
		this.event = event;
		this.latLngs = latLngs;
		this.eventGPSDataSource = new EventGPSDataSource(context);
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public LocationGetter(SoilMapActivity soilMapActivity, GoogleMap map) {
		this.context = soilMapActivity;
		this.soilMapActivity = soilMapActivity;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Starts the GPS updates; the wait dialog closes on the first fix. With GPS off the dialog is
	 * closed at once, the user is told, and false is returned.
	 */
	boolean startListening(ProgressDialog dialog) {
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			dialog.dismiss();
			Toast.makeText(context, "GPS is turned off. Turn it on to log locations.", Toast.LENGTH_LONG).show();
			return false;
		}
		waitDialog = dialog;
		nextIsStartPoint = true;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
		return true;
	}

	void stopListening() {
		locationManager.removeUpdates(this);
	}

	public boolean startSoilListening(ProgressDialog dialog) {
		return startListening(dialog);
	}

	public void stopSoilListening() {
		stopListening();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		if (soilMapActivity != null) {
			currentBestLatitude = location.getLatitude();
			currentBestLongitude = location.getLongitude();
			soilMapActivity.setUserMarkerOptions(new LatLng(currentBestLatitude, currentBestLongitude));
			soilMapActivity.drawMarkers();
		} else if (!paused) {
			int varietyId = currentVariety == null ? 0 : currentVariety.getForeignId();
			MyLatLng point = new MyLatLng(event.getLocalId(), location.getLatitude(), location.getLongitude(),
					nextIsStartPoint, varietyId);
			nextIsStartPoint = false;
			eventGPSDataSource.open();
			eventGPSDataSource.createEventGPS(point.getEventId(), point.getLatitude(), point.getLongitude(),
					point.isStartPoint(), varietyId);
			eventGPSDataSource.close();
			latLngs.add(point);
			((EventsMapActivity) context).addNewLatLng(point);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public void setCurrentVariety(Variety variety) {
		currentVariety = variety;
	}

	public boolean varietyHasBeenSelected() {
		return currentVariety != null;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		nextIsStartPoint = true;
	}

	public boolean isPaused() {
		return paused;
	}

	public double getCurrentBestLatitude() {
		return currentBestLatitude;
	}

	public double getCurrentBestLongitude() {
		return currentBestLongitude;
	}
}
