package md.app.virtualfarmmanager.database_tables;

/**
 * Superclass for database tables
 *
 */
public class DataTable {
	/**
	 * Columns shared by the tables
	 */
	public static final String COLUMN_LOCAL_ID = "_id";
	/**
	 * Subclasses build their create statements from these names; renaming one changes every table.
	 */
	public static final String COLUMN_FOREIGN_ID = "foreign_id";
	/**
	 * Flag marking a record for deletion
	 */
	public static final String COLUMN_MARKED_FOR_DELETION = "marked_for_deletion";
}
