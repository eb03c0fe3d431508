/*
 * Harvest-specific screen logic layered on EventFragmentView: it supplies the layout, event type 3
 * and breadcrumb, and handles the crop type and yield fields. Values first come in through
 * unpackBundle, are bound to views in mapLayout and are shown by populateViews, so mapLayout must
 * run before any method that touches the views. When a stored event is shown or edited, the values
 * come from selectedEvent cast to the database HarvestEvent. Edited values leave through three
 * paths: form pairs for the server, a SQLite create or update, and extras on an Intent.
 */
package md.app.virtualfarmmanager.events;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.database_utils.EventDataSource;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HarvestEvent extends EventFragmentView {

  public static final String BREADCRUMB_STRING = "  >  Harvest";
  private static final int FRAGMENT_LAYOUT_RES_ID = R.layout.fragment_harvest_event;
  private static final int HARVEST_TYPE_ID = 3;

  private TextView tvCropType, tvYield;
  private EditText etCropType, etYield;

  private String cropType;
  private int yield;

	public HarvestEvent(Fragment fragment) {
    super(fragment);
  }

  @Override
  public int getLayout() {
    return FRAGMENT_LAYOUT_RES_ID;
  }

  @Override
  public int getEventType() {
    return HARVEST_TYPE_ID;
  }

  @Override
  public String getBreadcrumb() {
    return BREADCRUMB_STRING;
  }

  @Override
  public void unpackBundle(Bundle bundle) {
    super.unpackBundle(bundle);

    cropType = bundle.getString("cropType", "");
    // A missing "yield" key falls back to -1, which populateViews then displays as the text "-1".
    yield = bundle.getInt("yield", -1);
  }

  @Override
	public void mapLayout(View view) {
    super.mapLayout(view);

    tvCropType = (TextView)view.findViewById(R.id.crop_type);
    tvYield = (TextView)view.findViewById(R.id.yield);

    etCropType = (EditText)view.findViewById(R.id.edit_crop_type);
    etYield = (EditText)view.findViewById(R.id.edit_yield);
  }

  @Override
  public void populateViews() {
    super.populateViews();

    tvCropType.setText(cropType);
    tvYield.setText(yield + "");
  }

  @Override
  protected void prepareEditView() {
    super.prepareEditView();

    etCropType.setText(selectedEvent.getCropType());
    // selectedEvent must really be a database HarvestEvent here, or the cast throws
    // ClassCastException.
    etYield.setText(((md.app.virtualfarmmanager.database_objects.HarvestEvent) selectedEvent).getYield() + "");
  }

  @Override
  protected void updateDisplayViews() {
    super.updateDisplayViews();

    tvCropType.setText(selectedEvent.getCropType());
    tvYield.setText(((md.app.virtualfarmmanager.database_objects.HarvestEvent) selectedEvent).getYield() + "");
  }

  @Override
  protected List<NameValuePair> populateEventSpecificDictionary(List<NameValuePair> nameValuePairs) {
    // Yield is sent as the raw field text, so an empty field sends an empty string, unlike the
    // SQLite paths, which turn it into 0.
    nameValuePairs.add(new BasicNameValuePair("crop_type", etCropType.getText().toString()));
    nameValuePairs.add(new BasicNameValuePair("yield", etYield.getText().toString()));
    return nameValuePairs;
  }


  @Override
  protected int saveEventToSQLite(int newEventForeignId) {
    // The event data source is assumed to have been created already by the base class; this method
    // only opens and closes it.
    eventDataSource.open();
    // Prefixing "0" lets an empty field parse as 0 (e.g. "" becomes "0", and "12" becomes "012",
    // which is 12), but non-digit text still throws NumberFormatException. Spinner positions are
    // zero-based, so adding 1 gives day or month numbers starting at 1. The argument order must
    // match createHarvestEvent's parameter list.
    int newEventLocalId = (int) eventDataSource.createHarvestEvent(
        newEventForeignId,
        fieldId,
        Integer.parseInt("0" + etImplementWidth.getText().toString()),
        Integer.parseInt("0" + etFeetBehind.getText().toString()),
        etExtraNotes.getText().toString(),
        Integer.parseInt("0" + etYield.getText().toString()),
        spDate.getSelectedItemPosition() + 1,
        spMonth.getSelectedItemPosition() + 1,
        etCropType.getText().toString()
    );
    eventDataSource.close();

    return newEventLocalId;
  }

  @Override
  protected void updateEventInSQLite() {
    // A fresh data source is bound to the host activity before opening, so the update does not
    // depend on an earlier instance.
    eventDataSource = new EventDataSource(hostFragment.getActivity());
    eventDataSource.open();
    eventDataSource.updateHarvestEvent(
        selectedEvent.getLocalId(),
        selectedEvent.getForeignId(),
        Integer.parseInt("0" + etImplementWidth.getText().toString()),
        Integer.parseInt("0" + etFeetBehind.getText().toString()),
        etExtraNotes.getText().toString(),
        Integer.parseInt("0" + etYield.getText().toString()),
        spDate.getSelectedItemPosition() + 1,
        spMonth.getSelectedItemPosition() + 1,
        etCropType.getText().toString()
    );
    eventDataSource.close();
  }

  @Override
  protected Intent packEventSpecificIntent(Intent intent) {
    intent.putExtra("crop_type", etCropType.getText().toString());
    // Yield goes into the Intent as a String, not an int.
    intent.putExtra("yield", etYield.getText().toString());

    return intent;
  }
}
