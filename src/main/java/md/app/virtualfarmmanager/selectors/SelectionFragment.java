/*
 * Shows one selection page as a grid and hands the page's behaviour to a Source chosen from the
 * "SourceType" argument. onCreate builds the source, sets the action bar title, passes it the
 * argument bundle and this fragment, and pushes its breadcrumb. Each onResume asks the source to
 * load, and the source calls back onDoneLoading with an adapter and data. A grid click passes that
 * same response to the source to open the next page. Menu items and the new-item dialog callbacks
 * are forwarded to the source.
 */
package md.app.virtualfarmmanager.selectors;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import md.app.virtualfarmmanager.Breadcrumbable;
import md.app.virtualfarmmanager.HomeActivity;
import md.app.virtualfarmmanager.NewEventDialogFragment;
import md.app.virtualfarmmanager.NewFieldDialogFragment;
import md.app.virtualfarmmanager.NewSoilFieldDialogFragment;
import md.app.virtualfarmmanager.NewYearDialogFragment;
import md.app.virtualfarmmanager.R;

public class SelectionFragment extends Fragment implements
        Source.LoadDataListener, Source.SelectionListener, NewYearDialogFragment.NewYearCallback,
        NewFieldDialogFragment.NewFieldCallBack, NewEventDialogFragment.NewEventCallback,
        NewSoilFieldDialogFragment.NewSoilFieldCallBack {

    private Source source;
    private Breadcrumbable breadcrumb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Source class used to set Activity specific parameters
        Bundle bundle = getArguments();
        // The arguments must carry a SourceType; if it is missing, switching on the null value
        // throws a NullPointerException.
        Source.SourceType sourceType = (Source.SourceType) bundle.getSerializable("SourceType");
        switch (sourceType)
        {
            case YEARS:
                source = new YearsSource(getActivity());
                break;
            case FIELDS:
                source = new FieldsSource(getActivity());
                break;
            case EVENTS:
                source = new EventsSource(getActivity());
                break;
            case SOIL_TESTING:
                source = new SoilFieldsSource(getActivity());
                break;
        }

        // Without this call onCreateOptionsMenu is never invoked, so the source's add and delete
        // items would not appear.
        setHasOptionsMenu(true);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(source.getActionBarTitle());

        // Runs after the action bar is set, because a field source with "isNew" set opens its
        // create-field dialog at once, using this fragment as its callback.
        source.unpackBundle(bundle, this);

        breadcrumb = (Breadcrumbable)getActivity();
        breadcrumb.onReadyForBreadcrumb(source.getBreadcrumb());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selection, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu resource comes from the source, so each page type supplies its own items.
        inflater.inflate(source.getMenuResId(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            case R.id.selection_add:
                // The child manager hosts the dialog, whose create callback then reaches this
                // fragment's onCreateNew methods.
                source.requestNewItem(getChildFragmentManager());
                break;
            case R.id.selection_delete:
                source.deleteItem();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // On every resume, including a return from the back stack, a field page that is not new
        // and has no fields for its user and year pops its breadcrumb and itself. Any other page
        // reloads through obtainValues.
        super.onResume();

        // If there are no fields for the selected year, go back to year view
        if (source instanceof FieldsSource && !source.isNew() && source.isEmpty()) {
            ((HomeActivity) getActivity()).popBreadcrumbStack();
            getFragmentManager().popBackStack();
        }
        // Otherwise, load the values for this page
        else
            source.obtainValues();
    }

    @Override
    public void onDoneLoading(final SelectionCallbackResponse response) {
        // The grid is bound only when it is found; a null view skips binding.
        GridView gridView = (GridView) getView().findViewById(R.id.gridSelectors);

        if (gridView != null) {
            gridView.setAdapter(response.getAdapter());
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The captured response keeps the position in step with the arrays the adapter
                    // was built from; a field page reads getFields()[position].
                    source.transitionPage(position, getFragmentManager(),response);
                }
            });
        }
    }

    /**
     * Each create callback casts the source to its own subclass, which holds only when the dialog
     * came from that page type; any other source throws a ClassCastException.
     */
    @Override
    public void onCreateNewYear(int year) {
        ((YearsSource)source).addYear(year, getFragmentManager());
    }

    @Override
    public void onCreateNewField(String fieldName, String location) {
        ((FieldsSource)source).addField(fieldName, location);
    }

    @Override
    public void onCreateNewEvent(int typeId) {
        ((EventsSource)source).addEvent(typeId,getFragmentManager());
    }

    @Override
    public void onCreateNewSoilField(String fieldName, String location) {
        ((SoilFieldsSource)source).addSoilField(fieldName, location);
    }

    @Override
    public FragmentManager onRequestFragmentManager() {
        // Returns the manager holding this page, so sources can pop it off the back stack.
        return getFragmentManager();
    }

    @Override
    public FragmentManager onRequestChildFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public void onDeleteSelection() {
        // Called after a delete task finishes; it leaves the page by popping one back stack entry.
        getFragmentManager().popBackStack();
    }
}
