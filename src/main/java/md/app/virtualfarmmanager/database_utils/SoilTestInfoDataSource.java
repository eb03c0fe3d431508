/*
 * Manages yearly information entries, each a year with notes, for soil tests in
 * vfm_soil_test_information. Each entry is linked to a test through test_id, and the class also
 * maps local _id values to foreign_id values. SoilTestDataSource calls getAllSoilTestInfo for each
 * test it loads. Readers skip rows whose marked_for_deletion flag is set, and deleteItem removes a
 * row outright. The inherited database handle must be open before any call.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.SoilTestInfo;
import md.app.virtualfarmmanager.database_tables.SoilTestInfoTable;

public class SoilTestInfoDataSource extends DataSource {

	public SoilTestInfoDataSource(Context context) {
		super(context);
	}
	
	/**
	 * New rows start unflagged. Returns the new _id cast to int, or -1 if the insert fails.
	 */
	public int createSoilTestInfo(int foreignId, int testId, int year, String notes){
	    ContentValues values = new ContentValues(); 
	    values.put("foreign_id", foreignId);
	    values.put("test_id", testId);
	    values.put("year", year);
	    values.put("notes", notes);
	    values.put("marked_for_deletion", 0);
		return (int)database.insert("vfm_soil_test_information", null, values);
	}
	
	@Override
	public void updateForeignId(int localId, int foreignId){
		ContentValues cv = new ContentValues();
		cv.put("foreign_id", foreignId);
		database.update("vfm_soil_test_information", cv, "_id = "+localId, null);
	}
	
	/**
	 * Rewrites foreign_id, test_id and year along with notes for the row with this local id. The
	 * marked_for_deletion flag is left as it is.
	 */
	public void updateNotes(int localId, int foreignId, int testId, int year, String newNotes){
		ContentValues cv = new ContentValues();
		cv.put("foreign_id", foreignId);
		cv.put("test_id", testId);
		cv.put("year", year);
		cv.put("notes", newNotes);
		database.update("vfm_soil_test_information", cv, "_id = "+localId, null);
	}
		
	@Override
	public void deleteItem(int soilTestInfoId){
		database.delete("vfm_soil_test_information", "_id = "+soilTestInfoId, null);
	}
	
	public ArrayList<SoilTestInfo> getAllSoilTestInfo(int testId){
		ArrayList<SoilTestInfo> soilTestInfoArray = new ArrayList<SoilTestInfo>();		
		// Selects the unflagged rows of one test. Column order follows SOIL_TEST_INFO_COLUMNS:
		// columns 0 to 3 are read as integers and column 4 as text.
		Cursor cursor = database.query("vfm_soil_test_information", SoilTestInfoTable.SOIL_TEST_INFO_COLUMNS,
				"test_id = "+testId+" AND marked_for_deletion = 0", null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SoilTestInfo info = new SoilTestInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
			soilTestInfoArray.add(info);
			// Verbose logging of each row's five column values. It only produces output and does
			// not affect the returned list.
			Log.v("test", "cursor 0 : "+cursor.getInt(0));
			Log.v("test", "cursor 1 : "+cursor.getInt(1));
			Log.v("test", "cursor 2 : "+cursor.getInt(2));
			Log.v("test", "cursor 3 : "+cursor.getInt(3));
			Log.v("test", "cursor 4 : "+cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return soilTestInfoArray;
	}

	/**
	 * Returns null when the id is missing or the row is flagged for deletion.
	 */
	public SoilTestInfo getSoilTestInfo(int soilTestInfoId){
		SoilTestInfo result = null;
		Cursor cursor = database.query("vfm_soil_test_information", SoilTestInfoTable.SOIL_TEST_INFO_COLUMNS,
				"_id = "+soilTestInfoId+" AND marked_for_deletion = 0", null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			result = new SoilTestInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
		}
		cursor.close();
		return result;
	}
	
	@Override
	public int getLocalId(int testInfoForeignId){
		// Stays 0, with an error logged, when no row carries this foreign_id. If several rows
		// match, the first is used.
		int result = 0;
		Cursor cursor = database.query("vfm_soil_test_information",
									   new String[]{"_id"}, "foreign_id = "+testInfoForeignId, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.isAfterLast())
			Log.e("vfm", "Could not find the localId of SoilTestInfo with foreignId = "+testInfoForeignId);
		else
			result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	
	@Override
	public int getForeignId(int soilTestInfoLocalId){
		// Stays 0, with an error logged, when no row has this local id.
		int result = 0;
		Cursor cursor = database.query("vfm_soil_test_information",
									   new String[]{"foreign_id"}, "_id = "+soilTestInfoLocalId, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.isAfterLast())
			Log.e("vfm", "SoilTestInfo with localId "+soilTestInfoLocalId+" does not exist!");
		else
			result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	@Override
	public void markForDeletion(int soilTestInfoId){
		ContentValues cv = new ContentValues();
		cv.put("marked_for_deletion", "1");
		database.update("vfm_soil_test_information", cv, "_id = "+soilTestInfoId, null);
	}

}
