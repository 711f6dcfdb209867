/*
 * Reformats an EditText's contents as a money amount after every edit, reading all typed digits as
 * a count of cents. afterTextChanged strips separators, the currency symbol and other non-digits,
 * divides by 100, and hands the result to CommonLib for display, detaching itself while it
 * rewrites the field.
 */
package com.jallazo.android.hourstracker.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.jallazo.android.hourstracker.Constants;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class MoneyTextWatcher implements TextWatcher {

    /**
     * Held weakly so this watcher does not keep the field alive; afterTextChanged stops once it
     * has been cleared.
     */
    private final WeakReference<EditText> editTextWeakReference;
    private String currencySymbol;

    public MoneyTextWatcher(EditText editText,String currencySymbol) {
        editTextWeakReference = new WeakReference<EditText>(editText);
        this.currencySymbol=currencySymbol;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        EditText editText = editTextWeakReference.get();
        if (editText == null) return;
        String s = editable.toString();
        if (s.isEmpty()) return;
        // Detached before setText so the rewrite does not call afterTextChanged again; each later
        // exit path reattaches it.
        editText.removeTextChangedListener(this);
        String cleanString = s.replaceAll("[,.]", "").replace(currencySymbol,"").replaceAll("[^0-9]", "");
        Log.d(Constants.LOG_TAG,"cleanString:"+cleanString+":");
        //nothing numeric left to format
        if (cleanString.isEmpty()) {
            editText.addTextChangedListener(this);
            return;
        }
        // The digits count as cents: "1234" becomes 1234.00, and dividing by 100 at that same
        // scale of 2 gives "12.34".
        String finalizedString=(new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR)
                    .divide(new BigDecimal(100),BigDecimal.ROUND_FLOOR)).toString();
        String formattedString=CommonLib.formatAmountFromString(finalizedString);
        editText.setText(formattedString);
        editText.setSelection(formattedString.length());
        editText.addTextChangedListener(this);
    }
}
