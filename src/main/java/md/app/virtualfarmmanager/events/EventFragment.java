/*
 * A fragment that shows one kind of farm event, choosing one of four event handlers from the
 * "typeId" argument and passing all layout, menu, view and data work to it. The handler is created
 * in onCreateView, which also sends its breadcrumb to the host activity and inflates its layout.
 * onViewCreated then maps that layout's views, attaches listeners and, for events that are not
 * new, downloads and shows their data. The hosting activity must implement Breadcrumbable.
 */
package md.app.virtualfarmmanager.events;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import md.app.virtualfarmmanager.Breadcrumbable;

public class EventFragment extends Fragment {

    private EventFragmentView event;
    private Breadcrumbable breadcrumb;

    public EventFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so the framework calls onCreateOptionsMenu and the event's menu is shown.
        setHasOptionsMenu(true);

        // The arguments must carry "typeId"; without it the value is -1, which falls to the
        // default case and throws.
        int eventType = getArguments().getInt("typeId", -1);

        switch (eventType) {
            case 1:
                event = new TillEvent(this);
                break;
            case 2:
                event = new SprayEvent(this);
                break;
            case 3:
                event = new HarvestEvent(this);
                break;
            case 4:
                event = new PlantEvent(this);
                break;
            default:
                Log.e("auto", "EventFragment > onCreateView() > eventType : " + eventType);
                throw new RuntimeException("Given event type does not exist.");
        }
        event.unpackBundle(getArguments());
        // The cast throws ClassCastException if the host activity does not implement
        // Breadcrumbable.
        breadcrumb = (Breadcrumbable)getActivity();
        breadcrumb.onReadyForBreadcrumb(event.getBreadcrumb());

        return inflater.inflate(event.getLayout(), container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapLayout(view);
        setListeners();
        // Data is downloaded before it is shown, and only for events that already exist.
        if (!event.isNew()) {
            event.downloadEvent();
            populateViews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(event.getMenuLayout(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        event.handleMenuItemClick(item);
        // The super result is returned whether or not the event acted on the item.
        return super.onOptionsItemSelected(item);
    }

    private void mapLayout(View view) {
        event.mapLayout(view);
    }

    private void setListeners() {
        event.setViewLogic(getActivity());
    }

    private void toggleEditing() {
        event.toggleEditing();
    }

    private void populateViews() {
        event.populateViews();
    }
}
