/*
 * Plant screen logic: crop type, seed population and a grid of coloured varieties belonging to the
 * event. obtainEvent loads the event's varieties into varietiesArray and records a checkpoint
 * time. toggleEditing appends a fake "add" entry while editing, and grid clicks open
 * ColorPickerDialog with the list and this object as listener, which refreshes the adapter through
 * onVarietyUpdatedListener. On save, the event row goes to SQLite and saveVarietyToServer posts
 * each variety, while packEventSpecificIntent also starts DatabaseSyncService for each variety.
 * Both grids share one adapter over varietiesArray, and every loop treats the last element as the
 * fake entry.
 */
package md.app.virtualfarmmanager.events;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.VfmApplication;
import md.app.virtualfarmmanager.color_picker.ColorPickerDialog;
import md.app.virtualfarmmanager.database_objects.Variety;
import md.app.virtualfarmmanager.database_utils.DatabaseSyncService;
import md.app.virtualfarmmanager.database_utils.EventDataSource;
import md.app.virtualfarmmanager.database_utils.VarietyDataSource;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlantEvent extends EventFragmentView implements VarietyChangedListener {

  public static final String BREADCRUMB_STRING = "  >  Plant";
  private static final int FRAGMENT_LAYOUT_RES_ID = R.layout.fragment_plant_event;
  private static final int VARIETY_ADAPTER_ITEM_RES_ID = R.layout.item_variety;
  private static final int PLANT_TYPE_ID = 4;

  private TextView tvCropType, tvSeedPopulation;
  private EditText etCropType, etSeedPopulation;
  private StretchingGridView gridVarieties, gridVarietiesEdit;

  private String cropType;
  private int seedPopulation;
  private VarietyDataSource varietyDataSource;
  private VarietiesAdapter varietiesAdapter;
  private ArrayList<Variety> varietiesArray;
  /**
   * Varieties with a timestamp before this moment are treated as already known to the server and
   * are updated; later ones are treated as new and are created.
   */
  private long checkpoint;

	public PlantEvent(Fragment fragment) {
    super(fragment);
  }

  @Override
  public int getLayout() {
    return FRAGMENT_LAYOUT_RES_ID;
  }

  @Override
  public int getEventType() {
    return PLANT_TYPE_ID;
  }

  @Override
  public String getBreadcrumb() {
    return BREADCRUMB_STRING;
  }

  @Override
  public void unpackBundle(Bundle bundle) {
    super.unpackBundle(bundle);

    cropType = bundle.getString("cropType", "");
    seedPopulation = bundle.getInt("seedPopulation", -1);
    checkpoint = System.currentTimeMillis();
  }

  @Override
	public void mapLayout(View view) {
    super.mapLayout(view);

    tvCropType = (TextView)view.findViewById(R.id.crop_type);
    tvSeedPopulation = (TextView)view.findViewById(R.id.seed_population);
    gridVarieties = (StretchingGridView)view.findViewById(R.id.grid_varieties);
    gridVarieties.setExpanded(true);

    etCropType = (EditText)view.findViewById(R.id.edit_crop_type);
    etSeedPopulation = (EditText)view.findViewById(R.id.edit_seed_population);
    gridVarietiesEdit = (StretchingGridView)view.findViewById(R.id.grid_varieties_edit);
    gridVarietiesEdit.setExpanded(true);
  }

  @Override
  public void populateViews() {
    super.populateViews();

    tvCropType.setText(cropType);
    tvSeedPopulation.setText(seedPopulation + "");
  }

  @Override
  protected void prepareEditView() {
    super.prepareEditView();

    etCropType.setText(selectedEvent.getCropType());
    etSeedPopulation.setText(((md.app.virtualfarmmanager.database_objects.PlantEvent) selectedEvent).getAvgPopulation() + "");
  }

  @Override
  protected void updateDisplayViews() {
    super.updateDisplayViews();

    tvCropType.setText(selectedEvent.getCropType());
    tvSeedPopulation.setText(((md.app.virtualfarmmanager.database_objects.PlantEvent) selectedEvent).getAvgPopulation() + "");

    // One adapter serves both grids, so a single notifyDataSetChanged refreshes both. Only the
    // edit grid receives the click listener.
    gridVarieties.setAdapter(varietiesAdapter);
    gridVarietiesEdit.setAdapter(varietiesAdapter);
    gridVarietiesEdit.setOnItemClickListener(editingListener);
  }

  @Override
  protected List<NameValuePair> populateEventSpecificDictionary(List<NameValuePair> nameValuePairs) {
    nameValuePairs.add(new BasicNameValuePair("crop_type", etCropType.getText().toString()));
    nameValuePairs.add(new BasicNameValuePair("seedpop", etSeedPopulation.getText().toString()));
    return nameValuePairs;
  }


  @Override
  protected int saveEventToSQLite(int newEventForeignId) {
    eventDataSource.open();
    int newEventLocalId = (int) eventDataSource.createPlantEvent(
        newEventForeignId,
        fieldId,
        Integer.parseInt("0" + etImplementWidth.getText().toString()),
        Integer.parseInt("0" + etFeetBehind.getText().toString()),
        etExtraNotes.getText().toString(),
        Integer.parseInt("0" + etSeedPopulation.getText().toString()),
        spDate.getSelectedItemPosition() + 1,
        spMonth.getSelectedItemPosition() + 1,
        etCropType.getText().toString()
    );
    // Reloading the freshly created row gives selectedEvent the foreign and local ids that
    // saveVarietyToServer reads for new varieties.
    selectedEvent = eventDataSource.getEvent(newEventLocalId);
    eventDataSource.close();

    saveVarietyToServer();

    return newEventLocalId;
  }

  @Override
  protected void updateEventInSQLite() {
    eventDataSource = new EventDataSource(hostFragment.getActivity());
    eventDataSource.open();
    eventDataSource.updatePlantEvent(
        selectedEvent.getLocalId(),
        selectedEvent.getForeignId(),
        Integer.parseInt("0" + etImplementWidth.getText().toString()),
        Integer.parseInt("0" + etFeetBehind.getText().toString()),
        etExtraNotes.getText().toString(),
        Integer.parseInt("0" + etSeedPopulation.getText().toString()),
        spDate.getSelectedItemPosition() + 1,
        spMonth.getSelectedItemPosition() + 1,
        etCropType.getText().toString()
    );
    eventDataSource.close();

    saveVarietyToServer();
  }

  private void saveVarietyToServer() {
    // The last element is excluded as the fake add entry. For an empty list the bound is -1, so
    // the loop does not run.
    int numOfVarieties = (varietiesArray.size() - 1);
    Log.d("vfm", "- saving events to server; num = " + numOfVarieties);
    if(varietyDataSource == null) {
      varietyDataSource = new VarietyDataSource(hostFragment.getActivity());
    }
    varietyDataSource.open();
    for (int i = 0; i < numOfVarieties; i++) {
      Variety currentVariety = varietiesArray.get(i);

      // For existing varieties, this branch reuses the current httpPost and httpClient fields and
      // posts the foreign id, name and colour. It then writes the same values locally through
      // updateVariety and finalizeChanges. A NullPointerException, for example from a missing
      // client, skips that variety silently.
      if(currentVariety.getTimestamp() < checkpoint) {
        try {
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
          nameValuePairs.add(new BasicNameValuePair("type", "plant_variety"));
          nameValuePairs.add(new BasicNameValuePair("var_id", "" + currentVariety.getForeignId()));
          nameValuePairs.add(new BasicNameValuePair("var_name", currentVariety.getName()));
          nameValuePairs.add(new BasicNameValuePair("var_color", currentVariety.getColor()));

          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

          httpClient.execute(httpPost).getEntity().consumeContent();

          varietyDataSource.updateVariety(
              currentVariety.getLocalId(),
              currentVariety.getName(),
              currentVariety.getColor()
          );

          varietyDataSource.finalizeChanges(
              currentVariety.getLocalId(),
              currentVariety.getName(),
              currentVariety.getColor()
          );
        } catch (IOException ioe) {
          ioe.printStackTrace();
        } catch (NullPointerException npe) {

        }
      } else {
        // This reassigns the shared httpPost field, so later existing-variety iterations in this
        // loop post to this same endpoint.
        httpPost = new HttpPost(VfmApplication.getApiEndpoint("vfm_Write2.php"));
        try {
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
          nameValuePairs.add(new BasicNameValuePair("item", "plant_variety"));
          nameValuePairs.add(new BasicNameValuePair("event_id", "" + selectedEvent.getForeignId()));
          nameValuePairs.add(new BasicNameValuePair("var_name", currentVariety.getName()));
          nameValuePairs.add(new BasicNameValuePair("var_color", "" + currentVariety.getColor()));

          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

          if (httpClient == null) {
            httpClient = new DefaultHttpClient();
          }

          HttpResponse response = httpClient.execute(httpPost);
          String entityString = EntityUtils.toString(response.getEntity());
          // Only the text after the first '}' is parsed. For example, "{...}[{\"variety_id\":7}]"
          // becomes "[{\"variety_id\":7}]". With no '}' at all, indexOf gives -1, +1 gives 0, and
          // the whole string is kept.
          String jsonString = entityString.substring(entityString.indexOf('}') + 1);

          // The returned value must be a JSON array. The variety_id of its first object becomes
          // the foreign id of a new local variety linked to the event's local id.
          JSONArray jsonData = (JSONArray) new JSONTokener(jsonString).nextValue();
          JSONObject d = jsonData.getJSONObject(0);

          int newVarietyForeignId = d.getInt("variety_id");
          varietyDataSource.createVariety(newVarietyForeignId, selectedEvent.getLocalId(), currentVariety.getName(), currentVariety.getColor());

        } catch (IOException ioe) {
          ioe.printStackTrace();
        } catch (JSONException je) {
          je.printStackTrace();
        }
      }
    }
    varietyDataSource.close();
  }

  /**
   * Iterate through the new or edited varietiesArray and either update or create objects
   * in the server database via a sync service:
   *
   * Update existing variety object in server:
   *      - if the timestamp for the variety object is less than our saved checkpoint, the
   *        the object already has a foreign id in the server, it just needs to be updated
   *
   * Save new variety object to server:
   *      - else the object was newly created
   */
  protected void startVarietySaveBGSyncs() {
    // varietyDataSource must already exist, having been set by obtainEvent or saveVarietyToServer,
    // or this throws.
    varietyDataSource.open();

    Intent tempIntent;
    // The same checkpoint split as in saveVarietyToServer, but the work is handed to
    // DatabaseSyncService instead of posting directly.
    for (int i = 0; i < varietiesArray.size() - 1; i++)
    {
      Variety currentVariety = varietiesArray.get(i);

      if(currentVariety.getTimestamp() < checkpoint) {
        tempIntent = new Intent(hostFragment.getActivity(), DatabaseSyncService.class);
        tempIntent.putExtra("action", "update");
        tempIntent.putExtra("item", "plant_variety");
        tempIntent.putExtra("local_id", currentVariety.getLocalId());
        tempIntent.putExtra("var_name", currentVariety.getName());
        tempIntent.putExtra("var_color", currentVariety.getColor());
        hostFragment.getActivity().startService(tempIntent);

        varietyDataSource.updateVariety(currentVariety.getLocalId(), currentVariety.getName(), currentVariety.getColor());
      } else {
        tempIntent = new Intent(hostFragment.getActivity(), DatabaseSyncService.class);
        tempIntent.putExtra("action", "write");
        tempIntent.putExtra("item", "plant_variety");
        // New varieties are sent with the event's local id, whereas saveVarietyToServer sends its
        // foreign id.
        tempIntent.putExtra("event_id", selectedEvent.getLocalId());
        tempIntent.putExtra("var_name", currentVariety.getName());
        tempIntent.putExtra("var_color", currentVariety.getColor());
        hostFragment.getActivity().startService(tempIntent);
      }

      // finalizeChanges runs for both updated and newly written varieties.
      varietyDataSource.finalizeChanges(currentVariety.getLocalId(), currentVariety.getName(), currentVariety.getColor());
    }

    varietyDataSource.close();
  }

  @Override
  protected Intent packEventSpecificIntent(Intent intent) {
    // Building the intent starts the background variety syncs as a side effect before the extras
    // are added.
    startVarietySaveBGSyncs();
    intent.putExtra("crop_type", etCropType.getText().toString());
    intent.putExtra("seed_pop", etSeedPopulation.getText().toString());

    return intent;
  }

  @Override
  protected void obtainEvent() {
    super.obtainEvent();

    varietyDataSource = new VarietyDataSource(hostFragment.getActivity());
    varietyDataSource.open();

    // The checkpoint is taken just before loading, so a loaded variety counts as existing when its
    // timestamp predates this call.
    checkpoint = System.currentTimeMillis();
    varietiesArray = varietyDataSource.getAllVarieties(selectedEvent.getLocalId());

    varietyDataSource.close();

    varietiesAdapter = new VarietiesAdapter(hostFragment.getActivity(), VARIETY_ADAPTER_ITEM_RES_ID, varietiesArray);
  }

  @Override
  protected void toggleEditing() {
    super.toggleEditing();

    // A new event gets an empty list and a new adapter, replacing whatever obtainEvent loaded,
    // whereas an existing event only refreshes its grid.
    if(isNew) {
      initVarietiesArray();
    } else {
      varietiesAdapter.notifyDataSetChanged();
    }

    if(editingMode) {
      // The fake entry appended here is the add slot that the click listener and both save loops
      // expect at the end of the list.
      varietiesArray.add(Variety.newFakeVariety());
      varietiesAdapter.notifyDataSetChanged();

      gridVarietiesEdit.setAdapter(varietiesAdapter);
      gridVarietiesEdit.setOnItemClickListener(editingListener);
    }
  }

  private void initVarietiesArray() {
    varietiesArray = new ArrayList<Variety>();
    varietiesAdapter = new VarietiesAdapter(hostFragment.getActivity(), VARIETY_ADAPTER_ITEM_RES_ID, varietiesArray);
  }

  AdapterView.OnItemClickListener editingListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      // Tapping the last cell opens the dialog without a variety, for creating one; any other cell
      // passes that variety for editing.
      if(position == varietiesArray.size() - 1) {
        ColorPickerDialog colorDialog = new ColorPickerDialog(hostFragment.getActivity(), varietiesArray, PlantEvent.this);
        colorDialog.show();
      } else {
        ColorPickerDialog colorDialog = new ColorPickerDialog(hostFragment.getActivity(), varietiesArray.get(position), varietiesArray, PlantEvent.this);
        colorDialog.show();
      }
    }
  };

  @Override
  public void onVarietyUpdatedListener() {
    varietiesAdapter.notifyDataSetChanged();;
  }

  /**
   * The adapter holds the same list reference it is given, so changes to varietiesArray show after
   * notifyDataSetChanged. After initVarietiesArray, both the field and the adapter point to the
   * new list.
   */
  private class VarietiesAdapter extends BaseAdapter {
    Context context;
    int layoutResId;
    ArrayList<Variety> varieties;

    public VarietiesAdapter(Context context, int layoutResId, ArrayList<Variety> varieties) {
      this.context = context;
      this.layoutResId = layoutResId;
      this.varieties = varieties;
    }

    @Override
    public int getCount() {
      return varieties.size();
    }

    @Override
    public Object getItem(int position) {
      // getItem returns the position itself, not the Variety.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      VarietyItemViewHolder viewHolder;
      Variety variety;

      // Inflated rows are recycled: a new row stores its view holder in the tag, and a reused row
      // reads the holder back, avoiding repeated findViewById calls.
      if (row == null) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResId, parent, false);

        viewHolder = new VarietyItemViewHolder();
        viewHolder.viewVarietyColor = row.findViewById(R.id.view_variety_color);
        viewHolder.tvVarietyName = (TextView)row.findViewById(R.id.tv_variety_name);

        row.setTag(viewHolder);
      } else {
        viewHolder = (VarietyItemViewHolder) row.getTag();
      }

      variety = varieties.get(position);
      if(variety != null) {
        if(!variety.isFake()) {
          // Colours are stored as hex without '#'. For example, "FF0000" becomes "#FF0000". Text
          // that does not form a valid colour makes parseColor throw IllegalArgumentException.
          viewHolder.viewVarietyColor.setBackgroundColor(Color.parseColor("#" + variety.getColor()));
          viewHolder.tvVarietyName.setText(variety.getName());
        } else {
          // The fake add entry shows the platform's plus icon instead of a colour swatch.
          viewHolder.viewVarietyColor.setBackgroundResource(android.R.drawable.ic_input_add);
          viewHolder.tvVarietyName.setText(variety.getName());
        }
      }

      return row;
    }

    class VarietyItemViewHolder {
      View viewVarietyColor;
      TextView tvVarietyName;
    }
  }
}
