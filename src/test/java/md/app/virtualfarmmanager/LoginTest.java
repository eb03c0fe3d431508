/*
 * Checks the login screen: logging in online hands the user id to the home screen, and the same
 * credentials then work offline. Wrong or empty credentials show toasts, "remember me" pre-fills
 * the next screen, and sign-up opens the API address in a browser.
 */
package md.app.virtualfarmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Starts a fresh LoginActivity, checks that its vanity fragment is in place and returns the
     * login form's container.
     */
    private View loginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.getFragmentManager().findFragmentById(R.id.vanity_fragment_container) instanceof VanityFragment);
        return login.findViewById(R.id.login_fragment_container);
    }

    /**
     * Fills in and submits the form, and returns the activity started as a result, or null when
     * none was started.
     */
    private Intent logIn(String user, String password) {
        View screen = loginScreen();
        type(screen, R.id.username, user);
        type(screen, R.id.password, password);
        click(screen, R.id.button_login);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void userKnownOnlyToTheApiLogsInAndIsRememberedForOfflineLogIn() throws Exception {
        Intent home = logIn(USER, PASSWORD);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(userId, home.getIntExtra("user_id", 0));

        // Offline, the credentials remembered from the online login above are enough to log in.
        setOnline(false);
        assertEquals(userId, logIn(USER, PASSWORD).getIntExtra("user_id", 0));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsGetTheirToasts() {
        // No activity is started for a wrong password, so null is returned.
        assertNull(logIn(USER, "wrong"));
        assertEquals("Error invalid credentials", ShadowToast.getTextOfLatestToast());

        click(loginScreen(), R.id.button_login);
        assertEquals("Please enter your username and/or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberMeFillsInTheCredentialsNextTime() {
        View screen = loginScreen();
        type(screen, R.id.username, USER);
        type(screen, R.id.password, PASSWORD);
        // Checked after the credentials are typed. A new login screen then shows both values.
        click(screen, R.id.checkbox_remember_me);

        View next = loginScreen();
        assertEquals(USER, text(next, R.id.username));
        assertEquals(PASSWORD, text(next, R.id.password));
    }

    @Test
    public void signUpOpensTheApiAddressInABrowser() {
        click(loginScreen(), R.id.button_signup);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the prefix is checked, so any path under api_base passes.
        assertTrue(browser.getDataString().startsWith(app.getString(R.string.api_base)));
    }
}
