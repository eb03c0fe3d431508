/*
 * Defines the SQLite schema for fields used in soil testing. It holds a create statement, a
 * projection array of its six columns, and static hooks that create or rebuild the table on a
 * given database.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;

public class SoilFieldTable extends DataTable {
    public static final String TABLE_SOIL_FIELD = "vfm_soil_testing_field";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_FIELD_NAME = "field_name";
    public static final String COLUMN_FIELD_LOCATION = "field_location";
    
    /**
     * Unlike the event fields table, name and location are both not null here, and there is no
     * year column.
     */
    public static final String CREATE_TABLE_SOIL_FIELD = "create table "
        + TABLE_SOIL_FIELD
        + "("
        + COLUMN_LOCAL_ID
        + " integer primary key autoincrement not null, "
        + COLUMN_FOREIGN_ID
        + " integer not null, "
        + COLUMN_USER_ID
        + " integer not null, "
        + COLUMN_FIELD_NAME
        + " text not null, "
        + COLUMN_FIELD_LOCATION
        + " text not null, "
        + COLUMN_MARKED_FOR_DELETION
        + " integer);"; 
    
    public static final String[] SOIL_FIELD_COLUMNS = { COLUMN_LOCAL_ID,
            COLUMN_FOREIGN_ID, COLUMN_USER_ID, COLUMN_FIELD_NAME,
            COLUMN_FIELD_LOCATION, COLUMN_MARKED_FOR_DELETION};

    public static void onCreate(SQLiteDatabase database) {
            database.execSQL(CREATE_TABLE_SOIL_FIELD);
    }

    /**
     * Drops and recreates the table, so every soil field row is lost.
     */
    public static void onUpgrade(SQLiteDatabase database) {
            database.execSQL("drop table if exists " + TABLE_SOIL_FIELD);
            onCreate(database);
    }
    
}
