/*
 * Keeps a user's fields in vfm_field, grouped by year, each with a name, a location, a local _id
 * and a foreign_id. The reads return only unflagged rows: getFieldYears gives the distinct years a
 * user has, and getAllFields gives the fields of one user and year. Removal works on a single
 * field or a whole year, either outright or by setting marked_for_deletion. clearFieldTable drops
 * every row of a user.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.Field;
import md.app.virtualfarmmanager.database_tables.FieldTable;

public class FieldDataSource extends DataSource {
	
	public FieldDataSource(Context context){
		super(context);
	}

	// Deletes all fields created for each year this user was registered under
	public void clearFieldTable(int user_id){
		// Removes flagged and unflagged rows alike, across all years.
		database.delete("vfm_field", "user_id = " + user_id, null);
	}
	
	/*
	 * FIELD METHODS
	 */
	public int createField(int foreign_id, int user_id, String name, int year, String location){
		// Returns the new _id from insert, cast to int, or -1 if the insert fails.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreign_id);
		values.put("user_id", user_id);
		values.put("field_name", name);
		values.put("field_year", year);
		values.put("field_location", location);
		values.put("marked_for_deletion", 0);
		
		return (int)database.insert("vfm_field", null, values);
	}

    @Override
	public void updateForeignId(int localId, int foreignId){
		// Records the remote id for a field. Unlike the event version, it neither opens nor closes
		// the database.
		ContentValues values = new ContentValues();
		
		values.put("foreign_id", foreignId);
		database.update("vfm_field", values, "_id = " + localId, null);
	}
	
	// Deletes all fields for a year, not just a single field
	public void deleteYear(int year){
		// The filter has no user_id, so fields of that year are removed for every user stored in
		// the table.
		database.delete("vfm_field", "field_year = " + year, null);
	}
	
	@Override
	public void deleteItem(int localId){
		database.delete("vfm_field", "_id = " + localId, null);
	}
	
	public ArrayList<Integer> getFieldYears(int userId){
		// The leading true makes the query distinct, and the results are sorted ascending by
		// field_year. Two fields in one year and one in another give two entries. A user with no
		// unflagged fields gets an empty list.
		ArrayList<Integer> years = new ArrayList<Integer>();
		
		Cursor cursor = database.query(true, "vfm_field", new String[] { "field_year" }, 
								"user_id = " + userId + " AND " +
								"marked_for_deletion = 0", null, null, null,
								"field_year", null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			Integer year = cursor.getInt(0);
			
			years.add(year);
			cursor.moveToNext();
		}
		
		cursor.close();
		return years;
	}
	
	public ArrayList<Field> getAllFields(Integer user_id, Integer year){
		// Both arguments are Integer and have toString() called on them, so neither may be null.
		// Fields are ordered by foreign_id and built by position from FieldTable.FIELD_COLUMNS.
		ArrayList<Field> fields = new ArrayList<Field>();
		Cursor cursor = database.query("vfm_field", 
									   FieldTable.FIELD_COLUMNS, 
									   "user_id = " + user_id.toString() +
									   " AND " + 
									   "field_year = " + year.toString() + 
									   " AND " +  
									   "marked_for_deletion = 0", 
									   null, null, null, "foreign_id");
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Field field = 
					new Field(cursor.getInt(0), cursor.getInt(1), 
						cursor.getInt(2), cursor.getString(3),
						cursor.getInt(4), cursor.getString(5));
			
			fields.add(field);
			cursor.moveToNext();
		}
		
		cursor.close();
		return fields;
	}
	
	@Override
	public int getLocalId(int foreignId){
		// Returns the first _id with this foreign_id, or 0 when none matches; flagged rows count
		// too.
		int localId = 0;
		
		Cursor cursor = database.query("vfm_field", new String[] { "_id" }, 
				"foreign_id = " + foreignId, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			localId = cursor.getInt(0);
		}
		else{
			Log.e("vfm", "An event was found that did not have a field mapped to it!");
		}
		
		cursor.close();
		return localId;
	}
	
	@Override
	public int getForeignId(int localId){
		// Returns the field's foreign_id, or 0 when no row has this _id.
		int foreignId = 0;

		Cursor cursor = database.query("vfm_field", new String[] { "foreign_id" }, 
									   "_id = " + localId, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			foreignId = cursor.getInt(0);
		}
		else{
			Log.e("vfm", "Field with localId " + localId + " does not exist!");
		}
		cursor.close();
		return foreignId;
	}
	
	public void markYearForDeletion(int year){
		// Flags every field of the year, for all users, so both reads skip them. deleteYear
		// removes them instead.
		ContentValues values = new ContentValues();
		
		values.put("marked_for_deletion", "1");
		database.update("vfm_field", values, "field_year = " + year, null);
	}
	
	@Override
	public void markForDeletion(int localId){
		// Flags one field so getFieldYears and getAllFields skip it, while the id lookups still
		// find it.
		ContentValues values = new ContentValues();
		
		values.put("marked_for_deletion", "1");
		database.update("vfm_field", values, "_id = " + localId, null);
	}
}
