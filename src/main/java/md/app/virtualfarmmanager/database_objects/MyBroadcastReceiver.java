/*
 * Queues local database changes and sends them to the server whenever a broadcast arrives while
 * the device is online. Callers add packets with addDataPacket. onReceive starts one
 * DatabaseCallTask at a time, guarded by the isExecuting flag. The task posts the packets on a
 * background thread and stores each server id it gets back. It then removes the packets that went
 * through. When nothing is left in the queue, it asks DatabaseSyncService to terminate.
 */
package md.app.virtualfarmmanager.database_objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DataSource;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.EventDataSource;
import md.app.virtualfarmmanager.database_utils.EventGPSDataSource;
import md.app.virtualfarmmanager.database_utils.FieldDataSource;
import md.app.virtualfarmmanager.database_utils.SoilFieldDataSource;
import md.app.virtualfarmmanager.database_utils.SoilTestDataSource;
import md.app.virtualfarmmanager.database_utils.SoilTestInfoDataSource;
import md.app.virtualfarmmanager.database_utils.VarietyDataSource;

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

public class MyBroadcastReceiver extends BroadcastReceiver {
	private DatabaseSyncService service;
	/**
	 * The queue is shared between addDataPacket and the background task, which reorders it and
	 * then removes packets from its front.
	 */
	private ArrayList<MyReceiverDataPacket> dataPackets;
	/**
	 * Set when a task is started and cleared in onPostExecute, so a second broadcast during a run
	 * does not start another task.
	 */
	private AtomicBoolean isExecuting;
	
	public MyBroadcastReceiver(DatabaseSyncService service) {
		this.service = service;
		dataPackets = new ArrayList<MyReceiverDataPacket>();
		isExecuting = new AtomicBoolean(false);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("vfm", "network state changed; intent action = " + intent.getAction());
		
		if (CheckConnection.isOnline(context)) {
			// compareAndSet lets only the caller that flips false to true start a task. Broadcasts
			// that arrive while offline are ignored, and the packets wait for the next online
			// broadcast.
			if (isExecuting.compareAndSet(false, true)) {
				new DatabaseCallTask().execute();
			}
		}
	}
	
	public void addDataPacket(MyReceiverDataPacket packet) {
		dataPackets.add(packet);
	}
	
	/**
	 * Sends each packet as a form POST, in list order. New rows get their server id stored
	 * locally, so later packets can send it as their parent's id. A write that fails stops the
	 * run: it and the packets after it stay queued for the next broadcast.
	 */
	class DatabaseCallTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the data source of the packet being handled. After the loop it still holds the
		 * last packet's source, which the eventGPS cleanup at the end relies on.
		 */
		private DataSource dataSource;
		private DataSource parentSource;
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// First, ensure that varieties come last in dataPackets, since any
			// new varieties created will have eventIds that won't have been
			// updated yet (NULL) if they're created before events
			ensureVarietiesAreLast(dataPackets);
			// Counts packets handled from the front of the queue, so exactly that many are removed
			// after the loop.
			int sent = 0;
			
