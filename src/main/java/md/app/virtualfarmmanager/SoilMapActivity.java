/*
 * Shows one field's soil test points on a hybrid Google map and lets the user mark new points from
 * GPS, open a point's notes by year, edit and save them, delete a point, or delete the whole
 * field. Loading runs in a background task that fills `soilTests` from SQLite; `drawMarkers` then
 * rebuilds `markers` in the same order, so a tapped marker's position in `markers` is the index
 * into `soilTests`. Each write runs in an AsyncTask that first tries a form-encoded HTTP post when
 * the device is online. New points and deletions fall back to SQLite plus a DatabaseSyncService
 * Intent when offline or when the request throws. The activity reads the extras "fieldName",
 * "fieldID" (local field id), "fieldForeignId" and "userId" from its starting Intent.
 */
package md.app.virtualfarmmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import md.app.virtualfarmmanager.database_objects.LocationGetter;
import md.app.virtualfarmmanager.database_objects.SoilTest;
import md.app.virtualfarmmanager.database_objects.SoilTestInfo;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.SoilFieldDataSource;
import md.app.virtualfarmmanager.database_utils.SoilTestDataSource;
import md.app.virtualfarmmanager.database_utils.SoilTestInfoDataSource;
import md.app.virtualfarmmanager.utils.CustomExpandableAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Registered in setUpMap as the map's info-window click listener, so tapping a marker's info
 * window opens the soil test dialog for that marker.
 */
public class SoilMapActivity extends Activity implements GoogleMap.OnInfoWindowClickListener{
	private GoogleMap mMap;
	private MapFragment mapFragment;
	private MarkerOptions userMarkerOptions;
	/**
	 * Replaced wholesale by LoadSoilTestsTask, then appended to by SaveMarkedPointTask and shrunk
	 * by DeleteSoilTestTask; it stays null until the load task's background step finishes.
	 */
	private ArrayList<SoilTest> soilTests;
	/**
	 * Rebuilt by every drawMarkers call; entry i is the marker drawn for soilTests entry i, and
	 * the user marker is never in it.
	 */
	private ArrayList<Marker> markers;
	
	private Button startListening;
	private Button markLocation;
	/**
	 * True only while GPS listening is on; it flips to true only when startSoilListening reports
	 * success.
	 */
	private boolean started;
	private LocationGetter locationGetter;
	/**
	 * Fallback camera centre used when the field has no soil tests; the load task shows it at zoom
	 * level 3.
	 */
	private static final double HOME_LAT = 46.8816377;
	private static final double HOME_LONG = -96.78942204;
	
	/**
	 * The dialog of the last tapped info window; each tap replaces it, and both its cancel button
	 * and SaveSoilTestNotes dismiss it.
	 */
	private Dialog soilTestDialog;
	private CustomExpandableAdapter exAdapter;
	private ExpandableListView exListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation is chosen from a boolean resource before the layout is inflated.
		determineScreenOrientation();
		setContentView(R.layout.activity_soil_map);
		getActionBar().setHomeButtonEnabled(true);
		// The action bar title comes from the "fieldName" extra of the starting Intent.
		getActionBar().setTitle(getIntent().getStringExtra("fieldName"));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// mMap is used right after this call, so the map must be resolved here before location and
		// click setup.
		setUpMapIfNeeded();
		
		mMap.setMyLocationEnabled(true);
		// The LocationGetter is built with the map and later supplies the best latitude and
		// longitude that SaveMarkedPointTask stores.
		locationGetter = new LocationGetter(this, mMap);
		
