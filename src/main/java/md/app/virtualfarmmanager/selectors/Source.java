/*
 * Base for the data sources behind a selection screen: each subclass supplies its titles and menu,
 * loads its items and reports them through LoadDataListener.onDoneLoading on the callback
 * fragment, and navigates when an item is picked. unpackBundle stores the screen's arguments and
 * the fragment; it has to run before isNew or any load, because both read the state it sets.
 */
package md.app.virtualfarmmanager.selectors;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import md.app.virtualfarmmanager.R;

public abstract class Source {
    /**
     * Tells the screen which kind of source to show; YearsSource stores FIELDS under SOURCE_TYPE
     * when it moves to the next screen.
     */
    public static enum SourceType {
        YEARS, FIELDS, EVENTS, SOIL_TESTING
    }

    /**
     * The callback fragment must implement this, since subclasses cast it to LoadDataListener to
     * deliver their results.
     */
    public interface LoadDataListener {
        void onDoneLoading(SelectionCallbackResponse scr);
    }

    public interface SelectionListener {
        void onDeleteSelection();
        FragmentManager onRequestFragmentManager();
        FragmentManager onRequestChildFragmentManager();
    }

    protected static final String SOURCE_TYPE = "SourceType";

    public abstract String getActionBarTitle();
    public abstract String getBreadcrumb();
    public abstract void obtainValues();
    public abstract void transitionPage(int position, FragmentManager fragMan, SelectionCallbackResponse scr);
    public abstract void requestNewItem(FragmentManager fragmentManager);
    public abstract void deleteItem();
    public abstract boolean isEmpty();

    protected Context context;
    private Fragment callbackFragment;
    private Bundle bundle;

    public Source(Context context) {
        this.context = context;
    }

    /**
     * Default menu; both sources here override it with R.menu.menu_add_new.
     */
    public int getMenuResId() {
        return R.menu.menu_selection;
    }

    public boolean isNew() {
        // Needs unpackBundle to have stored a bundle first; gives false when the bundle has no
        // "isNew" entry.
        return bundle.getBoolean("isNew", false);
    }

    public void setCallbackFragment(Fragment fragment) {
        this.callbackFragment = fragment;
    }

    public void unpackBundle(Bundle passedBundle, Fragment attachedFragment) {
        setCallbackFragment(attachedFragment);
        this.bundle = passedBundle;
    }

    public Context getContext() {
        return context;
    }

    public Fragment getCallbackFragment() {
        return callbackFragment;
    }
}
