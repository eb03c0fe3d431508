/*
 * Covers the event screens under a field: listing seeded events by type, showing each type's own
 * values, and creating, editing and deleting a spray event through the API. It also saves plant
 * varieties chosen in the colour picker, and deletes a field along with its events. `eventsPage`
 * posts a field and walks to its events list, leaving the field's server id in `field`.
 * `seedEvent` then posts events under that id, so `eventsPage` must run first in each test.
 */
package md.app.virtualfarmmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EventsTest extends AppTest {
    private int field;

    /**
     * Posts a field and then opens Field Data, the first year and its first field, returning the
     * events page. The field is posted before the procedure opens, so that opening lists it.
     */
    private Fragment eventsPage(HomeActivity home) throws Exception {
        field = post("field", "user_id", "" + userId, "field_name", "Home",
                "field_year", "2024", "field_location", "North");
        Fragment years = openProcedure(home, 0);
        return pick(home, pick(home, years, 0), 0);
    }

    /**
     * Joins the common event columns with the type-specific pairs, e.g. type "2" plus chemical and
     * wind values, and posts the result under the current `field`.
     */
    private void seedEvent(String type, String... extra) throws Exception {
        String[] common = {"type", type, "field_id", "" + field, "imp_width", "30",
                "feet_behind", "4", "notes", "dry", "day", "5", "month", "3"};
        String[] all = java.util.Arrays.copyOf(common, common.length + extra.length);
        System.arraycopy(extra, 0, all, common.length, extra.length);
        post("event", all);
    }

    @Test
    public void eachEventTypeIsListedAndOpensItsOwnFormWithItsValues() throws Exception {
        HomeActivity home = home();
        eventsPage(home);
        seedEvent("4", "crop_type", "corn", "seedpop", "32000");
        seedEvent("2", "crop_type", "soy", "wind_speed", "7", "wind_dir", "NW", "chemical", "glyphosate");
        seedEvent("1");
        seedEvent("3", "crop_type", "wheat", "yield", "60");
        // Backing out twice and walking down again reopens the events page, so it lists the events
        // seeded after it was first shown.
        home.onBackPressed();
        idle();
        home.onBackPressed();
        idle();
        Fragment events = pick(home, pick(home, openProcedure(home, 0), 0), 0);
        // Listed as Till, Spray, Harvest, Plant, matching type numbers 1 to 4 rather than the
        // order in which they were seeded.
        assertEquals(asList("Till 3/5", "Spray 3/5", "Harvest 3/5", "Plant 3/5"), items(events));

        View spray = pick(home, events, 1).getView();
        assertEquals("March 5", text(spray, R.id.date));
        assertEquals("glyphosate", text(spray, R.id.chemical));
        assertEquals("7", text(spray, R.id.wind_speed));
        home.onBackPressed();
        idle();
        // After going back, the busy fragment is the events list again, and index 2 is the harvest
        // event.
        View harvest = pick(home, busy(home), 2).getView();
        assertEquals("60", text(harvest, R.id.yield));
        home.onBackPressed();
        idle();
        View plant = pick(home, busy(home), 3).getView();
        assertEquals("32000", text(plant, R.id.seed_population));
        assertEquals("4", text(plant, R.id.feet_behind));
    }

    /**
     * Opens the events page of a newly posted field, adds an event through the menu, picks the
     * type in the dialog and returns the new event's form.
     */
    private View newEvent(HomeActivity home, int typeButton) throws Exception {
        eventsPage(home);
        shadowOf(home).clickMenuItem(R.id.selection_add);
        idle();
        click(latestDialog(), typeButton);
        return busy(home).getView();
    }

    /**
     * Months and days are one-based while spinner positions are zero-based, so April 30 selects
     * positions 3 and 29. idle() runs the month change's pending work before the day is set.
     */
    private static void date(View form, int month, int day) {
        ((Spinner) form.findViewById(R.id.sp_event_month)).setSelection(month - 1);
        idle();
        ((Spinner) form.findViewById(R.id.sp_event_date)).setSelection(day - 1);
    }

    @Test
    public void aNewSprayEventIsSavedToTheApiShownThenEditedAndDeleted() throws Exception {
        HomeActivity home = home();
        View form = newEvent(home, R.id.buttonTypeSpray);
        date(form, 4, 30);
        type(form, R.id.edit_implement_width, "60");
        type(form, R.id.edit_feet_behind, "2");
        type(form, R.id.edit_chemical, "atrazine");
        type(form, R.id.edit_wind_speed, "5");
        click(form, R.id.edit_save);

        Map<String, String> row = api.rows("vfm_event").get(0);
        // type_id 2 is spray. day 30 and month 4 come from date(form, 4, 30).
        assertEquals(asList("2", "" + field, "60", "atrazine", "5", "30", "4"), asList(row.get("type_id"),
                row.get("field_id"), row.get("implement_width"), row.get("chemical"), row.get("wind_speed"),
                row.get("day"), row.get("month")));
        // After saving, the form switches to its display view with the saved values.
        assertEquals(View.VISIBLE, form.findViewById(R.id.event_display).getVisibility());
        assertEquals("April 30", text(form, R.id.date));
        assertEquals("atrazine", text(form, R.id.chemical));

        shadowOf(home).clickMenuItem(R.id.edit);
        idle();
        assertEquals("60", text(form, R.id.edit_implement_width));
        type(form, R.id.edit_chemical, "dicamba");
        // The date is changed as well, so saving must send the new month ("2") and the display
        // must show February 28.
        date(form, 2, 28);
        click(form, R.id.edit_save);
        assertEquals("dicamba", api.rows("vfm_event").get(0).get("chemical"));
        assertEquals("2", api.rows("vfm_event").get(0).get("month"));
        assertEquals("February 28", text(form, R.id.date));

        shadowOf(home).clickMenuItem(R.id.delete);
        idle();
        // Only the positive answer in the confirmation deletes the event. Afterwards the API row
        // is gone and the events list is empty.
        answer("Would you like to delete this event? This will delete all data associated with this event!",
                DialogInterface.BUTTON_POSITIVE);
        assertTrue(api.rows("vfm_event").isEmpty());
        assertEquals(asList(), items(busy(home)));
    }

    @Test
    public void aPlantEventSavesTheVarietyPickedInTheColourPicker() throws Exception {
        HomeActivity home = home();
        View form = newEvent(home, R.id.buttonTypePlant);
        AdapterView<?> varieties = (AdapterView<?>) form.findViewById(R.id.grid_varieties_edit);
        // On a form with no varieties, position 0 is the entry that opens the colour picker.
        varieties.performItemClick(null, 0, 0);
        idle();
        View picker = latestDialog();
        type(picker, R.id.et_variety_name, "Pioneer");
        View square = picker.findViewById(R.id.color_picker_view);
        // Top right of the saturation/value square: full saturation and value of hue 0, red.
        float offset = ((md.app.virtualfarmmanager.color_picker.ColorPickerView) square).getDrawingOffset();
        // The square's side is its height less the drawing offset on both edges. Touching 0.01
        // inside the right edge at the top edge stays inside the square.
        float side = square.getHeight() - 2 * offset;
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, offset + side - 0.01f, offset, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, offset + side - 0.01f, offset, 0));
        click(picker, R.id.buttonColorSave);
        // Two entries: the saved variety and the entry that opens the picker.
        assertEquals(2, varieties.getAdapter().getCount());
        click(form, R.id.edit_save);

        Map<String, String> variety = api.rows("vfm_plant_varieties").get(0);
        assertEquals("Pioneer", variety.get("name"));
        // The colour is stored as six hex digits with no '#' and no alpha.
        assertEquals("ff0000", variety.get("color"));
        // The variety is written under the server id of the saved event.
        assertEquals(api.rows("vfm_event").get(0).get("event_id"), variety.get("event_id"));
    }

    @Test
    public void deletingAFieldRemovesItWithItsEvents() throws Exception {
        HomeActivity home = home();
        eventsPage(home);
        seedEvent("1");
        // The delete menu item on a field's events page deletes the field itself.
        shadowOf(home).clickMenuItem(R.id.selection_delete);
        idle();
        answer("Would you like to delete this field?  This will also delete ALL events related to the field!",
                DialogInterface.BUTTON_POSITIVE);
        assertTrue(api.rows("vfm_farm").isEmpty());
        assertTrue(api.rows("vfm_event").isEmpty());
    }

    @Test
    public void savingAPlantEventUpdatesItsExistingVarietiesAndWritesTheNewOnes() throws Exception {
        HomeActivity home = home();
        eventsPage(home);
        seedEvent("4", "crop_type", "corn", "seedpop", "32000");
        String event = api.rows("vfm_event").get(0).get("event_id");
        for (String name : asList("Early", "Mid", "Late", "Last")) {
            post("plant_variety", "event_id", event, "var_name", name, "var_color", "00ff00");
        }
        home.onBackPressed();
        idle();
        home.onBackPressed();
        idle();
        // Reopened after seeding, so the form shows the four varieties posted above.
        View form = pick(home, pick(home, pick(home, openProcedure(home, 0), 0), 0), 0).getView();
        AdapterView<?> shown = (AdapterView<?>) form.findViewById(R.id.grid_varieties);
        assertEquals("all rows of the grid are laid out", 4, shown.getChildCount());

        shadowOf(home).clickMenuItem(R.id.edit);
        idle();
        AdapterView<?> varieties = (AdapterView<?>) form.findViewById(R.id.grid_varieties_edit);
        varieties.performItemClick(null, 0, 0);
        idle();
        type(latestDialog(), R.id.et_variety_name, "Earliest");
        click(latestDialog(), R.id.buttonColorSave);
        // Position 1 is saved unchanged, so it stays Mid.
        varieties.performItemClick(null, 1, 1);
        idle();
        click(latestDialog(), R.id.buttonColorSave);
        // Position 4 lies past the four existing varieties and opens a new one.
        varieties.performItemClick(null, 4, 4);
        idle();
        type(latestDialog(), R.id.et_variety_name, "New");
        click(latestDialog(), R.id.buttonColorSave);
        click(form, R.id.edit_save);

        List<String> names = new java.util.ArrayList<>();
        for (Map<String, String> variety : api.rows("vfm_plant_varieties")) {
            names.add(variety.get("name"));
        }
        // Existing rows are updated in place and keep their order. The new variety is appended.
        assertEquals(asList("Earliest", "Mid", "Late", "Last", "New"), names);
    }
}
