/*
 * Defines the SQLite schema for user fields, which event rows reference through their field_id. It
 * holds the create statement, a projection array matching its seven columns, and static hooks that
 * create or rebuild the table on a database passed in.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database Field table for local database. Each event belongs to a user specified field
 * 
 *
 */
public class FieldTable extends DataTable {
	public static final String TABLE_FIELD = "vfm_field";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_FIELD_NAME = "field_name";
	public static final String COLUMN_FIELD_YEAR = "field_year";
	public static final String COLUMN_FIELD_LOCATION = "field_location";
        
	/**
	 * User id and field year are required, while the name and location text may be null.
	 */
	private static final String CREATE_TABLE_FIELD = "create table "
			+ TABLE_FIELD
			+ "("
			+ COLUMN_LOCAL_ID
			+ " integer primary key autoincrement not null unique, "
			+ COLUMN_FOREIGN_ID
			+ " integer not null, "
			+ COLUMN_USER_ID
			+ " integer not null, "
			+ COLUMN_FIELD_NAME
			+ " text, "
			+ COLUMN_FIELD_YEAR
			+ " integer not null, "
			+ COLUMN_FIELD_LOCATION
			+ " text, "
			+ COLUMN_MARKED_FOR_DELETION
			+ " integer);"; 

	public static final String[] FIELD_COLUMNS = { COLUMN_LOCAL_ID,
			COLUMN_FOREIGN_ID, COLUMN_USER_ID, COLUMN_FIELD_NAME,
			COLUMN_FIELD_YEAR, COLUMN_FIELD_LOCATION, COLUMN_MARKED_FOR_DELETION};

	public static void onCreate(SQLiteDatabase database) {
                Log.d("test", "creating field database");
		database.execSQL(CREATE_TABLE_FIELD);
	}

	/**
	 * Drops the table, discarding every field, and then recreates it through onCreate, which also
	 * writes a debug log line.
	 */
	public static void onUpgrade(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIELD);
		onCreate(db);
	}

}
