/*
 * Defines the SQLite schema for farm events. It holds the create statement, a projection array
 * naming its columns, and static hooks that build or rebuild the table on a database passed in.
 * Each event row points at one field row through field_id, and the GPS point and variety tables in
 * turn point at an event's _id.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Contains all metadata related to "events" entered through mobile application
 *  
 *
 */
public class EventTable extends DataTable {
	public static final String TABLE_EVENT = "vfm_event";
	public static final String COLUMN_FIELD_ID = "field_id";
	public static final String COLUMN_TYPE_ID = "type_id";
	public static final String COLUMN_IMPLEMENT_WIDTH = "implement_width";
	public static final String COLUMN_FEET_BEHIND = "feet_behind";
	public static final String COLUMN_NOTES = "notes";
	public static final String COLUMN_WIND_SPEED = "wind_speed";
        public static final String COLUMN_WIND_DIRECTION = "wind_direction";
	public static final String COLUMN_CHEMICAL = "chemical";
        public static final String COLUMN_YIELD = "yield";
	public static final String COLUMN_SEED_POPULATION = "seed_population";
        public static final String COLUMN_DAY = "day";
        public static final String COLUMN_MONTH = "month";
	public static final String COLUMN_CROP_TYPE = "crop_type";

	/**
	 * Only the local id, foreign id, field id and type id are not null, so the weather, chemical,
	 * yield, date and notes columns may be left null. When SQLite foreign key enforcement is on,
	 * deleting or renumbering the field row cascades to its events.
	 */
	private static final String CREATE_TABLE_EVENT = "create table "
			+ TABLE_EVENT
			+ "("
			+ COLUMN_LOCAL_ID
			+ " integer primary key autoincrement not null unique, "
			+ COLUMN_FOREIGN_ID
			+ " integer not null, "                 
			+ COLUMN_FIELD_ID
			+ " integer not null references "
			+ FieldTable.TABLE_FIELD
			+ "("
			+ FieldTable.COLUMN_LOCAL_ID
			+ ") on update cascade on delete cascade, " 
			+ COLUMN_TYPE_ID
			+ " integer not null, "
			+ COLUMN_IMPLEMENT_WIDTH
			+ " integer, "
			+ COLUMN_FEET_BEHIND
			+ " integer, "
			+ COLUMN_NOTES
			+ " text, "
			+ COLUMN_WIND_SPEED
			+ " integer, "
			+ COLUMN_WIND_DIRECTION
			+ " text, "
			+ COLUMN_CHEMICAL
			+ " text, "
                        + COLUMN_YIELD
			+ " integer, "
                        + COLUMN_SEED_POPULATION
			+ " integer, "
			+ COLUMN_DAY
			+ " integer, "
                        + COLUMN_MONTH
			+ " integer, "
                        + COLUMN_CROP_TYPE
			+ " text, "
			+ COLUMN_MARKED_FOR_DELETION + " integer);";

	/**
	 * Holds the same sixteen columns, in the order the create statement declares them.
	 */
	public static final String[] EVENT_COLUMNS = { COLUMN_LOCAL_ID,
			COLUMN_FOREIGN_ID, COLUMN_FIELD_ID, COLUMN_TYPE_ID,
			COLUMN_IMPLEMENT_WIDTH, COLUMN_FEET_BEHIND, COLUMN_NOTES,
			COLUMN_WIND_SPEED, COLUMN_WIND_DIRECTION, COLUMN_CHEMICAL, 
                        COLUMN_YIELD, COLUMN_SEED_POPULATION, COLUMN_DAY, COLUMN_MONTH, COLUMN_CROP_TYPE,
			COLUMN_MARKED_FOR_DELETION};

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_EVENT);
	}

	/**
	 * Dropping the table discards all events before the empty table is created again.
	 */
	public static void onUpgrade(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
		onCreate(database);
	}
}
