/*
 * Base for a screen that shows one farm event inside a host fragment, in a display panel or an
 * edit panel, and that loads, creates, edits and deletes the event. The work runs in AsyncTasks:
 * the event is posted to the remote API over HTTP and written to local SQLite, and a
 * DatabaseSyncService intent is queued when there is no connection or a request throws. The views
 * are null until mapLayout runs, so it must come before setViewLogic, populateViews and the tasks.
 * Editing and deleting read selectedEvent, which only LoadEventTask fills. Subclasses supply the
 * layout, the type, the breadcrumb, their own request pairs and their own intent extras.
 */
package md.app.virtualfarmmanager.events;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.EventsMapActivity;
import md.app.virtualfarmmanager.HomeActivity;
import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.database_objects.Event;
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
import org.json.JSONTokener;

/**
 * Encapsulates layout-specific logic for an event fragment
 */
public abstract class EventFragmentView {

    /* ID of Event in database */
    protected int eventId;

    /**
     * Local id of the owning field. It is turned into the server's foreign id only for a new-event
     * request, and SQLite rows and sync intents receive it as is.
     */
    protected int fieldId;
    /**
     * The bundle's date, width, distance and notes feed only populateViews. Saves and syncs read
     * the edit widgets, and updateDisplayViews reads selectedEvent.
     */
    protected String date;
    protected int ftBehind;
    protected int impWidth;
    protected String notes;
    /**
     * While true, Save creates an event instead of editing one.
     */
    protected boolean isNew;

    /**
     * Sent as "type" in both request dictionaries and as "type_id" in sync intents. It is -1 when
     * the bundle lacks it.
     */
    protected int typeId;

    /**
     * Set only by obtainEvent. prepareEditView, updateDisplayViews, both dictionaries, the update
     * sync and the delete path all dereference it, so a load must have finished before any of them
     * runs.
     */
    protected Event selectedEvent;

    /**
     * Shared with saveEventToSQLite, which opens it without creating it. obtainNewEventId
     * therefore assigns it before that call.
     */
    EventDataSource eventDataSource;

    //views used in display mode
    protected LinearLayout linearDisplay;
    protected TextView tvImplementWidth;
    protected TextView tvFullDate;
    protected TextView tvFeetBehind;
    protected TextView tvExtraNotes;
    protected Button btnMapping;

    //views used exclusively in editing mode
    protected LinearLayout linearEdit;
    /**
     * Position plus one is treated as the month number 1 to 12, both when saving and when
     * restoring in prepareEditView.
     */
    protected Spinner spMonth;
    /**
     * Its adapter is swapped by the month listener. The server receives the selected item's text,
     * while SQLite and sync intents receive position plus one.
     */
    protected Spinner spDate;
    protected EditText etImplementWidth;
    protected EditText etFeetBehind;
    protected EditText etExtraNotes;
    protected Button btnSave;

    /**
     * All activity and fragment-manager access goes through this fragment, including calls made
     * from background threads.
     */
    protected Fragment hostFragment;

    /**
     * Starts in display mode and is flipped only by toggleEditing. It also picks the menu
     * resource.
     */
    protected boolean editingMode = false;

    /**
     * One shared progress dialog: popProgressDialog overwrites it and dismissDialog dismisses
     * whichever dialog was shown last.
     */
    protected ProgressDialog dialog;

    /**
     * Both are replaced on every server call. They are not reused between requests.
     */
    protected HttpClient httpClient;
    protected HttpPost httpPost;

    private static final int MENU_RES_ID = R.menu.menu_event;
    private static final int MENU_RES_ID_EDITING_MODE = R.menu.event_editing;

    public boolean isNew() { return isNew; }
    public abstract int getLayout();
    /**
     * Chosen from editingMode, so the result changes once toggleEditing has invalidated the
     * options menu.
     */
    public int getMenuLayout() {
        return editingMode ? MENU_RES_ID_EDITING_MODE : MENU_RES_ID;
    }
    public abstract int getEventType();
    public abstract String getBreadcrumb();

