/*
 * Supplies the soil-field list for a selection screen and handles adding new fields for one user.
 * obtainValues runs PullSoilFieldsTask, which reads the user's fields from the local SQLite store
 * off the main thread and drops any whose foreign id arrived in a DeleteSoilFieldEvent. It then
 * wraps the rest in a FieldAdapter and hands both the adapter and the list to the callback
 * fragment's onDoneLoading. addSoilField runs NewSoilFieldTask, which posts the field to the
 * server when online and stores it locally with the returned id; otherwise it stores it with
 * foreign id 0 and asks DatabaseSyncService to write it later, and either way it reloads the list.
 * unpackBundle must run before loading so that userId and the callback fragment are set.
 */
package md.app.virtualfarmmanager.selectors;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.DeleteSoilFieldEvent;
import md.app.virtualfarmmanager.NewSoilFieldDialogFragment;
import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.SoilMapActivity;
import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.database_objects.SoilField;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.SoilFieldDataSource;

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

public class SoilFieldsSource extends Source {

    /**
     * Set from the "userId" bundle entry in unpackBundle and -1 when that entry is absent; every
     * local query and server write is scoped by it.
     */
    private int userId;
    /**
     * Foreign ids received through DeleteSoilFieldEvent; PullSoilFieldsTask leaves out any field
     * whose foreign id is listed here, on every load after the event arrives.
     */
    private ArrayList<Integer> deletedIds = new ArrayList<>();

    public SoilFieldsSource(Context context) {
        super(context);
        // Registering with the default EventBus is what routes posted DeleteSoilFieldEvent objects
        // to onEvent from construction on.
        EventBus.getDefault().register(this);
    }

    @Override
    public String getActionBarTitle() {
        return "Field";
    }

    @Override
    public String getBreadcrumb() {
        return "Soil Testing  >  Fields";
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_add_new;
    }

    @Override
    public boolean isEmpty() {
        // Runs the query synchronously on the calling thread and does not filter by deletedIds, so
        // a user whose only fields were reported deleted still counts as non-empty.
        SoilFieldDataSource soilFieldDataSource = new SoilFieldDataSource(getContext());
        soilFieldDataSource.open();
        ArrayList<SoilField> soilFields = soilFieldDataSource.getAllSoilFields(userId);
        soilFieldDataSource.close();

        return soilFields.isEmpty();
    }

    @Override
    public void unpackBundle(Bundle passedBundle, Fragment attachedFragment) {
        super.unpackBundle(passedBundle, attachedFragment);
        userId = passedBundle.getInt("userId", -1);
    }

    @Override
    public void obtainValues() {
        //request to get the new arraylist
        new PullSoilFieldsTask().execute();
    }

    @Override
    public void transitionPage(int position, FragmentManager fragMan, SelectionCallbackResponse scr) {
        Intent intent = new Intent(getContext(), SoilMapActivity.class);
        intent.putExtra("fieldID", scr.getSoilFields().get(position).getLocalId());
        intent.putExtra("fieldName", scr.getSoilFields().get(position).getFieldName());
        intent.putExtra("fieldForeignId", scr.getSoilFields().get(position).getForeignId());
        intent.putExtra("userId", userId);
        getContext().startActivity(intent);
    }

    @Override
    public void requestNewItem(FragmentManager fragmentManager) {
        new NewSoilFieldDialogFragment().show(fragmentManager, "");
    }

    @Override
    public void deleteItem() {

    }


    /**
     * Name goes at index 0 and location at index 1, the order in which doInBackground reads
     * fieldData.
     */
    public void addSoilField(String fieldName, String fieldLocation) {
        //request to add the new soil field
        new NewSoilFieldTask().execute(new String[]{fieldName, fieldLocation});
    }


    /**
     * EventBus calls this for each posted DeleteSoilFieldEvent; a repeated id is appended again,
     * which leaves the filtering unchanged.
     */
    public void onEvent(DeleteSoilFieldEvent event) {
        deletedIds.add(event.getSoilFieldForeignId());
    }


    /**
     * Binds each SoilField to a row showing its name and location, reusing row views through a
     * holder kept in the view tag.
     */
    private class FieldAdapter extends BaseAdapter {
        Context context;
        int layoutResId;
        List<SoilField> fields;

        public FieldAdapter(Context context, int layoutResId, List<SoilField> fields) {
            this.context = context;
            this.layoutResId = layoutResId;
            this.fields = fields;
        }

        @Override
        public int getCount() {
            return fields.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the SoilField; code that needs the field
            // reads it from scr.getSoilFields(), as transitionPage does.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FieldItemHolder viewHolder;
            if (convertView == null) {
                // context must be an Activity here, since the inflater is taken from the cast
                // Activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);

                viewHolder = new FieldItemHolder();
                viewHolder.tvFieldName = (TextView) convertView.findViewById(R.id.item_field_name);
                viewHolder.tvFieldLocation = (TextView) convertView.findViewById(R.id.item_field_location);
                // Keeping the holder in the tag lets a recycled row skip the findViewById lookups
                // in the else branch.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FieldItemHolder) convertView.getTag();
            }

            SoilField field = fields.get(position);

            // A null entry leaves a recycled row showing whatever text it last held.
            if (field != null) {
                viewHolder.tvFieldName.setText(fields.get(position).getFieldName());
                viewHolder.tvFieldLocation.setText(fields.get(position).getFieldLocation());

            }

            return convertView;
        }


        class FieldItemHolder {
            TextView tvFieldName;
            TextView tvFieldLocation;
        }
    }


