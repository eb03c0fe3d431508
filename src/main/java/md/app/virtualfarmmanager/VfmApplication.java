package md.app.virtualfarmmanager;

import android.app.Application;

public class VfmApplication extends Application {
    /**
     * Set in onCreate, so getApiEndpoint is valid only after that. Example: base "x/api//" becomes
     * "x/api", and method "/items" gives "x/api/items".
     */
    private static String sApiBase;

    @Override
    public void onCreate() {
        super.onCreate();
        // Strip trailing slashes from the API base
        // to make joins more safe and reliable.
        sApiBase = getString(R.string.api_base).replaceAll("/+$", "");
    }

    /**
     * Joins api base from resources (res/values/strings.xml) and
     * a given method name and returns a full API url.
     * 
     * @param method  API method name
     * @return  full API url
     */
    static public String getApiEndpoint(String method) {
        // Strip leading slashes from the method name to make joins more safe and reliable.
        return sApiBase + "/" + method.replaceAll("^/+", "");
    }
}
