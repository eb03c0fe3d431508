/*
 * Stores a user's soil-testing fields in the vfm_soil_testing_field table and maps between each
 * row's local _id and its foreign_id. New rows start with marked_for_deletion = 0. markForDeletion
 * sets that flag to 1, so getAllSoilFields stops returning the row, while deleteItem and
 * clearSoilFieldTable remove rows outright. Every method works through the inherited database
 * handle, so the caller must have it open first.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.SoilField;
import md.app.virtualfarmmanager.database_tables.SoilFieldTable;

public class SoilFieldDataSource extends DataSource {	
	
	public SoilFieldDataSource(Context context) {
		super(context);
	}
	

	/**
	 * Removes every field row of this user, including rows already flagged for deletion.
	 */
	public void clearSoilFieldTable(int user_id){
		database.delete("vfm_soil_testing_field", "user_id = "+(user_id),  null);
	}
	
	/**
	 * Returns the new row's _id as reported by insert, cast to int, or -1 if the insert fails.
	 */
	public int createSoilField(int foreignId, int user_id, String field_name, String field_location){
	    ContentValues values = new ContentValues(); 
	    values.put("foreign_id", foreignId); 
	    values.put("user_id", user_id);
	    values.put("field_name", field_name);
	    values.put("field_location", field_location);
	    values.put("marked_for_deletion", 0);
		return (int)database.insert("vfm_soil_testing_field", null, values);
	}
	
	@Override
	public void updateForeignId(int localId, int foreignId){
		ContentValues cv = new ContentValues();
		cv.put("foreign_id", foreignId);
		database.update("vfm_soil_testing_field", cv, "_id = "+localId, null);
	}
	
	@Override
	public void deleteItem(int soilFieldId){
		database.delete("vfm_soil_testing_field", "_id = "+soilFieldId, null);
	}
	
	
	public ArrayList<SoilField> getAllSoilFields(int userId){
		ArrayList<SoilField> soilFields = new ArrayList<SoilField>();
		// Selects only this user's rows that are not flagged, ordered by foreign_id. The column
		// indexes read below follow the order of SOIL_FIELD_COLUMNS.
		Cursor cursor = database.query("vfm_soil_testing_field", SoilFieldTable.SOIL_FIELD_COLUMNS,
				"user_id = "+userId+" AND " +
				"marked_for_deletion = 0", null, null, null, "foreign_id");
		// With no matching rows, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SoilField field = new SoilField(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));
			soilFields.add(field);
			cursor.moveToNext();
		}
		cursor.close();
		return soilFields;		
	}
	
	@Override
	public void markForDeletion(int soilFieldId){
		ContentValues cv = new ContentValues();
		cv.put("marked_for_deletion", "1");
		database.update("vfm_soil_testing_field", cv, "_id = "+soilFieldId, null);
	}
	
	@Override
	public int getLocalId(int SoilTestForeignId){
		// If several rows share the foreign_id, the first row returned is used. When none matches,
		// an error is logged and 0 is returned.
		Cursor cursor = database.query("vfm_soil_testing_field",
				new String[]{"_id"}, "foreign_id = "+SoilTestForeignId, null, null, null, null);
		cursor.moveToFirst();
		int result = 0;
		if(cursor.isAfterLast())
			Log.e("vfm", "A SoilTest was found that did not have a SoilField mapped to it!");
		else
			result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	@Override
	public int getForeignId(int soilFieldLocalId){
		// Stays 0 when no row has this local id, which reads the same as a stored foreign_id of 0.
		int result = 0;
		Cursor cursor = database.query("vfm_soil_testing_field",
					new String[]{"foreign_id"}, "_id = "+soilFieldLocalId, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.isAfterLast())
			Log.e("vfm", "SoilField with localId "+soilFieldLocalId+" does not exist!");
		else
				result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	
}
