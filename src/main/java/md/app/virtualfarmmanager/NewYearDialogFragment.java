/*
 * Asks for a year number in a plain Dialog and passes the parsed int to the parent fragment
 * through NewYearCallback. onActivityCreated checks that the parent implements the callback.
 * Continue parses the text and reports it, while cancel just dismisses.
 */
package md.app.virtualfarmmanager;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class NewYearDialogFragment extends DialogFragment{

    /**
     * Holds the last parsed value; it is written only when the parse succeeds.
     */
    int year;

    public interface NewYearCallback {
        void onCreateNewYear(int year);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A parent that is missing or does not implement the callback fails here rather than at
        // the cast in the continue handler.
        if (!(getParentFragment() instanceof NewYearCallback))
            throw new RuntimeException("Parent needs to implement NewYearCallback");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog newYearDialog = new Dialog(getActivity());
        newYearDialog.setContentView(R.layout.dialog_new_year);
        newYearDialog.setTitle("Enter new year");

        final EditText newYearField = (EditText) newYearDialog.findViewById(R.id.editNewYear);

        Button continueDialog = (Button) newYearDialog.findViewById(R.id.buttonYearContinue);
        continueDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input, or text that is not a year, shows a toast and keeps the dialog open.
                if(!newYearField.getText().toString().equals("")) {
                    try {
                        // Any text that Integer.parseInt accepts passes, including a sign, so "-5"
                        // gives -5. Input such as "12a", or a number beyond int range, throws and
                        // keeps the dialog open.
                        year = Integer.parseInt(newYearField.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "Please enter a year",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog is dismissed first, and then the parent receives the year.
                    newYearDialog.dismiss();
                    ((NewYearCallback) getParentFragment()).onCreateNewYear(year);
                } else {
                    Toast.makeText(getActivity(), "Please enter a year",Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelDialog = (Button) newYearDialog.findViewById(R.id.buttonYearCancel);
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newYearDialog.dismiss();
            }
        });

        return newYearDialog;
    }
}
