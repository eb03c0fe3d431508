/*
 * Shows one spray event read from the fragment arguments and, in edit mode, collects the values
 * for a new spray event and saves it. onViewCreated binds the display views, edit fields and
 * day/month spinners, and wires the map and save buttons. For a new event it opens in edit mode
 * with today preselected. toggleEditing switches between the display and edit layouts, using
 * dateView's visibility as the mode. NewSprayEventTask saves off the UI thread: online it posts to
 * the server and stores the returned id in SQLite. Offline, or when no id comes back, it stores id
 * 0 and hands the values to DatabaseSyncService.
 */
package md.app.virtualfarmmanager;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import md.app.virtualfarmmanager.database_objects.Event;
import md.app.virtualfarmmanager.database_objects.SprayEvent;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.EventDataSource;
import md.app.virtualfarmmanager.database_utils.FieldDataSource;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class EventFragment extends Fragment {

	/**
	 * Root view returned by onCreateView; onViewCreated gets the same view as a parameter and uses
	 * that instead.
	 */
	private View view;
	
	/**
	 * Read-only display views, filled from the fragment arguments in onViewCreated and hidden
	 * while editing.
	 */
	private TextView dateView;
	private TextView impWidthView;
	private TextView ftBehindView;
	private TextView notesView;
	private TextView cropTypeView;
	private TextView windDirectionView;
	private TextView windSpeedView;
	private TextView chemicalView;
	/**
	 * Opens EventsMapActivity for eventId; hidden in edit mode, while btnSave below is shown only
	 * in edit mode.
	 */
	private Button btnMapping;
	private Button btnSave;
	
	// edittext
	private EditText etImpWidthView;
	/**
	 * Width, feet behind and wind speed are parsed as integers for SQLite, each prefixed with "0"
	 * so an empty field becomes 0.
	 */
	private EditText etFtBehindView;
	private EditText etCropTypeView;
	private EditText etWindDirectionView;
	private EditText etWindSpeedView;
	private EditText etChemicalView;
	private EditText etNotesView;
	
	// spray layout
	private LinearLayout linearInfo;
	/**
	 * linearEdit and the three spray layouts are visible only in edit mode, linearInfo only in
	 * display mode.
	 */
	private LinearLayout linearEdit;
	private LinearLayout linearSpinners;
	private LinearLayout linearWind;
	private LinearLayout linearFeet;
	
	// spinner instances
	private Spinner spDate;
	/**
	 * Month position 0..11 stands for month 1..12; its listener replaces the day list of spDate to
	 * fit the month.
	 */
	private Spinner spMonth;
	
	// breadcrumb path terminator (event type)
	private String breadcrumbString = "  >  Spray";
	
	/**
	 * Built anew on each map button tap and reused only for that launch.
	 */
	private Intent intent;
	/**
	 * Local id of the field, -1 when the argument is missing. The server post translates it to the
	 * field's foreign id, while SQLite and the sync service get it unchanged.
	 */
	private int fieldId;
	/**
	 * Defaults to 0 when absent; used only as the extra sent to the map activity.
	 */
	private int eventId;
	/**
	 * Date text shown as-is in dateView; saving never reads it and uses the spinners instead.
	 */
	private String date;
	private int impWidth;
	private int ftBehind;
	/**
	 * Overwritten from etNotesView right before each save, so both the server and the offline
	 * paths read the same text.
	 */
	private String notes;
	private int windSpeed;
	private String windDirection;
	private String chemical;
	private String cropType;
	
	// database interaction
	private Event selectedEvent;
	
	/**
	 * True makes the fragment open in edit mode with a fresh SprayEvent and today's day and month
	 * selected.
	 */
	private boolean isNew;
	
	//For adding an Event
	private static final int SPRAY_TYPE_ID = 2;
	
	/**
	 * Only inflates the layout; every view lookup happens in onViewCreated, which runs after this
	 * returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_spray_event, container, false);
		return view;
	}
	
	/**
	 * setHasOptionsMenu makes the menu callbacks below run, and the up chevron enabled here
	 * arrives as android.R.id.home in onOptionsItemSelected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the menu
		setHasOptionsMenu(true);
		
		// Show up-chevron in ActionBar
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Order matters: display views, spinners, buttons and EditTexts must all be found before
	 * toggleEditing runs for a new event, since it touches each of them.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// get the field id from the argument set at the creation of this fragment
		this.fieldId = this.getArguments().getInt("fieldId", -1);
		
		// getArguments() is used without a null check, so the fragment must be created with an
		// arguments Bundle.
		this.linearInfo = (LinearLayout)view.findViewById(R.id.event_display);
		this.linearEdit = (LinearLayout)view.findViewById(R.id.event_edit);
		
		// spray related layouts
		this.linearSpinners = (LinearLayout)view.findViewById(R.id.spray_edit_spinners);
		this.linearFeet = (LinearLayout)view.findViewById(R.id.spray_edit_feet);
		this.linearWind = (LinearLayout)view.findViewById(R.id.spray_edit_wind);
		
		// event values passed in the arguments
		this.isNew = this.getArguments().getBoolean("isNew", false);
		// Missing ints default to 0 and missing strings to null; a null string leaves its TextView
		// empty.
		this.eventId = this.getArguments().getInt("eventId", 0);
		this.date = this.getArguments().getString("date", null);
		this.impWidth = this.getArguments().getInt("impWidth", 0);
		this.ftBehind = this.getArguments().getInt("ftBehind", 0);
		this.cropType = this.getArguments().getString("cropType", null);
		this.windSpeed = this.getArguments().getInt("windSpeed", 0);
		this.windDirection = this.getArguments().getString("windDirection", null);
		this.chemical = this.getArguments().getString("chemical", null);
		this.notes = this.getArguments().getString("notes", null);

		// Find event views
		this.dateView = (TextView)view.findViewById(R.id.date);
		this.dateView.setText(this.date);
		this.impWidthView = (TextView)view.findViewById(R.id.implement_width);
		// Ints become text by concatenation, so a missing value shows as "0".
		this.impWidthView.setText(this.impWidth+"");
		this.ftBehindView = (TextView)view.findViewById(R.id.feet_behind);
		this.ftBehindView.setText(this.ftBehind+"");
		this.cropTypeView = (TextView)view.findViewById(R.id.crop_type);
		this.cropTypeView.setText(this.cropType);
		this.windSpeedView = (TextView)view.findViewById(R.id.wind_speed);
		this.windSpeedView.setText(this.windSpeed+"");
		this.windDirectionView = (TextView)view.findViewById(R.id.wind_direction);
		this.windDirectionView.setText(this.windDirection);
		this.chemicalView= (TextView)view.findViewById(R.id.chemical);
		this.chemicalView.setText(this.chemical);
		this.notesView = (TextView)view.findViewById(R.id.extra_notes);
		this.notesView.setText(this.notes);
		
		this.btnSave = (Button)view.findViewById(R.id.edit_save);
		
		// date
		this.spDate = (Spinner)view.findViewById(R.id.sp_event_date);
		
		// Starts with the 31-day list; the month listener swaps it whenever a month is selected,
		// including the initial selection.
		ArrayAdapter<CharSequence> dateAdapter = ArrayAdapter.createFromResource(
				this.getActivity(), R.array.dates31, 
				android.R.layout.simple_spinner_item);
		
		dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spDate.setAdapter(dateAdapter);
		
		// Month
		this.spMonth = (Spinner)view.findViewById(R.id.sp_event_month);
		
		ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(
				this.getActivity(), R.array.months,
				android.R.layout.simple_spinner_item);
		
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spMonth.setAdapter(monthAdapter);
		
		// change day on month change
		this.spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// position is zero-based, so position+1 is the month number: position 8 gives 9 and
			// the 30-day list, position 1 gives 2 and the 28-day list, position 0 gives 1 and the
			// 31-day list.
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				
				ArrayAdapter<CharSequence> dayAdapter;
				
				// check which position the month is on
				switch(position+1) {
				case 9: case 4: case 6: case 11:
					dayAdapter = ArrayAdapter.createFromResource(
							EventFragment.this.getActivity(), R.array.dates30,
							android.R.layout.simple_spinner_item);
					break;
					
				case 2:
					dayAdapter = ArrayAdapter.createFromResource(
							EventFragment.this.getActivity(), R.array.dates28,
							android.R.layout.simple_spinner_item);
					break;
					
				default:
					dayAdapter = ArrayAdapter.createFromResource(
							EventFragment.this.getActivity(), R.array.dates31,
							android.R.layout.simple_spinner_item);
					break;
				}
				
				// set the drop down layout of the adapter
				dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				// setAdapter resets the day to the first, so the day chosen before is read first
				int day = spDate.getSelectedItemPosition();
				// Example: day 31 (position 30) with April selected, a 30-entry list, gives
				// min(30, 29) = 29, so day 30 is selected.
				EventFragment.this.spDate.setAdapter(dayAdapter);
				
				// and re-applied where the new list allows it
				EventFragment.this.spDate.setSelection(Math.min(day, dayAdapter.getCount() - 1));
				
				// notify the adapter so the change takes effect
				dayAdapter.notifyDataSetChanged();
			}

			// Nothing to change; the current day list stays.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
				
		// Event Information
		this.btnMapping = (Button)view.findViewById(R.id.mapping);
		// The map opens for whichever event the arguments named, even while editing a new one.
		this.btnMapping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Open the event map
				EventFragment.this.intent = new Intent(
						EventFragment.this.getActivity(), EventsMapActivity.class);
				// eventId comes from the arguments, so it is 0 when none was given.
				EventFragment.this.intent.putExtra("eventId", EventFragment.this.eventId);
				EventFragment.this.startActivity(intent);
			}
		});
		
		// A fresh task is built on each tap because an AsyncTask instance can be executed only
		// once.
		this.btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save the new spray event
				new NewSprayEventTask().execute();
			}
		});
		
		// edit fields
		this.etImpWidthView = (EditText)view.findViewById(R.id.edit_implement_width);
		this.etFtBehindView = (EditText)view.findViewById(R.id.edit_feet_behind);
		this.etCropTypeView = (EditText)view.findViewById(R.id.edit_crop_type);
		this.etWindSpeedView = (EditText)view.findViewById(R.id.edit_wind_speed);
		this.etWindDirectionView = (EditText)view.findViewById(R.id.edit_wind_direction);
		this.etChemicalView = (EditText)view.findViewById(R.id.edit_chemical);
		this.etNotesView = (EditText)view.findViewById(R.id.edit_extra_notes);
		
		// Only new events switch to edit mode here; an existing event keeps the visibility the
		// layout gives it until the edit menu item is chosen.
		if(this.isNew) {
			toggleEditing();
			
			// create a new instance of the spray event object
			this.selectedEvent = new SprayEvent();
			
			// Preselects today: March 15 gives day position 14 and month position 2, since
			// Calendar.MONTH is already zero-based. The month listener then swaps the day list and
			// keeps this day where the new list allows it.
			Calendar calendar = Calendar.getInstance();
			int currentDay = calendar.get(Calendar.DATE);
			
			// spinner positions are zero-based, days start at 1
			this.spDate.setSelection(currentDay - 1);
			this.spMonth.setSelection(calendar.get(Calendar.MONTH));
		}
		
		//Setup our keyboard and adapters
		setupKeyboardDismissal();
	}
	
	// Hides the keyboard when one of the listed keys is pressed in a text field
	private void setupKeyboardDismissal() {
		
		// The same dismiss listener is attached to three fields only: crop type here, then wind
		// direction and chemical.
		this.etCropTypeView.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean handled = false;
				// Only ACTION_DOWN is handled, so the matching ACTION_UP returns false and is
				// passed on.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					
					// If the enter, 'next' or unspecified key is pressed,
					// dismiss the keyboard
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == EditorInfo.IME_ACTION_NEXT
							|| keyCode == EditorInfo.IME_ACTION_UNSPECIFIED) {

						InputMethodManager imm = (InputMethodManager) EventFragment.this.getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(
								EventFragment.this.etCropTypeView.getWindowToken(), 0);
						// Returning true consumes the key so the field does not also act on it.
						handled = true;
					}
				}
				return handled;
			}
		});
		
		// Same as the crop type listener, but hides the keyboard using the wind direction field's
		// window token.
		this.etWindDirectionView.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					
					// If the enter, 'next' or unspecified key is pressed,
					// dismiss the keyboard
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == EditorInfo.IME_ACTION_NEXT
							|| keyCode == EditorInfo.IME_ACTION_UNSPECIFIED) {

						InputMethodManager imm = (InputMethodManager) EventFragment.this.getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(
								EventFragment.this.etWindDirectionView.getWindowToken(), 0);
						handled = true;
					}
				}
				return handled;
			}
		});
		
		// Same as the crop type listener, but hides the keyboard using the chemical field's window
		// token.
		this.etChemicalView.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					
					// If the enter, 'next' or unspecified key is pressed,
					// dismiss the keyboard
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == EditorInfo.IME_ACTION_NEXT
							|| keyCode == EditorInfo.IME_ACTION_UNSPECIFIED) {

						InputMethodManager imm = (InputMethodManager) EventFragment.this.getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(
								EventFragment.this.etChemicalView.getWindowToken(), 0);
						handled = true;
					}
				}
				return handled;
			}
		});
		
	}
	
	/**
	 * Adds the event menu whose edit and add items are handled in onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_event, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Starts true so that only the default branch can report an item as unhandled.
		boolean handled = true;
		
		switch(item.getItemId()) {
		case android.R.id.home:
			// Move to previous fragment when chevron is pressed
			this.getFragmentManager().popBackStack();
			break;
			
		// The add item is consumed but has no action here.
		case R.id.selection_add:
			break;
			
		// Switches mode without saving; any text typed so far stays in the EditTexts.
		case R.id.edit:
			
			// Toggle the state of fields
			toggleEditing();
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	// Getter for breadcrumbString
	public String getBreadcrumbString() { return this.breadcrumbString; }
	
	/**
	 * Sets the title again each time the fragment returns to the front, since other screens may
	 * change it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("Spray");
	}
	
	/**
	 * dateView's visibility is the single mode flag: visible means display mode, so this call
	 * enters edit mode, otherwise it returns to display mode. A second call always undoes the
	 * first.
	 */
	private void toggleEditing() {
		
		if (this.dateView.getVisibility() == View.VISIBLE) {
			// EDITING MODE

			// Site Section
			this.dateView.setVisibility(View.GONE);
			this.impWidthView.setVisibility(View.GONE);
			this.ftBehindView.setVisibility(View.GONE);
			this.notesView.setVisibility(View.GONE);
			this.btnMapping.setVisibility(View.GONE);
			this.cropTypeView.setVisibility(View.GONE);
			this.linearInfo.setVisibility(View.GONE);

			// Edit Section
			// edittext
			this.etImpWidthView.setVisibility(View.VISIBLE);
			this.etFtBehindView.setVisibility(View.VISIBLE);
			this.etNotesView.setVisibility(View.VISIBLE);
			this.btnSave.setVisibility(View.VISIBLE);
			this.linearEdit.setVisibility(View.VISIBLE);

			// spray layout
			// linearSpinners
			this.linearSpinners.setVisibility(View.VISIBLE);
			this.linearWind.setVisibility(View.VISIBLE);
			this.linearFeet.setVisibility(View.VISIBLE);
			this.etCropTypeView.setVisibility(View.VISIBLE);
			this.etChemicalView.setVisibility(View.VISIBLE);

		} else {

			// Update information
			// Site Section
			this.dateView.setVisibility(View.VISIBLE);
			this.impWidthView.setVisibility(View.VISIBLE);
			this.ftBehindView.setVisibility(View.VISIBLE);
			this.notesView.setVisibility(View.VISIBLE);
			this.btnMapping.setVisibility(View.VISIBLE);
			this.cropTypeView.setVisibility(View.VISIBLE);
			this.linearInfo.setVisibility(View.VISIBLE);

			// Edit Section
			// edittext
			this.etImpWidthView.setVisibility(View.GONE);
			this.etFtBehindView.setVisibility(View.GONE);
			this.etNotesView.setVisibility(View.GONE);
			this.btnSave.setVisibility(View.GONE);
			this.linearEdit.setVisibility(View.GONE);

			// spray layout
			// linearSpinners
			this.linearSpinners.setVisibility(View.GONE);
			this.linearWind.setVisibility(View.GONE);
			this.linearFeet.setVisibility(View.GONE);
			this.etCropTypeView.setVisibility(View.GONE);
			this.etChemicalView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Saves one new spray event and returns its local SQLite row id to onPostExecute. The dialog
	 * and data sources are created in onPreExecute on the UI thread before doInBackground uses
	 * them.
	 */
	class NewSprayEventTask extends AsyncTask<Void, Void, Integer> {
		ProgressDialog dialog;
		EventDataSource eventDataSource;
		FieldDataSource fieldDataSource;
		HttpClient httpClient;
		HttpPost httpPost;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cancelling the dialog calls cancel(true). AsyncTask then skips onPostExecute, so
			// edit mode is not left, and rows already written are kept.
			dialog = ProgressDialog.show(EventFragment.this.getActivity(),"", "Loading...");
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NewSprayEventTask.this.cancel(true);
				}
			});
			// The sources are only constructed here; each save method opens and closes the one it
			// needs.
			this.fieldDataSource = new FieldDataSource(EventFragment.this.getActivity());
			this.eventDataSource = new EventDataSource(EventFragment.this.getActivity());
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int newEventLocalId;
			// The log line is written on every save, before the network check.
			Log.w("vfm", "DATABASE MODIFICATION:  write new event");
			
			// check whether a network connection exists
			boolean isSpeedyNet = CheckConnection.isOnline(EventFragment.this.getActivity());
			// Online: the server write happens first so that its returned id can be stored with
			// the local row.
			if(isSpeedyNet) {
				Log.d("vfm", "Network connection found; making call to database");
				// save to the remote database
				int newEventForeignId = this.saveEventToServer();
				// save the new entry to SQLite
				newEventLocalId = this.saveEventToSQLite(newEventForeignId);
				// the server did not give an id: the write is queued, as offline
				if (newEventForeignId == 0) {
					// A foreign id of 0 means the server gave no id, so the row is handled like an
					// offline save and its local id goes to the sync service.
					this.startEventBGSync(newEventLocalId);
				}
			} else {
				Log.d("vfm", "No network connection found; starting DatabaseSyncService");
				// Read here because saveEventToServer, which sets notes on the online path, is
				// skipped.
				notes = etNotesView.getText().toString();
				// save the new entry to SQLite
				newEventLocalId = this.saveEventToSQLite(0);
				// start a background sync
				this.startEventBGSync(newEventLocalId);
			}
			
			// The id is the value createSprayEvent returned, cast to int.
			return newEventLocalId;
		}
		
		@Override
		protected void onPostExecute(Integer newEventLocalId) {
			super.onPostExecute(newEventLocalId);
			// Logs the local id of the row just written.
			Log.d("vfm", "- newEventLocalId = "+newEventLocalId);
			// Runs on the UI thread, so dismissing the dialog and toggling views are allowed here.
			this.dialog.dismiss();
			
			// Leave editing mode after saving
			toggleEditing();
		}
		
		/**
		 * Posts the form as URL-encoded fields to the vfm_Write2.php endpoint and returns the
		 * event_id from the reply, or 0 when a caught exception stops it.
		 */
		private int saveEventToServer() {
			int newEventForeignId = 0;
			// First, save this event to the remote server
			this.httpClient = new DefaultHttpClient();
			// The client and request are stored on the task, so each call replaces the previous
			// ones.
			this.httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write2.php"));
			
			try {
				// Sets the shared notes field so saveEventToSQLite and startEventBGSync send the
				// same text after this returns.
				notes = etNotesView.getText().toString();
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("item", "event"));
				// The type is always SPRAY_TYPE_ID for this task.
				nameValuePairs.add(new BasicNameValuePair("type", ""+SPRAY_TYPE_ID));
				
				// make this field value dependent on the foreign key
				// of the field id given from event information
				this.fieldDataSource.open();
				nameValuePairs.add(new BasicNameValuePair("field_id", ""+this.fieldDataSource.getForeignId(fieldId)));
				// Closed right after the lookup, before the network call, so the database is not
				// held open while waiting for the server.
				this.fieldDataSource.close();
				nameValuePairs.add(new BasicNameValuePair("imp_width", etImpWidthView.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("feet_behind", etFtBehindView.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("notes", notes));
				// day is sent as the selected item's text, while the SQLite and sync paths use
				// position+1.
				nameValuePairs.add(new BasicNameValuePair("day", spDate.getSelectedItem().toString()));
				// Evaluated left to right as ints first: position 4 gives 4+1 = 5, then "5".
				nameValuePairs.add(new BasicNameValuePair("month", spMonth.getSelectedItemPosition()+1+""));
				nameValuePairs.add(new BasicNameValuePair("crop_type", etCropTypeView.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("wind_speed", etWindSpeedView.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("wind_dir", etWindDirectionView.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("chemical", etChemicalView.getText().toString()));
				
				// UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException,
				// which is caught below.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse res = httpClient.execute(httpPost);
				String entityString = EntityUtils.toString(res.getEntity());
				
				// The text after the first '}' is parsed as a JSON array whose first object holds
				// event_id. With no '}', indexOf gives -1 and the whole reply is parsed. A reply
				// that is not an array fails the cast and is caught below.
				Log.d("vfm", "- entityString = "+entityString);
				
				// get the foreign id of this event (id on remote server)
				newEventForeignId = ((JSONArray) new JSONTokener(
						entityString.substring(entityString.indexOf('}')+1)).nextValue())
				.getJSONObject(0).getInt("event_id");
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			// Any caught IOException, JSONException or ClassCastException leaves this at 0. That
			// is the same foreign id the offline path stores locally, and the write is then queued.
			return newEventForeignId;
		}
		
		/**
		 * Passes every form value plus the new local row id as extras, tagged with action "write"
		 * and item "event". field_id here is the local field id, not the foreign id the direct
		 * post sends.
		 */
		private void startEventBGSync(int newLocalId) {
			Intent intent = new Intent(EventFragment.this.getActivity(), DatabaseSyncService.class);
			intent.putExtra("action", "write");
			intent.putExtra("item", "event");
			intent.putExtra("local_id", newLocalId);
			intent.putExtra("type_id", SPRAY_TYPE_ID);
			intent.putExtra("field_id", fieldId);
			intent.putExtra("imp_width", etImpWidthView.getText().toString());
			intent.putExtra("feet_behind", etFtBehindView.getText().toString());
			intent.putExtra("notes", notes);
			// A number here (position+1, e.g. position 0 gives 1), unlike the item text the direct
			// post sends.
			intent.putExtra("day", spDate.getSelectedItemPosition()+1);
			intent.putExtra("month", spMonth.getSelectedItemPosition()+1);
			intent.putExtra("crop_type", etCropTypeView.getText().toString());
			intent.putExtra("wind_speed", etWindSpeedView.getText().toString());
			intent.putExtra("wind_dir", etWindDirectionView.getText().toString());
			intent.putExtra("chemical", etChemicalView.getText().toString());

			// startService only queues the work; this method returns without waiting for the sync.
			EventFragment.this.getActivity().startService(intent);
		}
		
		/**
		 * Writes one row through EventDataSource and returns its id. The row id comes back as a
		 * long and is narrowed to int.
		 */
		private int saveEventToSQLite(int newEventForeignId) {
			int newEventLocalId;
			this.eventDataSource.open();
			// The leading "0" makes empty input parse: "" becomes "0" = 0 and "12" becomes "012" =
			// 12. Non-digit text still throws NumberFormatException.
			newEventLocalId = (int) this.eventDataSource.createSprayEvent(
				newEventForeignId,
				fieldId, 
				Integer.parseInt("0"+etImpWidthView.getText().toString()), 
				Integer.parseInt("0"+etFtBehindView.getText().toString()),
				notes,
				Integer.parseInt("0"+etWindSpeedView.getText().toString()), 
				etWindDirectionView.getText().toString(), 
				etChemicalView.getText().toString(), 
				spDate.getSelectedItemPosition()+1, 
				spMonth.getSelectedItemPosition()+1,
				etCropTypeView.getText().toString()
			);
			// Closed only when createSprayEvent returns normally; an exception while building the
			// row skips this close.
			this.eventDataSource.close();
			
			return newEventLocalId;
		}		
	}
	
}
