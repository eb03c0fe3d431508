/*
 * Keeps soil tests in vfm_soil_test, each tied to a field through field_id, and maps local _id
 * values to foreign_id values. getAllSoilTests builds each SoilTest and attaches its information
 * rows through its own SoilTestInfoDataSource. That source is opened before the loop and closed
 * after it. markForDeletion hides a row from the readers, while deleteItem removes it.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.SoilTest;
import md.app.virtualfarmmanager.database_tables.SoilTestTable;

public class SoilTestDataSource extends DataSource {
	
	/**
	 * Reads the information rows for each test. It is opened and closed only inside
	 * getAllSoilTests.
	 */
	private SoilTestInfoDataSource soilTestInfoDataSource;
	
	public SoilTestDataSource(Context context) {
		super(context);
		soilTestInfoDataSource = new SoilTestInfoDataSource(context);
	}
	
	public int createSoilTest(int foreignId, int fieldId, double latitude, double longitude){
	    ContentValues values = new ContentValues(); 
	    values.put("foreign_id", foreignId); 
	    values.put("field_id", fieldId); 
	    values.put("latitude", latitude);
	    values.put("longitude", longitude);
	    values.put("marked_for_deletion", 0);
		// Returns the new _id, or -1 if the insert fails.
		return (int)database.insert("vfm_soil_test", null, values);
	}
	
	@Override
	public void updateForeignId(int localId, int foreignId){
		ContentValues cv = new ContentValues();
		cv.put("foreign_id", foreignId);
		database.update("vfm_soil_test", cv, "_id = "+localId, null);
	}

	@Override
	public void deleteItem(int soilTestId){
		database.delete("vfm_soil_test", "_id = "+soilTestId, null);
	}
	
	public ArrayList<SoilTest> getAllSoilTests(int soilFieldId){
		ArrayList<SoilTest> soilTests = new ArrayList<SoilTest>();
		// Selects unflagged tests of one field. Column indexes 0 to 4 read below follow
		// SOIL_TEST_COLUMNS, and the value in column 0 is passed as the test id when loading
		// information rows.
		Cursor cursor = database.query("vfm_soil_test", SoilTestTable.SOIL_TEST_COLUMNS,
				"field_id = "+soilFieldId+" AND marked_for_deletion = 0", null, null, null, null);
		cursor.moveToFirst();
		// Opened once for the whole loop rather than once per test. It is closed afterwards even
		// when no test matched.
		soilTestInfoDataSource.open();
		while(!cursor.isAfterLast()){
			SoilTest soilTest = new SoilTest(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getDouble(3), cursor.getDouble(4));
			soilTest.setInformationArray(soilTestInfoDataSource.getAllSoilTestInfo(cursor.getInt(0)));
			soilTests.add(soilTest);
			cursor.moveToNext();
		}
		soilTestInfoDataSource.close();
		cursor.close();
		return soilTests;		
	}
	
	/**
	 * Returns null when no row has this id or the row is flagged for deletion.
	 */
	public SoilTest getSoilTest(int soilTestId){
		SoilTest test = null;
		Cursor cursor = database.query("vfm_soil_test", SoilTestTable.SOIL_TEST_COLUMNS,
									   "_id = "+soilTestId+" AND marked_for_deletion = 0", null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			test = new SoilTest(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getDouble(3), cursor.getDouble(4));
		}
		cursor.close();
		return test;
	}
	
	@Override
	public int getLocalId(int SoilTestForeignId){
		Cursor cursor = database.query("vfm_soil_test",
									   new String[]{"_id"}, "foreign_id = "+SoilTestForeignId, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.isAfterLast()){
			Log.e("vfm", "SoilTestInfo was found that did not have a SoilTest mapped to it!");
			cursor.close();
			throw new RuntimeException("SoilTestInfo was found that did not have a SoilTest mapped to it.");
		}
		int result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	@Override
	public int getForeignId(int soilTestLocalId){
		// Stays 0, with an error logged, when no row has this local id.
		int result = 0;
		Cursor cursor = database.query("vfm_soil_test",
								   new String[]{"foreign_id"}, "_id = "+soilTestLocalId, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.isAfterLast()){
			Log.e("vfm", "SoilTest with localId "+soilTestLocalId+" does not exist!");
		}
		else{
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}
	
	@Override
	public void markForDeletion(int soilTestId){
		ContentValues cv = new ContentValues();
		cv.put("marked_for_deletion", "1");
		database.update("vfm_soil_test", cv, "_id = "+soilTestId, null);
	}

}
