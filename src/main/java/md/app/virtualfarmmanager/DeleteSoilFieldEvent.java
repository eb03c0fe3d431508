/*
 * Holds one soil field foreign id, set once in the constructor and only read afterward through its
 * getter.
 */
package md.app.virtualfarmmanager;

public class DeleteSoilFieldEvent {
	
	private final int soilFieldForeignId;

	public DeleteSoilFieldEvent(int fieldForeignId) {
		this.soilFieldForeignId = fieldForeignId;
	}
	
	public int getSoilFieldForeignId() { return (this.soilFieldForeignId); }
	
}
