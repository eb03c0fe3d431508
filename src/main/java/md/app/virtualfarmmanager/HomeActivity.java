/*
 * Hosts the home screen: the procedure menu goes in one container and a busy pane, which starts
 * with the vanity fragment, goes in the other. It also keeps a stack of breadcrumb strings and
 * shows them, joined in push order, in a text view. Fragments in the busy pane push strings
 * through the Breadcrumbable callback. Back and the action-bar home item pop them. The user id
 * passed in by the login screen is forwarded to the menu. When navigation comes back to the first
 * back-stack level, the menu's view is made visible again, because MenuFragment hides it on
 * portrait-only devices.
 */
package md.app.virtualfarmmanager;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Stack;

/**
 * Home screen: shows the procedure menu next to a busy pane and keeps a
 * breadcrumb trail of the selections made in that pane.
 */
public class HomeActivity extends Activity implements Breadcrumbable {
    /**
     * The earliest selection is at the bottom, and elementAt(0) is read first, so the text runs
     * from oldest to newest.
     */
    private Stack<String> breadcrumb = new Stack<String>();
    MenuFragment menuFragment;
    /**
     * Recomputed on every push and pop, together with breadcrumbTotal, and only used while
     * building the displayed text.
     */
    int breadcrumbLength;
    private TextView tvBreadcrumbs;
    String breadcrumbTotal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        determineScreenOrientation();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_home);
        // Put there by LoginFragment under "user_id", with 0 if the extra is missing. It is passed
        // on under "userID", the key MenuFragment reads.
        int userID = getIntent().getIntExtra("user_id", 0);
        tvBreadcrumbs = (TextView) findViewById(R.id.tv_breadcrumbs);

        // Load vanity pane.
        VanityFragment vanityFragment = new VanityFragment();
        // Not added to the back stack, so the vanity pane is the base state and a back press with
        // an empty stack finishes the activity.
        getFragmentManager().beginTransaction()
                .replace(R.id.busy_fragment_container, vanityFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        // Load menu fragment
        Bundle bundle = new Bundle();
        bundle.putInt("userID",userID);
        menuFragment = new MenuFragment();
        menuFragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.menu_fragment_container, menuFragment)
                .commit();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home item drops the newest breadcrumb and, at the first back-stack level, shows the
        // menu again before normal menu handling continues.
        if (item.getItemId() == android.R.id.home) {
            popBreadcrumbStack();
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                menuFragment.getView().setVisibility(View.VISIBLE);
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        // popBackStack only queues the pop, so the count read below still includes the entry being
        // removed. A count of 1 means the pane is returning to the vanity screen.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
            popBreadcrumbStack();
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                menuFragment.getView().setVisibility(View.VISIBLE);
            }
        } else {
            finish();
        }
    }

    /**
     * Does nothing on an empty stack. Otherwise the text is rebuilt, so a stack of "A","B","C"
     * becomes "AB".
     */
    public void popBreadcrumbStack() {
        if (breadcrumb.size() != 0) {
            breadcrumb.pop();
            breadcrumbLength = breadcrumb.size();
            breadcrumbTotal = "";
            for (int i = 0; i < breadcrumbLength; i++) {
                breadcrumbTotal += breadcrumb.elementAt(i);
            }
            tvBreadcrumbs.setText(breadcrumbTotal);
        }
    }

    /**
     * The text view is not updated here; the next push replaces its contents. MenuFragment calls
     * this whenever a procedure is started.
     */
    public void clearBreadcrumbs() {
        breadcrumb.clear();
    }

    @Override
    public void onReadyForBreadcrumb(String shortList) {
        // No separator is added, so each pushed string must carry its own. For example, with "A"
        // on the stack, pushing "B" shows "AB".
        breadcrumb.push(shortList);
        breadcrumbLength = breadcrumb.size();
        breadcrumbTotal = "";
        for (int i = 0; i < breadcrumbLength; i++) {
            breadcrumbTotal += breadcrumb.elementAt(i);
        }
        tvBreadcrumbs.setText(breadcrumbTotal);
    }

    /**
     * When the portrait_only resource is true, the screen is locked to portrait; otherwise
     * landscape is allowed in either direction by sensor.
     */
    private void determineScreenOrientation() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
