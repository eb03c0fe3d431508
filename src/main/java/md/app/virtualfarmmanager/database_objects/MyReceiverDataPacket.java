/*
 * Describes one queued server call for MyBroadcastReceiver. It carries the form pairs, the action,
 * the item type, the local row id and the local parent row id.
 */
package md.app.virtualfarmmanager.database_objects;

import java.util.List;

import org.apache.http.NameValuePair;

public class MyReceiverDataPacket {
	/**
	 * The caller's list is stored as given. The sync task appends id pairs to it, so the caller's
	 * list grows too.
	 */
	private List<NameValuePair> dataSet;
	private String action;
	private String item;
	private int localId;
	private int parentId;
	
	public MyReceiverDataPacket(List<NameValuePair> dataSet, String action, String item, int localId, int parentId) {
		this.dataSet = dataSet;
		this.action = action;
		this.item = item;
		this.localId = localId;
		this.parentId = parentId;
	}

	public List<NameValuePair> getDataSet() {
		return dataSet;
	}

	public String getAction() {
		return action;
	}

	public String getItem() {
		return item;
	}

	public int getLocalId() {
		return localId;
	}

	public int getParentId() {
		return parentId;
	}
}
