package md.app.virtualfarmmanager.database_objects;

/**
 * A field of one year as stored locally; foreignId is its server id.
 */
public class Field {
	private int localId;
	private int foreignId;
	private int userId;
	private String name;
	private int year;
	private String location;

	public Field(int localId, int foreignId, int userId, String name, int year, String location) {
		this.localId = localId;
		this.foreignId = foreignId;
		this.userId = userId;
		this.name = name;
		this.year = year;
		this.location = location;
	}

	/**
	 * Returns only the name, as SoilField does.
	 */
	@Override
	public String toString() {
		return this.name;
	}

	public int getLocalId() {
		return localId;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}
}