		startListening = (Button) findViewById(R.id.start_gps);
		started = false;
		// One button toggles GPS listening; the label and the mark button's clickability follow
		// the `started` flag.
		startListening.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!started){
					//Start GPS listening
					ProgressDialog progDialog = ProgressDialog.show(SoilMapActivity.this, "", "Please wait...");
					// State only changes when startSoilListening returns true, so a failed start
					// leaves the label at "Start GPS" and the mark button unclickable.
					if(locationGetter.startSoilListening(progDialog)){
						startListening.setText("Stop GPS");
						started = true;
						// markLocation is assigned further down in onCreate, before any click can
						// reach this listener.
						markLocation.setClickable(true);
					}					
				}else{
					//Stop GPS listening
					locationGetter.stopSoilListening();
					startListening.setText("Start GPS");
					started = false;
					markLocation.setClickable(false);
				}
			}
		});
		
		markLocation = (Button) findViewById(R.id.mark_location);
		// Points can be marked only while GPS listening runs; the toggle above switches this on
		// and off.
		markLocation.setClickable(false);
		markLocation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A new task object is created per tap because an AsyncTask instance can only be
				// executed once.
				new SaveMarkedPointTask().execute();
			}
		});
		
		// Loading is asynchronous; markers and the camera position are set when the task's
		// onPostExecute runs.
		new LoadSoilTestsTask().execute();
	}

	/**
	 * Resolves the GoogleMap from the fragment only once; setUpMap runs only when the fragment
	 * returned a map.
	 */
	private void setUpMapIfNeeded() {
		//Resolve map
		if(mMap == null){
			//Find map
			mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment));
			mMap = mapFragment.getMap();
			//If resolved, kick off setup
			if(mMap != null){ setUpMap();}
		}
	}
	
	private void setUpMap(){
		//Set map type
		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		// Routes info-window taps to this activity's onInfoWindowClick.
		mMap.setOnInfoWindowClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu holds the delete item handled in onOptionsItemSelected, which deletes
		// the whole field.
		MenuInflater inf = new MenuInflater(this);
		inf.inflate(R.menu.menu_delete, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// If user is clicking home, go back
		if (item.getItemId() == android.R.id.home) {
			// The Up button behaves exactly like Back.
			onBackPressed();
			
		}else if(item.getItemId() == R.id.menu_delete){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle("Delete Field and Notes").setMessage(
					"Would you like to delete this field?  This will also delete ALL notes for this field!")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									// Confirming starts the field deletion; that task closes this
									// activity when it finishes.
									new DeleteSoilFieldTask().execute();


								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
			 AlertDialog deleteDialog = builder.create();
			 deleteDialog.show();
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listening is stopped unconditionally, whether or not the user ever started it.
		locationGetter.stopSoilListening();
	}

	/**
	 * Clears the whole map, the user marker included, then redraws everything. Because markers is
	 * recreated and filled in soilTests order, index i of each list refers to the same test; every
	 * change to soilTests is followed by a call here to keep that pairing.
	 */
	public void drawMarkers(){
		//Delete all markers from map
		mMap.clear();		
		
		//Draw user marker on map
		if(userMarkerOptions != null){
			mMap.addMarker(userMarkerOptions);
		}
		
		//Create marker array
		markers = new ArrayList<Marker>();
				
		//Loop through soil tests and draw each by getting the marker array and adding it to map markers array
		if(soilTests.size() >0){
			for(SoilTest soilTest : soilTests){
				markers.add(mMap.addMarker(soilTest.getMarkerOptions()));
			}
		}
	}
	
	/**
	 * Only stores the options; the user marker appears at the next drawMarkers call, which clears
	 * and redraws the map.
	 */
	public void setUserMarkerOptions(LatLng latLng){
		//Create marker object
		userMarkerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user));
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		
		// create dialog & set content view
		this.soilTestDialog = new Dialog(this);
		this.soilTestDialog.setContentView(R.layout.soil_test_dialog);
		
		// set title for dialog
		this.soilTestDialog.setTitle("Soil Test Information");
		
		//Load soil test that was clicked
		final int index = markers.indexOf(marker);
		final SoilTest tempSoilTest = this.soilTests.get(index);
		Log.v("auto", "SoilMapActivity > onInfoWindowClick() > tempSoilTest.getFieldId() : " + tempSoilTest.getFieldId());

		//instantiate & setup expandable list view
		this.exAdapter = new CustomExpandableAdapter(tempSoilTest, this);
		this.exListView = (ExpandableListView) this.soilTestDialog.findViewById(R.id.expandableListView1);
		this.exListView.setAdapter(exAdapter);

		//Hide keyboard on scroll of expandable list view
		exListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		    }
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // Only a finger-driven scroll clears focus; fling and idle states leave the
		        // focused view alone.
		        if (SCROLL_STATE_TOUCH_SCROLL==scrollState) {
		            View currentFocus = getCurrentFocus();
		            if (currentFocus!=null) {
		                currentFocus.clearFocus();
		            }
		        }
		    }
		});
		
				
		//Show Information
		TextView latitudeText = (TextView) this.soilTestDialog.findViewById(R.id.text_soil_test_lat);
		// The coordinates are read back from the marker options and shown as plain decimal
		// strings.
		latitudeText.setText( tempSoilTest.getMarkerOptions().getPosition().latitude + "");
		TextView longitudeText = (TextView) this.soilTestDialog.findViewById(R.id.text_soil_test_long);
		longitudeText.setText( tempSoilTest.getMarkerOptions().getPosition().longitude+"");
				
		
		// set listener for add year button
		Button addYear = (Button) this.soilTestDialog
				.findViewById(R.id.button_soil_test_add_year);
		// Adding a year opens a second, nested dialog; nothing is written to storage until the
		// soil test dialog's save button is used.
		addYear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// create dialog & set content view
				final Dialog newYearDialog = new Dialog(SoilMapActivity.this);
				newYearDialog.setContentView(R.layout.new_soil_test_year_dialog);

				// set title for dialog
				newYearDialog.setTitle("Please Enter Information:");

				// get necessary view elements
				final EditText year = (EditText) newYearDialog
						.findViewById(R.id.editSoilTestYear);
				final EditText notes = (EditText) newYearDialog
						.findViewById(R.id.editSoilTestYearNotes);
				// set click listeners for buttons
				Button cancelNewYear = (Button) newYearDialog
						.findViewById(R.id.buttonSoilTestYearCancel);
				cancelNewYear.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						newYearDialog.dismiss();

					}
				});
				Button saveNewYear = (Button) newYearDialog
						.findViewById(R.id.buttonSoilTestYearSave);
				saveNewYear.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// An empty or non-numeric year keeps the dialog open. The note is added to
						// both lists: the full list drives the display and the new list drives the
						// insert on save.
						int newYear;
						try {
							newYear = Integer.parseInt(year.getText().toString());
						} catch (NumberFormatException e) {
							Toast.makeText(SoilMapActivity.this, "Please enter a year", Toast.LENGTH_SHORT).show();
							return;
						}
						// Both notes are created with local and foreign ids of 0;
						// SaveSoilTestNotes writes the rows and reloads the array with stored ids.
						tempSoilTest.getInformationArray().add(
								new SoilTestInfo(0, 0, tempSoilTest.getLocalId(),
										newYear, notes.getText()
												.toString()));
						tempSoilTest.getNewInformationArray().add(
								new SoilTestInfo(0, 0, tempSoilTest.getLocalId(),
										newYear, notes.getText()
												.toString()));
						newYearDialog.dismiss();
						
						// A new adapter replaces the old one so the list shows the year just
						// added.
						exListView.setAdapter(new CustomExpandableAdapter(tempSoilTest, SoilMapActivity.this));
					}
				});

				// show dialog
				newYearDialog.show();
			}
		});
		
		Button deleteSoilTest = (Button) this.soilTestDialog.findViewById(R.id.delete_soil_test);
		deleteSoilTest.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SoilMapActivity.this);
				builder.setMessage("Would you like to delete this soil test?  This will delete all information contained associated with this soil test.")
						.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									// The task receives the index, removes that entry from
									// soilTests when done and redraws, so the remaining markers
									// are renumbered.
									new DeleteSoilTestTask(dialog, index).execute();
									dialog.cancel();
									soilTestDialog.dismiss();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();		
			}
		});

		// set click listeners for buttons
		Button save = (Button) this.soilTestDialog
				.findViewById(R.id.button_soil_test_save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving hands the tapped test to SaveSoilTestNotes, which dismisses
				// soilTestDialog when it completes.
				new SaveSoilTestNotes(soilTests.get(index), soilTestDialog).execute();
			}
		});
		Button cancel = (Button) this.soilTestDialog
				.findViewById(R.id.button_soil_test_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				soilTestDialog.dismiss();
				//Remove newly added notes that were not saved to the database.
				soilTests.get(index).resetNotesArray();
			}
		});

		// Finally show dialog
		this.soilTestDialog.show();
	}
	
	/**
	 * Stores the current GPS point as a new soil test for this field, on the server when possible,
	 * and always as a SQLite row; onPostExecute adds it to soilTests and redraws.
	 */
	class SaveMarkedPointTask extends AsyncTask<Void,  Void, Void>{
		
		ProgressDialog progDialog;
		double tempLat;
		double tempLong;
		/**
		 * Stays 0 unless the server returns an id for the new point.
		 */
		int newForeignId;
		/**
		 * Set as a side effect of saveToSQLite and read in doInBackground and onPostExecute.
		 */
		int newLocalId;
		SoilFieldDataSource soilFieldDataSource;
		SoilTestDataSource soilTestDataSource;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = ProgressDialog.show(SoilMapActivity.this, null, "Please wait...");
			progDialog.setCancelable(true);
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the task; AsyncTask then skips
					// onPostExecute, so the point is not added to the map.
					cancel(true);	
				}			
			});
			// Coordinates are captured on the UI thread when the task starts, so the stored point
			// is where the user was at the tap.
			tempLat = locationGetter.getCurrentBestLatitude();
			tempLong = locationGetter.getCurrentBestLongitude();
			soilFieldDataSource = new SoilFieldDataSource(SoilMapActivity.this);
			soilTestDataSource = new SoilTestDataSource(SoilMapActivity.this);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			newForeignId = 0;
			
			Log.w("vfm", "DATABASE MODIFICATION:  inserting new soilField");
			boolean saved = false;
			if(CheckConnection.isOnline(SoilMapActivity.this)){
				Log.d("vfm", "Network connection found; making call to database");	

				//Set up save request object
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write2.php"));
				
				try{
					//Add name-value pairs
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("item", "soil_test"));
					
					soilFieldDataSource.open();
					
					// The server expects the field's server id, looked up from the local "fieldID"
					// extra; a missing extra gives 0.
					nameValuePairs.add(new BasicNameValuePair("field_id", soilFieldDataSource.getForeignId(getIntent().getIntExtra("fieldID", 0)) + ""));
	
					soilFieldDataSource.close();
					
					nameValuePairs.add(new BasicNameValuePair("latitude", tempLat + ""));
					nameValuePairs.add(new BasicNameValuePair("longitude", tempLong + ""));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					//Save					
					HttpResponse response = httpClient.execute(httpPost);
					String entityString = EntityUtils.toString(response.getEntity());
					Log.i("test", "SoilMapActivity > SaveMarkedPointTask > doInBackground > entityString : " + entityString);
					Log.i("test", "entityString substring : " + entityString.substring(entityString.indexOf('}') + 1));
					// Everything after the first '}' of the body is parsed as a JSON array and the
					// first object's "id" becomes the server id. For a body like
					// {"ok":1}[{"id":42}] the substring starts at '[' and newForeignId becomes 42;
					// with no '}' at all, indexOf gives -1 and the whole body is parsed.
					newForeignId = ((JSONArray) new JSONTokener(entityString.substring(entityString.indexOf('}') + 1)).nextValue()).getJSONObject(0).getInt("id");
					// This runs only if the post and parse succeed. On IOException or
					// JSONException the point is saved and queued as offline.
					saveToSQLite(newForeignId);
					saved = true;
					
				}catch(IOException e){
					e.printStackTrace();
				} catch (JSONException e) {	
					e.printStackTrace();
				}
			}
			// The offline path stores the point with server id 0 and hands the write to
			// DatabaseSyncService.
			if(!saved){
				Log.d("vfm", "No network connection found; starting DatabaseSyncService");
				//Save to sqlite
				saveToSQLite(0);
				
				//Create service intent that is passed to DatabaseSyncService
				Intent intent = new Intent(SoilMapActivity.this, DatabaseSyncService.class);
				intent.putExtra("action", "write");
				intent.putExtra("item", "soil_test");
				// The service gets the new local row id and the local field id as parent, so it
				// can match the queued write to the stored rows.
				intent.putExtra("local_id", newLocalId);
				intent.putExtra("user_id", getIntent().getIntExtra("userId", 0));
				intent.putExtra("parent_id", getIntent().getIntExtra("fieldID", 0));
				intent.putExtra("latitude", tempLat);
				intent.putExtra("longitude", tempLong);
				//Start service to handle transactions
				startService(intent);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The new test goes to the end of soilTests, so drawMarkers also puts its marker last
			// and the index pairing holds.
			soilTests.add(
					new SoilTest(newLocalId, newForeignId, getIntent().getIntExtra("fieldID", 0),
							tempLat, tempLong));
			drawMarkers();
			progDialog.dismiss();
		}
		
		/**
		 * The parameter shadows the field of the same name; the value stored is the argument, 0
		 * for the offline path.
		 */
		private void saveToSQLite(int newForeignId){	
			Log.i("test", "SoilMapActivity > saveToSQLite > newForeignId : " + newForeignId);
			
			soilTestDataSource.open();
			newLocalId = soilTestDataSource.createSoilTest(newForeignId, getIntent().getIntExtra("fieldID", 0), tempLat, tempLong);
			soilTestDataSource.close();
		}
	}
	
	/**
	 * Deletes the field on the server when possible, otherwise marks it locally and queues the
	 * delete; either way it posts a DeleteSoilFieldEvent and closes this activity.
	 */
	class DeleteSoilFieldTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progDialog;
		SoilFieldDataSource soilFieldDataSource;
		
		public DeleteSoilFieldTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = ProgressDialog.show(SoilMapActivity.this, null,
					"Please wait...");
			soilFieldDataSource = new SoilFieldDataSource(SoilMapActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The server post and the event take the field's server id; the SQLite calls and the
			// sync intent take its local id.
			int fieldId = getIntent().getIntExtra("fieldForeignId", 0);
			int localFieldId = getIntent().getIntExtra("fieldID", 0);

			Log.w("vfm", "DATABASE MODIFICATION:  delete SoilField");
			boolean deleted = false;
			// Network call to delete current field from database
			if (CheckConnection.isOnline(SoilMapActivity.this)) {
				Log.d("vfm", "Network connection found; making call to database");
				try {
					// Create HTTP client and HTTP request post
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(VfmApplication
							.getApiEndpoint("vfm_Delete.php"));
					// Add name and value pairs
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("type",
							"soil_field"));
					nameValuePairs.add(new BasicNameValuePair("field_id", ""
							+ fieldId));

					// execute post command
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// The response is not inspected; once execute returns without throwing, the
					// local field row is deleted outright.
					httpClient.execute(httpPost);
					
					soilFieldDataSource.open();
					soilFieldDataSource.deleteItem(localFieldId);
					soilFieldDataSource.close();
					deleted = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!deleted) {
				Log.d("vfm", "No network connection found; starting DatabaseSyncService");

				// Create intent to pass to DatabaseSyncService
				Intent intent = new Intent(SoilMapActivity.this, DatabaseSyncService.class);
				intent.putExtra("action", "delete");
				intent.putExtra("item", "soil_field");
				intent.putExtra("local_id", localFieldId);
				intent.putExtra("user_id", getIntent().getIntExtra("userId", 0));
				// Start DatabaseSyncService
				startService(intent);
				
				soilFieldDataSource.open();
				// Here the row is only marked for deletion while the server delete waits in
				// DatabaseSyncService.
				soilFieldDataSource.markForDeletion(localFieldId);
				soilFieldDataSource.close();
			}
			// The event is posted on both the online and offline paths; a failed request is
			// queued as offline.
			EventBus.getDefault()
			.post(new DeleteSoilFieldEvent(
					fieldId));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progDialog.dismiss();
			// The activity closes after the field is gone, so this map is not left showing a
			// deleted field.
			finish();
		}
	}
	
	/**
	 * Deletes the soil test at a fixed index of soilTests; the index is captured when the
	 * confirmation is accepted.
	 */
	class DeleteSoilTestTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progDialog;
		private SoilTestDataSource soilTestDataSource;

		private int index;

		public DeleteSoilTestTask(DialogInterface dialog, int index) {
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			soilTestDataSource = new SoilTestDataSource(SoilMapActivity.this);
			this.progDialog = ProgressDialog.show(SoilMapActivity.this, null,
					"Please wait...");
			this.progDialog.setCancelable(true);
			this.progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling this progress dialog also closes the whole activity.
					DeleteSoilTestTask.this.cancel(true);
					SoilMapActivity.this.finish();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.w("vfm", "DATABASE MODIFICATION:  inserting new soilTestInfo");
			boolean deleted = false;
			if (CheckConnection.isOnline(SoilMapActivity.this)) {
				Log.d("vfm", "Network connection found; making call to database");

				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(VfmApplication
							.getApiEndpoint("vfm_Delete.php"));
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("type",
							"soil_test"));

					// The server is sent the test's server id, while the SQLite calls below use
					// its local id.
					nameValuePairs.add(new BasicNameValuePair("test_id", ""
							+ soilTests.get(index).getForeignId()));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httpClient.execute(httpPost);

					// remove record from sqlite
					soilTestDataSource.open();
					soilTestDataSource.deleteItem(soilTests.get(index)
							.getLocalId());
					soilTestDataSource.close();
					deleted = true;

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!deleted) {
				Log.d("vfm", "No network connection found; starting DatabaseSyncService");
				Intent intent = new Intent(SoilMapActivity.this,
						DatabaseSyncService.class);
				intent.putExtra("action", "delete");
				intent.putExtra("item", "soil_test");

				// Only the action, item and local id are queued; no user id is sent for a soil
				// test delete.
				intent.putExtra("local_id", soilTests.get(index).getLocalId());

				// Start DatabaseSyncService
				startService(intent);

				soilTestDataSource.open();
				soilTestDataSource.markForDeletion(soilTests.get(index)
						.getLocalId());
				soilTestDataSource.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Removing shifts every later test down by one; drawMarkers rebuilds markers so their
			// positions match soilTests again.
			soilTests.remove(index);
			drawMarkers();
			this.progDialog.dismiss();
		}
	}

	/**
	 * Loads every soil test of the local field from SQLite, draws them, and centres the camera.
	 */
	class LoadSoilTestsTask extends AsyncTask<Void, Void, Void>{
		
		ProgressDialog progDialog;
		SoilTestDataSource soilTestDataSource;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = ProgressDialog.show(SoilMapActivity.this, null, "Please wait...");
			progDialog.setCancelable(true);
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					// Cancelling the load also closes the activity.
					SoilMapActivity.this.finish();					
				}				
			});
			
			soilTestDataSource = new SoilTestDataSource(SoilMapActivity.this);
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			soilTestDataSource.open();
			// The list is replaced, not merged, with the tests stored for the local "fieldID"
			// extra.
			soilTests = soilTestDataSource.getAllSoilTests(getIntent().getIntExtra("fieldID", 0));
			soilTestDataSource.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			drawMarkers();
			// With at least one test the camera centres on the first test at zoom 10; otherwise it
			// centres on the home point at zoom 3.
			if(soilTests.size() >0){
				mMap.moveCamera(CameraUpdateFactory.newLatLng(soilTests.get(0).getMarkerOptions().getPosition()));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
			}else{
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(HOME_LAT, HOME_LONG)));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(3));
			}
			progDialog.dismiss();
		}
	}
	
	/**
	 * Saves one test's notes. The information array is expected to hold stored notes first and
	 * newly added ones last, with the new ones also in the new-information array; the first
	 * total-minus-new entries are updated and the new ones are inserted.
	 */
	class SaveSoilTestNotes extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progDialog;
		private SoilTest soilTest;
		private SoilTestInfoDataSource soilTestInfoDataSource;
	
		public SaveSoilTestNotes(SoilTest soilTest, Dialog dialog) {
			this.soilTest = soilTest;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			soilTestInfoDataSource = new SoilTestInfoDataSource(
					SoilMapActivity.this);
			this.progDialog = ProgressDialog.show(SoilMapActivity.this, null,
					"Please wait...");
			this.progDialog.setCancelable(true);
			this.progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SaveSoilTestNotes.this.cancel(true);
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Both counts are taken before any save, because saveTestInfoToSQLite replaces the
			// information array. With 3 stored and 2 new notes, total is 5, new is 2, and indices
			// 0 to 2 are updated.
			int numOfSoilTestInfos = this.soilTest.getInformationArray().size();
			int numOfNewSoilTestInfos = this.soilTest.getNewInformationArray()
					.size();

			Log.w("vfm", "DATABASE MODIFICATION:  update old SoilTestNotes; save new ones");
			if (CheckConnection.isOnline(SoilMapActivity.this)){
				Log.d("vfm", "Network connection found; making call to database");
				// updating older notes
				updateSoilTestInfoOnServer(numOfSoilTestInfos, numOfNewSoilTestInfos);
				// Save any new notes; those the server did not take are queued below
				saveSoilTestInfoOnServer();
				startSoilTestInfoSaveBGSyncs();
			}else{
				Log.d("vfm", "No network connection found; starting DatabaseSyncService");
				//updating older notes in SQLite
				startSoilTestInfoUpdateBGSyncs(numOfSoilTestInfos, numOfNewSoilTestInfos);
				//saving new notes in SQLite
				startSoilTestInfoSaveBGSyncs();
			}
			
			// Clearing the new list after saving stops a second save from inserting the same notes
			// again.
			this.soilTest.saveNotesArray();
			this.soilTest.getNewInformationArray().clear();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread after all writes, closing the soil test dialog together with
			// the progress dialog.
			SoilMapActivity.this.soilTestDialog.dismiss();
			this.progDialog.dismiss();
		}

		/**
		 * Sends each stored note's server id and text, not its year. A success also updates the
		 * SQLite row; a failed post is only logged and that note is not queued.
		 */
		private void updateSoilTestInfoOnServer(int numOfSoilTestInfos, int numOfNewSoilTestInfos) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(VfmApplication
					.getApiEndpoint("vfm_Update.php"));
		
			Log.d("auto", "SaveSoilTestNotes > updateSoilTestInfoOnServer() > numOfSoilTestInfos : " + numOfSoilTestInfos);
			Log.d("auto", "SaveSoilTestNotes > updateSoilTestInfoOnServer() > numOfNewSoilTestInfos : " + numOfNewSoilTestInfos);
			for (int i = 0; i < numOfSoilTestInfos - numOfNewSoilTestInfos; i++) {

				try {
					SoilTestInfo currentInfo = this.soilTest
							.getInformationArray().get(i);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("type",
							"soil_test_info"));
					nameValuePairs.add(new BasicNameValuePair("info_id", ""
							+ currentInfo.getForeignId()));
					nameValuePairs.add(new BasicNameValuePair("notes",
							currentInfo.getNotes()));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Consuming the response releases the connection, so the same client can send
					// the next post in the loop.
					httpClient.execute(httpPost).getEntity().consumeContent();

					updateSoilTestInfoInSQLite(currentInfo);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			httpClient.getConnectionManager().shutdown();
		}
		
		/**
		 * Posts each new note with the test's server id; the reply is parsed the same way as in
		 * SaveMarkedPointTask, and only a fully successful note is stored with its server id and
		 * removed from the new list.
		 */
		private void saveSoilTestInfoOnServer(){
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(VfmApplication
					.getApiEndpoint("vfm_Write2.php"));
			for (Iterator<SoilTestInfo> infos = this.soilTest
					.getNewInformationArray().iterator(); infos.hasNext();) {
				SoilTestInfo soilTestInfo = infos.next();
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("item",
							"soil_test_info"));
					nameValuePairs.add(new BasicNameValuePair("test_id", ""
							+ this.soilTest.getForeignId()));
					nameValuePairs.add(new BasicNameValuePair("year", ""
							+ soilTestInfo.getYear()));
					nameValuePairs.add(new BasicNameValuePair("notes",
							soilTestInfo.getNotes()));

					Log.d("auto", "SaveSoilTestNotes > saveSoilTestInfoOnServer() > notes : " + soilTestInfo.getNotes());
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpClient.execute(httpPost);

					String entityString = EntityUtils.toString(response
							.getEntity());
					Log.i("test", "SoilMapActivity > saveSoilTestInfoOnServer() > entityString : " + entityString);
					Log.i( "test","entityString substring : " + entityString.substring(entityString.indexOf('}') + 1));
					JSONArray returnedArray = (JSONArray) new JSONTokener(
							entityString.substring(entityString.indexOf('}') + 1)).nextValue();

					int newForeignId = returnedArray.getJSONObject(0).getInt("id");

					saveTestInfoToSQLite(soilTestInfo, newForeignId);
					// Removal goes through the iterator, which is the only way to drop the current
					// element without breaking the loop.
					infos.remove();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		
		/**
		 * Offline, each stored note gets an update Intent to DatabaseSyncService and its SQLite
		 * row updated right away.
		 */
		private void startSoilTestInfoUpdateBGSyncs(int numOfSoilTestInfos, int numOfNewSoilTestInfos){
			for (int i = 0; i < numOfSoilTestInfos - numOfNewSoilTestInfos; i++) {
	
				SoilTestInfo currentInfo = this.soilTest
						.getInformationArray().get(i);					
		
				Intent intent = new Intent(SoilMapActivity.this, DatabaseSyncService.class);
				intent.putExtra("action", "update");
				intent.putExtra("item", "soil_test_info");
				intent.putExtra("local_id", currentInfo.getLocalId());
				intent.putExtra("notes", currentInfo.getNotes());
				
				// Start DatabaseSyncService
				startService(intent);
	
				updateSoilTestInfoInSQLite(currentInfo);
			}
		}
		
		/**
		 * Stores each remaining new note in SQLite with server id 0 and queues a write for it;
		 * unlike the server post, test_id here is the test's local id.
		 */
		private void startSoilTestInfoSaveBGSyncs(){
			for (SoilTestInfo soilTestInfo : this.soilTest
					.getNewInformationArray()) {			
	
				// saveTestInfoToSQLite replaces the information array, not the new-information
				// array this loop iterates.
				int newLocalId = saveTestInfoToSQLite(soilTestInfo, 0);
				
				Intent intent = new Intent(SoilMapActivity.this, DatabaseSyncService.class);
				intent.putExtra("action", "write");
				intent.putExtra("item", "soil_test_info");
				intent.putExtra("local_id", newLocalId);
				intent.putExtra("test_id", this.soilTest.getLocalId());
				intent.putExtra("year", soilTestInfo.getYear());
				intent.putExtra("notes", soilTestInfo.getNotes());
							
				// Start DatabaseSyncService
				startService(intent);
			}
		}
		
		/**
		 * Rewrites the stored row with the note's current local id, server id, parent test, year
		 * and text.
		 */
		private void updateSoilTestInfoInSQLite(SoilTestInfo soilTestInfo){
			this.soilTestInfoDataSource.open();
			this.soilTestInfoDataSource.updateNotes(
					soilTestInfo.getLocalId(),
					soilTestInfo.getForeignId(),
					this.soilTest.getLocalId(),
					soilTestInfo.getYear(),
					soilTestInfo.getNotes());
			this.soilTestInfoDataSource.close();
		}
		
		private int saveTestInfoToSQLite(SoilTestInfo soilTestInfo, int newForeignId){
			// Save data to sqllite

			this.soilTestInfoDataSource.open();
			int newLocalId = this.soilTestInfoDataSource.createSoilTestInfo(
					newForeignId, this.soilTest.getLocalId(),
					soilTestInfo.getYear(), soilTestInfo.getNotes());

			// After each insert the test's information array is replaced with the rows now stored
			// for it, so the in-memory list carries the ids just assigned.
			this.soilTest.setInformationArray(soilTestInfoDataSource
					.getAllSoilTestInfo(this.soilTest.getLocalId()));
			this.soilTestInfoDataSource.close();
			
			return newLocalId;
		}
	}

	/**
	 * A boolean resource picks a fixed portrait layout; otherwise the screen follows the sensor
	 * within landscape.
	 */
	private void determineScreenOrientation() {
		// Determine whether to use landscape or portrait mode
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
}
