/*
 * Defines the SQLite schema for soil test points, each tied to a soil-testing field and carrying a
 * required latitude and longitude. It holds the create statement, a projection array of its six
 * columns, and static hooks that create or rebuild the table.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;

public class SoilTestTable extends DataTable {
    public static final String TABLE_SOIL_TEST = "vfm_soil_test";
    public static final String COLUMN_FIELD_ID = "field_id";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude"; 
    
    /**
     * field_id references the soil-testing field table's _id, not the event field table. When
     * enforcement is on, deleting a soil field cascades to its tests and from there to their info
     * rows.
     */
    public static final String CREATE_TABLE_SOIL_TEST = "create table "
        + TABLE_SOIL_TEST
        + "("
        + COLUMN_LOCAL_ID
        + " integer primary key autoincrement not null, "
        + COLUMN_FOREIGN_ID
		+ " integer not null, "
        + COLUMN_FIELD_ID
        + " integer not null references "
        + SoilFieldTable.TABLE_SOIL_FIELD
        + "("
        + SoilFieldTable.COLUMN_LOCAL_ID
        + ") on update cascade on delete cascade, " 
        + COLUMN_LATITUDE
        + " real not null, "
        + COLUMN_LONGITUDE
        + " real not null, "
        + COLUMN_MARKED_FOR_DELETION
        + " integer);"; 
	
    public static final String[] SOIL_TEST_COLUMNS = { COLUMN_LOCAL_ID,
	COLUMN_FOREIGN_ID, COLUMN_FIELD_ID, COLUMN_LATITUDE,
	COLUMN_LONGITUDE, COLUMN_MARKED_FOR_DELETION};

    public static void onCreate(SQLiteDatabase database) {
            database.execSQL(CREATE_TABLE_SOIL_TEST);
    }

    public static void onUpgrade(SQLiteDatabase database) {
            database.execSQL("drop table if exists " + TABLE_SOIL_TEST);
            onCreate(database);
    }
    
    
}
