/*
 * Till events, type 1, carry no values beyond the shared ones. This subclass therefore supplies
 * only its layout, type id and breadcrumb, and hands the request list and intent back unchanged.
 */
package md.app.virtualfarmmanager.events;

import android.app.Fragment;
import android.content.Intent;

import java.util.List;

import md.app.virtualfarmmanager.R;

import org.apache.http.NameValuePair;

public class TillEvent extends EventFragmentView {
	private static final int TILL_TYPE_ID = 1;
	private static final String BREADCRUMB_STRING = "  >  Till";
	private static final int FRAGMENT_LAYOUT_RES_ID = R.layout.fragment_till_event;
	
	public TillEvent(Fragment hostFragment) {
		super(hostFragment);
	}

	@Override
	public int getLayout() {
		return FRAGMENT_LAYOUT_RES_ID;
	}
	
	@Override
	public int getEventType() {
		return TILL_TYPE_ID;
	}
	
	@Override
	public String getBreadcrumb() {
		return BREADCRUMB_STRING;
	}

	/**
	 * Nothing is appended, so the request holds only what the base class added.
	 */
	protected List<NameValuePair> populateEventSpecificDictionary(List<NameValuePair> nameValuePairs) {
		return nameValuePairs;
	}

	protected Intent packEventSpecificIntent(Intent intent) {
		return intent;
	}
	
}
