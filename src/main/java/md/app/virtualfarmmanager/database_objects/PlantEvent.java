/*
 * An Event subtype that passes the type value 4 to Event. It adds an average population and a list
 * of varieties. Both constructors start the variety list empty, and callers can replace it with
 * setVarietiesArray.
 */
package md.app.virtualfarmmanager.database_objects;

import android.content.Context;

import java.util.ArrayList;

public class PlantEvent extends Event {
	private Integer avgPopulation;
	private ArrayList<Variety> varietiesArray;

	public PlantEvent() {
		super(4);
		
		avgPopulation = 0;
		varietiesArray = new ArrayList<Variety>();
	}
	
	public PlantEvent(int localId, int foreignId, int fieldId, String titleIn, String notes,
			int day, int month, int implementWidth, int ftBehind, String cropType, int population) {
		super(localId, foreignId, fieldId, titleIn, notes, day, month, implementWidth, ftBehind, 4, cropType);

		this.avgPopulation = population;
		varietiesArray = new ArrayList<Variety>();
	}

	public Integer getAvgPopulation() {
		return avgPopulation;
	}
	
	public ArrayList<Variety> getVarietiesArray() {
		return varietiesArray;
	}

	public void setAvgPopulation(int avgPopulation) {
		this.avgPopulation = avgPopulation;
	}
	
	public void setVarietiesArray(ArrayList<Variety> varieties) {
		varietiesArray = varieties;
	}

	/**
	 * Removes every variety whose timestamp is at or after the cutoff. The loop walks backward, so
	 * a removal never shifts an index that has not been visited yet. For example, timestamps [5,
	 * 10, 15] with cutoff 10 leave [5].
	 */
	public void removeNewVarieties(Context context, long varietyCutoff) {
		int max = varietiesArray.size();
		int count = max;
		
		for (int i = count; i > 0; i--) {
			if (varietiesArray.get(i-1).getTimestamp() >= varietyCutoff) {
				varietiesArray.remove(i-1);
			}
		}
	}
}
