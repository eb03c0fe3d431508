/*
 * Holds one event's stored values for reading; a subclass passes its fixed typeId to the full
 * constructor, as HarvestEvent passes 3.
 */
package md.app.virtualfarmmanager.database_objects;

/**
 * Fields shared by every event kind. typeId is 1 for till, 2 spray, 3 harvest and 4 plant.
 */
public class Event {
	private int localId;
	private Integer foreignId;
	private int fieldId;
	private String title;
	private String notes;
	private Integer day;
	private int month;
	private Integer implementWidth;
	private Integer ftBehind;
	private int typeId;
	private String cropType;

	/**
	 * Only the type is set: the Integer fields stay null and the int fields 0.
	 */
	public Event(int typeId) {
		this.typeId = typeId;
	}

	/**
	 * Day, implement width, feet behind and foreign id arrive as ints and are boxed, so an event
	 * built here never returns null from those getters.
	 */
	public Event(int localId, int foreignId, int fieldId, String title, String notes, int day, int month,
			int implementWidth, int ftBehind, int typeId, String cropType) {
		this.localId = localId;
		this.foreignId = foreignId;
		this.fieldId = fieldId;
		this.title = title;
		this.notes = notes;
		this.day = day;
		this.month = month;
		this.implementWidth = implementWidth;
		this.ftBehind = ftBehind;
		this.typeId = typeId;
		this.cropType = cropType;
	}

	public int getLocalId() {
		return localId;
	}

	public Integer getForeignId() {
		return foreignId;
	}

	public String getTitle() {
		return title;
	}

	public String getNotes() {
		return notes;
	}

	public Integer getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public Integer getImplementWidth() {
		return implementWidth;
	}

	public Integer getFtBehind() {
		return ftBehind;
	}

	public int getTypeId() {
		return typeId;
	}

	public String getCropType() {
		return cropType;
	}
}
