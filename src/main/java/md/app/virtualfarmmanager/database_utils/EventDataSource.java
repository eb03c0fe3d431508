/*
 * Stores, edits and reads field events in the vfm_event table, one row per event, with a type_id
 * code that says which kind it is: 1 till, 2 spray, 3 harvest, 4 plant. The typed create methods
 * write that code and only the columns their kind uses. getEvent and getAllEvents read the code
 * back to pick the matching Event subclass, so a new kind needs a new code on both sides. Each row
 * has a local _id and a foreign_id, and getLocalId and getForeignId translate between the two. A
 * row is removed either at once by deleteItem or by setting marked_for_deletion, which getEvent
 * and getAllEvents filter out. Only updateForeignId calls open() and close() itself; the other
 * methods use the inherited database handle as it stands.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.Event;
import md.app.virtualfarmmanager.database_objects.HarvestEvent;
import md.app.virtualfarmmanager.database_objects.PlantEvent;
import md.app.virtualfarmmanager.database_objects.SprayEvent;
import md.app.virtualfarmmanager.database_objects.TillEvent;
import md.app.virtualfarmmanager.database_tables.EventTable;

public class EventDataSource extends DataSource {


	public EventDataSource(Context context) {
		super(context);
	}

	/*
	 * EVENT FUNCTIONS
	 */
	public void createEvent(int foreign_id, int field_id, 
							int type_id, int implement_width,
							int feet_behind, String notes,
							int wind_speed, String wind_direction,
							String chemical, int yield,
							int seed_population, int day,
							int month, String cropType){
		
		// Generic insert that sets every event column, including a caller-chosen type_id. The row
		// id that insert returns is dropped, so a caller cannot learn the new local id from this
		// method.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreign_id);
		values.put("field_id", field_id);
		values.put("type_id", type_id);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("wind_speed", wind_speed);
		values.put("wind_direction", wind_direction);
		values.put("chemical", chemical);
		values.put("yield", yield);
		values.put("seed_population", seed_population);
		values.put("day", day);
		values.put("month", month);
		values.put("crop_type", cropType);
		// New rows start unflagged, so the event reads include them until markForDeletion sets
		// this to 1.
		values.put("marked_for_deletion", 0);
		
		database.insert("vfm_event", null, values);
	}
	
	
	public long createTillEvent(int foreign_id, int field_id, 
				    			int implement_width,
			    			    int feet_behind, String notes, 
			    			    int day, int month){
		
		// Inserts a till row and returns the new _id from SQLiteDatabase.insert, or -1 if the
		// insert fails. Wind, chemical, yield, seed and crop columns are not set here.
		ContentValues values = new ContentValues();
		
		Log.v("auto", "EventDataSource > createTillEvent() > foreignId : " + foreign_id);
		Log.v("auto", "EventDataSource > createTillEvent() > fieldId : " + field_id);
		Log.v("auto", "EventDataSource > createTillEvent() > implementWidth : " + implement_width);
		Log.v("auto", "EventDataSource > createTillEvent() > feetBehind : " + feet_behind);
		Log.v("auto", "EventDataSource > createTillEvent() > notes : " + notes);
		Log.v("auto", "EventDataSource > createTillEvent() > day : " + day);
		Log.v("auto", "EventDataSource > createTillEvent() > month : " + month);
		
		values.put("foreign_id", foreign_id);
		values.put("field_id", field_id);
		// 1 is the till code that getEvent and getAllEvents test for in cursor column 3.
		values.put("type_id", 1);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("day", day);
		values.put("month", month);
		values.put("marked_for_deletion", 0);
		
		long result = database.insert("vfm_event", null, values);
		Log.v("auto", "EventDataSource > createTillEvent() > result : " + result);
		
		return result;
	}
	
	public long createSprayEvent(int foreign_id, int field_id,
								 int implement_width, int feet_behind,
								 String notes, int wind_speed, 
								 String wind_direction, String chemical,
								 int day, int month, String cropType){
		
		// Inserts a spray row with type code 2, adding wind speed, wind direction, chemical and
		// crop type. Returns the new _id, or -1 on failure.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreign_id);
		values.put("field_id", field_id);
		values.put("type_id", 2);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("wind_direction", wind_direction);
		values.put("chemical", chemical);
		values.put("crop_type", cropType);
		values.put("wind_speed", wind_speed);
		values.put("day", day);
		values.put("month", month);
		values.put("marked_for_deletion", 0);
		
		return database.insert("vfm_event", null, values);
	}
	
	public long createHarvestEvent(int foreign_id, int field_id, 
						           int implement_width, int feet_behind, 
						           String notes, int yield,
								   int day, int month, String cropType){
		
		// Inserts a harvest row with type code 3, adding crop type and yield. Returns the new _id,
		// or -1 on failure.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreign_id);
		values.put("field_id", field_id);
		values.put("type_id", 3);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("crop_type", cropType);
		values.put("yield", yield);
		values.put("day", day);
		values.put("month", month);
		values.put("marked_for_deletion", 0);
		
		return database.insert("vfm_event", null, values);
	}
	
	public long createPlantEvent(int foreign_id, int field_id, 
								 int implement_width, int feet_behind, 
								 String notes, int seed_population,
								 int day, int month, String cropType){
		
		// Inserts a plant row with type code 4, adding crop type and seed population. Returns the
		// new _id, or -1 on failure.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreign_id);
		values.put("type_id", 4);
		values.put("field_id", field_id);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("crop_type", cropType);
		values.put("seed_population", seed_population);
		values.put("day", day);
		values.put("month", month);
		values.put("marked_for_deletion", 0);
		
		return database.insert("vfm_event", null, values);
	}
	
	public void updateTillEvent(int localId, int foreignId, 
				    			int implement_width,
				    			int feet_behind, String notes, 
				    			int day, int month){
		
		// Rewrites the editable till columns of the row whose _id is localId. type_id and field_id
		// are not touched by any of the update methods, so an edit cannot change an event's kind
		// or move it to another field. If no row has that id, nothing changes.
		ContentValues values = new ContentValues();
		
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("day", day);
		values.put("month", month);
		
		
		database.update("vfm_event",
						values,
						"_id = " + localId,
						null);
		
	}
	
	public void updateSprayEvent(int localId, int foreignId,
								 int implement_width, int feet_behind,
								 String notes, int wind_speed, 
								 String wind_direction, String chemical,
								 int day, int month, String cropType){
		
		// Overwrites foreign_id and the spray columns of row localId, leaving type_id and field_id
		// as they are.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreignId);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("wind_direction", wind_direction);
		values.put("chemical", chemical);
		values.put("crop_type", cropType);
		values.put("wind_speed", wind_speed);
		values.put("day", day);
		values.put("month", month);

		database.update("vfm_event",
						values,
						"_id = " + localId,
						null);
	}
	
	public void updateHarvestEvent(int localId, int foreignId, 
					               int implement_width, int feet_behind, 
					               String notes, int yield,
					               int day, int month, String cropType){
		
		// Overwrites foreign_id, crop type, yield and the shared columns of row localId.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreignId);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("crop_type", cropType);
		values.put("yield", yield);
		values.put("day", day);
		values.put("month", month);

		
		database.update("vfm_event",
						values,
						"_id = " + localId,
						null);
	}
	
	public void updatePlantEvent(int localId, int foreignId, 
								 int implement_width, int feet_behind, 
								 String notes, int seed_population,
								 int day, int month, String cropType){
		
		// Overwrites foreign_id, crop type, seed population and the shared columns of row localId.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreignId);
		values.put("implement_width", implement_width);
		values.put("feet_behind", feet_behind);
		values.put("notes", notes);
		values.put("crop_type", cropType);
		values.put("seed_population", seed_population);
		values.put("day", day);
		values.put("month", month);

		
		database.update("vfm_event",
						values,
						"_id = " + localId,
						null);
	}

    @Override
	public void updateForeignId(int localId, int foreignId){
		// Records the id assigned elsewhere for a local row. It calls open() before the update and
		// close() after it, so this method does not rely on the caller having opened the database,
		// and it ends with close() either way.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreignId);
		open();
		database.update("vfm_event", 
						values, 
						"_id = " + localId, 
						null);
		close();
	}

	@Override
	public void deleteItem(int localId){
		// Removes the row outright, whether or not it is flagged. markForDeletion is the soft
		// alternative: it keeps the row but hides it from the event reads.
		database.delete("vfm_event", "_id = " + localId, null);
	}
	
	public Event getEvent(int localId){
		// Returns the event with this _id, built as the subclass that matches its type_id. It
		// returns null when no unflagged row has that id or when the type code is not 1 to 4.
		// Columns are read by position from EventTable.EVENT_COLUMNS, so that array's order must
		// match the indexes used below.
		Event newEvent = null;
		Cursor cursor = database.query("vfm_event", EventTable.EVENT_COLUMNS, 
				"_id = " + localId + " AND " +
				"marked_for_deletion = 0", null, null, null, null);
		cursor.moveToFirst();
		
		if(!cursor.isAfterLast()){
			// The name is month/day, taken from columns 13 and 12. For example, day 12 and month 5
			// give "Till 5/12"; each other kind uses the same pattern with its own word.
			if(cursor.getInt(3) == 1){	// Till Event
				newEvent = 
						new TillEvent(
								cursor.getInt(0), cursor.getInt(1), 	// localID, foreignID
								cursor.getInt(2), 						// field id
								"Till " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),					// notes
								cursor.getInt(12), cursor.getInt(13), 	// day + month
								cursor.getInt(4), cursor.getInt(5),		// implement width + feet behind
								cursor.getString(14));					// crop type
			}
			else if(cursor.getInt(3) == 2){	// Spray Event
				// Spray also reads wind speed, wind direction and chemical from columns 7 to 9.
				// Only createSprayEvent and createEvent fill these.
				newEvent =
						new SprayEvent(
								cursor.getInt(0), cursor.getInt(1),			 // localID, foreignID
								cursor.getInt(2),							 // field id
								"Spray " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),						 // notes
								cursor.getInt(12), cursor.getInt(13),		 // day + month
								cursor.getInt(4), cursor.getInt(5),			 // implement width + feet behind
								cursor.getString(14),						 // crop type
								cursor.getInt(7),							 // wind speed
								cursor.getString(8), cursor.getString(9));	 // wind direction + chemical
			}
			else if(cursor.getInt(3) == 3){	// Harvest Event
				// Harvest adds yield from column 10.
				newEvent =
						new HarvestEvent(
								cursor.getInt(0), cursor.getInt(1), 	// localID, foreignID
								cursor.getInt(2), 						// field id
								"Harvest " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),					// notes
								cursor.getInt(12), cursor.getInt(13), 	// day + month
								cursor.getInt(4), cursor.getInt(5),		// implement width + feet behind
								cursor.getString(14),					// crop type
								cursor.getInt(10));						// yield
			}
			else if(cursor.getInt(3) == 4){	// Plant Event
				// Plant adds seed population from column 11.
				newEvent = 
						new PlantEvent(
								cursor.getInt(0), cursor.getInt(1), 	// localID, foreignID
								cursor.getInt(2), 						// field id
								"Plant " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),					// notes
								cursor.getInt(12), cursor.getInt(13), 	// day + month
								cursor.getInt(4), cursor.getInt(5),		// implement width + feet behind
								cursor.getString(14),					// crop type
								cursor.getInt(11));						// seed population
			}
		}
		else{
			// Reached when the id is unknown or the row is flagged for deletion; null is then
			// returned.
			Log.e("vfm", "event not found:  localId = " + localId);
		}
		
		cursor.close();
		return newEvent;
	}
	
	public ArrayList<Event> getAllEvents(int fieldId){
		// Lists the unflagged events of one field, sorted by type_id: tills first, then sprays,
		// harvests and plants. The query sets no order within a kind. Rows are built as in
		// getEvent, except that the field id comes from the fieldId argument, which the filter
		// makes equal to each row's field_id. A field with no events gives an empty list.
		ArrayList<Event> events = new ArrayList<Event>();
		Event temp = null;
		Cursor cursor = database.query("vfm_event", EventTable.EVENT_COLUMNS, 
									   "field_id = " + fieldId + " AND " +
									   "marked_for_deletion = 0", null, null, 
									   null, "type_id");
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			// Reset for every row so that an object from the previous row is never added a second
			// time.
			temp = null;
            if(cursor.getInt(3) == 1){	// Till Event
				 temp = 
						new TillEvent(
								cursor.getInt(0), cursor.getInt(1), 	// localID, foreignID
								fieldId, 						// field id
								"Till " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),					// notes
								cursor.getInt(12), cursor.getInt(13), 	// day + month
								cursor.getInt(4), cursor.getInt(5),		// implement width + feet behind
								cursor.getString(14));					// crop type
			}
			else if(cursor.getInt(3) == 2){	// Spray Event
				temp =
						new SprayEvent(
								cursor.getInt(0), cursor.getInt(1),			 // localID, foreignID
								fieldId,							 // field id
								"Spray " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),						 // notes
								cursor.getInt(12), cursor.getInt(13),		 // day + month
								cursor.getInt(4), cursor.getInt(5),			 // implement width + feet behind
								cursor.getString(14),						 // crop type
								cursor.getInt(7),							 // wind speed
								cursor.getString(8), cursor.getString(9));	 // wind direction + chemical
			}
			else if(cursor.getInt(3) == 3){	// Harvest Event
				temp =
						new HarvestEvent(
								cursor.getInt(0), cursor.getInt(1), 	// localID, foreignID
								fieldId, 						// field id
								"Harvest " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),					// notes
								cursor.getInt(12), cursor.getInt(13), 	// day + month
								cursor.getInt(4), cursor.getInt(5),		// implement width + feet behind
								cursor.getString(14),					// crop type
								cursor.getInt(10));						// yield
			}
			else if(cursor.getInt(3) == 4){	// Plant Event
				temp = 
						new PlantEvent(
								cursor.getInt(0), cursor.getInt(1), 	// localID, foreignID
								fieldId, 						// field id
								"Plant " + cursor.getInt(13) + "/" + cursor.getInt(12), // name
								cursor.getString(6),					// notes
								cursor.getInt(12), cursor.getInt(13), 	// day + month
								cursor.getInt(4), cursor.getInt(5),		// implement width + feet behind
								cursor.getString(14),					// crop type
								cursor.getInt(11));						// seed population
			}

			events.add(temp);

            cursor.moveToNext();
		}
		
		cursor.close();
		return events;
	}
	
	@Override
	public int getLocalId(int foreignId){
		// Returns the _id of the first row whose foreign_id matches, or 0 when none does. Flagged
		// rows are still matched here.
		int localId = 0;
		
		Cursor cursor = database.query("vfm_event", new String[] { "_id" }, 
				"foreign_id = " + foreignId, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			localId = cursor.getInt(0);
		}
		else{
			Log.e("vfm", "A variety was found that did not have an event mapped to it!");
		}
		
		cursor.close();
		return localId;
	}
	
	@Override
	public int getForeignId(int localId){
		// Returns the foreign_id of row localId, or 0 when that row is missing. Flagged rows are
		// still found.
		int foreignId = 0;
		
		Cursor cursor = database.query("vfm_event", new String[] { "foreign_id" }, 
									   "_id = " + localId, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			foreignId = cursor.getInt(0);
		}
		else{
			Log.e("vfm", "Event with localId " + localId + " does not exist!");
		}
		cursor.close();
		return foreignId;
	}
	
	@Override
	public void markForDeletion(int localId){
		// Soft delete: getEvent and getAllEvents skip the flagged row, while getLocalId and
		// getForeignId still see it. Only deleteItem removes the row for good.
		ContentValues values = new ContentValues();
		
		values.put("marked_for_deletion", "1");
		database.update("vfm_event", values, "_id = " + localId, null);
	}
	
}
