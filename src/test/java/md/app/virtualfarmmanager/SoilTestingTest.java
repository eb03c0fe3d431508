package md.app.virtualfarmmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SoilTestingTest extends AppTest {

    private int soilField(int user, String name) throws Exception {
        return post("soil_field", "user_id", "" + user, "field_name", name, "field_location", "West");
    }

    @Test
    public void soilTestingSyncsTwiceListsEachFieldOnceAndAddsANewOne() throws Exception {
        post("soil_test", "field_id", "" + soilField(userId, "Hill"), "latitude", "1", "longitude", "2");
        HomeActivity home = home();
        openProcedure(home, 1);
        Fragment fields = openProcedure(home, 1);
        assertEquals(asList("Hill West"), items(fields));
        assertEquals(1, localRows("vfm_soil_test"));

        shadowOf(home).clickMenuItem(R.id.selection_add);
        idle();
        addField("Slough", "South");
        assertEquals(asList("Hill West", "Slough South"), items(fields));
        assertEquals("Slough", api.rows("vfm_soil_testing_field").get(1).get("field_name"));
    }

    @Test
    public void aSoilTestIsMarkedAtTheLatestFixAndItsYearNotesAreSavedOrDropped() throws Exception {
        int field = soilField(userId, "Hill");
        int test = post("soil_test", "field_id", "" + field, "latitude", "46.5", "longitude", "-96.5");
        post("soil_test_info", "test_id", "" + test, "year", "2023", "notes", "low pH");
        post("soil_test_info", "test_id", "" + test, "year", "2022", "notes", "wet");
        SoilMapActivity soilMap = openSoilMap(home(), 0);
        GoogleMap map = map(soilMap);
        assertEquals(1, map.getMarkers().size());

        View screen = soilMap.getWindow().getDecorView();
        click(screen, R.id.start_gps);
        fix(46.6, -96.4);
        assertEquals(2, map.getMarkers().size());
        assertTrue(screen.findViewById(R.id.mark_location).getWidth() > 0);
        click(screen, R.id.mark_location);
        assertEquals(3, map.getMarkers().size());
        assertEquals("46.6", api.rows("vfm_soil_test").get(1).get("latitude"));

        Marker first = null;
        for (Marker marker : map.getMarkers()) {
            if ("46.5, -96.5".equals(marker.getTitle())) {
                first = marker;
            }
        }
        map.clickInfoWindow(first);
        View dialog = latestDialog();
        ExpandableListView years = (ExpandableListView) dialog.findViewById(R.id.expandableListView1);
        assertEquals(2, years.getExpandableListAdapter().getGroupCount());
        EditText notes = (EditText) years.getExpandableListAdapter().getChildView(0, 0, true, null, years);
        notes.setText("limed");
        click(dialog, R.id.button_soil_test_cancel);
        assertEquals("low pH", api.rows("vfm_soil_test_information").get(0).get("notes"));

        map.clickInfoWindow(first);
        dialog = latestDialog();
        years = (ExpandableListView) dialog.findViewById(R.id.expandableListView1);
        assertEquals("low pH", ((EditText) years.getExpandableListAdapter().getChildView(0, 0, true, null, years)).getText().toString());
        ((EditText) years.getExpandableListAdapter().getChildView(0, 0, true, null, years)).setText("limed");
        click(dialog, R.id.button_soil_test_add_year);
        View year = latestDialog();
        click(year, R.id.buttonSoilTestYearSave);
        type(year, R.id.editSoilTestYear, "2024");
        type(year, R.id.editSoilTestYearNotes, "ok");
        click(year, R.id.buttonSoilTestYearSave);
        click(dialog, R.id.button_soil_test_save);
        assertEquals("limed", api.rows("vfm_soil_test_information").get(0).get("notes"));
        assertEquals("wet", api.rows("vfm_soil_test_information").get(1).get("notes"));
        assertEquals("2024", api.rows("vfm_soil_test_information").get(2).get("year"));
    }

    @Test
    public void deletingATestRemovesItsMarkerAndItsNotes() throws Exception {
        int test = post("soil_test", "field_id", "" + soilField(userId, "Hill"), "latitude", "46.5", "longitude", "-96.5");
        post("soil_test_info", "test_id", "" + test, "year", "2023", "notes", "low pH");
        SoilMapActivity soilMap = openSoilMap(home(), 0);
        map(soilMap).clickInfoWindow(map(soilMap).getMarkers().get(0));
        click(latestDialog(), R.id.delete_soil_test);
        answer("Would you like to delete this soil test?  This will delete all information contained associated with this soil test.",
                DialogInterface.BUTTON_POSITIVE);
        assertTrue(map(soilMap).getMarkers().isEmpty());
        assertTrue(api.rows("vfm_soil_test").isEmpty());
        assertTrue(api.rows("vfm_soil_test_information").isEmpty());
    }

    /** Server ids 2 and 3 are stored locally as 1 and 2: deleting the first must leave the second. */
    private void deleteFirstOfTwoFields(boolean online) throws Exception {
        soilField(userId + 1, "Neighbour's");
        soilField(userId, "Hill");
        soilField(userId, "Slough");
        HomeActivity home = home();
        openProcedure(home, 1);
        setOnline(online);
        SoilMapActivity soilMap = openSoilMap(home, 0);
        shadowOf(soilMap).clickMenuItem(R.id.menu_delete);
        idle();
        answer("Would you like to delete this field?  This will also delete ALL notes for this field!",
                DialogInterface.BUTTON_POSITIVE);
        assertTrue(soilMap.isFinishing());
        homeController.pause().resume();
        idle();
        assertEquals(asList("Slough West"), items(busy(home)));
        setOnline(false);
        assertEquals(asList("Slough West"), items(openProcedure(home, 1)));
    }

    private List<String> apiFieldNames() {
        List<String> names = new ArrayList<>();
        for (java.util.Map<String, String> row : api.rows("vfm_soil_testing_field")) {
            names.add(row.get("field_name"));
        }
        return names;
    }

    @Test
    public void deletingASoilFieldOnlineRemovesThatFieldAndNoOther() throws Exception {
        deleteFirstOfTwoFields(true);
        assertEquals(asList("Neighbour's", "Slough"), apiFieldNames());
    }

    @Test
    public void deletingASoilFieldOfflineQueuesItsLocalIdAndTheApiLosesThatFieldOnly() throws Exception {
        deleteFirstOfTwoFields(false);
        assertEquals(3, apiFieldNames().size());
        queue();
        networkBack();
        assertEquals(asList("Neighbour's", "Slough"), apiFieldNames());
        assertFalse(items(openProcedure(home(), 1)).contains("Hill West"));
    }
}
