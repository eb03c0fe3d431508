package md.app.virtualfarmmanager.events;

/**
 * Callback for when a variety has been updated.
 */
public interface VarietyChangedListener {
	/**
	 * Takes no arguments, so the implementer gets no details of which variety changed.
	 */
	public void onVarietyUpdatedListener();
}
