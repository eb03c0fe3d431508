/*
 * Holds one recorded map point for an event: the coordinates wrapped in a maps LatLng, whether it
 * starts a path, and a variety id.
 */
package md.app.virtualfarmmanager.database_objects;

import com.google.android.gms.maps.model.LatLng;

public class MyLatLng {
	private int eventId;
	private LatLng coords;
	private boolean isStartPoint;
	private int varietyId;

	public MyLatLng(int eventId, double latitude, double longitude,
			boolean isStartPoint, int varietyId) {
		this.eventId = eventId;
		// Latitude and longitude are read back through this LatLng instead of being stored
		// separately.
		this.coords = new LatLng(latitude, longitude);
		this.isStartPoint = isStartPoint;
		this.varietyId = varietyId;
	}

	public int getEventId() {
		return eventId;
	}

	public LatLng getLatLng() {
		return coords;
	}
	
	public double getLatitude() {
		return coords.latitude;
	}

	public double getLongitude() {
		return coords.longitude;
	}

	public boolean isStartPoint() {
		return isStartPoint;
	}

	public int getVarietyId() {
		return varietyId;
	}
}
