/*
 * Shows a dialog asking for a new field's name and location. Both must be non-empty before Save
 * passes them to the parent fragment through NewFieldCallBack, and Save dismisses the dialog
 * first. Enter and the other listed keys hide the keyboard in either box. Cancel closes the dialog
 * without calling the parent. The parent must implement the callback, which means the dialog is
 * shown from a child fragment manager; otherwise onActivityCreated throws.
 */
package md.app.virtualfarmmanager;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class NewFieldDialogFragment extends DialogFragment {
    EditText name;
    EditText location;
    /**
     * Hold the last values passed to the parent; they are set only on a successful save.
     */
    String sName;
    String sLocation;

    /**
     * The parent fragment's hook for the validated name and location.
     */
    public interface NewFieldCallBack {
        public void onCreateNewField(String name, String location);
    }

    // Empty constructor required for DialogFragment
    public NewFieldDialogFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked once the fragment is attached, so a wrong host fails before Save can reach the
        // cast to NewFieldCallBack.
        if (!(getParentFragment() instanceof NewFieldCallBack)) {
            throw new RuntimeException("Parent Fragment needs to implement NewFieldCallback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog newFieldDialog = new Dialog(getActivity());
        newFieldDialog.setContentView(R.layout.dialog_new_field);
        newFieldDialog.setTitle("Enter New Field Data");

        name = (EditText) newFieldDialog.findViewById(R.id.editFieldName);
        location = (EditText) newFieldDialog.findViewById(R.id.editLocation);

        Button saveButton = (Button) newFieldDialog.findViewById(R.id.button_new_field_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks compare with the empty string only, so whitespace passes. With both
                // boxes empty, only the name message appears, because name is checked first.
                if (name.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a field name", Toast.LENGTH_SHORT)
                            .show();
                } else if (location.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a field location", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The views stay readable after dismiss, so the text is read afterwards and
                    // the parent gets exactly what was validated.
                    newFieldDialog.dismiss();
                    sName = name.getText().toString();
                    sLocation = location.getText().toString();
                    ((NewFieldCallBack) getParentFragment()).onCreateNewField(sName, sLocation);
                }
            }
        });
        // On key-down of Enter, or of the other listed codes, the keyboard is hidden, and
        // returning true consumes the key. Location below uses the same handling.
        name.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        location.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(location.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        Button cancelButton = (Button) newFieldDialog.findViewById(R.id.button_new_field_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without calling the parent, so no field is created and sName
                // and sLocation keep their previous values.
                newFieldDialog.dismiss();
            }
        });
        return newFieldDialog;
    }
}
