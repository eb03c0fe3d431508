/*
 * Collects a username and password and can remember them in the hosting activity's private
 * preferences under "rememberPass", "username" and "password". Text watchers keep the username and
 * password fields current, and those fields are what gets saved and verified. Login first stores
 * or clears the credentials to match the checkbox, then runs VerifyTask off the UI thread.
 * VerifyTask checks the local store, falls back to the server when a connection exists, and opens
 * HomeActivity with the resulting id. Sign-up opens the API endpoint in a browser.
 */
package md.app.virtualfarmmanager;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import md.app.virtualfarmmanager.database_utils.CheckConnection;
import md.app.virtualfarmmanager.database_utils.DataGetter;
import md.app.virtualfarmmanager.database_utils.UserDataSource;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private CheckBox rememberMe;
    private EditText editUsername;
    private EditText editPassword;
    private String username;
    private String password;
    private SharedPreferences remembered;
    /**
     * Set on the background thread in VerifyTask and read back in onPostExecute. A positive value
     * is a user id, a negative value means an error, and 0 means the credentials were not found.
     */
    private int userId;


    public LoginFragment() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_login, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rememberMe = (CheckBox) view.findViewById(R.id.checkbox_remember_me);
        // Mode 0 is MODE_PRIVATE, and getPreferences gives a file scoped to the hosting activity,
        // so remembered values belong to LoginActivity.
        remembered = this.getActivity().getPreferences(0);
        // When nothing is remembered, both fields start as null. They stay null only until the
        // first edit; after that, an emptied box holds an empty string.
        if (remembered.getBoolean("rememberPass", false)) {
            username = remembered.getString("username", null);
            password = remembered.getString("password", null);
        } else {
            username = null;
            password = null;
        }
        // Handle and store username.
        editUsername = (EditText) view.findViewById(R.id.username);
        editUsername.setText(username);
        editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies every edit into the field, so the click handler never has to read the
                // EditText.
                username = s.toString();
            }
        });
        editUsername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                // On key-down of Enter, or of the other listed codes, the keyboard is hidden.
                // Returning true consumes the key event.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editUsername.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Handle and store password.
        editPassword = (EditText) view.findViewById(R.id.password);
        // Masks the typed characters while keeping the real text for the watcher.
        editPassword.setTransformationMethod(new PasswordTransformationMethod());
        editPassword.setText(password);
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                password = s.toString();
            }
        });

        // Handle remember me checkbox
        rememberMe = (CheckBox) view.findViewById(R.id.checkbox_remember_me);
        rememberMe.setOnClickListener(this);
        // The checkbox mirrors the stored flag, so a returning user sees the same choice as last
        // time.
        if (remembered.getBoolean("rememberPass", false)) {
            rememberMe.setChecked(true);
        } else {
            rememberMe.setChecked(false);
        }

        // Handle login button.
        Button login = (Button) view.findViewById(R.id.button_login);
        login.setOnClickListener(this);

        // Handle signup button.
        Button signUp = (Button) view.findViewById(R.id.button_signup);
        signUp.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Ticking saves whatever is currently typed right away. Unticking writes null, which
            // SharedPreferences treats as removing those keys.
            case R.id.checkbox_remember_me:
                if (((CheckBox) v).isChecked()) {
                    remembered.edit().putBoolean("rememberPass", true)
                    .putString("username", username)
                    .putString("password", password)
                    .apply();
                }
                else {
                    remembered.edit().putBoolean("rememberPass", false)
                    .putString("username", null)
                    .putString("password", null)
                    .apply();
                }
                break;
            case R.id.button_login:
                // Do login.
                // Store or forget the credentials as the checkbox says.
                if (rememberMe.isChecked()){
                    remembered.edit().putBoolean("rememberPass", true)
                            .putString("username", username)
                            .putString("password", password)
                            .apply();
                } else {
                    remembered.edit().putBoolean("rememberPass", false)
                            .putString("username", null)
                            .putString("password", null)
                            .apply();
                }
                // Only null is rejected here, so a box typed into and then emptied still reaches
                // VerifyTask with an empty string.
                if( username != null && password != null){
                    new VerifyTask().execute();
                }else{
                    // User didn't enter a username or password.
                    Toast.makeText(getActivity(), "Please enter your username and/or password", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_signup:
                // Open the sign-up page in a browser.
                Uri signup = Uri.parse(VfmApplication.getApiEndpoint(""));
                Intent intent = new Intent(Intent.ACTION_VIEW, signup);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Its result follows the userId convention. The constructor builds the dialog from
     * getActivity(), so the task must be created while the fragment is attached.
     */
    class VerifyTask extends AsyncTask<Void, Void, Integer> {
        ProgressDialog dialog;
        UserDataSource userDataSource;

        public VerifyTask() {
            dialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            dialog.setCancelable(true);
            dialog.setTitle("Logging in");
            dialog.setMessage("Verifying login information.");
            // Cancelling the dialog cancels the task with interruption. AsyncTask then skips
            // onPostExecute, so no navigation or toast follows.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            // Built on the UI thread before doInBackground uses it, and handed to the server check
            // as well.
            userDataSource = new UserDataSource(getActivity());
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            userId = userDataSource.verifyUser(username, password);
            // The local store is tried first. Only a result of 0 or less leads to the server, and
            // only when a connection is reported; offline, the local result is kept.
            if (userId <= 0) {
                // Not found locally.  Need to check the server.
                Log.d("vfm", "- credentials not found locally");
                try {
                    if (CheckConnection.isOnline(getActivity())) {
                        // There is a connection available.
                        Log.d("vfm", "- searching for credentials on server...");
                        userId = DataGetter.verifyUser(username, password, userDataSource);
                    }
                }catch (Exception e) { Log.d("test", "No wifi, probably"); userId = -1; }
            }
            return userId;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // For example, a server answer of 12 opens HomeActivity with 12 as "user_id"; -1 shows
            // the error toast, and 0 shows the invalid-credentials toast.
            if (result > 0) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("user_id", userId);
                startActivity(intent);
            } else if (result < 0) {
                // Verification failed with an error.
                Toast.makeText(getActivity(), "Error logging in", Toast.LENGTH_SHORT).show();
            } else {
                // Not found.  Invalid login.
                Toast.makeText(getActivity(), "Error invalid credentials", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
