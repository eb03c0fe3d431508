/*
 * Shows a dialog with four event-type buttons and a cancel button. A type button dismisses the
 * dialog and passes a fixed id to the parent fragment through NewEventCallback. Cancel only
 * dismisses. The parent must implement the callback, so the dialog has to be shown from a child
 * fragment manager; onActivityCreated throws otherwise, before the dialog is shown.
 */
package md.app.virtualfarmmanager;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NewEventDialogFragment extends DialogFragment {
    int eventTypeId;

    /**
     * The parent fragment's hook, called with the id of the chosen type.
     */
    public interface NewEventCallback {
        public void onCreateNewEvent(int eventTypeId);
    }

    public NewEventDialogFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails early instead of at the first button press, where the cast to NewEventCallback
        // would throw.
        if (!(getParentFragment() instanceof NewEventCallback)) {
            throw new RuntimeException("Parent needs to implement NewEventCallback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain Dialog with a custom layout, so the buttons come from the dialog's own view
        // tree.
        final Dialog newEventDialog = new Dialog(getActivity());

        // Tell Android we are using our own custom layout file.
        newEventDialog.setContentView(R.layout.dialog_new_event);

        // Give the dialog a title.
        newEventDialog.setTitle("Select an Event Type");

        // Be sure to call findViewById() on the dialog not the inflater!!
        Button btnTill = (Button) newEventDialog.findViewById(R.id.buttonTypeTill);
        Button btnSpray = (Button) newEventDialog.findViewById(R.id.buttonTypeSpray);
        Button btnHarvest = (Button) newEventDialog.findViewById(R.id.buttonTypeHarvest);
        Button btnPlant = (Button) newEventDialog.findViewById(R.id.buttonTypePlant);
        Button btnCancel = (Button) newEventDialog.findViewById(R.id.buttonDialogCancel);
        View.OnClickListener eventTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closing when the parent reacts,
                // whichever button was pressed.
                newEventDialog.dismiss();
                switch (v.getId()) {
                    // The ids are fixed by button: till sends 1, spray 2, harvest 3 and plant 4.
                    case R.id.buttonTypeTill:
                        ((NewEventCallback) getParentFragment()).onCreateNewEvent(1);
                        break;
                    case R.id.buttonTypeSpray:
                        ((NewEventCallback) getParentFragment()).onCreateNewEvent(2);
                        break;
                    case R.id.buttonTypeHarvest:
                        ((NewEventCallback) getParentFragment()).onCreateNewEvent(3);
                        break;
                    case R.id.buttonTypePlant:
                        ((NewEventCallback) getParentFragment()).onCreateNewEvent(4);
                        break;
                    case R.id.buttonDialogCancel:
                        newEventDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        btnTill.setOnClickListener(eventTypeClickListener);
        btnSpray.setOnClickListener(eventTypeClickListener);
        btnHarvest.setOnClickListener(eventTypeClickListener);
        btnPlant.setOnClickListener(eventTypeClickListener);
        btnCancel.setOnClickListener(eventTypeClickListener);

        return newEventDialog;
    }

}
