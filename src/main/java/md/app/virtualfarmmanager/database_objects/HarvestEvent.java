/*
 * A harvest event: the shared event values with typeId fixed at 3, plus a yield that the
 * constructor always sets from an int.
 */
package md.app.virtualfarmmanager.database_objects;

public class HarvestEvent extends Event {
	private Integer yield;

	public HarvestEvent(int localId, int foreignId, int fieldId, String titleIn, String notes,
			int day, int month, int implementWidth, int ftBehind, String cropType, int yield) {
		super(localId, foreignId, fieldId, titleIn, notes, day, month, implementWidth, ftBehind, 3, cropType);

		this.yield = yield;
	}

	public Integer getYield() {
		return yield;
	}
}
