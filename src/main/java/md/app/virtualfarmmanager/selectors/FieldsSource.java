package md.app.virtualfarmmanager.selectors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.HomeActivity;
import md.app.virtualfarmmanager.NewFieldDialogFragment;
import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.database_objects.Field;
import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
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
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The purpose of this class is to define how to pull info
 * for fields from the database and generate a new field.
 *
 */
public class FieldsSource extends Source {

    /**
     * userId and year are read from the arguments in unpackBundle and default to -1 if missing;
     * every query, post and sync intent below uses them.
     */
    private FieldAdapter adapter;
    private int userId, year;

    public FieldsSource(Context context) {
        super(context);
    }

    @Override
    public String getActionBarTitle() {
        return "Field";
    }

    @Override
    public String getBreadcrumb() {
        return "  >  Field";
    }

    @Override
    public boolean isEmpty() {
        // FieldDataSource used for database queries
        FieldDataSource fieldDataSource =
                new FieldDataSource(getContext());
        // open datasource for database queries
        fieldDataSource.open();
        //obtain ArrayList of Fields for the selected user and year
        ArrayList<Field> fields = fieldDataSource.getAllFields(userId, year);
        // Opens and closes its own data source and runs on the calling thread, so the check is
        // synchronous.
        fieldDataSource.close();
        return fields.isEmpty();
    }

    @Override
    public void unpackBundle(Bundle passedBundle, Fragment attachedFragment) {
        super.unpackBundle(passedBundle, attachedFragment);

        // Store variables to be used in database queries
        userId = passedBundle.getInt("userId", -1);
        year = passedBundle.getInt("year", -1);

        // A new year lands here with isNew set. Passing null picks the branch that insists on
        // creating a field before the page can be used.
        if (passedBundle.getBoolean("isNew", false))
            requestNewItem(null);
    }

    @Override
    public void obtainValues() {
        // Loads asynchronously; the result reaches the host fragment through onDoneLoading.
        new PullFieldsTask().execute();
    }

