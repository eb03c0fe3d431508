/*
 * Opens vfm.db through SQLiteOpenHelper and leaves the schema to the table classes: onCreate calls
 * each table's onCreate and onUpgrade each table's onUpgrade, in the same order. A single shared
 * instance from getInstance serves every data source, and onConfigure turns foreign keys on for
 * each connection before either callback runs.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import md.app.virtualfarmmanager.database_tables.EventGPSTable;
import md.app.virtualfarmmanager.database_tables.EventTable;
import md.app.virtualfarmmanager.database_tables.FieldTable;
import md.app.virtualfarmmanager.database_tables.SoilFieldTable;
import md.app.virtualfarmmanager.database_tables.SoilTestInfoTable;
import md.app.virtualfarmmanager.database_tables.SoilTestTable;
import md.app.virtualfarmmanager.database_tables.UserTable;
import md.app.virtualfarmmanager.database_tables.VarietyTable;

/**
 * The app's one local database. Parents are created before the tables that reference them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * AppTest deletes a file of this same name to start from an empty database.
	 */
	private static final String DATABASE_NAME = "vfm.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases made at a lower version; the
	 * old and new numbers are not passed on to the tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper instance;

	/**
	 * Synchronized so that two first calls cannot build two helpers; the application context keeps
	 * the helper from holding on to an activity.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The tables' "on delete cascade" clauses act only with foreign keys on.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		UserTable.onCreate(db);
		FieldTable.onCreate(db);
		EventTable.onCreate(db);
		VarietyTable.onCreate(db);
		EventGPSTable.onCreate(db);
		SoilFieldTable.onCreate(db);
		SoilTestTable.onCreate(db);
		SoilTestInfoTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		UserTable.onUpgrade(db);
		FieldTable.onUpgrade(db);
		EventTable.onUpgrade(db);
		VarietyTable.onUpgrade(db);
		EventGPSTable.onUpgrade(db);
		SoilFieldTable.onUpgrade(db);
		SoilTestTable.onUpgrade(db);
		SoilTestInfoTable.onUpgrade(db);
	}
}
