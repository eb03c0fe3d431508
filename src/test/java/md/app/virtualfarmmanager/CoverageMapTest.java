/*
 * Exercises the coverage map screen end to end under Robolectric. Each test seeds a field and an
 * event through the API, reaches the map through the Field Data screens, then feeds GPS fixes and
 * presses the map's buttons. It checks the drawn polylines, the ground-overlay arrow and the
 * notification count. It also checks the GPS rows that reach the API, or the intent queued for
 * them when offline. The `field` member is shared between `openMap` calls within one test, so the
 * second and later calls reopen the same event instead of seeding another.
 */
package md.app.virtualfarmmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import md.app.virtualfarmmanager.database_objects.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CoverageMapTest extends AppTest {
    /**
     * Server id of the seeded field. Zero means nothing has been seeded yet. JUnit 4 builds a new
     * instance for each test method, so it is zero at the start of every test.
     */
    private int field;

    /**
     * Builds a real LocationService and registers its binder with the shadow application, so the
     * map screen's binding to LocationService receives this instance's binder.
     */
    @Before
    public void bindableLocationService() {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(null));
    }

    /** Opens the event as a user does, syncing it from the API first; returns the map screen. */
    private EventsMapActivity openMap(String type, String feetBehind, String... extra) throws Exception {
        // Seeds only on the first call of a test. Later calls reopen the event already stored,
        // which lets a test check what was saved.
        if (field == 0) {
            field = post("field", "user_id", "" + userId, "field_name", "Home",
                    "field_year", "2024", "field_location", "North");
            List<String> event = new ArrayList<>(asList("type", type, "field_id", "" + field,
                    "imp_width", "40", "feet_behind", feetBehind, "notes", "", "day", "5", "month", "3"));
            // Extra column pairs for the event type, such as crop_type and seedpop for a plant
            // event.
            event.addAll(asList(extra));
            int eventId = post("event", event.toArray(new String[0]));
            // Type 4 gets two varieties, so the map's spinner has Early (green) at index 0 and
            // Late (blue) at index 1.
            if (type.equals("4")) {
                post("plant_variety", "event_id", "" + eventId, "var_name", "Early", "var_color", "00ff00");
                post("plant_variety", "event_id", "" + eventId, "var_name", "Late", "var_color", "0000ff");
            }
        }
        HomeActivity home = home();
        // Field Data, then the first year, the first field and the first event, then that event's
        // map button.
        Fragment event = pick(home, pick(home, pick(home, openProcedure(home, 0), 0), 0), 0);
        click(event.getView(), R.id.mapping);
        return started(EventsMapActivity.class);
    }

    /**
     * One point count per polyline, in drawing order. Two runs of two logged fixes give [2, 2].
     */
    private static List<Integer> pointsPerLine(EventsMapActivity activity) {
        List<Integer> sizes = new ArrayList<>();
        for (PolylineOptions line : map(activity).getPolylines()) {
            sizes.add(line.getPoints().size());
        }
        return sizes;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Start, two fixes, pause, a fix that is not logged, resume, two fixes. */
    private void logTwoRuns(EventsMapActivity map) throws InterruptedException {
        View screen = map.getWindow().getDecorView();
        click(screen, R.id.start_coverage);
        // Starting coverage posts exactly one notification.
        assertEquals(1, notifications());
        fix(0.0001, 0.0001);
        fix(0.0002, 0.0001);
        // A positive width shows the pause button has been laid out and is visible once logging
        // runs.
        assertTrue(screen.findViewById(R.id.pause).getWidth() > 0);
        click(screen, R.id.pause);
        // This fix arrives while paused, so it must not join either run, and each run keeps two
        // points.
        fix(0.0003, 0.0001);
        // The second press resumes, and the next fixes form a new run.
        click(screen, R.id.pause);
        fix(0.0004, 0.0001);
        fix(0.0005, 0.0001);
    }

    @Test
    public void aTillEventLogsTwoRunsThatReachTheApiAndComeBackOnTheMap() throws Exception {
        EventsMapActivity map = openMap("1", "0");
        logTwoRuns(map);
        assertEquals(asList(2, 2), pointsPerLine(map));
        PolylineOptions line = map(map).getPolylines().get(0);
        // Till coverage is drawn in this colour, with alpha 221.
        assertEquals(Color.argb(221, 220, 100, 30), line.getColor());
        assertTrue(line.getWidth() > 0);

        // Pressing start again ends logging and removes the notification. The API then holds the
        // four logged fixes, and is_start_point is 1 only on the first fix of each run.
        click(map.getWindow().getDecorView(), R.id.start_coverage);
        assertEquals(0, notifications());
        List<Map<String, String>> points = api.rows("vfm_event_gps");
        assertEquals(4, points.size());
        assertEquals(asList("1", "0", "1", "0"), asList(points.get(0).get("is_start_point"),
                points.get(1).get("is_start_point"), points.get(2).get("is_start_point"), points.get(3).get("is_start_point")));

        // A fresh open draws the runs as stored, again as two lines of two points.
        assertEquals(asList(2, 2), pointsPerLine(openMap("1", "0")));
    }

    @Test
    public void offlineThePointsAreQueuedAndTheStoredOnesDrawn() throws Exception {
        // The first open happens online, so the event is synced into the local store before the
        // network is cut.
        openMap("1", "0").finish();
        setOnline(false);
        EventsMapActivity map = openMap("1", "0");
        logTwoRuns(map);
        map.onBackPressed();
        // Leaving with unsaved points asks first. The save button queues the points and finishes
        // the screen.
        click(latestDialog(), R.id.buttonQuitSave);
        assertTrue(map.isFinishing());

        Intent queued = queued().get(0);
        assertEquals("event_gps", queued.getStringExtra("item"));
        // All four points go out in one queued intent, as a JSON array.
        assertEquals(4, new org.json.JSONArray(queued.getStringExtra("json_array")).length());
        assertEquals(asList(2, 2), pointsPerLine(openMap("1", "0")));
        assertTrue(api.rows("vfm_event_gps").isEmpty());
    }

    @Test
    public void feetBehindPullsEachRunBackAlongItsDirectionOfTravel() throws Exception {
        EventsMapActivity map = openMap("1", "100");
        logTwoRuns(map);
        click(map.getWindow().getDecorView(), R.id.start_coverage);

        List<LatLng> first = map(openMap("1", "100")).getPolylines().get(0).getPoints();
        // Metres per degree of latitude on a sphere of mean Earth radius, about 111195. So 100 ft
        // (30.48 m) is about 0.000274 degrees, and the first point is expected near 0.0001 -
        // 0.000274 = -0.000174, within 5%.
        double metresPerDegree = 6371008.8 * Math.PI / 180;
        // 100 ft south of each logged point, as the runs head north.
        assertEquals(0.0001 - 30.48 / metresPerDegree, first.get(0).latitude, 0.05 * 30.48 / metresPerDegree);
        assertEquals(0.0002 - 30.48 / metresPerDegree, first.get(1).latitude, 0.05 * 30.48 / metresPerDegree);
        // Travel is due north, so the pull-back changes latitude only and leaves longitude at its
        // logged value.
        assertEquals(0.0001, first.get(1).longitude, 6e-6);
    }

    @Test
    public void theArrowPointsTheWayOfTravel() throws Exception {
        EventsMapActivity map = openMap("1", "0");
        click(map.getWindow().getDecorView(), R.id.start_coverage);
        fix(0.0001, 0.0001);
        fix(0.0001, 0.0002);
        // Moving from (0.0001, 0.0001) to (0.0001, 0.0002) raises only longitude, that is due
        // east, so the arrow's bearing is 90 degrees.
        assertEquals(90, map(map).getGroundOverlays().get(0).getBearing(), 0.5);
    }

    @Test
    public void aPlantEventWithNoVarietyIsNotLogged() throws Exception {
        // Setting `field` here makes `openMap` skip its seeding, so this plant event has no
        // variety rows at all.
        field = post("field", "user_id", "" + userId, "field_name", "Home",
                "field_year", "2024", "field_location", "North");
        post("event", "type", "4", "field_id", "" + field, "imp_width", "40",
                "feet_behind", "0", "notes", "", "day", "5", "month", "3", "crop_type", "corn", "seedpop", "30000");
        EventsMapActivity map = openMap("4", "0");
        click(map.getWindow().getDecorView(), R.id.start_coverage);
        assertEquals(0, notifications());
        // With no variety, pressing start changes nothing: there is no notification and the button
        // keeps its start label.
        assertEquals(map.getString(R.string.start_coverage), text(map.getWindow().getDecorView(), R.id.start_coverage));
    }

    @Test
    public void plantCoverageTakesTheColourOfTheVarietyPickedInTheSpinner() throws Exception {
        EventsMapActivity map = openMap("4", "0", "crop_type", "corn", "seedpop", "30000");
        Spinner varieties = (Spinner) map.getActionBar().getCustomView();
        assertEquals(2, varieties.getCount());
        // Index 1 is Late, 0000ff. idle() lets the selection reach the screen before logging
        // starts.
        varieties.setSelection(1);
        idle();
        logTwoRuns(map);
        // The line takes the picked variety's RGB with the same alpha 0xdd (221) used for till
        // lines.
        assertEquals(Color.parseColor("#dd0000ff"), map(map).getPolylines().get(0).getColor());
    }
}
