/*
 * Drives the Field Data screens from years down to a field's events. It checks that repeated syncs
 * list no duplicates, that a new year asks for a first field which then reaches the API, and that
 * deleting a year removes its fields. The breadcrumb text is checked as the user moves down and
 * back.
 */
package md.app.virtualfarmmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;

import org.junit.Test;

public class FieldDataTest extends AppTest {

    /**
     * Posts a field for the test user in the given year, always at location North, and returns its
     * server id.
     */
    private int seedField(String name, int year) throws Exception {
        return post("field", "user_id", "" + userId, "field_name", name,
                "field_year", "" + year, "field_location", "North");
    }

    @Test
    public void fieldDataSyncsTwiceAndListsEachYearFieldAndEventOnce() throws Exception {
        int field = seedField("Home quarter", 2024);
        post("event", "type", "1", "field_id", "" + field, "imp_width", "30",
                "feet_behind", "0", "notes", "", "day", "5", "month", "3");
        HomeActivity home = home();
        assertTrue(busy(home) instanceof VanityFragment);
        // The procedure is opened twice, so the data is synced twice. Each year, field and event
        // must still appear once.
        openProcedure(home, 0);
        Fragment years = openProcedure(home, 0);
        assertEquals(asList("2024"), items(years));

        Fragment fields = pick(home, years, 0);
        assertEquals(asList("Home quarter North"), items(fields));
        Fragment events = pick(home, fields, 0);
        assertEquals(asList("Till 3/5"), items(events));
        // The local store holds exactly one event after both syncs.
        assertEquals(1, localRows("vfm_event"));
        assertEquals("Field Data  >  Years  >  Field  >  Event", text(home.getWindow().getDecorView(), R.id.tv_breadcrumbs));

        // Going back one level drops the last breadcrumb.
        home.onBackPressed();
        idle();
        assertEquals("Field Data  >  Years  >  Field", text(home.getWindow().getDecorView(), R.id.tv_breadcrumbs));
    }

    @Test
    public void aNewYearAsksForItsFirstFieldWhichReachesTheApi() {
        HomeActivity home = home();
        openProcedure(home, 0);
        // 20250000000 is larger than the int range (at most 2147483647). The dialog stays open
        // instead of adding the year.
        addYear(home, "20250000000");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        openProcedure(home, 0);
        addYear(home, "2025");
        // The fields page is captured before the prompt is answered, and it later lists the new
        // field.
        Fragment fields = busy(home);
        answer("A year must contain one field.", DialogInterface.BUTTON_POSITIVE);
        addField("Creek", "East");

        assertEquals(asList("Creek East"), items(fields));
        assertEquals("Creek", api.rows("vfm_farm").get(0).get("field_name"));
        assertEquals("2025", api.rows("vfm_farm").get(0).get("field_year"));
    }

    @Test
    public void deletingAYearOnlineRemovesItsFieldsFromTheApiAndTheList() throws Exception {
        seedField("Old", 2023);
        seedField("Kept", 2024);
        HomeActivity home = home();
        // Years are listed ascending, so index 0 is 2023.
        pick(home, openProcedure(home, 0), 0);
        shadowOf(home).clickMenuItem(R.id.selection_delete);
        idle();
        answer("Would you like to delete this year?  This will also delete ALL fields in 2023!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("2024"), items(busy(home)));
        assertEquals(1, api.rows("vfm_farm").size());
        assertEquals("Kept", api.rows("vfm_farm").get(0).get("field_name"));
    }
}
