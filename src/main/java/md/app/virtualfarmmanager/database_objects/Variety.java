/*
 * Holds a plant variety linked to an event id, with current and earlier name and color values and
 * a timestamp. PlantEvent compares this timestamp to a cutoff. A marker object from newFakeVariety
 * stands for a "Create New Variety" entry and is told apart from real varieties by isFake.
 */
package md.app.virtualfarmmanager.database_objects;

public class Variety {
	/**
	 * Only the private constructor sets this, so varieties made through the public constructors
	 * always report false.
	 */
	private boolean isFake = false;
	private int localId;
	private int foreignId;
	private int eventId;
	private String name;
	private String oldName;
	private String color;
	private String oldColor;
	private long timestamp;

	public Variety(int localId, int foreignId, int eventId, String name,
			String oldName, String color, String oldColor, long timestamp) {
		this.localId = localId;
		this.foreignId = foreignId;
		this.eventId = eventId;
		this.name = name;
		this.oldName = oldName;
		this.color = color;
		this.oldColor = oldColor;
		this.timestamp = timestamp;
	}

	private Variety(int localId, int foreignId, int eventId, String name,
			String oldName, String color, String oldColor, long timestamp, boolean isFake) {
		this.localId = localId;
		this.foreignId = foreignId;
		this.eventId = eventId;
		this.name = name;
		this.oldName = oldName;
		this.color = color;
		this.oldColor = oldColor;
		this.timestamp = timestamp;
		this.isFake = isFake;
	}

	/**
	 * Sets only the timestamp. Ids stay 0, strings stay null, and the object is not flagged as
	 * fake.
	 */
	public Variety(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isFake() {
		return this.isFake;
	}

	@Override
	public String toString() {
		return "\nEventID = " + this.eventId + "\nname = " + this.name + 
				"\noldName = " + this.oldName + "\ncolor = " + this.color + 
				"oldColor = " + this.oldColor + "\ntimestamp = " + this.timestamp;
	}
	
	public int getLocalId() {
		return localId;
	}

	public int getForeignId() {
		return foreignId;
	}

	public int getEventId() {
		return eventId;
	}

	public String getName() {
		return name;
	}

	public String getOldName() {
		return oldName;
	}

	public String getColor() {
		return color;
	}
	
	public String getOldColor() {
		return oldColor;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public static Variety newFakeVariety() {
		// Uses -1 for every id and for the timestamp. With -1 as the timestamp, any cutoff above
		// -1 keeps it out of removeNewVarieties.
		return new Variety(-1, -1, -1, "Create New Variety", "",  "00000000", "00000000", -1, true);
	}
}
