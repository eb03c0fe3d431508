/*
 * Declares one callback through which an implementer receives a breadcrumb path string.
 */
package md.app.virtualfarmmanager;

public interface Breadcrumbable {

	public void onReadyForBreadcrumb(String breadcrumbString);
	
}
