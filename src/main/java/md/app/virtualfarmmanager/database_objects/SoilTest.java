/*
 * Represents a soil test point on a field. It prepares a map marker at its coordinates, showing
 * those coordinates as the title and using the soil icon. It also keeps two lists of SoilTestInfo
 * entries and a deletion mark. The note helpers apply SoilTestInfo's reset and save to the first
 * list only. This lets pending note edits on existing entries be dropped or kept all together.
 */
package md.app.virtualfarmmanager.database_objects;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import md.app.virtualfarmmanager.R;

public class SoilTest {
	private int localId;
	private int foreignId;
	private int fieldId;
	private MarkerOptions markerOptions;
	private ArrayList<SoilTestInfo> informationArray;
	/**
	 * Separate from informationArray. The note reset and save helpers never touch this list.
	 */
	private ArrayList<SoilTestInfo> newInformationArray;
	private boolean markedForDeletion;
	
	public SoilTest(int localId, int foreignId, int fieldId, double latitude, double longitude) {
		this.localId = localId;
		this.foreignId = foreignId;
		this.fieldId = fieldId;
		// The title is the raw coordinate pair joined by a comma, for example "41.5, -93.6".
		this.markerOptions = new MarkerOptions().title(latitude + ", " + longitude)
				.snippet("Tap for more info")
				.position(new LatLng(latitude, longitude))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_soil));
		this.informationArray = new ArrayList<SoilTestInfo>();
		this.newInformationArray = new ArrayList<SoilTestInfo>();
		this.markedForDeletion = false;
	}

	public int getLocalId() {
		return localId;
	}

	public int getForeignId() {
		return foreignId;
	}

	public int getFieldId() {
		return fieldId;
	}

	public MarkerOptions getMarkerOptions() {
		return markerOptions;
	}

	public ArrayList<SoilTestInfo> getInformationArray() {
		return informationArray;
	}
	
	public ArrayList<SoilTestInfo> getNewInformationArray() {
		return newInformationArray;
	}
	
	public void setInformationArray(ArrayList<SoilTestInfo> informationArray) {
		this.informationArray = informationArray;
	}

	/**
	 * Drops unsaved note edits on every entry by restoring each one's saved notes.
	 */
	public void resetNotesArray() {
		for (SoilTestInfo s : this.informationArray) {
			s.resetNotes();
		}
		
		return;
	}
	
	/**
	 * Commits the current notes of every entry as their new saved value.
	 */
	public void saveNotesArray() {
		for (SoilTestInfo s : this.informationArray) {
			s.saveNotes();
		}
		
		return;
	}
	
	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(boolean markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}
	
	@Override
	public String toString() {
		if (this.informationArray != null && !this.informationArray.isEmpty()) {
			// Shows the first entry's current, possibly unsaved, notes when any entries exist.
			return "localId = " + localId + "\ninfoArray[0] = " + this.informationArray.get(0).getNotes(); 
		} else {
			return "localId = " + localId;
		}
	}
}
