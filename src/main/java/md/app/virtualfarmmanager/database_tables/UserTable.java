/*
 * Defines the SQLite schema for local user accounts. It holds the create statement, a four-column
 * projection array, and static hooks that create or rebuild the table on a given database.
 */
package md.app.virtualfarmmanager.database_tables;

import android.database.sqlite.SQLiteDatabase;

public class UserTable extends DataTable {
    public static final String TABLE_USER = "vfm_user";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_PASSWORD = "password";
    
    /**
     * Username must be unique and present. foreign_id is also unique but nullable, so several rows
     * may lack it.
     */
    private static final String CREATE_TABLE_USER = "create table "
			+ TABLE_USER
			+ "("
			+ COLUMN_LOCAL_ID
			+ " integer primary key autoincrement not null unique"
			+ ", "
			+ COLUMN_FOREIGN_ID
			+ " integer unique, "
			+ COLUMN_USERNAME
			+ " text not null unique, " 
			+ COLUMN_PASSWORD
			+ " text not null"
			+ ");"; 
    
    public static final String[] USER_COLUMNS = { COLUMN_LOCAL_ID,
	COLUMN_FOREIGN_ID, COLUMN_USERNAME, COLUMN_PASSWORD};

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_USER);
    }
    
    public static void onUpgrade(SQLiteDatabase db) {
	db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
	onCreate(db);
    }

}
