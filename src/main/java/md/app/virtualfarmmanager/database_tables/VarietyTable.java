/*
 * Defines the SQLite schema for plant varieties recorded under an event, with name, old_name,
 * color and old_color text columns. It holds the create statement, a projection array of all nine
 * columns, and static hooks that create or rebuild the table on a given database.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Contains fields name, old_name, color, and old_color for each
 * variety metadata. 
 *
 */
public class VarietyTable extends DataTable {
    public static final String TABLE_VARIETY = "vfm_plant_varieties";
    public static final String COLUMN_EVENT_ID = "event_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_OLD_NAME = "old_name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_OLD_COLOR = "old_color";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * event_id references the event table's _id with cascading update and delete when foreign key
     * enforcement is on, so removing an event takes its varieties with it. Timestamp is unique
     * but, like the text columns, may be null.
     */
    public static final String CREATE_TABLE_VARIETY = "create table "
            + TABLE_VARIETY
            + "("
            + COLUMN_LOCAL_ID
            + " integer primary key autoincrement not null, "
            + COLUMN_FOREIGN_ID 
            + " integer not null, "
            + COLUMN_EVENT_ID
            + " integer not null references "
            + EventTable.TABLE_EVENT
            + "(" 
            + EventTable.COLUMN_LOCAL_ID
            + ") on update cascade on delete cascade, "
            + COLUMN_NAME
            + " text, "
            + COLUMN_OLD_NAME
            + " text, "
            + COLUMN_COLOR
            + " text, "
            + COLUMN_OLD_COLOR
            + " text, "
            + COLUMN_TIMESTAMP
            + " integer unique, "
            + COLUMN_MARKED_FOR_DELETION
            + " integer);";
    
    public static final String[] VARIETY_COLUMNS = { COLUMN_LOCAL_ID,
            COLUMN_FOREIGN_ID, COLUMN_EVENT_ID, COLUMN_NAME,
            COLUMN_OLD_NAME, COLUMN_COLOR, COLUMN_OLD_COLOR, COLUMN_TIMESTAMP,
            COLUMN_MARKED_FOR_DELETION};

    public static void onCreate(SQLiteDatabase database) {
            database.execSQL(CREATE_TABLE_VARIETY);
    }

    /**
     * Dropping the table discards every variety before it is rebuilt.
     */
    public static void onUpgrade(SQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_VARIETY);
            onCreate(database);
    }
}
