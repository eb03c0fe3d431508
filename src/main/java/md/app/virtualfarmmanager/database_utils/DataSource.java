package md.app.virtualfarmmanager.database_utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the data-access wrappers. Every data source works on the one database that
 * DatabaseHelper keeps; open() takes a reference to it and close() gives that reference back, so
 * closing one data source leaves the others that are open on it working.
 */
public abstract class DataSource {

	protected SQLiteDatabase database;
	private Context context;
	private boolean open;

	public DataSource(Context context) {
		this.context = context;
	}

	public void open() {
		if (!isOpen()) {
			database = DatabaseHelper.getInstance(context).getWritableDatabase();
			database.acquireReference();
			open = true;
		}
	}

	public void close() {
		if (open) {
			open = false;
			database.releaseReference();
		}
	}

	public boolean isOpen() {
		return open && database.isOpen();
	}

	public abstract void updateForeignId(int localId, int foreignId);

	public abstract void deleteItem(int localId);

	public abstract int getLocalId(int foreignId);

	public abstract int getForeignId(int localId);

	public abstract void markForDeletion(int localId);
}
