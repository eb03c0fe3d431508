/*
 * Runs in the background and turns each start intent into a MyReceiverDataPacket queued on a
 * network-state receiver. onCreate registers that receiver for connectivity broadcasts, so it
 * exists before any onStartCommand call adds packets to it. Each start intent names an "action"
 * (write, update or delete) and an "item". onStartCommand copies the item's extras into name/value
 * pairs, picks a parent id for items that belong to another record, and passes the packet with the
 * intent's local_id to the receiver. The service returns START_STICKY to stay running; terminate
 * unregisters the receiver and stops it.
 */
package md.app.virtualfarmmanager.database_utils;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.database_objects.MyBroadcastReceiver;
import md.app.virtualfarmmanager.database_objects.MyReceiverDataPacket;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DatabaseSyncService extends Service{
	
	/**
	 * Created and registered in onCreate, receives every packet from onStartCommand, and is
	 * unregistered in terminate, so it must not be replaced between those calls.
	 */
	private MyBroadcastReceiver networkStateReceiver;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		Log.d("vfm", "DatabaseSyncService created");
		networkStateReceiver = new MyBroadcastReceiver(DatabaseSyncService.this);
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		//lets the receiver detect changes in the network state
		registerReceiver(networkStateReceiver, intentFilter);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.d("vfm", "DatabaseSyncService started");
		// When the system restarts this sticky service, the intent is null and there is no packet.
		if (intent == null) {
			return START_STICKY;
		}
		
		// Both extras are required: if either is missing, the equals calls below throw a
		// NullPointerException.
		String action = intent.getStringExtra("action");
		String item = intent.getStringExtra("item");
		// parent_id stays 0 for items without a parent (field, soil_field) and for every update
		// and delete; local_id is only assigned after the branches.
		int local_id, parent_id = 0; //parent_id is used to quickly look up some id related to the item in question, such as finding the event related to a variety
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (action.equals("write"))
		{
			Log.d("vfm", "- creating write "+item+" dataPacket");
			// Only write packets carry an "item" pair; update and delete packets send the item
			// name, or for events the type id, under "type" instead.
			nameValuePairs.add(new BasicNameValuePair("item", item));
			
			if (item.equals("field"))
			{
				// Int extras are turned into strings by concatenation, so a missing user_id or
				// field_year is sent as "0".
				nameValuePairs.add(new BasicNameValuePair("user_id", ""+intent.getIntExtra("user_id", 0)));
				nameValuePairs.add(new BasicNameValuePair("field_name", intent.getStringExtra("field_name")));
				nameValuePairs.add(new BasicNameValuePair("field_year", ""+intent.getIntExtra("field_year", 0)));
				nameValuePairs.add(new BasicNameValuePair("field_location",intent.getStringExtra("field_location")));
			}
			else if (item.equals("event"))
			{
				int type_id = intent.getIntExtra("type_id", 0);
				// The numeric event type is sent under "type" and also chooses the extra fields
				// below.
				nameValuePairs.add(new BasicNameValuePair("type", ""+type_id));
				
				parent_id = intent.getIntExtra("field_id", 0);//the id of the field associated with the event item
				
				// Every event sends these three fields; type 2 adds crop, wind and chemical, type
				// 3 adds crop and yield, type 4 adds crop and seed population, and any other type
				// id adds nothing more.
				nameValuePairs.add(new BasicNameValuePair("imp_width", intent.getStringExtra("imp_width")));
				nameValuePairs.add(new BasicNameValuePair("feet_behind", intent.getStringExtra("feet_behind")));
				nameValuePairs.add(new BasicNameValuePair("notes", intent.getStringExtra("notes")));
				
				//add more info based on event type
				if (type_id == 2)
				{
					nameValuePairs.add(new BasicNameValuePair("crop_type", intent.getStringExtra("crop_type")));
					nameValuePairs.add(new BasicNameValuePair("wind_speed", intent.getStringExtra("wind_speed")));
					nameValuePairs.add(new BasicNameValuePair("wind_dir", intent.getStringExtra("wind_dir")));
					nameValuePairs.add(new BasicNameValuePair("chemical", intent.getStringExtra("chemical")));
				} else if(type_id == 3)
				{
					nameValuePairs.add(new BasicNameValuePair("crop_type", intent.getStringExtra("crop_type")));
					nameValuePairs.add(new BasicNameValuePair("yield", intent.getStringExtra("yield")));//the yield value is synced with the server
				} else if (type_id == 4)
				{
					nameValuePairs.add(new BasicNameValuePair("crop_type", intent.getStringExtra("crop_type")));
					// The extra named "seed_pop" is sent under the key "seedpop".
					nameValuePairs.add(new BasicNameValuePair("seedpop", intent.getStringExtra("seed_pop")));//the seedpop value is synced with the server
				}
				nameValuePairs.add(new BasicNameValuePair("day", ""+intent.getIntExtra("day", 0)));
				nameValuePairs.add(new BasicNameValuePair("month", ""+intent.getIntExtra("month", 0)));
			}
			else if (item.equals("plant_variety"))
			{
				parent_id = intent.getIntExtra("event_id", 0);
				
				nameValuePairs.add(new BasicNameValuePair("var_name", intent.getStringExtra("var_name")));
				nameValuePairs.add(new BasicNameValuePair("var_color", intent.getStringExtra("var_color")));
			} else if(item.equals("event_gps"))
			{
				parent_id = intent.getIntExtra("event_id", 0); 
				Log.d("vfm", "- json_array = "+intent.getStringExtra("json_array"));
				// The GPS points arrive already encoded as a single JSON array string and are
				// passed on unchanged.
				nameValuePairs.add(new BasicNameValuePair("json_array", intent.getStringExtra("json_array")));
			} else if (item.equals("soil_field"))
			{
				// Unlike the field branch, user_id is read as a string extra here, so a missing
				// value is sent as "null" rather than "0".
				nameValuePairs.add(new BasicNameValuePair("user_id", ""+intent.getStringExtra("user_id")));
				nameValuePairs.add(new BasicNameValuePair("field_name", intent.getStringExtra("field_name")));
				nameValuePairs.add(new BasicNameValuePair("field_location", intent.getStringExtra("field_location")));
			} else if (item.equals("soil_test"))
			{
				// Each write item that has a parent reads it from its own extra: "field_id" for
				// events, "event_id" for varieties and GPS points, "parent_id" for soil tests and
				// "test_id" for soil test info.
				parent_id = intent.getIntExtra("parent_id", 0);
				
				// Missing coordinates default to 0 and are sent as "0.0".
				nameValuePairs.add(new BasicNameValuePair("latitude", ""+intent.getDoubleExtra("latitude", 0)));
				nameValuePairs.add(new BasicNameValuePair("longitude", ""+intent.getDoubleExtra("longitude", 0)));
			} else if (item.equals("soil_test_info"))
			{
				parent_id = intent.getIntExtra("test_id", 0);
				
				nameValuePairs.add(new BasicNameValuePair("year", ""+intent.getIntExtra("year", 0)));
				nameValuePairs.add(new BasicNameValuePair("notes", intent.getStringExtra("notes")));
			}
		}
		else if (action.equals("update"))
		{
			Log.d("vfm", "- creating update "+item+" dataPacket");
			if (item.equals("event"))
			{
				// Sends the same fields as an event write, but no "item" pair and no parent id.
				int type_id = intent.getIntExtra("type_id", 0);
				nameValuePairs.add(new BasicNameValuePair("type", ""+type_id));
				
				nameValuePairs.add(new BasicNameValuePair("imp_width", intent.getStringExtra("imp_width")));
				nameValuePairs.add(new BasicNameValuePair("feet_behind", intent.getStringExtra("feet_behind")));
				nameValuePairs.add(new BasicNameValuePair("notes", intent.getStringExtra("notes")));
				
				//add more info based on event type
				if (type_id == 2)
				{
					nameValuePairs.add(new BasicNameValuePair("crop_type", intent.getStringExtra("crop_type")));
					nameValuePairs.add(new BasicNameValuePair("wind_speed", intent.getStringExtra("wind_speed")));
					nameValuePairs.add(new BasicNameValuePair("wind_dir", intent.getStringExtra("wind_dir")));
					nameValuePairs.add(new BasicNameValuePair("chemical", intent.getStringExtra("chemical")));
				} else if (type_id == 3){
					
					nameValuePairs.add(new BasicNameValuePair("crop_type", intent.getStringExtra("crop_type")));
					nameValuePairs.add(new BasicNameValuePair("yield", intent.getStringExtra("yield")));					
				} else if (type_id == 4)
				{
					nameValuePairs.add(new BasicNameValuePair("crop_type", intent.getStringExtra("crop_type")));
					nameValuePairs.add(new BasicNameValuePair("seedpop", intent.getStringExtra("seed_pop")));
				}
				nameValuePairs.add(new BasicNameValuePair("day", ""+intent.getIntExtra("day", 0)));
				nameValuePairs.add(new BasicNameValuePair("month", ""+intent.getIntExtra("month", 0)));
			} else if (item.equals("plant_variety"))
			{
				// Varieties and soil test info are identified by their item name under "type";
				// soil test info updates send only notes.
				nameValuePairs.add(new BasicNameValuePair("type", item));
				
				nameValuePairs.add(new BasicNameValuePair("var_name", intent.getStringExtra("var_name")));
				nameValuePairs.add(new BasicNameValuePair("var_color", intent.getStringExtra("var_color")));
			} else if (item.equals("soil_test_info"))
			{
				nameValuePairs.add(new BasicNameValuePair("type", item));
				
				nameValuePairs.add(new BasicNameValuePair("notes", intent.getStringExtra("notes")));
			}
		}
		else if (action.equals("delete"))
		{
			Log.d("vfm", "- creating delete "+item+" dataPacket");
			// A delete sends the item name as "type"; only "year" deletes add the year, and every
			// delete sends user_id, "0" if missing.
			nameValuePairs.add(new BasicNameValuePair("type", item));
			if (item.equals("year"))
			{
				nameValuePairs.add(new BasicNameValuePair("year", ""+intent.getIntExtra("year", 0)));
			}
			nameValuePairs.add(new BasicNameValuePair("user_id", ""+intent.getIntExtra("user_id", 0)));
		}
		//set up a dataPacket from the nameValuePairs
		local_id = intent.getIntExtra("local_id", 0);
		
		// The packet keeps the action and item with the pairs, so the receiver can tell what the
		// pairs describe.
		MyReceiverDataPacket dataPacket = new MyReceiverDataPacket(nameValuePairs, action, item, local_id, parent_id);
		networkStateReceiver.addDataPacket(dataPacket);
		Log.d("vfm", "- dataPacket created");
		
		return START_STICKY;	//acknowledges that this service needs to be running/ready to be called back at any given time
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is used only through start
		// intents.
		return null;
	}
	
	/**unregisters the network state receiver and stops this service
	 * 
	 */
	public void terminate()
	{		
		// unregisterReceiver throws IllegalArgumentException if the receiver is no longer
		// registered, so terminate must run at most once after onCreate.
		unregisterReceiver(networkStateReceiver);
		stopSelf();
	}
	
}
