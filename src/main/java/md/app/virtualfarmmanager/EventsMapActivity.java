/*
 * Shows a farm event's recorded GPS coverage on a hybrid Google map and lets the user log new
 * coverage through a bound LocationService. Creating the activity binds the service; once it
 * connects, DownloadDataTask loads the event, its varieties for plant events and its GPS points,
 * then hands them to a new LocationGetter, draws the stored track and wires the start/stop and
 * pause buttons. Coverage is held as a list of polylines whose width is the implement width
 * converted to screen pixels, so each zoom change recomputes the pixel-per-foot ratio and redraws.
 * The started flag gates the back dialog, the pause button and the heading arrow.
 */
package md.app.virtualfarmmanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import md.app.virtualfarmmanager.database_objects.Event;
import md.app.virtualfarmmanager.database_objects.LocationGetter;
import md.app.virtualfarmmanager.database_objects.LocationService;
import md.app.virtualfarmmanager.database_objects.MyLatLng;
import md.app.virtualfarmmanager.database_objects.PlantEvent;
import md.app.virtualfarmmanager.database_objects.Variety;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DataGetter;
import md.app.virtualfarmmanager.database_utils.EventDataSource;
import md.app.virtualfarmmanager.database_utils.VarietyDataSource;

public class EventsMapActivity extends Activity  implements
				AdapterView.OnItemSelectedListener{

	/**
	 * Set in the background task; when typeId is 4 it is cast to PlantEvent for its varieties.
	 */
	private Event currentEvent;
	private MapFragment mapFragment;
	/**
	 * Null until setUpMapIfNeeded finds the fragment's map; nearly every method here dereferences
	 * it.
	 */
	private GoogleMap mMap;
	private Button startStop, pauseResume;
	/**
	 * True only between a successful start of listening and a stop, so the back press and pause
	 * button act differently while logging.
	 */
	private boolean started;
	private int typeId;
	/**
	 * Compared against each new camera position so that only zoom changes trigger a redraw.
	 */
	private CameraPosition prevCamPosition;
	private NotificationHelper notification;
	/**
	 * Camera target used when an event has fewer than two stored points.
	 */
	private final static double HOME_LAT=46.8816377, HOME_LONG=-96.78942204;
	private final static int HOME_ZOOM=3;
	private LocationService locationService;
	/**
	 * Set only by the service callbacks, so unbinding is skipped if the service never connected.
	 */
	private boolean isBound; 
	/**
	 * One polyline per logging run; stays null until drawCoverageData runs, which is what keeps
	 * refreshCoverageData from drawing earlier.
	 */
	private ArrayList<PolylineOptions> optionsList;
	private GroundOverlay scaleOverlay;
	/**
	 * Screen pixels per foot at the current zoom, used to turn implement width and the behind
	 * offset into pixels.
	 */
	private float pxToFtRatio;
	/**
	 * Screen angle written by calculateTheta and read right after by the behind-point helpers.
	 */
	private double theta;
    private ArrayList<MyLatLng> coverageLatLngs;
    private ProgressDialog progDialog;
	
	private ServiceConnection serviceConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v("auto", "EventsMapActivity > onServiceConnected()");
			// The binder is cast to LocationService.LocalBinder, so this connection only works
			// with that local service.
			locationService = ((LocationService.LocalBinder)service).getService();
			isBound = true;
			// Loading starts only after binding, because onPostExecute installs a LocationGetter
			// on locationService.
			new DownloadDataTask().execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v("auto", "EventsMapActivity > onServiceDisconnected()");
			locationService = null;
			isBound = false;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_map);
		determineScreenOrientation();
		
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		
		setUpMapIfNeeded();
		
		doBindService();
		
				
		// Depends on setUpMapIfNeeded having set mMap above; the zoom runs before the download
		// finishes and drawCoverageData may move the camera again.
		mMap.animateCamera(CameraUpdateFactory.zoomTo(18.0f));
		mMap.setMyLocationEnabled(true);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new id is only logged; the loaded event and map are left unchanged.
		int eventId = intent.getIntExtra("eventId", -1);
		Log.v("auto", "EventsMapActivity > onNewIntent() > eventId : " + eventId);
		
	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mapFragment = ((MapFragment) getFragmentManager()
					.findFragmentById(R.id.map_fragment));
			mMap = mapFragment.getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	
	private void setUpMap(){
	    // The listener is registered before prevCamPosition is set, but the initial value is
	    // assigned here before any camera change can be delivered.
	    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){

			@Override
			public void onCameraChange(CameraPosition currentCamPosition) {
				// Panning keeps the zoom, so it leaves the pixel ratio and polyline widths as they
				// are.
				if (currentCamPosition.zoom != prevCamPosition.zoom){
					calculatePxToFtRatio();
					refreshCoverageData();
				}
				prevCamPosition = currentCamPosition;
			}
        });
        
        prevCamPosition = mMap.getCameraPosition();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
		// Every item is reported as handled, including ones other than home.
		switch (item.getItemId()) {
	    case android.R.id.home:
	        onBackPressed();
		}
	    return true;
	}
	
	@Override
	public void onBackPressed() {
	    // While not logging, back behaves normally; while logging, a dialog offers to stop and
	    // save, quit without saving, or cancel.
	    if(!started) {
	    	super.onBackPressed();
	    	
	    } else {
	    	final Dialog backDialog = new Dialog(this);
	    	backDialog.setContentView(R.layout.exit_coverage_dialog);
			backDialog.setTitle("Exit Coverage Logging?");
			backDialog.setCancelable(true);
			
			Button buttonQuitSave = (Button) backDialog.findViewById(R.id.buttonQuitSave);
			buttonQuitSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saves and stops listening but keeps the activity open, unlike the quit
					// button.
					locationService.stopListening(true, EventsMapActivity.this);
					backDialog.dismiss();
				}
				
			});
			
			Button buttonQuit = (Button) backDialog.findViewById(R.id.buttonQuit);
			buttonQuit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stops without saving, then closes the activity.
					locationService.stopListening(false, null);
					backDialog.dismiss();
					finish();
				}
				
			});
			
			Button buttonCancel = (Button) backDialog.findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					backDialog.dismiss();
				}
				
			});
			
			backDialog.show();
	    }
	}
	
	 private void doBindService() {
	        bindService(new Intent(EventsMapActivity.this, 
	                LocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	        Log.d("test", "doBindService called");
	}
	 
	private void doUnbindService() {
	        if (isBound) {
	            unbindService(serviceConnection);
	            Log.d("test", "doUnbindService called");
	        }
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
        doUnbindService();
	}
	
	/**
	 * Appends one logged point: a start point opens a new polyline with its own color and width,
	 * any other point extends the last polyline. A non-start point therefore needs optionsList to
	 * already hold a line. The whole map is then redrawn.
	 */
	public void addNewLatLng(MyLatLng newLatLng){
		if (!newLatLng.isStartPoint()){
			optionsList.get(optionsList.size()-1).add(new LatLng(newLatLng.getLatitude(), newLatLng.getLongitude()));
		} else{
			PolylineOptions options = new PolylineOptions();
			applyColor(newLatLng, options);
			options.width(currentEvent.getImplementWidth() * pxToFtRatio);
			options.add(new LatLng(newLatLng.getLatitude(), newLatLng.getLongitude()));
			optionsList.add(options);
		}
		refreshCoverageData();
	}
	
	/**
	 * Clears the map and re-adds every polyline with its width recomputed, e.g. a 30 ft implement
	 * at 2 px/ft draws 60 px wide. While logging with at least two points, a 5 m wide arrow
	 * overlay is placed on the last point and turned to the bearing from the second-last point;
	 * zIndex 1 keeps it above the polylines.
	 */
	private void refreshCoverageData(){
	    if (optionsList != null){
	    	mMap.clear();
	    	for (PolylineOptions options : optionsList){
				options.width(currentEvent.getImplementWidth() * pxToFtRatio);
				mMap.addPolyline(options);
			}
	    	if (coverageLatLngs.size() > 1 && started){
	    		mMap.addGroundOverlay(new GroundOverlayOptions()
		    		.image(BitmapDescriptorFactory.fromResource(R.drawable.arrow))
		    		.position(new LatLng(coverageLatLngs.get(coverageLatLngs.size() - 1).getLatitude(), coverageLatLngs.get(coverageLatLngs.size() - 1).getLongitude()), 5)
		    		.bearing(calculateBearing(coverageLatLngs.get(coverageLatLngs.size() - 2), coverageLatLngs.get(coverageLatLngs.size() - 1)))
		    		.zIndex(1));
	    	}
		}
	}
	
	/**
	 * Rebuilds all polylines from coverageLatLngs after a fresh load. With fewer than two points
	 * no line is built and the camera jumps to the fixed home view, so only later addNewLatLng
	 * calls add lines.
	 */
	private void drawCoverageData(){
		mMap.clear();
		
		// The ratio must be known before processCoverageData sets widths and offsets in pixels.
		calculatePxToFtRatio();
		optionsList = new ArrayList<PolylineOptions>();
		if (coverageLatLngs.size() > 1){
			optionsList = processCoverageData();
		} else{
			mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(HOME_LAT, HOME_LONG)));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(HOME_ZOOM));
		}
		for (PolylineOptions options : optionsList){
		mMap.addPolyline(options);
		}
	}

	// Uses an invisible overlay over the visible region to get its height in meters (3.28084 ft per meter)
	private void calculatePxToFtRatio() {
        LatLngBounds curBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        scaleOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
        		.image(BitmapDescriptorFactory.defaultMarker(0))
        		.positionFromBounds(curBounds)
        		.transparency(1));
        // Example: a 1000 px tall map showing 305 m gives 305 × 3.28084 ≈ 1000.7 ft, so about 1 px
        // per foot. The next map.clear() in refreshCoverageData removes this overlay.
        pxToFtRatio = (float) (mapFragment.getView().getHeight() / (scaleOverlay.getHeight() * 3.28084));
	}
	
	/**
	 * Splits the points into polylines, starting a new one at each start point; the first point
	 * always begins the first line. Points A(start), B, C(start), D give lines [A,B] and [C,D].
	 * When the event has a feet-behind offset, each vertex is moved back along the direction of
	 * travel on screen at the current zoom, so the line shows where the implement was rather than
	 * the receiver.
	 */
	private ArrayList<PolylineOptions> processCoverageData(){
		ArrayList<PolylineOptions> optionsList = new ArrayList<PolylineOptions>();
		
		PolylineOptions options = new PolylineOptions();
		applyColor(coverageLatLngs.get(0), options);
		options.width(currentEvent.getImplementWidth() * pxToFtRatio);
		
		if (currentEvent.getFtBehind() > 0){
			// The first point has no earlier point, so its direction comes from the following
			// point.
			options.add(getFtBehindStartPoint(coverageLatLngs.get(0), coverageLatLngs.get(1), currentEvent.getFtBehind()));
			for (int i = 1; i < coverageLatLngs.size(); i++){
				MyLatLng latLng = coverageLatLngs.get(i);
				if (latLng.isStartPoint()){
					optionsList.add(options);
					options = new PolylineOptions();
					applyColor(latLng, options);
					options.width(currentEvent.getImplementWidth() * pxToFtRatio);
					// A start point that is the last point gets a line with no vertices.
					if (i < coverageLatLngs.size() - 1){
						options.add(getFtBehindStartPoint(latLng, coverageLatLngs.get(i + 1), currentEvent.getFtBehind()));
					}
				} else{
					// Each later vertex is moved back from itself along the direction from the
					// previous point.
					options.add(getFtBehindPoint(coverageLatLngs.get(i-1), latLng, currentEvent.getFtBehind()));
				}
			}
		} else{
			options.add(new LatLng(coverageLatLngs.get(0).getLatitude(), coverageLatLngs.get(0).getLongitude()));
			for (int i = 1; i < coverageLatLngs.size(); i++){
				MyLatLng latLng = coverageLatLngs.get(i);
				if (latLng.isStartPoint()){
					optionsList.add(options);
					options = new PolylineOptions();
					applyColor(latLng, options);
					options.width(currentEvent.getImplementWidth() * pxToFtRatio);
					
				}
				options.add(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
			}
		}
		// The line still open after the loop is added here, so the list is never empty.
		optionsList.add(options);
		return optionsList;
	}
	
	/**
	 * Colors have alpha 221 (0xdd), matching the "#dd" prefix used for varieties. For typeId 4 the
	 * point's variety id is matched against each variety's foreign id; if none matches the color
	 * is left unset, and if several match the last wins. Other typeIds set no color.
	 */
	private void applyColor(MyLatLng latLng, PolylineOptions options){
		switch(typeId){
		case 1:
			options.color(Color.argb(221, 220, 100, 30));
			break;
		case 2:
			options.color(Color.argb(221, 0, 160, 240));
			break;	
		case 3:
			options.color(Color.argb(221, 200, 200, 0));
			break;
		case 4:
			ArrayList<Variety> varieties = ((PlantEvent) currentEvent).getVarietiesArray();
			for (Variety tempVariety : varieties){
				if (latLng.getVarietyId() == tempVariety.getForeignId()){
					options.color(Color.parseColor("#dd" + tempVariety.getColor()));
				}
			}
			break;
		}
	}

	/**
	 * Angle of the screen vector from pt1 to pt2 in radians; the y axis points down on screen.
	 */
	private void calculateTheta(Point pt1, Point pt2) {
		double yDiff = pt2.y - pt1.y;
		double xDiff = pt2.x - pt1.x;
		theta = Math.atan2(yDiff, xDiff);
	}
	
	/**
	 * Initial great-circle bearing in degrees from the first point to the second, clockwise from
	 * north. Example: two points on the equator with the second further east give Y = sin(Δlng) >
	 * 0 and X = 0, so atan2 gives π/2, which is 90°. Results lie between -180 and 180.
	 */
	private float calculateBearing(MyLatLng mLatLng1, MyLatLng mLatLng2){

		double lat1 = Math.toRadians(mLatLng1.getLatitude());
		double lng1 = Math.toRadians(mLatLng1.getLongitude());
		double lat2 = Math.toRadians(mLatLng2.getLatitude());
		double lng2 = Math.toRadians(mLatLng2.getLongitude());
		
		double Y = Math.sin(lng2 - lng1) * Math.cos(lat2);
		double X = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1);
		return (float) ((Math.atan2(Y, X))%(Math.PI*2)*(180/Math.PI));
	}
	
	private Point convertMyLatLngToPoint(MyLatLng mLatLng){
		return mMap.getProjection().toScreenLocation(new LatLng(mLatLng.getLatitude(), mLatLng.getLongitude()));
	}
	
	/**
	 * Moves point2 back toward point1 by ftBehind feet in pixels. Example: ftBehind 10 at 2 px/ft
	 * with theta 0 (moving right) gives newX = point2.x - 20, same y. Pixel coordinates are
	 * truncated to int before converting back to a LatLng.
	 */
	private LatLng getFtBehindPoint(MyLatLng lL1, MyLatLng lL2, int ftBehind){
		Projection projection = mMap.getProjection();
		Point point1, point2;
		
		point1 = convertMyLatLngToPoint(lL1);
		point2 = convertMyLatLngToPoint(lL2);
		
		calculateTheta(point1, point2);

		double yDisplacement, xDisplacement;

		yDisplacement = (double) ftBehind * pxToFtRatio * Math.sin(theta);
		xDisplacement = (double) ftBehind * pxToFtRatio * Math.cos(theta);

		int newY = (int) (point2.y - yDisplacement);
		int newX = (int) (point2.x - xDisplacement);
		
		return projection.fromScreenLocation(new Point(newX, newY));
	}
	
	/**
	 * Same offset as getFtBehindPoint, but measured back from the first point using the direction
	 * toward the second, for the start of a line.
	 */
	private LatLng getFtBehindStartPoint(MyLatLng lL1, MyLatLng lL2, int ftBehind){
		Projection projection = mMap.getProjection();
		Point point1, point2;
		
		point1 = convertMyLatLngToPoint(lL1); 
		point2 = convertMyLatLngToPoint(lL2);
		
		calculateTheta(point1, point2);
		double yDisplacement, xDisplacement;

		yDisplacement = (double) ftBehind * pxToFtRatio * Math.sin(theta);
		xDisplacement = (double) ftBehind * pxToFtRatio * Math.cos(theta);

		int newY = (int) (point1.y - yDisplacement);
		int newX = (int) (point1.x - xDisplacement);
		
		return projection.fromScreenLocation(new Point(newX, newY));
	}
	
	  private void determineScreenOrientation() {
              // Reads a boolean resource, so the orientation can differ by device configuration.
              if (getResources().getBoolean(R.bool.portrait_only)) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              } else {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
              }
      }

      private View.OnClickListener pauseResumeClickListener = new View.OnClickListener() {
          
			@Override
			public void onClick(View v) {
				// Does nothing while not logging; otherwise toggles the LocationGetter between
				// paused and running and flips the label.
				if (!locationService.getLocationGetter().isPaused() && started){
            		pauseResume.setText("Resume");
            		locationService.getLocationGetter().pause();
            		Log.d("vfm", "Paused drawing and writing");
            	} else if (locationService.getLocationGetter().isPaused() && started){
            		pauseResume.setText("Pause");
            		locationService.getLocationGetter().resume();
            		Log.d("vfm", "Resumed drawing and writing");
            	}
            }
      };
      
      /**
       * Removing the listener as well as disabling clicks keeps the button inert while not
       * logging.
       */
      private void disablePauseButton(){
    	  pauseResume.setOnClickListener(null);
    	  pauseResume.setClickable(false);
    	  pauseResume.setTextColor(Color.GRAY);
      }
      
      private void enablePauseButton(){
    	  pauseResume.setOnClickListener(pauseResumeClickListener);
    	  pauseResume.setClickable(true);
    	  pauseResume.setTextColor(getResources().getColor(R.color.button_text));
      }

      /**
       * Loads the event and its GPS points off the UI thread, then builds the UI state that needs
       * them; it runs once per service connection.
       */
      class DownloadDataTask extends AsyncTask<Void, Void, ArrayList<MyLatLng>>{

    	  	ProgressDialog dialog;
			EventDataSource eventDataSource;
			VarietyDataSource varietyDataSource;
    	  
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(EventsMapActivity.this, "", "Loading...");
	        	dialog.setCancelable(true);
	        	// Cancelling the loading dialog cancels the task and closes the activity, since
	        	// nothing can be shown without the event.
	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
						finish();
					}
				});
	        	eventDataSource = new EventDataSource(EventsMapActivity.this);
				varietyDataSource = new VarietyDataSource(EventsMapActivity.this);
			}

			@Override
			protected ArrayList<MyLatLng> doInBackground(Void... arg0) {
				eventDataSource.open();
				// The event id comes from the launching intent, defaulting to 0 when absent; the
				// plant varieties below use the same id.
				currentEvent = eventDataSource.getEvent(getIntent().getIntExtra("eventId", 0));
				eventDataSource.close();
				typeId = currentEvent.getTypeId();
				if (typeId == 4){
	                varietyDataSource.open();
	                ((PlantEvent) currentEvent).setVarietiesArray(varietyDataSource.getAllVarieties(getIntent().getIntExtra("eventId", 0)));
	                varietyDataSource.close();
				}
				
	        	return DataGetter.downloadEventGPSData(EventsMapActivity.this, currentEvent.getLocalId());
			}
	        
	        @Override
	        protected void onPostExecute(ArrayList<MyLatLng> result) {
	        	super.onPostExecute(result);
	        	
	        	// The alert only informs; the downloaded result is still used below.
	        	if (!CheckConnection.isOnline(EventsMapActivity.this)){
	        		AlertDialog.Builder builder = new AlertDialog.Builder(EventsMapActivity.this);
	        		builder.setTitle(R.string.no_data_dialog_title)
	        			.setMessage(R.string.no_data_dialog_message_map)
	        			.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();				
							}
						});
	        		builder.create().show();
	            }
	        	
	        	getActionBar().setTitle(currentEvent.getTitle());
	        	
	        	coverageLatLngs = result;
	        	// The LocationGetter receives the map and the already loaded points, so new
	        	// logging builds on the stored track.
	        	locationService.setLocationGetter(new LocationGetter(EventsMapActivity.this, currentEvent, mMap, result));
	        	locationService.setLaunchingEventId(currentEvent.getLocalId());
	        	
        		// The first variety is preselected, matching the spinner's initial item.
        		if (typeId == 4 && ((PlantEvent) currentEvent).getVarietiesArray().size() > 0){
        			locationService.getLocationGetter().setCurrentVariety(((PlantEvent) currentEvent).getVarietiesArray().get(0));
        		}
	        	drawCoverageData();
	        	
	        	started = false;
	          	// Buttons are looked up only now, so the pause helpers must not run before this
	          	// task finishes.
	          	startStop = (Button) findViewById(R.id.start_coverage);
	          	pauseResume = (Button) findViewById(R.id.pause);
	          	disablePauseButton();
	      		
	          	startStop.setOnClickListener(new View.OnClickListener(){
	          	
					@Override
					public void onClick(View v) {
						// Starting: a cancelable wait dialog is shown while the service starts
						// listening, and cancelling it stops without saving and resets the
						// buttons.
						if(!started) {	
							enablePauseButton();
							progDialog = ProgressDialog.show(EventsMapActivity.this, "", "Please wait...");	
		            		progDialog.setCancelable(true);
		          			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		          				
		          				@Override
		          				public void onCancel(DialogInterface dialog) {
		          					locationService.stopListening(false, EventsMapActivity.this);
		          					startStop.setText(R.string.start_coverage);
		          					started = false;
		          					disablePauseButton();
		          				}
		          			});
		            		// The label and started flag change only if startListening reports
		            		// success.
		            		if (locationService.startListening(progDialog)){
		            			startStop.setText(R.string.stop_coverage);	
			            		enablePauseButton();
			            		
			            		if (typeId == 4 && !locationService.getLocationGetter().varietyHasBeenSelected()){
			            			// Nothing is logged without a variety, so listening stops again.
			            			locationService.stopListening(false, EventsMapActivity.this);
			            			progDialog.dismiss();
			            			startStop.setText(R.string.start_coverage);
			            			disablePauseButton();
			            			new AlertDialog.Builder(EventsMapActivity.this).setMessage("No varieties message")
			            				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
			            		} else{
			            			started = true;
			            			Log.d("vfm", "Starting listening...");
			            		}
		            		}
							
						} else{
							// Stopping saves the logged data; a paused getter is resumed so the
							// next run does not start paused.
							locationService.stopListening(true, null);
	            			Log.d("vfm", "Done listening");
		            		startStop.setText(R.string.start_coverage);
		            		started = false;
		            		disablePauseButton();
		            		if (locationService.getLocationGetter().isPaused()){
		            			pauseResume.setText("Pause");
		            			locationService.getLocationGetter().resume();
		            		}
						}
					}
	          	});
	          	
	          	// Plant events get a 150 dp variety spinner in the action bar, filled with names
	          	// in the same order as the varieties array.
	          	if (typeId == 4){
	                getActionBar().setDisplayShowCustomEnabled(true);
	                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                Spinner varietiesSpinner = (Spinner) inflater.inflate(R.layout.varieties_spinner, null);
	                ArrayList<String> tempList = new ArrayList<String>();
	                for (Variety variety : ((PlantEvent) currentEvent).getVarietiesArray()){
	                    tempList.add(variety.getName());    
	                }
	                ArrayAdapter<String> adapter = new ArrayAdapter<String>(EventsMapActivity.this, R.layout.item_varieties_spinner, tempList);
	                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                varietiesSpinner.setAdapter(adapter);
	                varietiesSpinner.setOnItemSelectedListener(EventsMapActivity.this);
	                 
	                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
	                ActionBar.LayoutParams actionParams = new ActionBar.LayoutParams(width, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
	                getActionBar().setCustomView(varietiesSpinner, actionParams);
	          	}
	          	
	        	dialog.dismiss();
	        }
    	  
      }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Spinner positions map straight to indexes of the varieties array because the adapter was
		// built from it in order.
		locationService.getLocationGetter().setCurrentVariety(((PlantEvent) currentEvent).getVarietiesArray().get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
}