			for (MyReceiverDataPacket packet : dataPackets) {
				List<NameValuePair> dataSet = packet.getDataSet();
				String action = packet.getAction();
				String item = packet.getItem();
				int localId = packet.getLocalId();
				int parentId = packet.getParentId();
				
				Log.d("vfm", "- finalizing background call:");
				Log.d("vfm", "  -  action = " + action + ", item = " + item + ", localId = " + localId + ", parentId = " + parentId);

				HttpPost httpPost = null;
				// Each packet gets its own client, whose connection manager is shut down in the
				// finally block.
				HttpClient httpClient = new DefaultHttpClient();
				
				// Instantiate objects, open and close as necessary
				if ("field".equals(item) || "year".equals(item)) {
					dataSource = new FieldDataSource(service);
				} else if ("event".equals(item)) {
					dataSource = new EventDataSource(service);
					parentSource = new FieldDataSource(service);
				} else if ("plant_variety".equals(item)) {
					dataSource = new VarietyDataSource(service);
					parentSource = new EventDataSource(service);
				} else if ("event_gps".equals(item)) {
					dataSource = new EventGPSDataSource(service);
					parentSource = new EventDataSource(service);
				} else if ("soil_field".equals(item)) {
					dataSource = new SoilFieldDataSource(service);
				} else if ("soil_test".equals(item)) {
					dataSource = new SoilTestDataSource(service);
					parentSource = new SoilFieldDataSource(service);
				} else if ("soil_test_info".equals(item)) {
					dataSource = new SoilTestInfoDataSource(service);
					parentSource = new SoilTestDataSource(service);
				}

				dataSource.open();
				
				if ("write".equals(action)) {
					httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write3.php"));
					
					// Fields and soil fields send no parent id, so their parent source is never
					// opened.
					if (!"field".equals(item) && !"soil_field".equals(item)) {						
						parentSource.open();
						
						if ("event".equals(item)) {
							Log.d("vfm", "- field foreignId " + parentSource.getForeignId(parentId) + " adding to event");
							// The local parentId is turned into the parent's server id before
							// sending. This only works if the parent's own write already stored
							// that id, which is why ordering matters.
							dataSet.add(new BasicNameValuePair("field_id", parentSource.getForeignId(parentId) + ""));
						} else if ("plant_variety".equals(item)) {
							Log.d("vfm", "- event foreignId " + parentSource.getForeignId(parentId) + " adding to variety");
							dataSet.add(new BasicNameValuePair("event_id", parentSource.getForeignId(parentId) + ""));
						} else if ("event_gps".equals(item)) {
							Log.d("vfm", "- event foreignId " + parentSource.getForeignId(parentId) + " adding to eventGPS");
							dataSet.add(new BasicNameValuePair("event_id", parentSource.getForeignId(parentId) + ""));
						} else if ("soil_test".equals(item)) {
							// Soil test writes go to a different endpoint from the other writes.
							httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write2.php"));
							Log.d("vfm", "- soilField foreignId " + parentSource.getForeignId(parentId));
							dataSet.add(new BasicNameValuePair("field_id", parentSource.getForeignId(parentId) + ""));
						} else if ("soil_test_info".equals(item)) {
							Log.d("vfm", "- soilTest foreignId " + parentSource.getForeignId(parentId));
							dataSet.add(new BasicNameValuePair("test_id", parentSource.getForeignId(parentId) + ""));
						}

						parentSource.close();
					}
				} else if ("update".equals(action)) {
					httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Update.php"));

					// Only events, varieties and soil test infos send a server id with an update.
					// For other items the packet's own pairs are sent as they are.
					if ("event".equals(item)) {
						dataSet.add(new BasicNameValuePair("event_id", dataSource.getForeignId(localId) + ""));
					} else if ("plant_variety".equals(item)) {
						dataSet.add(new BasicNameValuePair("var_id", dataSource.getForeignId(localId) + ""));
					} else if ("soil_test_info".equals(item)) {
						dataSet.add(new BasicNameValuePair("info_id", dataSource.getForeignId(localId) + ""));
					}
				} else if ("delete".equals(action)) {
					httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Delete.php"));

					if ("year".equals(item)) {
						// Nothing to do here
					} else if ("field".equals(item)) {
						dataSet.add(new BasicNameValuePair("field_id", dataSource.getForeignId(localId) + ""));
					} else if ("event".equals(item)) {
						dataSet.add(new BasicNameValuePair("event_id", dataSource.getForeignId(localId) + ""));
					} else if ("plant_variety".equals(item)) {
						dataSet.add(new BasicNameValuePair("variety_id", dataSource.getForeignId(localId) + ""));
					} else if ("soil_field".equals(item)) {
						dataSet.add(new BasicNameValuePair("field_id", dataSource.getForeignId(localId) + ""));
					} else if ("soil_test".equals(item)) {
						dataSet.add(new BasicNameValuePair("test_id", dataSource.getForeignId(localId) + ""));
					} else if ("soil_test_info".equals(item)) {
						dataSet.add(new BasicNameValuePair("info_id", dataSource.getForeignId(localId) + ""));
					}
					
					// The local row is deleted before the request is sent, and after its server id
					// has been read. Swapping these steps would send an id read from a missing
					// row.
					dataSource.deleteItem(localId);
				}

				// Add dataSet to httpPost and check result
				boolean written = !"write".equals(action);
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(dataSet));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					HttpResponse response = httpClient.execute(httpPost);

					// GPS point writes do not read the response, because no local server id is
					// stored for them.
					if ("write".equals(action) && !"event_gps".equals(item)) {
						String entityString = EntityUtils.toString(response.getEntity());
						Log.d("vfm", "-  entityString = " + entityString);
						// The JSON array is read from the text after the first '}'. For example,
						// "{...}[{"id":12}]" parses as [{"id":12}] and gives id 12. With no '}',
						// indexOf returns -1 and the whole string is parsed.
						int id = 0, x = entityString.indexOf('}');
						JSONTokener tokener = new JSONTokener(entityString.substring(x + 1));
						JSONArray jArray = (JSONArray) tokener.nextValue();
						
						if (!"event".equals(item)) {
							id = jArray.getJSONObject(0).getInt("id");
						} else {
							id = jArray.getJSONObject(0).getInt("event_id");
						}
						
						Log.d("vfm", "- going to update localId = " + localId + " with foreignId = " + id);
						
						if (!dataSource.isOpen()) {
							dataSource.open();
						}
						
						// Storing the server id lets later packets, such as a variety whose parent
						// is this event, send the right parent id.
						dataSource.updateForeignId(localId, id);
					}
					written = true;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					dataSource.close();
					httpClient.getConnectionManager().shutdown();
				}
				// A failed write stops the loop, so this packet and all later ones stay queued in
				// their current order.
				if (!written) {
					break;
				}
				sent++;
			}
			// For example, with five packets and a write failing on the third, sent is 2. The
			// first two are removed and three remain for the next broadcast.
			dataPackets.subList(0, sent).clear();
			// Before finishing, reset eventGPS data source table
			if (dataPackets.isEmpty() && dataSource != null && dataSource.getClass().equals(EventGPSDataSource.class)) {
				dataSource.open();
				((EventGPSDataSource) dataSource).clear();
				dataSource.close();
			}

			return null;
		}

		/**
		 * Stable partition: non-variety packets keep their order, and variety packets follow in
		 * their own order. For example, [varietyA, eventB, varietyC] becomes [eventB, varietyA,
		 * varietyC].
		 */
		private void ensureVarietiesAreLast(
				ArrayList<MyReceiverDataPacket> dataPackets) {
			List<MyReceiverDataPacket> varietyPackets = new ArrayList<MyReceiverDataPacket>();
			List<MyReceiverDataPacket> tempPackets = new ArrayList<MyReceiverDataPacket>();
			
			for (MyReceiverDataPacket p : dataPackets) {
				if (p.getItem().equals("plant_variety")) {
					varietyPackets.add(p);
				} else {
					tempPackets.add(p);
				}
			}
			
			dataPackets.clear();
			dataPackets.addAll(tempPackets);
			dataPackets.addAll(varietyPackets);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after the background work. The service is stopped only when
			// nothing is left to send.
			if (dataPackets.isEmpty()) {
				service.terminate();
			}
			// The flag is cleared last, so the next online broadcast can start a new run.
			isExecuting.set(false);
		}
	}
}
