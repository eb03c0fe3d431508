/*
 * Shows, edits and saves spray events, the event type that adds crop type, wind speed, wind
 * direction and chemical to the fields every event shares. Each override calls its super method
 * first so the base class handles the shared fields. unpackBundle and mapLayout must run before
 * populateViews and the edit methods, since those read the values and views they set. Edited
 * values leave through three paths: a name/value list for the web request, SQLite insert or
 * update, and an Intent.
 */
package md.app.virtualfarmmanager.events;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.database_utils.EventDataSource;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SprayEvent extends EventFragmentView {
	/**
	 * Type 2 is the value EventsSource checks to bundle spray values and to open a new spray
	 * event, so the two must stay equal.
	 */
	private static final int SPRAY_TYPE_ID = 2;
	private static final String BREADCRUMB_STRING = "  >  Spray";
	private static final int FRAGMENT_LAYOUT_RES_ID = R.layout.fragment_spray_event;
	
	private String cropType;
	private int windSpeed;
	private String windDirection;
	private String chemical;
	private TextView tvCropType;
	private TextView tvWindSpeed;
	private TextView tvWindDirection;
	private TextView tvChemical;
	private EditText etCropType;
	private EditText etWindDirection;
	private EditText etChemical;
	private EditText etWindSpeed;
	
	public SprayEvent(Fragment hostFragment) {
		super(hostFragment);
	}

	@Override
	public int getLayout() {
		return FRAGMENT_LAYOUT_RES_ID;
	}
	
	@Override
	public int getEventType() {
		return SPRAY_TYPE_ID;
	}
	
	@Override
	public String getBreadcrumb() {
		return BREADCRUMB_STRING;
	}
	
	/**
	 * Reads the keys that EventsSource.transitionPage packs for type 2. Missing keys give an empty
	 * string, or -1 for wind speed, which populateViews then shows as the text -1. chemical has no
	 * default, so it is null when absent.
	 */
	public void unpackBundle(Bundle bundle) {
		super.unpackBundle(bundle);
		
		cropType 		= bundle.getString("cropType", "");
		windSpeed 		= bundle.getInt("windSpeed", -1);
		windDirection 	= bundle.getString("windDirection", "");
		chemical 		= bundle.getString("chemical");
	}
	
	/**
	 * The views stay null until assigned here, so every later method that touches them depends on
	 * this having run.
	 */
	public void mapLayout(View view) {
		super.mapLayout(view);
		
		tvCropType 		= (TextView) view.findViewById(R.id.crop_type);
		tvWindSpeed 	= (TextView) view.findViewById(R.id.wind_speed);
		tvWindDirection = (TextView) view.findViewById(R.id.wind_direction);
		tvChemical 		= (TextView) view.findViewById(R.id.chemical);
		
		etCropType 		= (EditText) view.findViewById(R.id.edit_crop_type);
		etWindSpeed 	= (EditText) view.findViewById(R.id.edit_wind_speed);
		etWindDirection = (EditText) view.findViewById(R.id.edit_wind_direction);
		etChemical		= (EditText) view.findViewById(R.id.edit_chemical);
	}

	public void populateViews() {
		super.populateViews();
		
		tvCropType.setText(cropType);
		tvWindSpeed.setText("" + windSpeed);
		tvWindDirection.setText(windDirection);
		tvChemical.setText(chemical);
	}
	
	protected void prepareEditView() {
		super.prepareEditView();
		
		// Fills the edit boxes from the stored event rather than from the bundle fields. The cast
		// names the database class in full because this class has the same simple name.
		etCropType.setText(selectedEvent.getCropType());
		etWindDirection.setText(((md.app.virtualfarmmanager.database_objects.SprayEvent) selectedEvent).getWindDirection());
		etChemical.setText(((md.app.virtualfarmmanager.database_objects.SprayEvent) selectedEvent).getChemical());
		etWindSpeed.setText("" + ((md.app.virtualfarmmanager.database_objects.SprayEvent) selectedEvent).getWindSpeed());
	}
	
	protected void updateDisplayViews() {
		super.updateDisplayViews();

		// Shows the same values as populateViews, but read from selectedEvent instead of the
		// unpacked bundle fields.
		tvCropType.setText(selectedEvent.getCropType());
		tvWindSpeed.setText("" + ((md.app.virtualfarmmanager.database_objects.SprayEvent) selectedEvent).getWindSpeed());
		tvWindDirection.setText(((md.app.virtualfarmmanager.database_objects.SprayEvent) selectedEvent).getWindDirection());
		tvChemical.setText(((md.app.virtualfarmmanager.database_objects.SprayEvent) selectedEvent).getChemical());
	}
	
	/**
	 * Appends to and returns the caller's own list. Wind speed goes as the raw edit text, unlike
	 * the SQLite paths, which parse it.
	 */
	protected List<NameValuePair> populateEventSpecificDictionary(List<NameValuePair> nameValuePairs) {
		nameValuePairs.add(new BasicNameValuePair("crop_type", etCropType.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("wind_dir", etWindDirection.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("chemical", etChemical.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("wind_speed", etWindSpeed.getText().toString()));
		
		return nameValuePairs;
	}

	/**
	 * Uses the inherited eventDataSource and returns the new local row id narrowed to int.
	 */
	protected int saveEventToSQLite(int newEventForeignId) {
		eventDataSource.open();
		// Prefixing "0" turns empty text into 0 and leaves digits unchanged, e.g. "15" becomes
		// "015", which parses to 15. Text with other characters, such as a minus sign, still makes
		// parseInt throw NumberFormatException. Spinner positions start at 0, so adding 1 makes
		// the first day or month 1.
		int newEventLocalId = (int) eventDataSource.createSprayEvent(
				newEventForeignId,
				fieldId,
				Integer.parseInt("0" + etImplementWidth.getText().toString()),
				Integer.parseInt("0" + etFeetBehind.getText().toString()),
				etExtraNotes.getText().toString(),
				Integer.parseInt("0" + etWindSpeed.getText().toString()),
				etWindDirection.getText().toString(),
				etChemical.getText().toString(),
				spDate.getSelectedItemPosition() + 1,
				spMonth.getSelectedItemPosition() + 1,
				etCropType.getText().toString());
		eventDataSource.close();
		
		return newEventLocalId;
	}

	protected void updateEventInSQLite() {
		// Replaces the shared eventDataSource with a fresh one bound to the host activity before
		// opening it.
		eventDataSource = new EventDataSource(hostFragment.getActivity());
		eventDataSource.open();
		// Keeps the event's local and foreign ids and rewrites every other column from the edit
		// boxes, parsed as in saveEventToSQLite.
		eventDataSource.updateSprayEvent(selectedEvent.getLocalId(),
				selectedEvent.getForeignId(),
				Integer.parseInt("0" + etImplementWidth.getText().toString()),
				Integer.parseInt("0" + etFeetBehind.getText().toString()),
				etExtraNotes.getText().toString(),
				Integer.parseInt("0" + etWindSpeed.getText().toString()),
				etWindDirection.getText().toString(),
				etChemical.getText().toString(),
				spDate.getSelectedItemPosition() + 1,
				spMonth.getSelectedItemPosition() + 1,
				etCropType.getText().toString());
		eventDataSource.close();
	}

	/**
	 * Uses the same keys as the request list, and puts wind speed as a String extra, not an int.
	 */
	protected Intent packEventSpecificIntent(Intent intent) {
		intent.putExtra("crop_type", etCropType.getText().toString());
		intent.putExtra("wind_speed", etWindSpeed.getText().toString());
		intent.putExtra("wind_dir", etWindDirection.getText().toString());
		intent.putExtra("chemical", etChemical.getText().toString());
		
		return intent;
	}
	
}
