/*
 * Carries loaded page data from a Source back to SelectionFragment in one object. Each put method
 * stores one value and returns this, so calls chain, as in putAdapter(adapter).putFields(field).
 * Each getter returns what was last stored, or null if that put was never called, so a field
 * page's response leaves years, events and soil fields null.
 */
package md.app.virtualfarmmanager.selectors;

import android.widget.BaseAdapter;

import java.util.List;

import md.app.virtualfarmmanager.database_objects.Event;
import md.app.virtualfarmmanager.database_objects.Field;
import md.app.virtualfarmmanager.database_objects.SoilField;

/**
 *  Provides means of communicating with SelectionFragment through onDoneLoading()
 *  In this case, it allows FieldsSource to pass down fields and a fields adapter
 *  to SelectionFragment.
 *
 */
public class SelectionCallbackResponse {

    /**
     * The adapter is bound to the grid, and the arrays are indexed by the clicked grid position
     * when the next page is chosen.
     */
    private BaseAdapter dataAdapter;
    private String[] years;
    private Field[] fields;
    private Event[] events;
    private List<SoilField> soilFields;

    public SelectionCallbackResponse putAdapter(BaseAdapter dataAdapter) {
        this.dataAdapter = dataAdapter;
        return this;
    }

    public SelectionCallbackResponse putYears(String[] years) {
        this.years = years;
        return this;
    }

    public SelectionCallbackResponse putFields(Field[] fields) {
        this.fields = fields;
        return this;
    }

    public SelectionCallbackResponse putEvents(Event[] events) {
        this.events = events;
        return this;
    }

    public SelectionCallbackResponse putSoilFields(List<SoilField> soilFields) {
        this.soilFields = soilFields;
        return this;
    }

    public BaseAdapter getAdapter() {
        return dataAdapter;
    }

    public String[] getYears() {
        return years;
    }

    public Field[] getFields() {
        return fields;
    }

    public Event[] getEvents() {
        return events;
    }

    public List<SoilField> getSoilFields(){return soilFields;}
}
