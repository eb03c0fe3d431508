/*
 * Defines the SQLite schema for year and notes entries attached to a soil test. It holds the
 * create statement, a six-column projection array, and static hooks that create or rebuild the
 * table on a given database.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;

public class SoilTestInfoTable extends DataTable {
    public static final String TABLE_SOIL_TEST_INFO = "vfm_soil_test_information";
    public static final String COLUMN_TEST_ID = "test_id";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_NOTES = "notes";
    
    /**
     * Each row names its soil test through test_id, which references the soil test table's _id.
     * When foreign key enforcement is on, updates and deletes cascade from that row. Year and
     * notes must both be present.
     */
    public static final String CREATE_TABLE_SOIL_TEST_INFO = "create table "
            + TABLE_SOIL_TEST_INFO
            + "("
            + COLUMN_LOCAL_ID
            + " integer primary key autoincrement not null, "
            + COLUMN_FOREIGN_ID
            + " integer not null, "
            + COLUMN_TEST_ID
            + " integer not null references "
            + SoilTestTable.TABLE_SOIL_TEST
            + "(" + SoilTestTable.COLUMN_LOCAL_ID
            + ") on update cascade on delete cascade, "
            + COLUMN_YEAR
            + " integer not null, "
            + COLUMN_NOTES
            + " text not null, "
            + COLUMN_MARKED_FOR_DELETION 
            + " integer);";
    
    public static final String[] SOIL_TEST_INFO_COLUMNS = { COLUMN_LOCAL_ID,
            COLUMN_FOREIGN_ID, COLUMN_TEST_ID,
            COLUMN_YEAR, COLUMN_NOTES, COLUMN_MARKED_FOR_DELETION};
    
    public static void onCreate(SQLiteDatabase database) {
            database.execSQL(CREATE_TABLE_SOIL_TEST_INFO);
    }

    /**
     * Drops then recreates the table, losing its rows.
     */
    public static void onUpgrade(SQLiteDatabase database) {
            database.execSQL("drop table if exists " + TABLE_SOIL_TEST_INFO);
            onCreate(database);
    }
    
}
