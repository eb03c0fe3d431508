package md.app.virtualfarmmanager.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import md.app.virtualfarmmanager.database_objects.SoilTest;
import md.app.virtualfarmmanager.database_objects.SoilTestInfo;

/**
 * One group a year of the soil test's information, its one child that year's notes. An edit goes
 * into the info's notes, which the dialog's save sends and its cancel resets.
 */
public class CustomExpandableAdapter extends BaseExpandableListAdapter {
	private SoilTest soilTest;
	private Context context;

	public CustomExpandableAdapter(SoilTest soilTest, Context context) {
		this.soilTest = soilTest;
		this.context = context;
	}

	@Override
	public int getGroupCount() {
		return soilTest.getInformationArray().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public SoilTestInfo getGroup(int groupPosition) {
		return soilTest.getInformationArray().get(groupPosition);
	}

	@Override
	public SoilTestInfo getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView year = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		// Leaves room on the left for the group indicator.
		year.setPadding(60, 20, 20, 20);
		year.setText(String.valueOf(getGroup(groupPosition).getYear()));
		return year;
	}

	/**
	 * A new EditText each time, so that a recycled view never writes into another year's notes.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		final SoilTestInfo info = getChild(groupPosition, childPosition);
		EditText notes = new EditText(context);
		notes.setText(info.getNotes());
		notes.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				info.setNotes(s.toString());
			}
		});
		return notes;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
