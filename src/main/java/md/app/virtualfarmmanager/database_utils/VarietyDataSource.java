/*
 * Stores the plant varieties of an event in vfm_plant_varieties, each with a current name and
 * color plus old_name and old_color copies. updateVariety changes only the current values.
 * resetChanges writes the given values back into them, and finalizeChanges writes the given values
 * into the old_ columns, so an edit can be reverted or committed. Each insert takes a strictly
 * increasing timestamp from a static counter shared by all instances. markForDeletion hides a row
 * from the readers, and deleteItem removes it.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.Variety;
import md.app.virtualfarmmanager.database_tables.VarietyTable;

public class VarietyDataSource extends DataSource {

	

	/**
	 * The table's timestamps are unique, and a sync stores several varieties within a millisecond:
	 * each one gets a later timestamp than the one before.
	 */
	private static long lastTimestamp;

	public VarietyDataSource(Context context) {
		super(context);
	}

	/**
	 * Returns the clock time, unless that is not later than the last value handed out, in which
	 * case it returns last + 1. Example: with the clock at 1000 for three calls, the results are
	 * 1000, 1001 and 1002. The method is synchronized on the class, so concurrent callers never
	 * get the same value. The counter lives only in memory, so after a restart uniqueness rests on
	 * the clock.
	 */
	private static synchronized long nextTimestamp() {
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		return lastTimestamp;
	}
	
	/**
	 * Current and old_ columns start equal, so a new variety has no pending change. Returns the
	 * new _id, or -1 if the insert fails.
	 */
	public int createVariety(int foreignId, int eventId, String name, String color){
	    ContentValues values = new ContentValues(); 
	    values.put("foreign_id", foreignId);
	    values.put("event_id", eventId);
	    values.put("name", name);
	    values.put("old_name", name);
	    values.put("color", color);
	    values.put("old_color", color);
	    values.put("timestamp", nextTimestamp());
	    values.put("marked_for_deletion", 0);
		return (int) database.insert("vfm_plant_varieties", null, values);
	}
	
/**
 * Leaves old_name and old_color as they are, so resetChanges can still restore them.
 */
public void updateVariety(int varietyId, String name, String color){
	    
	    ContentValues values = new ContentValues(); 
	    values.put("name", name); 
	    values.put("color", color);
	    
		database.update("vfm_plant_varieties", values, "_id = "+varietyId, null);
	}
	
	/**
	 * The old values come from the caller; the old_ columns are not read here.
	 */
	public void resetChanges(int varietyId, String oldName, String oldColor){
		ContentValues values = new ContentValues();
		values.put("name", oldName);
		values.put("color", oldColor);
		database.update("vfm_plant_varieties", values, "_id = "+varietyId, null);
	}
	
	/**
	 * Makes the given values the new baseline in old_name and old_color, leaving name and color
	 * untouched.
	 */
	public void finalizeChanges(int varietyId, String newName, String newColor){
		ContentValues values = new ContentValues();
		values.put("old_name", newName);
		values.put("old_color", newColor);
		database.update("vfm_plant_varieties", values, "_id = "+varietyId, null);
	}
	
	
	@Override
	public void updateForeignId(int localId, int foreignId){
		ContentValues cv = new ContentValues();
		cv.put("foreign_id", foreignId);
		database.update("vfm_plant_varieties", cv, "_id = "+localId, null);
	}
	
	/**
	 * Re-links the variety to another event by its local id.
	 */
	public void updateEventId(int localId, int eventId){
		ContentValues cv = new ContentValues();
		cv.put("event_id", eventId);
		database.update("vfm_plant_varieties", cv, "_id = "+localId, null);
	}

	@Override
	public void deleteItem(int varietyId){
		database.delete("vfm_plant_varieties", "_id = "+varietyId, null);
	}
	
	public ArrayList<Variety> getAllVarieties(int EventId){
		ArrayList<Variety> varieties = new ArrayList<Variety>();
		Log.d("vfm", "- getting varieties for event "+EventId);
		Cursor cursor = database.query("vfm_plant_varieties", VarietyTable.VARIETY_COLUMNS,
									   "event_id = "+EventId+" AND marked_for_deletion = 0", null, null, null, "foreign_id");
		cursor.moveToFirst();
		Log.d("vfm", " - "+cursor.getCount()+" varieties found");
		while(!cursor.isAfterLast()){
			// Column indexes follow VARIETY_COLUMNS: 0 to 2 are read as integers, 3 to 6 as text,
			// and 7 as a long.
			Variety variety = new Variety(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
			    						  cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7));
			varieties.add(variety);
			cursor.moveToNext();
		}
		cursor.close();
		return varieties;		
	}
	
	/**
	 * Returns null, with an error logged, when the id is missing or the row is flagged for
	 * deletion.
	 */
	public Variety getVariety(int varietyId){
		Variety variety = null;
		Cursor cursor = database.query("vfm_plant_varieties", VarietyTable.VARIETY_COLUMNS,
									   "_id = "+varietyId+" AND marked_for_deletion = 0", null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			variety = new Variety(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
					  cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7));
		else
			Log.e("vfm", "variety not found:  localId = "+varietyId);
		cursor.close();		
		return variety;
	}
	
	@Override
	public int getLocalId(int varietyForeignId){
		// Stays 0, with an error logged, when no row carries this foreign_id. If several rows
		// match, the first is used.
		int result = 0;
		Cursor cursor = database.query("vfm_plant_varieties",
									   new String[]{"_id"}, "foreign_id = "+varietyForeignId, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.isAfterLast())
			Log.e("vfm", "Could not find the localId of Variety with foreignId = "+varietyForeignId);
		else
			result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	@Override
	public int getForeignId(int varietyLocalId){
		// Stays 0, with an error logged, when no row has this local id.
		int result = 0;
		Cursor cursor = database.query("vfm_plant_varieties",
									   new String[]{"foreign_id"}, "_id = "+varietyLocalId, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.isAfterLast())
			Log.e("vfm", "Variety with localId "+varietyLocalId+" does not exist!");
		else
			result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	@Override
	public void markForDeletion(int varietyId){
		ContentValues cv = new ContentValues();
		cv.put("marked_for_deletion", "1");
		database.update("vfm_plant_varieties", cv, "_id = "+varietyId, null);
	}

}
