/*
 * Creates a new Variety, or edits an existing one, by letting the user pick a colour and type a
 * name in an AlertDialog. Each constructor stores the variety, the shared list and the listener,
 * then calls init with a starting colour to build the layout. ColorPickerView reports changes to
 * onColorChanged, which updates the new-colour panel. Save writes the colour and name into the
 * variety, inserts a new one into the shared list, dismisses and notifies the
 * VarietyChangedListener.
 */
package md.app.virtualfarmmanager.color_picker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import md.app.virtualfarmmanager.R;
import md.app.virtualfarmmanager.color_picker.ColorPickerView.OnColorChangedListener;
import md.app.virtualfarmmanager.database_objects.Variety;
import md.app.virtualfarmmanager.events.VarietyChangedListener;

public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {


    private Variety currentVariety;

    private String title;

    private EditText etVarietyName;

    private ColorPickerView mColorPicker;

    private ColorPanelView mOldColor;
    private ColorPanelView mNewColor;

    /**
     * True only from the first constructor. It decides whether save inserts into the list or only
     * changes the variety already held there.
     */
    private boolean isNewVariety;

    private Button cancel;
    private Button save;

    private Context context;

    private ArrayList<Variety> varieties;

    private VarietyChangedListener varietyChangedListener;

    /**
     * Optional extra receiver; onColorChanged forwards each picked colour to it when it is set.
     */
    private OnColorChangedListener colorChangedListener;

    public ColorPickerDialog(Context context, ArrayList<Variety> varieties, VarietyChangedListener varietyChangedListener) {
        super(context);

        this.context = context;

        // A fresh variety is built from the current time in milliseconds, and the picker starts at
        // white.
        currentVariety = new Variety(System.currentTimeMillis());

        this.varieties = varieties;

        this.varietyChangedListener = varietyChangedListener;

        isNewVariety = true;

        title = "New Variety";

        init(Color.parseColor("#ffffff"));

    }

    public ColorPickerDialog(Context context, Variety aVariety, ArrayList<Variety> varieties, VarietyChangedListener varietyChangedListener) {
        super(context);

        this.context = context;

        currentVariety = aVariety;

        this.varieties = varieties;

        this.varietyChangedListener = varietyChangedListener;

        isNewVariety = false;

        title = "Editing " + currentVariety.getName();

        if (currentVariety != null) {
            // Stored colours are hex without '#', the same form that save writes. When an old
            // colour is set, it is used as the starting colour instead of the current one.
            if (currentVariety.getOldColor() != null)
                init(Color.parseColor("#" + currentVariety.getOldColor()));
            else
                init(Color.parseColor("#" + currentVariety.getColor()));
        }

    }

    private void init(int color) {

        // The window format is set first, then the content; both run from the constructor, before
        // the dialog is shown.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setUp(color);

    }

    private void setUp(int color) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_color_picker, null);

        setView(layout);

        setTitle(title);

        etVarietyName = (EditText) layout.findViewById(R.id.et_variety_name);
        // An edited variety keeps its name unless the user changes it.
        etVarietyName.setText(currentVariety.getName());

        // On key-down of Enter or the other listed codes, the soft keyboard is hidden and the
        // event is consumed. Every other key returns false and passes through.
        etVarietyName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_NULL) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etVarietyName.getWindowToken(), 0);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        mOldColor = (ColorPanelView) layout.findViewById(R.id.old_color_panel);
        mNewColor = (ColorPanelView) layout.findViewById(R.id.new_color_panel);

        ((LinearLayout) mOldColor.getParent()).setPadding(
                Math.round(mColorPicker.getDrawingOffset()), 0,
                Math.round(mColorPicker.getDrawingOffset()), 0);

        // The listener is registered before the initial setColor, so any change that call reports
        // already reaches mNewColor through onColorChanged.
        mColorPicker.setOnColorChangedListener(this);

        // The old panel keeps the starting colour for comparison, while the new panel follows the
        // picker.
        mOldColor.setColor(color);
        mColorPicker.setColor(color, true);

        cancel = (Button) layout.findViewById(R.id.buttonColorCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        save = (Button) layout.findViewById(R.id.buttonColorSave);
        // Save accepts any name, including an empty one. For an opaque 0xFF3366CC, toHexString
        // gives "ff3366cc" and "3366cc" is stored; the edit constructor parses that back by adding
        // '#'.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store the color as RRGGBB, dropping the alpha byte
                currentVariety.setColor(Integer.toHexString(getColor()).substring(2));

                currentVariety.setName(etVarietyName.getText().toString());

                // A new variety goes one slot before the current last entry, so the last item
                // stays last; with three entries it lands at index 2. An edited variety is already
                // in the list and is changed in place.
                if (isNewVariety)
                    varieties.add(varieties.size()-1, currentVariety);

                dismiss();

                // The listener fires after dismiss, when the variety already holds its new name
                // and colour.
                varietyChangedListener.onVarietyUpdatedListener();
            }
        });

    }

    @Override
    public void onColorChanged(int color) {

        // The picker calls this for every colour change; the new panel shows it and the optional
        // listener receives the same int.
        mNewColor.setColor(color);

        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(color);
        }
    }

    public void setAlphaSliderVisible(boolean visible) {
        mColorPicker.setAlphaSliderVisible(visible);
    }

    /**
     * Returns the picker's current ARGB int; save derives the stored hex from this value.
     */
    public int getColor() {
        return mColorPicker.getColor();
    }

}
