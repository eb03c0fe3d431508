/*
 * Holds one soil test information entry by year, linked to a test id. Notes are kept as a saved
 * copy and an editable copy. setNotes and getNotes work on the editable copy, resetNotes copies
 * the saved value back, and saveNotes commits the edit.
 */
package md.app.virtualfarmmanager.database_objects;

public class SoilTestInfo {
	private int localId;
	private int foreignId;
	private int testId;
	private int year;
	private String oldNotes;
	private String newNotes;
	private boolean markedForDeletion;
	
	public SoilTestInfo(int localId, int foreignId, int testId, int year, String notes) {
		this.localId = localId;
		this.foreignId = foreignId;
		this.testId = testId;
		this.year = year;
		this.oldNotes = notes;
		// Both copies start equal, so a reset right after construction changes nothing.
		this.newNotes = notes;
		this.markedForDeletion = false;
	}

	public int getLocalId() {
		return localId;
	}

	public int getForeignId() {
		return foreignId;
	}

	public int getTestId() {
		return testId;
	}

	public int getYear() {
		return year;
	}

	public String getNotes() {
		return newNotes;
	}
	
	public void setNotes(String notes) {
		this.newNotes = notes;
	}
	
	/**
	 * For example, saved "a", then setNotes("b") and resetNotes(), leaves getNotes() returning
	 * "a".
	 */
	public void resetNotes() {
		this.newNotes = this.oldNotes;
	}
	
	public void saveNotes() {
		this.oldNotes = this.newNotes;
	}

	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(boolean markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}
}
