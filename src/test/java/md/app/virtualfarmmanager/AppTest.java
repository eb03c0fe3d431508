/*
 * Base class for Robolectric tests that drive the app through its screens. Before each test the
 * app gets a started ApiServer with one account and GPS switched on; after it the server stops and
 * the database singleton is thrown away. The helpers tap menu entries, grid items, dialogs and
 * alerts, each followed by idle() so posted work runs, simulate GPS fixes, switch connectivity
 * together with the server, and collect the intents started for DatabaseSyncService so that they
 * can be replayed into a single service.
 */
package md.app.virtualfarmmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.database_utils.DatabaseHelper;
import md.app.virtualfarmmanager.database_utils.DataGetter;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vfmapi.ApiServer;

/**
 * Starts the API stand-in at api_base with one account, on a fresh database. Background tasks
 * run as soon as they are started; their results arrive when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Credentials of the one account each test gets.
     */
    protected static final String USER = "farmer", PASSWORD = "secret";
    protected Application app;
    protected ApiServer api;
    protected int userId;

    @Before
    public void startApi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask bodies, such as the coverage upload, finish inside execute(), so assertions
        // after a tap see their effects.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The address comes from the app's own resources, so the app and the tests reach the same
        // server.
        api = new ApiServer(app.getString(R.string.api_base)).start();
        userId = api.addAccount(USER, PASSWORD);
        // Without this, LocationGetter.startListening would dismiss its dialog and refuse to
        // start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
        // The server stops first, so nothing writes through it while the database goes away.
        closeDatabase();
    }

    /**
     * Closing alone would leave the static instance pointing at the closed helper and the old
     * application context; clearing it through reflection makes the next getInstance build a new
     * one.
     */
    private void closeDatabase() throws Exception {
        DatabaseHelper.getInstance(app).close();
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** As on another device: nothing stored locally. */
    protected void freshDatabase() throws Exception {
        // Closed first, so that no open connection keeps the file in use while it is deleted.
        closeDatabase();
        app.deleteDatabase("vfm.db");
    }

    /** Writes a row of the item through the API as another device would; returns the new row's id. */
    protected static int post(String item, String... pairs) throws Exception {
        // Pairs alternate name and value; post("field", "name", "North") sends
        // item=field&name=North, and an odd count throws at pairs[i + 1]. Only the values are
        // URL-encoded.
        HttpURLConnection connection = (HttpURLConnection) new URL(VfmApplication.getApiEndpoint("vfm_Write2.php")).openConnection();
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder("item=").append(URLEncoder.encode(item, "UTF-8"));
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
        String reply = DataGetter.read(connection.getInputStream());
        // The JSON array begins after the first closing brace of the reply; for "{…}[{"id":7}]"
        // this returns 7.
        return new JSONArray(reply.substring(reply.indexOf('}') + 1)).getJSONObject(0).getInt("id");
    }

    /** Offline, the API cannot be reached either. */
    protected void setOnline(boolean online) throws Exception {
        // Stopping the server as well means a request that skips the connectivity check still
        // fails.
        if (online) {
            api.start();
        } else {
            api.stop();
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what CheckConnection.isOnline reads as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Rows of a local table, hidden ones too. */
    protected long localRows(String table) {
        // Counts rows in SQL directly, without any data source.
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(app).getReadableDatabase(), table);
    }

    /** Runs what is due on the main thread, a layout pass included. */
    protected static void idle() {
        // Advancing the clock 100 ms also runs work posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static View latestDialog() {
        // Throws if no dialog has been created yet, since getLatestDialog then gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** Answers the shown alert that asks the given question. */
    protected static void answer(String message, int button) {
        // Only showing AlertDialogs are matched, on their exact message text; the first match is
        // answered.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                ((AlertDialog) dialog).getButton(button).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no alert: " + message);
    }

    /**
     * Kept so that a test can drive the home screen's lifecycle later.
     */
    protected ActivityController<HomeActivity> homeController;

    protected HomeActivity home() {
        Intent intent = new Intent(app, HomeActivity.class).putExtra("user_id", userId);
        // setup() takes the activity through create, start and resume and makes it visible.
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return homeController.get();
    }

    protected static Fragment busy(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.busy_fragment_container);
    }

    /** Taps the procedure (0 FIELD DATA, 1 SOIL TESTING) and returns the page it opens. */
    protected static Fragment openProcedure(HomeActivity home, int position) {
        MenuFragment menu = (MenuFragment) home.getFragmentManager().findFragmentById(R.id.menu_fragment_container);
        // Called directly with no item view; the position doubles as the row id.
        menu.onListItemClick(menu.getListView(), null, position, position);
        idle();
        return busy(home);
    }

    protected static AdapterView<?> grid(Fragment page) {
        return (AdapterView<?>) page.getView().findViewById(R.id.gridSelectors);
    }

    /** The texts of the grid's items, one string an item. */
    protected static List<String> items(Fragment page) {
        AdapterView<?> grid = grid(page);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            // An item that is not itself a TextView is summarised from its text children.
            items.add(item instanceof TextView ? ((TextView) item).getText().toString() : describe(item));
        }
        return items;
    }

    private static String describe(View item) {
        StringBuilder s = new StringBuilder();
        // Assumes the item is a ViewGroup; only its direct TextView children count, so children
        // "North" and "Field" give "North Field".
        android.view.ViewGroup group = (android.view.ViewGroup) item;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                s.append(s.length() == 0 ? "" : " ").append(((TextView) group.getChildAt(i)).getText());
            }
        }
        return s.toString();
    }

    protected static Fragment pick(HomeActivity home, Fragment page, int position) {
        grid(page).performItemClick(null, position, position);
        idle();
        return busy(home);
    }

    /** On the years page: asks for a new year. */
    protected static void addYear(HomeActivity home, String year) {
        // This menu item opens the new-year dialog filled in below.
        shadowOf(home).clickMenuItem(R.id.selection_add);
        idle();
        type(latestDialog(), R.id.editNewYear, year);
        click(latestDialog(), R.id.buttonYearContinue);
    }

    /** Fills in the new field dialog, of field data or of soil testing, and saves it. */
    protected static void addField(String name, String location) {
        View dialog = latestDialog();
        type(dialog, R.id.editFieldName, name);
        type(dialog, R.id.editLocation, location);
        click(dialog, R.id.button_new_field_save);
    }

    /** Builds the activity the app started last, as Android would. */
    protected <T extends Activity> T started(Class<T> type) {
        // Takes the next intent the app started; if none is left, the activity is built from a
        // null intent.
        T activity = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    protected static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
    }

    protected SoilMapActivity openSoilMap(HomeActivity home, int position) {
        grid(openProcedure(home, 1)).performItemClick(null, position, position);
        return started(SoilMapActivity.class);
    }

    /**
     * Each fix adds 5000, so the first carries time 1,005,000 ms and elapsed 1,005,000,000,000 ns,
     * and every later fix is newer.
     */
    private long fixTime = 1000000;

    /** A GPS fix; real fixes come a second apart, these at least a few milliseconds. */
    protected void fix(double latitude, double longitude) throws InterruptedException {
        // Lets the wall clock move on between fixes and after whatever ran just before.
        Thread.sleep(3);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(fixTime += 5000);
        location.setElapsedRealtimeNanos(fixTime * 1000000);
        // Delivered to the registered listeners, such as a listening LocationGetter, and idle()
        // then runs what they posted.
        shadowOf(gps).simulateLocation(location);
        idle();
    }

    /** Hands every intent the app started for DatabaseSyncService to one running service. */
    protected ServiceController<DatabaseSyncService> queue() {
        return queue(queued());
    }

    protected ServiceController<DatabaseSyncService> queue(List<Intent> intents) {
        // Created once; each intent is then delivered as a start command in the order it was
        // started.
        ServiceController<DatabaseSyncService> service = Robolectric.buildService(DatabaseSyncService.class).create();
        for (Intent intent : intents) {
            service.withIntent(intent).startCommand(0, 0);
        }
        return service;
    }

    /** The intents started for DatabaseSyncService since the last call. */
    protected List<Intent> queued() {
        List<Intent> queued = new ArrayList<>();
        Intent intent;
        // Each call consumes what it reads, so a later call sees only newer intents; intents for
        // other services are dropped as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DatabaseSyncService.class.getName())) {
                queued.add(intent);
            }
        }
        return queued;
    }

    /** The connectivity broadcast that the queue waits for. */
    protected void networkBack() throws Exception {
        setOnline(true);
        // Sent after setOnline, so receivers that check connectivity find the network connected
        // and the server running.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
