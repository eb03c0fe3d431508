package md.app.virtualfarmmanager.database_utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.database_objects.MyLatLng;
import md.app.virtualfarmmanager.utils.SHA1Convertor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DataGetter
{
	
	private static int userId;
	
	/**verifies the user with the input user name and password
	 * 
	 * creates a local database of the user parameters regardless of if it already exists
	 * 
	 * @return the user id, 0 if no match was found, or -1 if the server could not be read
	 */
	
	public static int verifyUser(String userName, String password, UserDataSource userDataSource){	
		
		userDataSource.open();
		
		try{
			String str = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_user"));		
			JSONArray jsonArray = (JSONArray) new JSONTokener(str).nextValue();
			JSONObject jobJ = null;
			//check each username and password combination until we find the match
			for (int i=0; i<jsonArray.length(); i++) {
				jobJ = jsonArray.getJSONObject(i);
				
				if (userName.equals(jobJ.get("username")) && SHA1Convertor.SHA1(password).equals(jobJ.get("password"))){
					userDataSource.createUser(jobJ.getInt("user_id"), userName, SHA1Convertor.SHA1(password));
					userId = jobJ.getInt("user_id");
					return userId;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		} finally{
			userDataSource.close();
		}
		return 0;
	}
	
	/**downloads the user's fields from the server and stores them locally, replacing the local field table
	 * 
	 * then downloads the events of those fields, and then the varieties of those events, and stores them locally
	 */
	public static void syncFieldDataWithDatabase(Context context, int userId)
	{	
		FieldDataSource fieldDataSource = new FieldDataSource(context);
		EventDataSource eventDataSource = new EventDataSource(context);
				
		int[] fieldIds = downloadFieldData(context, userId, fieldDataSource);
		if (fieldIds != null)
		{
			int[] eventIds = downloadEventData(context, fieldIds, fieldDataSource, eventDataSource);
			if (eventIds != null)
			{
				downloadVarietiesData(context, eventIds, eventDataSource);
			} else {
				eventDataSource.close();
			}
		} else {
			fieldDataSource.close();
		}
	}
	
	public static void syncSoilTestingWithDatabase(Context context, int userId)
	{	
		SoilFieldDataSource soilFieldDataSource = new SoilFieldDataSource(context);
		SoilTestDataSource soilTestDataSource = new SoilTestDataSource(context);
		int[] soilFieldIds = downloadSoilFieldData(context, userId, soilFieldDataSource);
		if (soilFieldIds != null)
		{
			int[] soilTestIds = downloadSoilTestData(context, soilFieldIds, soilFieldDataSource, soilTestDataSource);
			if (soilTestIds != null)
			{
				downloadSoilTestInfoData(context, soilTestIds, soilTestDataSource);
			} else {
				soilTestDataSource.close();
			}
		} else {
			soilFieldDataSource.close();
		}
	
	}
	
	public static String generateWhereInClause(String fieldTitle, int[] idArray)
	{
		//"field_id%20IN%20(0,0,0,...)";
		StringBuilder whereClause = new StringBuilder(fieldTitle+"%20IN%20(");
		
		for (int i : idArray)
		{
			whereClause.append(i + ",");
		}
		whereClause.deleteCharAt(whereClause.length()-1);
		whereClause.append(')');
		return whereClause.toString();
	}
	
	public static int[] downloadFieldData(Context context, int userId, FieldDataSource fieldDataSource)
	{
		int[] fieldIds = null;
		fieldDataSource.open();
		
		try {
			String jsonStr = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_farm&sort=field_year&order=asc&where=user_id="+userId));		
			JSONArray jsonArray = (JSONArray) new JSONTokener(jsonStr).nextValue();
			//empty the local field table, once the server's fields are in hand
			fieldDataSource.clearFieldTable(userId);
			JSONObject jsonObject = null;
			
			fieldIds = new int[jsonArray.length()];
			for (int i=0; i < jsonArray.length(); i++)
			{
				jsonObject = jsonArray.getJSONObject(i);
				//create (download and save a local version of) the field
				fieldDataSource.createField(jsonObject.getInt("id"), userId, jsonObject.getString("field_name"), jsonObject.getInt("field_year"), jsonObject.getString("field_location"));
				fieldIds[i] = jsonObject.getInt("id");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return fieldIds;
	}
	
	
	public static int[] downloadEventData(Context context, int[] fieldIds, FieldDataSource fieldDataSource, EventDataSource eventDataSource)
	{
		int[] eventIds = null;
		eventDataSource.open();
		try
		{
			//this will return all the events associated with all the field ids
			String jsonStr = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_event&where="+generateWhereInClause("field_id", fieldIds)));
			JSONArray jsonArray = (JSONArray) new JSONTokener(jsonStr).nextValue();
			JSONObject jsonObject = null;

			eventIds = new int[jsonArray.length()];
			for (int i=0; i < jsonArray.length(); i++)
			{
				jsonObject = jsonArray.getJSONObject(i);
				//create the corresponding local event and save the events id to ids
				eventDataSource.createEvent(jsonObject.getInt("event_id"), fieldDataSource.getLocalId(jsonObject.getInt("field_id")), jsonObject.getInt("type_id"),
						jsonObject.optInt("implement_width"), jsonObject.optInt("feet_behind"), jsonObject.getString("notes"), jsonObject.optInt("wind_speed"),
						jsonObject.optString("wind_direction"), jsonObject.getString("chemical"), jsonObject.optInt("yield"), jsonObject.optInt("seed_population"),
						jsonObject.optInt("day"), jsonObject.optInt("month"), jsonObject.getString("crop_type"));
				eventIds[i] = jsonObject.getInt("event_id");
			}
			
			
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		fieldDataSource.close();
		return eventIds;
	}
	
	public static void downloadVarietiesData(Context context, int[] eventIds, EventDataSource eventDataSource)
	{
		VarietyDataSource varietyDataSource = new VarietyDataSource(context);
			
		try{
			String jsonStr = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_plant_varieties&where="+generateWhereInClause("event_id", eventIds)));		
			JSONArray jsonArray = (JSONArray) new JSONTokener(jsonStr).nextValue();
			JSONObject jsonObject = null;
			
			Log.d("vfm", "- found "+jsonArray.length()+"varieties from the server");
			varietyDataSource.open();
			eventDataSource.open();
			//create local varieties
			for (int i=0; i<jsonArray.length(); i++)
			{
				jsonObject = jsonArray.getJSONObject(i);
				varietyDataSource.createVariety(jsonObject.getInt("variety_id"), eventDataSource.getLocalId(jsonObject.getInt("event_id")), jsonObject.getString("name"), jsonObject.getString("color"));
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		eventDataSource.close();
		varietyDataSource.close();
	}
	
	public static ArrayList<MyLatLng> downloadEventGPSData(Context context, int eventId){
		EventDataSource eventDataSource = new EventDataSource(context);
		EventGPSDataSource eventGPSDataSource = new EventGPSDataSource(context);
		
		ArrayList<MyLatLng> myLatLngs = new ArrayList<MyLatLng>();
		
		if (CheckConnection.isOnline(context))
		{
			int position = 0;
			int max = 500;
			JSONArray tempJsonArray;
			
			try{
				tempJsonArray = new JSONArray();
	
				//needed to look up the event's foreign id
				eventDataSource.open();
						
					do
					{		
					String str = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_event_gps&sort=gps_id&order=asc&where=event_id="+eventDataSource.getForeignId(eventId)+"&limit="+position+","+max));
					tempJsonArray = (JSONArray) new JSONTokener(str).nextValue();
					
					for (int i=0; i < tempJsonArray.length(); i++){
						JSONObject jobJ = tempJsonArray.getJSONObject(i);
						boolean isInitial = jobJ.getString("is_start_point").equals("1");
						myLatLngs.add(new MyLatLng(eventId, jobJ.getDouble("latitude"), jobJ.getDouble("longitude"), isInitial, Integer.valueOf(jobJ.optInt("variety_id"))));
					}
					
					//move on to the next page of results:
					position += max;
				
					} while (tempJsonArray.length() >= max);
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}finally
			{
				eventDataSource.close();
			}
		} else{
		
			eventGPSDataSource.open();
			myLatLngs = eventGPSDataSource.getAllMyLatLngs(eventId);
			eventGPSDataSource.close();
		}
		
		return myLatLngs;
	}
	
	
	public static int[] downloadSoilFieldData(Context context, int userId, SoilFieldDataSource soilFieldDataSource)
	{
		int[] soilFieldIds = null;
		soilFieldDataSource.open();
		
		try
		{
			String str = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_soil_testing_field&where=user_id="+userId));		
			JSONArray jsonArray = (JSONArray) new JSONTokener(str).nextValue();
			soilFieldDataSource.clearSoilFieldTable(userId);
			JSONObject jsonObject = null;
			
			soilFieldIds = new int[jsonArray.length()];
			for (int x = 0; x<soilFieldIds.length; x++)
			{
				jsonObject = jsonArray.getJSONObject(x);
				soilFieldDataSource.createSoilField(jsonObject.getInt("id"), jsonObject.getInt("user_id"), jsonObject.getString("field_name"), jsonObject.getString("field_location"));
				soilFieldIds[x] = jsonObject.getInt("id");
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		return soilFieldIds;
	}
	
	public static int[] downloadSoilTestData(Context context, int[] soilFieldIds, SoilFieldDataSource soilFieldDataSource, SoilTestDataSource soilTestDataSource)
	{
		int[] soilTestIds = null;
		
		soilTestDataSource.open();
		
		try
		{
			String str = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_soil_test&where="+generateWhereInClause("field_id", soilFieldIds)));
			JSONArray jsonArray = (JSONArray) new JSONTokener(str).nextValue();
			JSONObject jsonObject = null;
			
			soilTestIds = new int[jsonArray.length()];
			for (int x = 0; x<soilTestIds.length;x++)
			{
				jsonObject = jsonArray.getJSONObject(x);
				soilTestDataSource.createSoilTest(jsonObject.getInt("id"), soilFieldDataSource.getLocalId(jsonObject.getInt("field_id")),jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
				soilTestIds[x] = jsonObject.getInt("id");
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		soilFieldDataSource.close();
		return soilTestIds;
	}
	
	public static void downloadSoilTestInfoData(Context context, int[] soilTestIds, SoilTestDataSource soilTestDataSource)
	{
		SoilTestInfoDataSource soilTestInfoDataSource = new SoilTestInfoDataSource(context);
		JSONArray jsonArray;
		JSONObject jsonObject;
			
		soilTestDataSource.open();
		soilTestInfoDataSource.open();
		
		
		try
		{
			String str = read(VfmApplication.getApiEndpoint("vfm_Super2.php?table=vfm_soil_test_information&where="+generateWhereInClause("test_id", soilTestIds)));
			jsonArray = (JSONArray) new JSONTokener(str).nextValue();
			
			for (int x = 0; x<jsonArray.length();x++)
			{
				jsonObject = jsonArray.getJSONObject(x);
				soilTestInfoDataSource.createSoilTestInfo(jsonObject.getInt("id"), soilTestDataSource.getLocalId(jsonObject.getInt("test_id")), jsonObject.getInt("year"), jsonObject.getString("notes"));
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		soilTestDataSource.close();
		soilTestInfoDataSource.close();
	}
		
	//the following methods read a web page, file or stream and return its contents as a String
	
	/**returns a string of the downloaded web page when given a url, or an empty string on failure. It uses read(URL url)
	 * 
	 * @param url
	 * @return String
	 */
	public static String read(String url)
	{
        String returnVal = "";
        try {
                URL urlStr = new URL(url);
                returnVal = read(urlStr);
        } catch (Exception e) 
        {
                e.printStackTrace();
        }
        return returnVal;
	}
	
	public static String read(URL url) throws IOException {
        return read(url.openStream());
	}
	
	/** takes a file as its argument produces a string from that newly opened file; uses read(InputStream in)
	 * 
	 * @param file
	 * @return String from FileInputStream
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	 public static String read(File file) throws FileNotFoundException, IOException {
         return read(new FileInputStream(file));
 }
	 /** takes anything that can be treated as byte input stream, converts it to a string, returns it
	  * 
	  * @param in
	  * @return the lines of the stream joined without line breaks
	  * @throws IOException
	  */
	 public static String read(InputStream in) throws IOException {
	        StringBuffer buff = new StringBuffer("");
	        BufferedReader rd = new BufferedReader(	new InputStreamReader(in));
	        
	        String tempStr;
	        try {
		        while ((tempStr = rd.readLine()) != null) 
		        {
			        buff.append(tempStr);
		        }
	        } finally {
		        rd.close();
	        }
	        buff.trimToSize();
	        return buff.toString();
	}
	 
	 public static int getUserId()
	 {
		 return userId;
	 }
}