    @Override
    public void transitionPage(int position, FragmentManager fragMan, SelectionCallbackResponse scr) {

        // acquire field objects from SelectionCallbackResponse
        Field[] fields = scr.getFields();

        // add fieldId to bundle for next fragment use
        Bundle bundle = new Bundle();
        // The events page is keyed by the field's local id, which exists even when the field was
        // created offline and has no server id yet.
        bundle.putSerializable("SourceType", Source.SourceType.EVENTS);
        // position indexes the same Field[] that was handed to the adapter, so the grid order and
        // the array order match.
        bundle.putInt("fieldId", fields[position].getLocalId());
        bundle.putBoolean("isNew", false);

        // Go to Events page
        SelectionFragment selectionFragment = new SelectionFragment();
        selectionFragment.setArguments(bundle);
        // Added to the back stack so Back returns here, and this page's onResume runs again and
        // reloads the list.
        fragMan.beginTransaction().replace(R.id.busy_fragment_container, selectionFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("fields")
                .commit();
    }

    /**
     * Called when a new field is added from NewFieldDialogFragment.
     * Passes the field name and location along to NewFieldTask, which creates the field
     * and refreshes the local list of fields.
     *
     * @param fieldName name of field name supplied by NewFieldDialogFragment
     * @param location field location supplied by NewFieldDialogFragment
     */
    public void addField(String fieldName, String location) {
        // NewFieldTask reads the name at index 0 and the location at index 1, so the argument
        // order matters.
        new NewFieldTask().execute(fieldName, location);
    }

    /**
     * User's request for new field confirmed; prompt them with field specifics.
     * @param fragmentManager the FragmentManager associated with the host Fragment
     */
    @Override
    public void requestNewItem(FragmentManager fragmentManager) {
        // Null means the prompt comes from unpackBundle for a new year. The alert cannot be
        // dismissed by tapping outside, so the user must either create a field or leave the page.
        if (fragmentManager == null) {
            // the dialog fragment adds a field to the selected year
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("A year must contain one field.")
                    .setCancelable(false)
                    .setPositiveButton("Create field", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NewFieldDialogFragment newFieldDialogFragment = new NewFieldDialogFragment();
                            // Uses the host's child fragment manager, the same one the add menu
                            // item passes into the else branch.
                            newFieldDialogFragment.show(((SelectionListener) getCallbackFragment())
                                    .onRequestChildFragmentManager(), "");
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves the page, since a year is expected to hold at least
                            // one field.
                            dialog.dismiss();
                            ((SelectionListener) getCallbackFragment())
                                            .onRequestFragmentManager().popBackStack();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            NewFieldDialogFragment newFieldDialogFragment = new NewFieldDialogFragment();
            newFieldDialogFragment.show(fragmentManager, "");
        }
    }

    @Override
    public void deleteItem() {
        //Confirm deletion dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This page lists the fields of one year, so delete removes the whole year, not a single
        // field.
        builder.setTitle("Delete Year")
                .setMessage("Would you like to delete this year?  This will also delete ALL fields in " + year + "!")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // The breadcrumb is popped at once. The fragment itself is popped only
                        // when the task finishes, through onDeleteSelection.
                        new DeleteYearTask(dialog).execute();
                        ((HomeActivity) getCallbackFragment().getActivity()).popBreadcrumbStack();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }


    /**
     * This inner class is responsible for deleting the selected year, on the server
     * and in the local sqlite database.
     */
    class DeleteYearTask extends AsyncTask<Void, Void, Void> {

        private FieldDataSource fieldDataSource;
        private ProgressDialog progDialog;
        private DialogInterface dialog;

        public DeleteYearTask(DialogInterface dialog) {
            this.dialog = dialog;
            fieldDataSource = new FieldDataSource(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = ProgressDialog.show(context, null, "Please wait...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Check to see if server is reachable.
            // If it is not reachable, then queue the deletion to be sent
            // to the server later and mark the year locally.
            Log.w("vfm","DATABASE MODIFICATION:  delete Year");
            // Online, the server is asked first and the local rows are deleted afterwards.
            // Offline, or when the server could not be asked, the deletion is queued with the
            // sync service and the year is only marked locally.
            boolean deleted = false;
            if (CheckConnection.isOnline(context)) {
                Log.d("vfm", "Network connection found; making call to database");
                try {
                    // DefaultHttpClient handles all the messiness of making a connection
                    HttpClient httpClient = new DefaultHttpClient();
                    // Send the deletion request using the Apache post
                    HttpPost httpPost = new HttpPost(VfmApplication.
                            getApiEndpoint("vfm_Delete.php"));
                    // Package the parameters to be posted
                    List<NameValuePair> nameValuePairs = new ArrayList<>();

                    nameValuePairs.add(new BasicNameValuePair("type", "year"));
                    nameValuePairs.add(new BasicNameValuePair("user_id", "" + userId));
                    nameValuePairs.add(new BasicNameValuePair("year", "" + year));

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // The response body is not read. The local delete runs only if the post did
                    // not throw; an exception queues the deletion as offline.
                    httpClient.execute(httpPost);

                    fieldDataSource.open();
                    fieldDataSource.deleteYear(year);
                    fieldDataSource.close();
                    deleted = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!deleted) {
                Log.d("vfm", "No network connection found; starting DatabaseSyncService");

                //Fire intent to sync the year deletion with server when connection restored
                Intent intent = new Intent(context,
                        DatabaseSyncService.class);
                intent.putExtra("action", "delete");
                intent.putExtra("item", "year");
                intent.putExtra("user_id", userId);
                intent.putExtra("year", year);
                context.startService(intent);

                fieldDataSource.open();
                // The year is marked rather than removed, so the local rows remain until the
                // queued deletion is handled.
                fieldDataSource.markYearForDeletion(year);
                fieldDataSource.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progDialog.dismiss();
            // The confirmation dialog stays open behind the progress dialog until the work is
            // done.
            dialog.dismiss();
            ((SelectionListener) getCallbackFragment()).onDeleteSelection();
        }
    }

    /**
     * This inner class is responsible for creating a new field on the server
     * and in the local SQlite database, then refreshing the list of fields
     * shown by the field box adapter
     */
    private class NewFieldTask extends AsyncTask<String, Void, Void> {

        ProgressDialog dialog;
        FieldDataSource fieldDataSource;

        // Start progress wheel
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling the progress dialog cancels the task, so onPostExecute and the list
            // refresh do not run, and the page is left instead.
            dialog = ProgressDialog.show(getContext(), "", "Loading New Field...");
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Stop new field task if user cancels out of progress wheel
                    NewFieldTask.this.cancel(true);
                    // Also leave the current page through the SelectionFragment interface
                    ((SelectionListener) getCallbackFragment())
                            .onRequestFragmentManager().popBackStack();
                }
            });

            // Created on the UI thread and then used from doInBackground.
            fieldDataSource = new FieldDataSource(getContext());
        }

        // Insert new field into native database
        @Override
        protected Void doInBackground(String... fieldData) {
            Log.w("vfm","DATABASE MODIFICATION:  inserting new field");
            // Check to see if server is reachable.
            // If it is not reachable, then add this field to a queue to be sent
            // to the server later.  Add field locally.
            boolean saved = false;
            if (CheckConnection.isOnline(getContext())) {
                Log.d("vfm", "Network connection found; making call to database");

                // DefaultHttpClient handles all the messiness of making a connection
                HttpClient httpClient = new DefaultHttpClient();
                // Upload the field settings using the Apache post
                HttpPost httpPost = new HttpPost(VfmApplication.
                        getApiEndpoint("vfm_Write2.php"));

                try {
                    // Package the parameters to be posted
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("item", "field"));
                    nameValuePairs.add(new BasicNameValuePair("user_id", "" + userId));
                    nameValuePairs.add(new BasicNameValuePair("field_name", fieldData[0]));
                    nameValuePairs.add(new BasicNameValuePair("field_year", "" + year));
                    nameValuePairs.add(new BasicNameValuePair("field_location", fieldData[1]));

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // The response object contains the response from the webserver
                    HttpResponse response = httpClient.execute(httpPost);
                    //Get response from server
                    String entityString = EntityUtils.toString(response.getEntity());
                    Log.i("vfm", "- entityString = " + entityString);

                    //Get field object from server's response to extract new field id
                    JSONTokener tokener = new JSONTokener(
                            entityString.substring(entityString.indexOf('}') + 1));
                    JSONArray finalResult = (JSONArray) tokener.nextValue();
                    JSONObject jsonEvents = finalResult.getJSONObject(0);

                    //Add new field to native database
                    saveToSQLite(jsonEvents.getInt("id"), fieldData[0], fieldData[1]);
                    saved = true;

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!saved) {
                //Add new field to native database
                int newLocalId;
                // Foreign id 0 marks a field with no server id yet. The returned local id travels
                // with the queued write.
                newLocalId = saveToSQLite(0, fieldData[0], fieldData[1]);

                Log.d("vfm", "No network connection found; starting DatabaseSyncService");

                //Fire intent to send the new field to the server when connection restored
                Intent intent = new Intent(getContext(), DatabaseSyncService.class);
                intent.putExtra("action", "write");
                intent.putExtra("item", "field");
                intent.putExtra("local_id", newLocalId);
                intent.putExtra("user_id", userId);
                intent.putExtra("field_name", fieldData[0]);
                intent.putExtra("field_year", year);
                intent.putExtra("field_location", fieldData[1]);
                getContext().startService(intent);
            }
            return null;
        }

        // Update field adapter and dismiss progress wheel
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // The list is always reloaded from the local database, whether or not the server call
            // succeeded.
            new PullFieldsTask().execute();
        }

        /**
         * Used to add new fields to the local SQLite database
         * @param newForeignId server id of the new field, or 0 if not yet known
         * @param fieldName name of new field to be added in database
         * @param fieldLocation location of field to be added in database
         * @return local id of the new field
         */
        private int saveToSQLite(int newForeignId, String fieldName, String fieldLocation) {
            fieldDataSource.open();
            int newLocalId;
            // Opens and closes the data source around each insert.
            newLocalId = fieldDataSource.createField(newForeignId, userId, fieldName, year, fieldLocation);
            fieldDataSource.close();
            return newLocalId;
        }
    }

    /**
     * Grid adapter over a fixed Field[]. getItem returns the position rather than the Field, so
     * callers index the array themselves, as transitionPage does.
     */
    private class FieldAdapter extends BaseAdapter {

        Context context;
        int layoutResId;
        Field[] fields;

        public FieldAdapter(Context context, int layoutResId, Field[] field) {
            this.context = context;
            this.layoutResId = layoutResId;
            this.fields = field;
        }

        @Override
        public int getCount() {
            return fields.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FieldItemHolder viewHolder;

            // Rows are recycled; the holder saves repeated findViewById calls on reused views.
            if (convertView == null) {
                // Inflate a new view
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);

                // Set up the view holder pattern
                viewHolder = new FieldItemHolder();
                viewHolder.tvFieldName = (TextView) convertView.findViewById(R.id.item_field_name);
                viewHolder.tvFieldLocation = (TextView) convertView.findViewById(R.id.item_field_location);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (FieldItemHolder) convertView.getTag();

            Field field = fields[position];
            // A null entry leaves whatever text the recycled view already showed.
            if (field != null) {
                viewHolder.tvFieldName.setText(fields[position].getName());
                viewHolder.tvFieldLocation.setText(fields[position].getLocation());
            }

            return convertView;
        }

        class FieldItemHolder {
            TextView tvFieldName;
            TextView tvFieldLocation;
        }
    }

    /**
     * This inner class is responsible for retrieving field object's info (location and name)
     * from the database and using said info to update the local list of field objects
     * used by the field adapter
     */
    private class PullFieldsTask extends AsyncTask<Void, Void, ArrayList<Field>> {

        private ProgressDialog dialog;
        private FieldDataSource fieldDataSource;
        Field[] field;

        // Start loading message
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(FieldsSource.this.getContext(), "", "Loading...");

            // Makes it so users can cancel out of loading message
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Stop loading fields task if user cancels out of progress wheel
                    PullFieldsTask.this.cancel(true);
                }
            });

            fieldDataSource = new FieldDataSource(
                    FieldsSource.this.getContext());
        }

        // Acquire fields from native database, using user chosen user and year
        @Override
        protected ArrayList<Field> doInBackground(Void... params) {
            // Opened here on the background thread and closed in onPostExecute on the UI thread.
            fieldDataSource.open();
            return fieldDataSource.getAllFields(userId, year);
        }

        @Override
        protected void onCancelled() {
            fieldDataSource.close();
        }

        // Build the field adapter with the given fields and display it in the fragment
        @Override
        protected void onPostExecute(ArrayList<Field> result) {
            super.onPostExecute(result);
            fieldDataSource.close();

            // size field adapter with given field objects
            field = new Field[result.size()];
            String[] fieldName = new String[result.size()];
            for (int i = 0; i < result.size(); i++) {
                field[i] = result.get(i);
                fieldName[i]=result.get(i).toString();
            }

            FieldAdapter adapter = new FieldAdapter(FieldsSource.this.getContext(),
                    R.layout.item_fields_box, field);
            SelectionCallbackResponse scr = new SelectionCallbackResponse();
            // The same array goes to the adapter and the response, so click positions line up with
            // the fields.
            scr.putAdapter(adapter).putFields(field);
            ((LoadDataListener) getCallbackFragment()).onDoneLoading(scr);

            // Dismissed only after the host has received the adapter.
            dialog.dismiss();
        }
    }
}
