/*
 * Sets up the login screen: it fixes the orientation from the portrait_only resource, keeps the
 * soft keyboard hidden, and places the login and vanity fragments in their containers. The
 * fragments are added only on first creation. On recreation, the instances restored from saved
 * state are kept rather than replaced, so typed input survives rotation.
 */
package md.app.virtualfarmmanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

/**
 * Activity for handling user login.
 */
public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        determineScreenOrientation();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_login);
        // Display the Login Fragment.
        if (savedInstanceState == null) {
            // Load the Login fragment.
            LoginFragment loginFragment = new LoginFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.login_fragment_container, loginFragment)
                    .commit();
            // Load the Vanity fragment.
            VanityFragment vanityFragment = new VanityFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.vanity_fragment_container, vanityFragment)
                    .commit();
        }
    }

    /**
     * A true portrait_only resource locks portrait; false allows sensor-driven landscape, the same
     * rule HomeActivity applies.
     */
    private void determineScreenOrientation() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
