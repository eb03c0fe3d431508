/*
 * Collects a soil field's name and location in a plain Dialog and hands them to the parent
 * fragment through NewSoilFieldCallBack. onActivityCreated checks that the parent implements the
 * callback. onCreateDialog builds the view, wires the save, cancel and keyboard handling, and
 * returns the dialog. Save reports back only when both fields are non-empty; cancel just
 * dismisses.
 */
package md.app.virtualfarmmanager;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class NewSoilFieldDialogFragment extends DialogFragment {

    /**
     * Implemented by the parent fragment and called once for each successful save, with both
     * strings exactly as typed.
     */
    public interface NewSoilFieldCallBack {
        void onCreateNewSoilField(String name, String location);
    }

    EditText name, location;

    /**
     * Copies of the field text taken at save time; both stay null until a save passes both checks.
     */
    String sName, sLocation;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A parent that is missing or does not implement the callback fails here, not later at the
        // cast in the save handler. A dialog shown straight from an activity has a null parent, so
        // it also throws.
        if (!(getParentFragment() instanceof  NewSoilFieldCallBack))
            throw new RuntimeException("Parent Fragment needs to implement NewFieldCallback");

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
                // Only an exactly empty string is rejected, so text made only of spaces passes.
                // The name is checked first, so when both fields are empty the user sees only the
                // name message.
                if (name.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a field name",Toast.LENGTH_SHORT).show();
                } else if (location.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a field location",Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is dismissed before the callback, and the EditTexts still hold
                    // their text when it is read below.
                    newFieldDialog.dismiss();
                    sName = name.getText().toString();
                    sLocation = location.getText().toString();
                    ((NewSoilFieldCallBack) getParentFragment()).onCreateNewSoilField(sName, sLocation);
                }
            }
        });

        // On key-down of Enter or the other listed codes, the soft keyboard is hidden and the
        // event is consumed by returning true. Every other key returns false and is handled
        // normally by the field.
        name.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_NULL) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Same keyboard handling as the name field, but it uses this field's window token.
        location.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_NULL) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(location.getWindowToken(), 0);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        Button cancelButton = (Button) newFieldDialog.findViewById(R.id.button_new_field_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFieldDialog.dismiss();
            }
        });

        return newFieldDialog;
    }
}
