/*
 * Supplies the list of years that have field data for one user and opens the fields screen for a
 * chosen or newly entered year. PullYearsTask queries FieldDataSource off the main thread, keeps
 * the raw years for later lookups, turns them into strings for an ArrayAdapter and hands both to
 * the callback fragment. transitionPage and addYear each build a bundle for a SelectionFragment of
 * type FIELDS and replace the busy fragment container with it, adding the step to the back stack
 * under "years".
 */
package md.app.virtualfarmmanager.selectors;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import md.app.virtualfarmmanager.NewYearDialogFragment;
import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.database_utils.FieldDataSource;

public class YearsSource extends Source {

    private static final String YEAR = "year";
    private static final String IS_NEW = "isNew";
    private static final String USER_ID = "userId";

    private int userId;
    private ArrayAdapter<String> adapter;
    /**
     * Years from the last completed load; null until PullYearsTask finishes, which addYear treats
     * as having no existing years.
     */
    private ArrayList<Integer> years;


    public YearsSource(Context context) {
        super(context);
    }

    @Override
    public String getActionBarTitle() {
        return "Year";
    }

    @Override
    public String getBreadcrumb() {
        return "Field Data  >  Years";
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_add_new;
    }

    @Override
    public boolean isEmpty() {
        // Runs the query synchronously on the calling thread, apart from PullYearsTask.
        FieldDataSource fieldDataSource = new FieldDataSource(getContext());
        fieldDataSource.open();
        ArrayList<Integer> years = fieldDataSource.getFieldYears(userId);
        fieldDataSource.close();

        return years.isEmpty();
    }

    @Override
    public void unpackBundle(Bundle passedBundle, Fragment attachedFragment) {
        super.unpackBundle(passedBundle, attachedFragment);
        // Defaults to -1 when the bundle has no userId entry.
        userId = passedBundle.getInt(USER_ID, -1);
    }

    @Override
    public void obtainValues() {
        //request to get the new arraylist
        new PullYearsTask().execute();
    }

    @Override
    public void transitionPage(int position, FragmentManager fragMan, SelectionCallbackResponse scr) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(Source.SOURCE_TYPE, SourceType.FIELDS);
        bundle.putInt(USER_ID, userId);
        // The year comes back from the String array built in onPostExecute, so position 1 of
        // {"5","8"} parses to 8.
        bundle.putInt(YEAR, Integer.parseInt(scr.getYears()[position]));
        // Years shown in the list came from existing field data, so the next screen is told the
        // year is not new.
        bundle.putBoolean(IS_NEW, false);

        SelectionFragment selectionFragment = new SelectionFragment();
        selectionFragment.setArguments(bundle);

        fragMan.beginTransaction()
                .replace(R.id.busy_fragment_container, selectionFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("years")
                .commit();
    }

    /**
     * Opens the fields screen for a year entered by the user rather than picked from the list;
     * apart from isNew the bundle matches the one transitionPage builds.
     */
    public void addYear(int year, FragmentManager fragMan) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(Source.SOURCE_TYPE, SourceType.FIELDS);
        bundle.putInt(USER_ID, userId);
        bundle.putInt(YEAR, year);
        // isNew is true only when the year has no existing field data, or when the years were
        // never loaded.
        bundle.putBoolean(IS_NEW, (years != null && years.contains(year))? false: true);

        SelectionFragment selectionFragment = new SelectionFragment();
        selectionFragment.setArguments(bundle);

        fragMan.beginTransaction()
                .replace(R.id.busy_fragment_container, selectionFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("years")
                .commit();
    }

    @Override
    public void requestNewItem(FragmentManager fragmentManager) {
        new NewYearDialogFragment().show(fragmentManager, "");
    }

    @Override
    public void deleteItem() {
    }


    /**
     * Loads the user's field years in the background and delivers them as strings, with an
     * adapter, to the callback fragment.
     */
    private class PullYearsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
        private ProgressDialog dialog;
        private FieldDataSource fieldDataSource;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressDialog.show(getContext(), "", "Loading...");
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling routes the task to onCancelled, which closes the data source
                    // opened in doInBackground.
                    cancel(true);
                }
            });

            fieldDataSource = new FieldDataSource(getContext());
        }

        @Override
        protected ArrayList<Integer> doInBackground(Void... params) {
            fieldDataSource.open();
            // The source stays open after this returns and is closed in onPostExecute or
            // onCancelled.
            return fieldDataSource.getFieldYears(userId);
        }

        @Override
        protected void onCancelled() {
            fieldDataSource.close();
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> result) {
            super.onPostExecute(result);

            fieldDataSource.close();

            // Kept so addYear can tell whether an entered year already has field data.
            years = result;

            // Converted to strings because the ArrayAdapter and scr carry a String[];
            // transitionPage parses them back with Integer.parseInt.
            String[] year = new String[result.size()];
            for (int i = 0; i < result.size(); ++i) {
                year[i] = ""+String.valueOf(result.get(i));
            }
            adapter = new ArrayAdapter<String>(getContext(), R.layout.item_years_box, year);

            SelectionCallbackResponse scr = new SelectionCallbackResponse();
            scr.putAdapter(adapter).putYears(year);
            ((LoadDataListener) getCallbackFragment()).onDoneLoading(scr);

            // The dialog is dismissed only after the callback fragment has received the years.
            dialog.dismiss();
        }
    }
}
