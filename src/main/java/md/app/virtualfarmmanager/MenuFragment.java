/*
 * Lists two procedures. Choosing one starts a background task that, when a connection is reported,
 * syncs that procedure's data for the current user into the local database. Each task then resets
 * the fragment back stack and puts a SelectionFragment in HomeActivity's busy pane, with a source
 * type and the user id. It also clears the breadcrumbs and hides this menu on portrait-only
 * devices. No navigation happens if the progress dialog is cancelled, and the shared database
 * helper is closed.
 */
package md.app.virtualfarmmanager;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DataGetter;
import md.app.virtualfarmmanager.database_utils.DatabaseHelper;
import md.app.virtualfarmmanager.selectors.SelectionFragment;
import md.app.virtualfarmmanager.selectors.Source;

/**
 * The procedure menu shown in {@link HomeActivity}.
 */
public class MenuFragment extends ListFragment {
    /**
     * Read from the "userID" argument set by HomeActivity, with 0 if it is missing, and passed to
     * both sync tasks and the selector.
     */
    int userID;

    /**
     * Order matters: list positions 0 and 1 are the cases in onListItemClick.
     */
    String[] procedures = {
            "FIELD DATA",
            "SOIL TESTING",
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // With onCreateView overridden, fragment_menu has to supply the ListView that ListFragment
        // looks up by the platform list id.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                inflater.getContext(),
                R.layout.item_procedure,
                procedures);
        setListAdapter(adapter);

        // Get userID from activity.
        userID = getArguments().getInt("userID",0);

        View rootView = inflater.inflate(R.layout.fragment_menu,
                container, false);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Switch view contingent on which procedure button pressed.
        switch (position) {
            case 0:
                // Sync field data, then show the year selector.
                new SyncFieldDataTask().execute();
                break;
            case 1:
                // Sync soil testing data, then show its selector.
                new SyncSoilTestingTask().execute();
                break;
        }
    }

    /**
     * The view is hidden only when portrait_only is true. HomeActivity makes it visible again when
     * navigation returns to the first back-stack level.
     */
    private void hideMenuFragment() {
        // This is called when menu is not needed so it doesn't clutter up screen.  Menu is recalled by pressing
        // the back arrow.  Currently only applied to phone, as tablets should display the menu.
        if (getActivity().getResources().getBoolean(R.bool.portrait_only)) {
            this.getView().setVisibility(View.GONE);
        }
    }

    /**
     * The dialog field is initialised when the task is built, so the task must be created while
     * the fragment is attached.
     */
    class SyncSoilTestingTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog =
                new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            this.dialog.setCancelable(true);
            this.dialog.setTitle("Syncing soil testing data");
            this.dialog.setMessage("Syncing with database for offline access.");
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean connected = false;
            // The result reflects only whether a connection was reported, not whether the sync
            // succeeded. Offline, the selector still opens on whatever data is already stored
            // locally.
            if (CheckConnection.isOnline(getActivity())) {
                // There is a connection available.  Retrieve data from server and sync db.
                DataGetter.syncSoilTestingWithDatabase(getActivity(), userID);
                connected = true;
            }
            return connected;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            this.dialog.dismiss();
            if (!result) {
                Toast.makeText(getActivity(), "No network connection found.\nData may not be current.",
                        Toast.LENGTH_SHORT).show();
            }
            // A null name with INCLUSIVE pops every entry, so each procedure starts from an empty
            // stack. The single entry added next gives the count of 1 that HomeActivity checks,
            // and the old breadcrumbs are cleared to match.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Bundle yearSourceBundle = new Bundle();
            yearSourceBundle.putSerializable("SourceType", Source.SourceType.SOIL_TESTING);
            yearSourceBundle.putInt("userId", userID);
            SelectionFragment spectrumGraph = new SelectionFragment();
            spectrumGraph.setArguments(yearSourceBundle);
            // Tagged "vanity"; pressing back from this selector pops it and brings back the vanity
            // pane.
            getFragmentManager().beginTransaction()
                    .replace(R.id.busy_fragment_container, spectrumGraph)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("vanity")
                    .commit();
            ((HomeActivity) getActivity()).clearBreadcrumbs();
            hideMenuFragment();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only runs on cancel, in place of onPostExecute, so the pane is left as it was and
            // the shared helper instance is closed.
            DatabaseHelper.getInstance(getActivity()).close();
        }
    }

    /**
     * Same flow as SyncSoilTestingTask, except that it syncs field data, shows the long toast when
     * offline and opens the selector with the YEARS source.
     */
    class SyncFieldDataTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog =
                new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            this.dialog.setCancelable(true);
            this.dialog.setTitle("Syncing fields");
            this.dialog.setMessage("Syncing with database for offline access.");
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean connected = false;
            if (CheckConnection.isOnline(getActivity())) {
                // There is a connection available.  Retrieve data from server and sync db.
                DataGetter.syncFieldDataWithDatabase(getActivity(), userID);
                connected = true;
            }
            return connected;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            this.dialog.dismiss();
            if (!result) {
                Toast.makeText(getActivity(), "No network connection found.\nData may not be current.",
                        Toast.LENGTH_LONG).show();
            }
            // Clears the whole back stack, so the selector below becomes the only entry and
            // breadcrumbs start fresh.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Bundle yearSourceBundle = new Bundle();
            yearSourceBundle.putSerializable("SourceType", Source.SourceType.YEARS);
            yearSourceBundle.putInt("userId", userID);
            SelectionFragment yearSelector = new SelectionFragment();
            yearSelector.setArguments(yearSourceBundle);
            // Added under "vanity", so back returns to the vanity pane and HomeActivity shows the
            // menu again.
            getFragmentManager().beginTransaction()
                    .replace(R.id.busy_fragment_container, yearSelector)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("vanity")
                    .commit();
            ((HomeActivity) getActivity()).clearBreadcrumbs();
            hideMenuFragment();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Close the database when cancelled.
            DatabaseHelper.getInstance(getActivity()).close();
        }
    }


}
