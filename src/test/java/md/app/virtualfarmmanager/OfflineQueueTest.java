/*
 * Checks that writes made with no network, or while the API does not answer, reach the API later.
 * While offline, fields, events, plant varieties, soil tests and their deletes are captured as
 * intents for DatabaseSyncService. The tests take those intents, replay them once the network is
 * back, and then check the API tables. They check that each child row carries the server id its
 * parent was given. Several tests then wipe the local database and reload everything from the API
 * to prove the data round-trips. Field deletes, year deletes, event and note edits, and an empty
 * restart of the service are covered as well.
 */
package md.app.virtualfarmmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.FieldDataSource;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class OfflineQueueTest extends AppTest {

    /**
     * Asserts exactly one row and returns it.
     */
    private static Map<String, String> only(List<Map<String, String>> rows) {
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** From the years page: year 2025 with its field Creek East, and a new event's form there. */
    private static View newEventInANewYearsField(HomeActivity home, int typeButton) {
        addYear(home, "2025");
        // A new year prompts for its first field, which must be answered before the field can be
        // added.
        answer("A year must contain one field.", DialogInterface.BUTTON_POSITIVE);
        addField("Creek", "East");
        Fragment fields = busy(home);
        assertEquals(asList("Creek East"), items(fields));

        pick(home, fields, 0);
        shadowOf(home).clickMenuItem(R.id.selection_add);
        idle();
        click(latestDialog(), typeButton);
        return busy(home).getView();
    }

    @Test
    public void writesMadeOfflineAreSentParentsFirstWhenTheNetworkReturns() throws Exception {
        // The network is cut before home opens, so every write in this test is queued rather than
        // sent.
        setOnline(false);
        HomeActivity home = home();
        openProcedure(home, 0);
        View form = newEventInANewYearsField(home, R.id.buttonTypePlant);
        type(form, R.id.edit_crop_type, "corn");
        ((AdapterView<?>) form.findViewById(R.id.grid_varieties_edit)).performItemClick(null, 0, 0);
        idle();
        type(latestDialog(), R.id.et_variety_name, "Early");
        click(latestDialog(), R.id.buttonColorSave);
        click(form, R.id.edit_save);

        List<Intent> queued = queued();
        // The queue holds the field, then the plant variety, then the event.
        assertEquals(asList("field", "plant_variety", "event"), asList(queued.get(0).getStringExtra("item"),
                queued.get(1).getStringExtra("item"), queued.get(2).getStringExtra("item")));
        Intent field = queued.get(0);
        // The field intent carries action "write" and its year and user id as int extras.
        assertEquals(asList("write", "Creek", 2025, userId), asList(field.getStringExtra("action"),
                field.getStringExtra("field_name"), field.getIntExtra("field_year", 0), field.getIntExtra("user_id", 0)));
        // Nothing reaches the API before the queue is replayed.
        assertTrue(api.rows("vfm_farm").isEmpty());

        queue(queued);
        networkBack();
        Map<String, String> apiField = only(api.rows("vfm_farm"));
        Map<String, String> apiEvent = only(api.rows("vfm_event"));
        // After replay, the event points at the server id of the field and the variety at the
        // server id of the event.
        assertEquals(apiField.get("id"), apiEvent.get("field_id"));
        assertEquals("corn", apiEvent.get("crop_type"));
        assertEquals(apiEvent.get("event_id"), only(api.rows("vfm_plant_varieties")).get("event_id"));

        FieldDataSource local = new FieldDataSource(app);
        local.open();
        // The new server id of the field maps back to local id 1.
        assertEquals(1, local.getLocalId(Integer.parseInt(apiField.get("id"))));
        local.close();

        // With a fresh database, everything shown next must come back from the API.
        freshDatabase();
        home = home();
        Fragment events = pick(home, pick(home, openProcedure(home, 0), 0), 0);
        assertEquals(1, items(events).size());
        View plant = pick(home, events, 0).getView();
        assertEquals("corn", text(plant, R.id.crop_type));
        assertEquals("Early", ((android.widget.TextView) ((AdapterView<?>) plant.findViewById(R.id.grid_varieties))
                .getChildAt(0).findViewById(R.id.tv_variety_name)).getText().toString());
    }

    @Test
    public void offlineUpdatesAndDeletesReachTheApiAndADeletedYearIsHidden() throws Exception {
        int kept = post("field", "user_id", "" + userId, "field_name", "Kept", "field_year", "2024", "field_location", "N");
        post("event", "type", "2", "field_id", "" + kept, "imp_width", "30", "feet_behind", "0", "notes", "",
                "day", "5", "month", "3", "chemical", "atrazine");
        post("event", "type", "1", "field_id", "" + kept, "imp_width", "30", "feet_behind", "0", "notes", "",
                "day", "6", "month", "3");
        post("field", "user_id", "" + userId, "field_name", "Gone", "field_year", "2023", "field_location", "S");
        HomeActivity home = home();
        Fragment years = openProcedure(home, 0);
        // The network is cut only after the years page has synced online.
        setOnline(false);

        // Years are ascending, so index 0 is 2023, the year of Gone.
        Fragment yearGone = pick(home, years, 0);
        shadowOf(home).clickMenuItem(R.id.selection_delete);
        idle();
        answer("Would you like to delete this year?  This will also delete ALL fields in 2023!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("2024"), items(busy(home)));

        Fragment events = pick(home, pick(home, busy(home), 0), 0);
        // Index 1 is the spray event. Till, type 1, is listed first at index 0.
        View spray = pick(home, events, 1).getView();
        shadowOf(home).clickMenuItem(R.id.edit);
        idle();
        type(spray, R.id.edit_chemical, "dicamba");
        click(spray, R.id.edit_save);
        home.onBackPressed();
        idle();
        // Back on the events list, index 0 is the till event, which is deleted.
        pick(home, busy(home), 0);
        shadowOf(home).clickMenuItem(R.id.delete);
        idle();
        answer("Would you like to delete this event? This will delete all data associated with this event!",
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Spray 3/5"), items(busy(home)));

        queue();
        networkBack();
        assertEquals("Kept", only(api.rows("vfm_farm")).get("field_name"));
        // Only the edited spray event is left on the API, with its new chemical.
        assertEquals("dicamba", only(api.rows("vfm_event")).get("chemical"));
    }

    @Test
    public void whileTheApiIsDownTheSyncKeepsLocalFieldsAndDeletesAreQueued() throws Exception {
        post("field", "user_id", "" + userId, "field_name", "Kept", "field_year", "2024", "field_location", "N");
        post("field", "user_id", "" + userId, "field_name", "Gone", "field_year", "2023", "field_location", "S");
        post("field", "user_id", "" + userId, "field_name", "Old", "field_year", "2024", "field_location", "W");
        HomeActivity home = home();
        openProcedure(home, 0);
        // The API stops while the device stays online. The second open must still list the years
        // already stored locally.
        api.stop();
        Fragment years = openProcedure(home, 0);
        assertEquals(asList("2023", "2024"), items(years));

        pick(home, years, 0);
        shadowOf(home).clickMenuItem(R.id.selection_delete);
        idle();
        answer("Would you like to delete this year?  This will also delete ALL fields in 2023!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("2024"), items(busy(home)));
        // Under 2024 the fields are Kept and Old. Index 1, Old, is deleted.
        pick(home, pick(home, busy(home), 0), 1);
        shadowOf(home).clickMenuItem(R.id.selection_delete);
        idle();
        answer("Would you like to delete this field?  This will also delete ALL events related to the field!",
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Kept N"), items(busy(home)));

        queue();
        networkBack();
        assertEquals("Kept", only(api.rows("vfm_farm")).get("field_name"));
    }

    @Test
    public void whileTheApiIsDownNewFieldsAndEventsAreQueuedAndSentParentsFirstOnceItAnswers() throws Exception {
        HomeActivity home = home();
        openProcedure(home, 0);
        api.stop();
        View form = newEventInANewYearsField(home, R.id.buttonTypeSpray);
        type(form, R.id.edit_chemical, "atrazine");
        click(form, R.id.edit_save);
        shadowOf(home).clickMenuItem(R.id.edit);
        idle();
        type(form, R.id.edit_chemical, "dicamba");
        click(form, R.id.edit_save);

        queue();
        // A connectivity broadcast is delivered first, and idle() lets it be handled before the
        // network returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        networkBack();
        Map<String, String> apiField = only(api.rows("vfm_farm"));
        Map<String, String> apiEvent = only(api.rows("vfm_event"));
        assertEquals(apiField.get("id"), apiEvent.get("field_id"));
        // The event was edited before it was ever sent, and the API ends with a single event
        // carrying the edited chemical.
        assertEquals("dicamba", apiEvent.get("chemical"));
    }

    @Test
    public void aSyncServiceRestartedWithNothingQueuedStopsWhenTheNetworkReturns() throws Exception {
        ServiceController<DatabaseSyncService> service = queue(new ArrayList<Intent>());
        // A null intent is what Android passes when it restarts a service with no pending intent.
        service.get().onStartCommand(null, 0, 1);
        networkBack();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void soilWritesMadeOfflineReachTheApiUnderTheirParentsServerIds() throws Exception {
        soilWritesReachTheApiUnderTheirParentsServerIds(false);
    }

    @Test
    public void soilWritesTheApiMissedWhileOnlineReachItUnderTheirParentsServerIds() throws Exception {
        soilWritesReachTheApiUnderTheirParentsServerIds(true);
    }

    /**
     * When online is true, the API is stopped while the network stays up. Otherwise the device
     * itself is offline.
     */
    private void soilWritesReachTheApiUnderTheirParentsServerIds(boolean online) throws Exception {
        if (online) {
            api.stop();
        } else {
            setOnline(false);
        }
        HomeActivity home = home();
        openProcedure(home, 1);
        shadowOf(home).clickMenuItem(R.id.selection_add);
        idle();
        addField("Hill", "West");
        grid(busy(home)).performItemClick(null, 0, 0);
        SoilMapActivity soilMap = started(SoilMapActivity.class);
        click(soilMap.getWindow().getDecorView(), R.id.start_gps);
        fix(46.6, -96.4);
        click(soilMap.getWindow().getDecorView(), R.id.mark_location);
        GoogleMap map = map(soilMap);
        // The info window of the second marker opens the dialog for the marked test.
        map.clickInfoWindow(map.getMarkers().get(1));
        View dialog = latestDialog();
        ExpandableListView years;
        click(dialog, R.id.button_soil_test_add_year);
        type(latestDialog(), R.id.editSoilTestYear, "2024");
        type(latestDialog(), R.id.editSoilTestYearNotes, "sandy");
        // The year entry saves into the open test dialog, which is then saved as a whole.
        click(latestDialog(), R.id.buttonSoilTestYearSave);
        click(dialog, R.id.button_soil_test_save);

        queue();
        networkBack();
        Map<String, String> field = only(api.rows("vfm_soil_testing_field"));
        // Each soil row must sit under its parent's server id: field to user, test to field,
        // information to test.
        assertEquals("" + userId, field.get("user_id"));
        Map<String, String> test = only(api.rows("vfm_soil_test"));
        assertEquals(field.get("id"), test.get("field_id"));
        assertEquals("46.6", test.get("latitude"));
        Map<String, String> info = only(api.rows("vfm_soil_test_information"));
        assertEquals(test.get("id"), info.get("test_id"));
        assertEquals("sandy", info.get("notes"));

        freshDatabase();
        // After a fresh database, the first marker's year entry must show the notes pulled back
        // from the API.
        map = map(openSoilMap(home(), 0));
        map.clickInfoWindow(map.getMarkers().get(0));
        years = (ExpandableListView) latestDialog().findViewById(R.id.expandableListView1);
        assertEquals("sandy", ((EditText) years.getExpandableListAdapter().getChildView(0, 0, true, null, years)).getText().toString());
    }

    @Test
    public void offlineFieldAndSoilTestDeletesAndNoteEditsReachTheApi() throws Exception {
        int field = post("field", "user_id", "" + userId, "field_name", "Gone", "field_year", "2024", "field_location", "N");
        post("event", "type", "1", "field_id", "" + field, "imp_width", "30", "feet_behind", "0", "notes", "",
                "day", "6", "month", "3");
        int soilField = post("soil_field", "user_id", "" + userId, "field_name", "Hill", "field_location", "W");
        int kept = post("soil_test", "field_id", "" + soilField, "latitude", "1", "longitude", "1");
        post("soil_test_info", "test_id", "" + kept, "year", "2023", "notes", "low pH");
        post("soil_test", "field_id", "" + soilField, "latitude", "2", "longitude", "2");
        HomeActivity home = home();
        // Both procedures are opened while online, so the field, its event and the soil data are
        // stored locally before the network is cut.
        pick(home, pick(home, openProcedure(home, 0), 0), 0);
        openProcedure(home, 1);
        setOnline(false);

        pick(home, pick(home, openProcedure(home, 0), 0), 0);
        shadowOf(home).clickMenuItem(R.id.selection_delete);
        idle();
        answer("Would you like to delete this field?  This will also delete ALL events related to the field!",
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(), items(busy(home)));

        GoogleMap map = map(openSoilMap(home, 0));
        map.clickInfoWindow(map.getMarkers().get(0));
        View dialog = latestDialog();
        ExpandableListView years = (ExpandableListView) dialog.findViewById(R.id.expandableListView1);
        ((EditText) years.getExpandableListAdapter().getChildView(0, 0, true, null, years)).setText("limed");
        click(dialog, R.id.button_soil_test_save);
        map.clickInfoWindow(map.getMarkers().get(1));
        // The second marker's test is deleted after confirmation.
        click(latestDialog(), R.id.delete_soil_test);
        answer("Would you like to delete this soil test?  This will delete all information contained associated with this soil test.",
                DialogInterface.BUTTON_POSITIVE);

        queue();
        networkBack();
        assertTrue(api.rows("vfm_farm").isEmpty());
        assertTrue(api.rows("vfm_event").isEmpty());
        // Only the test kept at the first marker remains, with its edited notes.
        assertEquals("" + kept, only(api.rows("vfm_soil_test")).get("id"));
        assertEquals("limed", only(api.rows("vfm_soil_test_information")).get("notes"));
    }
}
