/*
 * Holds one soil field's local id, server id, owner user id, name and location, plus a deletion
 * mark that callers set and read.
 */
package md.app.virtualfarmmanager.database_objects;

public class SoilField {
	private int localId;
	private int foreignId;
	private int userId;
	private String fieldName;
	private String fieldLocation;
	private boolean markedForDeletion;
	
	public SoilField(int localId, int foreignId, int userId, String fieldName, String fieldLocation) {
		this.localId = localId;
		this.foreignId = foreignId;
		this.userId = userId;
		this.fieldName = fieldName;
		this.fieldLocation = fieldLocation;
		// New objects are never marked for deletion. Only setMarkedForDeletion changes this.
		this.markedForDeletion = false;
	}
	
	@Override
	public String toString() {
		// Returns the field name so the object can be shown directly wherever its text form is
		// used.
		return this.fieldName;
	}

	public int getLocalId() {
		return localId;
	}

	public int getForeignId() {
		return foreignId;
	}

	public int getUserId() {
		return userId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldLocation() {
		return fieldLocation;
	}

	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(boolean markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}
}