    /**
     * Stores only the host. Every view reference stays null until mapLayout runs.
     */
    public EventFragmentView(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    /**
     * Home pops the back stack, edit switches to the edit panel, and delete asks for confirmation
     * first. Any other item id is ignored.
     */
    public void handleMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hostFragment.getFragmentManager().popBackStack();
                break;
            case R.id.edit:
                // Fills the edit widgets from selectedEvent before the panel becomes visible, so
                // the user starts from the stored values. It needs a finished load.
                prepareEditView();
                toggleEditing();
                break;
            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(hostFragment.getActivity());
                // The dialog is not cancelable, so it closes only through Yes or No.
                builder.setMessage("Would you like to delete this event?" +
                        " This will delete all data associated with this event!")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The alert is handed to the task, which dismisses it after the
                                // deletion. The breadcrumb is popped at once without waiting for
                                // the task, and the host activity must be a HomeActivity or the
                                // cast throws.
                                new DeleteEventTask(dialog).execute();
                                ((HomeActivity)hostFragment.getActivity()).popBreadcrumbStack();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closes the dialog without deleting anything.
                                dialog.cancel();
                            }
                        });
                Dialog deleteDialog = builder.create();
                deleteDialog.show();
                break;
        }
    }

    /**
     * Unpacks SOME data from Bundle
     */
    public void unpackBundle(Bundle bundle) {
        // Missing keys leave sentinels: false for isNew, -1 for ids and numbers, and an empty
        // string for text. Nothing is validated here.
        isNew = bundle.getBoolean("isNew", false);
        fieldId = bundle.getInt("fieldId", -1);
        eventId = bundle.getInt("eventId", -1);
        typeId = bundle.getInt("typeId", -1);
        date = bundle.getString("date", "");
        impWidth = bundle.getInt("impWidth", -1);
        ftBehind = bundle.getInt("ftBehind", -1);
        notes = bundle.getString("notes", "");
    }

    /**
     * Subclasses with more views override this. It must run before setViewLogic and populateViews,
     * which dereference the mapped views.
     */
    public void mapLayout(View view) {
        mapLayoutDefaults(view);
    }

    /**
     * Maps (most) UI elements... any implementation of EventFragmentView with additional UI elements
     * should override this function as well.  mapLayoutDefaults maps only UI elements used by all
     * implementations of EventFragmentView.
     */
    public void mapLayoutDefaults(View view) {
        // findViewById returns null for an id that is absent from the inflated layout, so the
        // layout from getLayout must contain every one of these ids.
        linearDisplay = (LinearLayout) view.findViewById(R.id.event_display);
        tvFullDate = (TextView)view.findViewById(R.id.date);
        tvImplementWidth = (TextView)view.findViewById(R.id.implement_width);
        tvFeetBehind = (TextView)view.findViewById(R.id.feet_behind);
        tvExtraNotes = (TextView)view.findViewById(R.id.extra_notes);
        btnMapping = (Button) view.findViewById(R.id.mapping);

        linearEdit = (LinearLayout) view.findViewById(R.id.event_edit);
        spMonth = (Spinner) view.findViewById(R.id.sp_event_month);
        spDate = (Spinner) view.findViewById(R.id.sp_event_date);
        etImplementWidth = (EditText)view.findViewById(R.id.edit_implement_width);
        etFeetBehind = (EditText)view.findViewById(R.id.edit_feet_behind);
        etExtraNotes = (EditText) view.findViewById(R.id.edit_extra_notes);
        btnSave = (Button) view.findViewById(R.id.edit_save);
    }

    /**
     * Wires the map button, the save button and both spinners. The context given here is the one
     * that starts the map activity.
     */
    public void setViewLogic(final Context context) {
        btnMapping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map activity receives the local event id. Before a new event is saved, this
                // is the bundle value, or -1 if the bundle had none.
                Intent intent = new Intent(context, EventsMapActivity.class);
                intent.putExtra("eventId", eventId);
                context.startActivity(intent);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses create or edit from isNew at the moment of the click.
                if(isNew) {
                    new NewEventTask().execute();
                    // The flag is cleared as soon as the create task is started, not when it
                    // finishes, so the next Save takes the edit path.
                    isNew = false;
                } else {
                    new EditEventTask().execute();
                }
            }
        });

        // Until a month is chosen, the day spinner uses the dates31 list. The month listener
        // replaces this adapter on each selection.
        ArrayAdapter<CharSequence> dateAdapter = ArrayAdapter.createFromResource(
                hostFragment.getActivity(), R.array.dates31, android.R.layout.simple_spinner_item);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDate.setAdapter(dateAdapter);

        final ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(
                hostFragment.getActivity(), R.array.months, android.R.layout.simple_spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonth.setAdapter(monthAdapter);

        spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<CharSequence> dateAdapter;
                // number of selectable days depends on the chosen month
                switch(position+1) {
                    case 2:
                        dateAdapter = ArrayAdapter.createFromResource(
                                hostFragment.getActivity(), R.array.dates28, android.R.layout.simple_spinner_item);
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        dateAdapter = ArrayAdapter.createFromResource(
                                hostFragment.getActivity(), R.array.dates30, android.R.layout.simple_spinner_item);
                        break;
                    default:
                        dateAdapter = ArrayAdapter.createFromResource(
                                hostFragment.getActivity(), R.array.dates31, android.R.layout.simple_spinner_item);
                        break;
                }
                dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // setAdapter resets the day to the first, so the day chosen before is read first
                // and re-applied where the new list allows it.
                int day = spDate.getSelectedItemPosition();
                spDate.setAdapter(dateAdapter);
                // Clamps to the new list. If the 31st was chosen (position 30) and the new list
                // has n entries, the selection becomes min(30, n - 1), which is the last day
                // offered.
                spDate.setSelection(Math.min(day, dateAdapter.getCount() - 1));
                dateAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A new event opens straight in the edit panel, because there is nothing stored to display
        // yet.
        if(isNew) { //TODO:  verify if needed
            toggleEditing();
        }
    }

    /**
     * The ints are concatenated into strings because TextView.setText(int) would treat them as
     * resource ids. Missing bundle values show as -1.
     */
    public void populateViews() {
        tvFullDate.setText(date);
        tvImplementWidth.setText("" + impWidth);
        tvFeetBehind.setText("" + ftBehind);
        tvExtraNotes.setText(notes);
    }

    /**
     * When user is in editing mode, linearEdit (the LinearLayout that contains all views used in
     * editing mode) is displayed and linearDisplay (the LinearLayout that contains views used in
     * display mode) is hidden.  Call this function when toggling between modes (from display mode
     * to editing mode or vice-versa).
     */
    protected void toggleEditing() {
        // The two panels are kept complementary: exactly one of them is visible after each call.
        editingMode = !editingMode;
        if(editingMode) {
            linearDisplay.setVisibility(View.GONE);
            linearEdit.setVisibility(View.VISIBLE);
        } else {
            linearEdit.setVisibility(View.GONE);
            linearDisplay.setVisibility(View.VISIBLE);
        }
        updateMenu();
    }

    /**
     * When user enters/exits editing mode, menu buttons change.  Call this function to refresh menu
     * buttons.
     */
    private void updateMenu() {
        // Asks the activity to rebuild its options menu, so that getMenuLayout is read again with
        // the new mode.
        hostFragment.getActivity().invalidateOptionsMenu();
    }

    /**
     * Load event data asynchronously
     */
    protected void downloadEvent() {
        // The result arrives in selectedEvent and the display views on the UI thread. Until then,
        // selectedEvent may still be null.
        new LoadEventTask().execute();
    }

    /**
     * Generate loading dialog, which will be visible to user until datasets are retrieved in
     * background
     */
    protected void popProgressDialog(final AsyncTask task) {
        // The dialog is cancelable. Back cancels the task with interruption, and AsyncTask then
        // skips onPostExecute, so the views are not updated for that run.
        dialog = ProgressDialog.show(hostFragment.getActivity(), "", "Loading...");
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

    /**
     * Dismisses only the dialog currently held in the shared field.
     */
    protected void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Load event from SQLite DB in background
     */
    protected void obtainEvent(){
        // A local variable that shadows the field, so the shared data source stays untouched. This
        // runs on the background thread of LoadEventTask.
        EventDataSource eventDataSource = new EventDataSource(hostFragment.getActivity());
        eventDataSource.open();
        // Looks the event up by its local id, eventId.
        selectedEvent = eventDataSource.getEvent(eventId);
        eventDataSource.close();
    }

    /**
     * Helper method; write event to server (if Internet connection is available) or SQLite DB
     */
    protected int obtainNewEventId() {
        // When online, the event is posted first and the SQLite row is created with the returned
        // foreign id. When offline, the row gets 0 and a write intent is queued. For example, a
        // server reply with id 57 creates a row holding 57 and queues nothing, while a request
        // that throws yields 0, creates the row and queues a write carrying the new local id.
        // Either way the local id is returned.
        int newEventLocalId;
        int newEventForeignId;

        // Assigned here because saveEventToSQLite opens this field without creating it.
        eventDataSource = new EventDataSource(hostFragment.getActivity());
        /*************************************************************
         * BEGIN DATABASE MODIFICATION
         *************************************************************/
        Log.w("vfm", "DATABASE MODIFICATION:  write new event");
        if(CheckConnection.isOnline(hostFragment.getActivity())) {
            Log.d("vfm", "Network connection found; making call to database");

            //write data to server
            newEventForeignId = saveNewEventToServer();
            //write data to SQLite as well
            newEventLocalId = saveEventToSQLite(newEventForeignId);
            // The server gave no id: the write is queued, as offline.
            if (newEventForeignId == 0) {
                startEventBGSync(newEventLocalId, new Intent(hostFragment.getActivity(), DatabaseSyncService.class));
            }
        } else {
            Log.d("vfm", "No network connection found; starting DatabaseSyncService");

            newEventLocalId = saveEventToSQLite(0);

            Intent intent = new Intent(hostFragment.getActivity(), DatabaseSyncService.class);
            startEventBGSync(newEventLocalId, intent);
        }
        /*************************************************************
         * END DATABASE MODIFICATION
         *************************************************************/
        return newEventLocalId;
    }

    /**
     * Helper method; write event to server (if Internet connection is available) or SQLite DB
     */
    protected void saveChanges() {
        // The local row is updated in both branches. When online, saveEditedEventToServer queues
        // the update by itself if its request throws.
        Log.w("vfm", "DATABASE MODIFICATION:  update event");
        if(CheckConnection.isOnline(hostFragment.getActivity())) {
            Log.d("vfm", "Network connection found; making call to database");

            //write data to server
            saveEditedEventToServer();
            //write data to SQLite as well
            updateEventInSQLite();
        } else {
            Log.d("vfm", "No network connection found; starting DatabaseSyncService");

            Intent intent = new Intent(hostFragment.getActivity(), DatabaseSyncService.class);
            startEventUpdateBGSync(intent);
            updateEventInSQLite();
        }
    }

    /**
     * Helper method; writes event directly to server.
     *
     * @return event id of newly created event
     */
    protected int saveNewEventToServer() {
        // Posts the form and returns the server's new event id, or 0 when anything fails.
        httpClient = new DefaultHttpClient();
        httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write2.php"));
        int newEventForeignId = 0;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            populateNewEventDictionary(nameValuePairs);

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            String entityString = EntityUtils.toString(response.getEntity());

            // Everything up to and including the first '}' is dropped, and the rest is parsed as a
            // JSON array whose first object holds event_id. For example, a body of
            // {"ok":1}[{"event_id":12}] gives 12. If there is no '}', indexOf returns -1 and the
            // whole body is parsed. A non-array value fails the cast.
            newEventForeignId = ((JSONArray) (new JSONTokener(
                            entityString.substring(entityString.indexOf('}') + 1)
                    )).nextValue())
                    .getJSONObject(0)
                    .getInt("event_id");
        } catch (Exception e) {
            // Network errors, parse errors and cast errors all end here and leave the id at 0,
            // which the caller treats as a queued write.
            e.printStackTrace();
        }
        return newEventForeignId;
    }

    /**
     * Only an exception counts as failure here: the reply's content is not checked.
     */
    private void saveEditedEventToServer() {
        httpClient = new DefaultHttpClient();
        httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Update.php"));
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            populateEditEventDictionary(nameValuePairs);

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // The reply is read to its end, so that the client can send the varieties next.
            httpClient.execute(httpPost).getEntity().consumeContent();
        } catch (Exception e) {
            e.printStackTrace();
            // The server was not updated: the update is queued, as offline.
            startEventUpdateBGSync(new Intent(hostFragment.getActivity(), DatabaseSyncService.class));
        }
    }

    /**
     * Adds data to dictionary nameValuePairs to be sent to server, constructing a new entry in the
     * database.  Should be overridden in order to maintain expected dictionary structure.
     */
    protected List<NameValuePair> populateNewEventDictionary(List<NameValuePair> nameValuePairs) {
        // Subclass pairs are added first, then the common ones. The field id is translated to its
        // foreign id through FieldDataSource, and the month is sent as position plus one, while
        // the day is sent as the spinner item's text.
        nameValuePairs = populateEventSpecificDictionary(nameValuePairs);

        nameValuePairs.add(new BasicNameValuePair("item", "event"));
        nameValuePairs.add(new BasicNameValuePair("type", "" + typeId));
        FieldDataSource fieldDataSource = new FieldDataSource(hostFragment.getActivity());
        fieldDataSource.open();
        nameValuePairs.add(new BasicNameValuePair("field_id", ""+fieldDataSource.getForeignId(fieldId)));
        fieldDataSource.close();
        nameValuePairs.add(new BasicNameValuePair("imp_width", etImplementWidth.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("feet_behind", etFeetBehind.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("notes", etExtraNotes.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("day", spDate.getSelectedItem().toString()));
        nameValuePairs.add(new BasicNameValuePair("month", ""+(spMonth.getSelectedItemPosition()+1)));
        return nameValuePairs;
    }

    /**
     * Adds data to dictionary nameValuePairs with label/value pairs SPECIFIC TO THIS TYPE OF EVENT.
     */
    protected abstract List<NameValuePair> populateEventSpecificDictionary(List<NameValuePair> nameValuePairs);

    /**
     * Adds data to dictionary nameValuePairs to be sent to server, updating existing entry in the
     * database.  Should be overriden in order to maintain expected dictionary structure.
     */
    protected List<NameValuePair> populateEditEventDictionary(List<NameValuePair> nameValuePairs) {
        // Unlike the new-event dictionary, this one has no "item" pair. The event is addressed by
        // its foreign id, so selectedEvent must be loaded.
        nameValuePairs = populateEventSpecificDictionary(nameValuePairs);

        nameValuePairs.add(new BasicNameValuePair("type", "" + typeId));
        nameValuePairs.add(new BasicNameValuePair("event_id", selectedEvent.getForeignId().toString()));
        nameValuePairs.add(new BasicNameValuePair("imp_width", etImplementWidth.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("feet_behind", etFeetBehind.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("notes", etExtraNotes.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("day", spDate.getSelectedItem().toString()));
        nameValuePairs.add(new BasicNameValuePair("month", ""+(spMonth.getSelectedItemPosition()+1)));
        return nameValuePairs;
    }

    /**
     * Update intents address the event by its local id and carry the raw edit text. The day is
     * sent as position plus one, not as the item text sent to the server.
     */
    protected void startEventUpdateBGSync(Intent intent) {
        intent = packEventSpecificIntent(intent);

        intent.putExtra("action", "update");
        intent.putExtra("item", "event");
        intent.putExtra("type_id", typeId);
        intent.putExtra("local_id", selectedEvent.getLocalId());
        intent.putExtra("field_id", fieldId);
        intent.putExtra("imp_width", etImplementWidth.getText().toString());
        intent.putExtra("feet_behind", etFeetBehind.getText().toString());
        intent.putExtra("notes", etExtraNotes.getText().toString());
        intent.putExtra("day", spDate.getSelectedItemPosition()+1);
        intent.putExtra("month", spMonth.getSelectedItemPosition()+1);

        hostFragment.getActivity().startService(intent);
    }

    /**
     * Creates its own data source. Prefixing "0" lets empty text parse: "" becomes "0" and gives
     * 0, and "12" becomes "012" and gives 12. Text with a sign or a decimal point still makes
     * parseInt throw.
     */
    protected void updateEventInSQLite() {
        eventDataSource = new EventDataSource(hostFragment.getActivity());
        eventDataSource.open();

        eventDataSource.updateTillEvent(
                selectedEvent.getLocalId(),
                selectedEvent.getForeignId(),
                Integer.parseInt("0"+etImplementWidth.getText().toString()),
                Integer.parseInt("0"+etFeetBehind.getText().toString()),
                etExtraNotes.getText().toString(),
                spDate.getSelectedItemPosition()+1,
                spMonth.getSelectedItemPosition()+1);
        eventDataSource.close();
    }

    /**
     * Helper method; writes event information to SQLite database
     */
    protected int saveEventToSQLite(int newEventForeignId) {
        int newEventLocalId;

        eventDataSource.open();
        newEventLocalId = (int)eventDataSource.createTillEvent(
                newEventForeignId,
                fieldId,
                Integer.parseInt("0"+etImplementWidth.getText().toString()),
                Integer.parseInt("0"+etFeetBehind.getText().toString()),
                etExtraNotes.getText().toString(),
                spDate.getSelectedItemPosition()+1,
                spMonth.getSelectedItemPosition()+1);
        eventDataSource.close();

        return newEventLocalId;
    }

    /**
     * The subclass extras are packed first, so the common keys written after them overwrite any
     * extra with the same name.
     */
    protected void startEventBGSync(int newLocalId, Intent intent) {
        intent = packEventSpecificIntent(intent);
        intent.putExtra("action", "write");
        intent.putExtra("item", "event");
        intent.putExtra("local_id", newLocalId);
        intent.putExtra("type_id", typeId);
        intent.putExtra("field_id", fieldId);
        intent.putExtra("imp_width", etImplementWidth.getText().toString());
        intent.putExtra("feet_behind", etFeetBehind.getText().toString());
        intent.putExtra("notes", etExtraNotes.getText().toString());
        intent.putExtra("day", spDate.getSelectedItemPosition()+1);
        intent.putExtra("month", spMonth.getSelectedItemPosition()+1);

        hostFragment.getActivity().startService(intent);
    }

    protected abstract Intent packEventSpecificIntent(Intent intent);

    /**
     * The stored values are 1-based and the spinner positions are 0-based. For example, March 15
     * selects positions 2 and 14.
     */
    protected void prepareEditView() {
        spMonth.setSelection(selectedEvent.getMonth() - 1);
        spDate.setSelection(selectedEvent.getDay() - 1);
        etImplementWidth.setText("" + selectedEvent.getImplementWidth());
        etFeetBehind.setText("" + selectedEvent.getFtBehind());
        etExtraNotes.setText(selectedEvent.getNotes());
    }

    /**
     * Builds the date text from the stored month and day. For example, month 4 and day 9 give
     * "April 9". A month outside 1 to 12 leaves monthString null, which concatenates as "null".
     */
    protected void updateDisplayViews() {
        String monthString = null;
        int temp = selectedEvent.getMonth();
        switch(temp) {
            case 1:
                monthString = "January";
                break;
            case 2:
                monthString = "February";
                break;
            case 3:
                monthString = "March";
                break;
            case 4:
                monthString = "April";
                break;
            case 5:
                monthString = "May";
                break;
            case 6:
                monthString = "June";
                break;
            case 7:
                monthString = "July";
                break;
            case 8:
                monthString = "August";
                break;
            case 9:
                monthString = "September";
                break;
            case 10:
                monthString = "October";
                break;
            case 11:
                monthString = "November";
                break;
            case 12:
                monthString = "December";
                break;
        }

        tvFullDate.setText(monthString + " " + selectedEvent.getDay().toString());
        tvImplementWidth.setText(selectedEvent.getImplementWidth().toString());
        tvFeetBehind.setText(selectedEvent.getFtBehind().toString());
        tvExtraNotes.setText(selectedEvent.getNotes());
    }

    /**
     * Shows the shared dialog, reads the row in the background, then fills the display views and
     * closes the dialog on the UI thread.
     */
    private class LoadEventTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            popProgressDialog(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            obtainEvent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            updateDisplayViews();
            dismissDialog();
        }
    }

    /**
     * The background step returns the new local id. onPostExecute stores it in eventId and
     * reloads, so selectedEvent exists for later edits and deletes.
     */
    private class NewEventTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            popProgressDialog(this);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return obtainNewEventId();
        }

        @Override
        protected void onPostExecute(Integer newEventLocalId) {
            super.onPostExecute(newEventLocalId);
            eventId = newEventLocalId;
            toggleEditing();
            // The dialog must be dismissed before the load starts, because the load's onPreExecute
            // replaces the shared dialog reference and the first dialog could no longer be
            // reached.
            dismissDialog();
            new LoadEventTask().execute();
        }

        @Override
        protected void onCancelled(Integer newEventLocalId) {
            super.onCancelled(newEventLocalId);
            // The event may be saved all the same; it is loaded so that a second Save edits it.
            if (newEventLocalId != null) {
                eventId = newEventLocalId;
                new LoadEventTask().execute();
            }
        }
    }

    /**
     * Keeps its own progress dialog and data source, both created on the UI thread, instead of
     * using the shared dialog field.
     */
    private class DeleteEventTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progDialog;
        DialogInterface dialog;
        EventDataSource eventDataSource;

        public DeleteEventTask(DialogInterface dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = ProgressDialog.show(hostFragment.getActivity(), null, "Please wait...");
            eventDataSource = new EventDataSource(hostFragment.getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            /*************************************************************
             * BEGIN DATABASE MODIFICATION
             *************************************************************/
            Log.w("vfm", "DATABASE MODIFICATION:  delete Event");
            boolean deleted = false;
            if(CheckConnection.isOnline(hostFragment.getActivity())) {
                Log.d("vfm", "Network connection found; making call to database");

                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Delete.php"));

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("type", "event"));
                    // The server deletes by foreign id, and the local row is removed only after
                    // the request returns without throwing. If the request throws, the deletion
                    // is queued as offline.
                    nameValuePairs.add(new BasicNameValuePair("event_id", ""+selectedEvent.getForeignId()));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpClient.execute(httpPost);

                    eventDataSource.open();
                    eventDataSource.deleteItem(selectedEvent.getLocalId());
                    eventDataSource.close();
                    deleted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Covers both the offline case and a request that threw. The intent carries only the
            // local id, and the row is marked rather than removed.
            if (!deleted) {
                Log.d("vfm", "No network connection found; starting DatabaseSyncService");

                Intent intent = new Intent(hostFragment.getActivity(), DatabaseSyncService.class);
                intent.putExtra("action", "delete");
                intent.putExtra("item", "event");
                intent.putExtra("local_id", selectedEvent.getLocalId());

                hostFragment.getActivity().startService(intent);

                eventDataSource.open();
                eventDataSource.markForDeletion(selectedEvent.getLocalId());
                eventDataSource.close();
            }
            /*************************************************************
             * END DATABASE MODIFICATION
             *************************************************************/

            return null;
        }

        /**
         * Closes both the progress dialog and the confirmation dialog, then leaves the screen.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progDialog.dismiss();
            dialog.dismiss();
            hostFragment.getFragmentManager().popBackStack();
        }
    }

    /**
     * Saves in the background, returns to display mode, and reloads the row from SQLite, so the
     * display shows what was stored.
     */
    private class EditEventTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            popProgressDialog(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            saveChanges();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Expects to run in edit mode, so the flip returns the screen to display mode.
            toggleEditing();
            dismissDialog();
            new LoadEventTask().execute();
        }
    }
}
