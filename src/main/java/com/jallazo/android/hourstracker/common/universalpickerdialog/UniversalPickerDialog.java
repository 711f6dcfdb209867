/*
 * Builds an AlertDialog whose view is a centred horizontal row of NumberPickers, one per Input,
 * configured from the builder's fields when show is called. Each wheel's value is an index into
 * its items. On OK the pickers are read in creation order into an int array, which goes to the
 * listener together with the builder's key. The key lets one listener tell several dialogs apart.
 */
package com.jallazo.android.hourstracker.common.universalpickerdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Dialog with one wheel per input, side by side. OK hands the picked indexes, in input order,
 * to the listener together with the key; Cancel only closes the dialog.
 */
public class UniversalPickerDialog {

    public interface OnPickListener {
        /**
         * values[i] is the selected index into the i-th Input's items, not the item text.
         */
        void onPick(int[] values, int key);
    }

    /**
     * One wheel: its items and the index selected when the dialog opens.
     */
    public static class Input {
        /**
         * Should lie between 0 and items.length - 1 to fall within the wheel's range.
         */
        private final int defaultIndex;
        /**
         * Serves both as the wheel's labels and to size the wheel, so it needs at least one entry.
         */
        private final String[] items;

        public Input(int defaultIndex, String[] items) {
            this.defaultIndex = defaultIndex;
            this.items = items;
        }
    }

    public static class Builder {
        private final Context context;
        private String title;
        private OnPickListener listener;
        /**
         * Empty by default, so calling show without setInputs gives a dialog with no wheels and an
         * empty values array on OK.
         */
        private Input[] inputs = new Input[0];
        /**
         * Only echoed back through onPick; defaults to 0.
         */
        private int key;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setListener(OnPickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The order of the inputs fixes both the left-to-right wheel order and the order of the
         * values.
         */
        public Builder setInputs(Input... inputs) {
            this.inputs = inputs;
            return this;
        }

        public Builder setKey(int key) {
            this.key = key;
            return this;
        }

        public void show() {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);

            final NumberPicker[] pickers = new NumberPicker[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                NumberPicker picker = new NumberPicker(context);
                picker.setMinValue(0);
                // The range 0 to length - 1 matches the labels one for one; for example, three
                // items give values 0, 1 and 2.
                picker.setMaxValue(inputs[i].items.length - 1);
                picker.setDisplayedValues(inputs[i].items);
                // Set after the range so the starting index is checked against the final bounds.
                picker.setValue(inputs[i].defaultIndex);
                layout.addView(picker);
                pickers[i] = picker;
            }

            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read only when OK is tapped, so the values are the wheels' positions
                            // at that moment.
                            int[] values = new int[pickers.length];
                            for (int i = 0; i < pickers.length; i++) {
                                values[i] = pickers[i].getValue();
                            }
                            // The listener must be set before OK is tapped, since the builder
                            // leaves it null otherwise.
                            listener.onPick(values, key);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