    /**
     * Adds one field: tries the server first, falls back to a local insert plus a queued sync,
     * then reloads the list on the main thread.
     */
    class NewSoilFieldTask extends AsyncTask<String, Void, Void> {

        ProgressDialog dialog;
        SoilFieldDataSource soilFieldDataSource;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(context, "", "Loading...");
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the dialog cancels the task, so AsyncTask calls onCancelled
                    // instead of onPostExecute and the reload is skipped, even if the insert
                    // already happened.
                    cancel(true);
                }
            });

            soilFieldDataSource = new SoilFieldDataSource(context);
        }

        @Override
        protected Void doInBackground(String... fieldData) {
            //insert new entry into db

            Log.w("vfm", "DATABASE MODIFICATION:  inserting new soilField");

            //Check network connection
            boolean saved = false;
            // saved turns true only when both the server call and the local insert finish, so any
            // failure before that falls through to the offline branch below.
            if (CheckConnection.isOnline(context)) {
                Log.d("vfm", "Network connection found; making call to database");

                //make request to server to insert item synchronously
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write2.php"));

                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("item", "soil_field"));
                    nameValuePairs.add(new BasicNameValuePair("user_id", "" + userId));
                    nameValuePairs.add(new BasicNameValuePair("field_name", "" + fieldData[0]));
                    nameValuePairs.add(new BasicNameValuePair("field_location", "" + fieldData[1]));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httpPost);
                    String responseStringUnedited = EntityUtils.toString(response.getEntity());

                    // Drops everything up to and including the first '}' before parsing; for a
                    // body like {x}[{"id":7}] the tokener sees [{"id":7}], and with no '}' indexOf
                    // gives -1, so the whole body is kept.
                    String responseString = responseStringUnedited.substring(responseStringUnedited.indexOf((int) '}') + 1);

                    JSONTokener tokener = new JSONTokener(responseString);
                    JSONArray jsonArray = (JSONArray) tokener.nextValue();
                    // The first element's "id" is the server-side id, stored locally as the
                    // field's foreign id.
                    int newForeignId = jsonArray.getJSONObject(0).getInt("id");

                    //add to sqlite
                    saveToSQLite(newForeignId, fieldData[0], fieldData[1]);
                    saved = true;

                } catch (IOException e) {
                    // On an IO or JSON failure the field is written locally and queued, as
                    // offline.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!saved) {
                Log.d("vfm", "No network connection found; starting DatabaseSyncService");

                //write into sqlite
                int newLocalId = saveToSQLite(0, fieldData[0], fieldData[1]);

                //start DatabaseSyncService with local ID
                Intent intent = new Intent(context, DatabaseSyncService.class);
                intent.putExtra("action", "write");
                intent.putExtra("item", "soil_field");
                intent.putExtra("local_id", newLocalId);
                // user_id is sent as a String extra while local_id is an int extra.
                intent.putExtra("user_id", "" + userId);
                intent.putExtra("field_name", "" + fieldData[0]);
                intent.putExtra("field_location", "" + fieldData[1]);
                context.startService(intent);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before the reload because PullSoilFieldsTask shows its own progress
            // dialog.
            dialog.dismiss();

            //refresh
            new PullSoilFieldsTask().execute();
        }

        /**
         * Opens and closes the data source around a single insert and returns the local row id
         * that createSoilField gives back.
         */
        private int saveToSQLite(int newForeignId, String fieldName, String fieldLocation) {
            //save field to database
            soilFieldDataSource.open();
            int newLocalId = soilFieldDataSource.createSoilField(newForeignId, userId, fieldName, fieldLocation);
            soilFieldDataSource.close();

            return newLocalId;
        }
    }

    /**
     * Loads the user's fields in the background and delivers them, filtered and wrapped in an
     * adapter, to the callback fragment.
     */
    private class PullSoilFieldsTask extends AsyncTask<Void, Void, ArrayList<SoilField>> {
        SoilFieldDataSource soilFieldDataSource;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressDialog.show(getContext(), "", "Loading...");
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling routes the task to onCancelled, which closes the data source
                    // opened in doInBackground.
                    cancel(true);
                }
            });

            soilFieldDataSource = new SoilFieldDataSource(getContext());
        }

        @Override
        protected ArrayList<SoilField> doInBackground(Void... params) {
            soilFieldDataSource.open();
            // The source stays open after this returns and is closed in onPostExecute or
            // onCancelled.
            return soilFieldDataSource.getAllSoilFields(userId);
        }

        @Override
        protected void onCancelled() {
            soilFieldDataSource.close();
        }

        @Override
        protected void onPostExecute(ArrayList<SoilField> result) {
            super.onPostExecute(result);

            soilFieldDataSource.close();

            // For results with foreign ids 4, 7 and 9 and deletedIds holding 7, the adapter and
            // scr both get only the fields with 4 and 9.
            List<SoilField> safeFields = new ArrayList<>();
            for (SoilField field : result) {
                if (!deletedIds.contains(field.getForeignId())) {
                    safeFields.add(field);
                }
            }

            FieldAdapter adapter = new FieldAdapter(getContext(), R.layout.item_fields_box, safeFields);

            SelectionCallbackResponse scr = new SelectionCallbackResponse();
            // Adapter and scr share the same filtered list, so a row position selects the matching
            // field in transitionPage.
            scr.putAdapter(adapter).putSoilFields(safeFields);
            ((LoadDataListener) getCallbackFragment()).onDoneLoading(scr);
            // The dialog is dismissed only after the callback fragment has received the data.
            dialog.dismiss();

            if (deletedIds.size() < 0) {
                deletedIds.clear();
            }
        }
    }
}
