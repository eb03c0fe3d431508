/*
 * Defines the SQLite schema for GPS points recorded under an event. It holds the create statement,
 * a projection array of column names, and static create and upgrade hooks that run that statement
 * against a database passed in. Each point belongs to one row of the event table through event_id.
 * The shared _id, foreign_id and deletion-flag names come from the superclass.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;

public class EventGPSTable extends DataTable {
	public static final String TABLE_EVENT_GPS = "vfm_event_gps";
	public static final String COLUMN_EVENT_ID = "event_id";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_IS_START_POINT = "is_start_point";
	public static final String COLUMN_VARIETY_ID = "variety_id";	
	public static final String COLUMN_TIMESTAMP = "timestamp";
	
	/**
	 * Latitude and longitude are required reals. Timestamp is unique, so a second point with the
	 * same non-null timestamp is rejected, though SQLite lets several rows leave it null.
	 */
	public static final String CREATE_TABLE_EVENT_GPS = "create table "
			+ TABLE_EVENT_GPS
			+ "("
			+ COLUMN_LOCAL_ID
			+ " integer primary key autoincrement not null, "
			+ COLUMN_FOREIGN_ID
			+ " integer not null, "
			+ COLUMN_EVENT_ID
			+ " integer not null references "
			+ EventTable.TABLE_EVENT
			+ "(" + EventTable.COLUMN_LOCAL_ID
			+ ") on update cascade on delete cascade, "
                        + COLUMN_LATITUDE
			+ " real not null, "
			+ COLUMN_LONGITUDE
			+ " real not null, "
			+ COLUMN_IS_START_POINT
			+ " integer, "
			+ COLUMN_VARIETY_ID
			+ " integer, "
			+ COLUMN_TIMESTAMP + " integer unique, "
			+ COLUMN_MARKED_FOR_DELETION + " integer);";
	
	public static final String[] EVENT_GPS_COLUMNS = {
            COLUMN_LOCAL_ID,
            COLUMN_FOREIGN_ID,
            COLUMN_EVENT_ID,
            COLUMN_LATITUDE,
            COLUMN_LONGITUDE,
            COLUMN_IS_START_POINT,
            COLUMN_VARIETY_ID            
    };
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_EVENT_GPS);
	}

	public static void onUpgrade(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_GPS);
		onCreate(database);
	}
}
