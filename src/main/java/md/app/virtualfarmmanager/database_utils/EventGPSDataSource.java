/*
 * Keeps the GPS points recorded for events in vfm_event_gps. Each point is tied to an event by
 * event_id and holds its coordinates, a start-point flag, a variety id and the time it was stored.
 * createEventGPS stamps every point with the current time, and getNewJSONArray uses that stamp to
 * pick out the points stored since a given moment as JSON. getAllMyLatLngs returns all of an
 * event's points as MyLatLng objects. Rows can be flagged for deletion instead of removed, and
 * both reads skip flagged points.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.MyLatLng;
import md.app.virtualfarmmanager.database_tables.EventGPSTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventGPSDataSource extends DataSource {
	
	public EventGPSDataSource(Context context){
		super(context);
	}
	
	public void createEventGPS(int event_id, double latitude, 
			double longitude, boolean is_start_point, int var_id){
		// Stores one point with foreign_id 0 and the boolean start flag saved as 1 or 0. The row
		// id is not returned. The logged time comes from a second clock call, so it can differ
		// slightly from the stored stamp.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", 0);	// no foreignId here for now
		values.put("event_id", event_id);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		if(is_start_point){
			values.put("is_start_point", 1);
		}
		else{
			values.put("is_start_point", 0);
		}
		values.put("variety_id", var_id);
		values.put("timestamp", System.currentTimeMillis());
		Log.d("vfm", "- new point timestamp ~= " + System.currentTimeMillis());
		values.put("marked_for_deletion", 0);
		
		database.insert("vfm_event_gps", null, values);
	}

    @Override
	public void updateForeignId(int localId, int foreignId){
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreignId);
		database.update("vfm_event_gps", values, 
				"_id = " + localId, null);
	}

    @Override
    public void deleteItem(int localId) {
        database.delete("vfm_event_gps", "_id = " + localId, null);
    }
	
	/* Clears ALL MyLatLng objects from the DB, wipes the entire table
	 */
	public void clear(){
		// No where clause, so every point of every event is removed, flagged or not.
		database.delete("vfm_event_gps", null, null);
	}
	
	/* This is used to get a list of all points for the given event
	 */
	public ArrayList<MyLatLng> getAllMyLatLngs(int id){
		// Points come back ordered by foreign_id. createEventGPS always writes 0 there, so points
		// that never received a foreign id share one sort key and the query fixes no order among
		// them. column 5 becomes true only when it holds 1.
		ArrayList<MyLatLng> results = new ArrayList<MyLatLng>();
		MyLatLng temp = null;
		
		Cursor cursor = database.query("vfm_event_gps", EventGPSTable.EVENT_GPS_COLUMNS, 
				"event_id = " + id + " AND " + 
				"marked_for_deletion = 0", 
				null, null, null, "foreign_id");
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			temp = new MyLatLng(cursor.getInt(2), 
								cursor.getDouble(3), 
								cursor.getDouble(4), 
								(cursor.getInt(5) == 1), 
								cursor.getInt(6));
			results.add(temp);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		return results;
	}
	
	public JSONArray getNewJSONArray(int eventId, long storedTime){
		// Collects an event's unflagged points stamped at or after storedTime, oldest first. The
		// bound is inclusive, so a point stamped exactly at storedTime is included. Each object
		// holds latitude, longitude, is_start_point as 0 or 1, and var_id.
		JSONArray ret = new JSONArray();
		Cursor cursor = database.query("vfm_event_gps", EventGPSTable.EVENT_GPS_COLUMNS, 
				"event_id = " + eventId + " AND " + 
				"timestamp >= " + storedTime + " AND " + 
				"marked_for_deletion = 0", 
				null, null, null, "timestamp");
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			try{
				JSONObject temp = new JSONObject();
				temp.put("latitude", cursor.getDouble(3));
				temp.put("longitude", cursor.getDouble(4));
				temp.put("is_start_point", cursor.getInt(5));
				temp.put("var_id", cursor.getInt(6));
				ret.put(temp);
				
				cursor.moveToNext();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		cursor.close();
		return ret;
	}
	
	@Override
	public int getLocalId(int foreignId){
		// Returns the first _id with this foreign_id, or 0. Every new point starts with foreign_id
		// 0, so a lookup for 0 can match any point not yet given one.
		int localId = 0;
		
		Cursor cursor = database.query("vfm_event_gps", new String[] { "_id" }, 
				"foreign_id = " + foreignId, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			localId = cursor.getInt(0);
		}
		else{
			Log.e("vfm", "Could not find the localId of EventGPS with foreignId = " + foreignId);
		}
		
		cursor.close();
		return localId;
	}
	
	@Override
	public int getForeignId(int localId){
		// Returns 0 both when the row is missing and when the point still has the foreign_id 0 it
		// was created with.
		int foreignId = 0;
		
		Cursor cursor = database.query("vfm_event_gps", new String[] { "foreign_id" }, 
									   "_id = " + localId, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			foreignId = cursor.getInt(0);
		}
		else{
			Log.e("vfm", "EventGPS with localId " + localId + " does not exist!");
		}
		cursor.close();
		return foreignId;
	}
	
	@Override
	public void markForDeletion(int localId){
		// Flagged points are left out of both getAllMyLatLngs and getNewJSONArray.
		ContentValues values = new ContentValues();
		
		values.put("marked_for_deletion", "1");
		database.update("vfm_event_gps", values, "_id = " + localId, null);
	}
}
