/*
 * An Event subtype that passes the type value 2 to Event. It adds wind speed, wind direction and
 * chemical. The no-argument constructor starts them as 0 and empty strings, and the full
 * constructor takes them as given.
 */
package md.app.virtualfarmmanager.database_objects;

public class SprayEvent extends Event {
	/**
	 * Boxed but always set by a constructor, so getWindSpeed does not return null for objects
	 * built here.
	 */
	private Integer windSpeed;
	private String windDirection;
	private String chemical;

	public SprayEvent() {
		super(2);
		
		windSpeed = 0;
		windDirection = "";
		chemical = "";
	}

	public SprayEvent(int localId, int foreignId, int fieldId, String titleIn, String notes, int day, int month,
			int implementWidth, int ftBehind, String cropType, int windSpeed, String windDirection, String chemical) {
		super(localId, foreignId, fieldId, titleIn, notes, day, month, implementWidth, ftBehind, 2, cropType);

		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.chemical = chemical;
	}

	public Integer getWindSpeed() {
		return windSpeed;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public String getChemical() {
		return chemical;
	}

	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public void setChemical(String chemical) {
		this.chemical = chemical;
	}
}
