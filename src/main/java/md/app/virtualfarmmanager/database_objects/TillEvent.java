/*
 * An Event subtype that passes the type value 1 to Event and adds no fields.
 */
package md.app.virtualfarmmanager.database_objects;

public class TillEvent extends Event {
	
	public TillEvent() {
		super(1);
	}
	
	public TillEvent(int localId, int foreignId, int fieldId, String titleIn, String notes,
			int day, int month, int implementWidth, int ftBehind, String cropType) {
		super(localId, foreignId, fieldId, titleIn, notes, day, month, implementWidth, ftBehind, 1, cropType);
	}
}
