package me.ralrarex.classes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Rewrites the digits typed into an EditText with "," between thousands (ASCII digits) and keeps
 * the cursor at the end. Other digits (Persian) become ASCII; anything but digits is dropped.
 */
public class MoneyTextWatcher implements TextWatcher {
    private final EditText editText;

    private boolean formatting;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (formatting)
            return;
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < editable.length(); i++)
            if (Character.isDigit(editable.charAt(i)))
                grouped.append(Character.digit(editable.charAt(i), 10));
        for (int i = grouped.length() - 3; i > 0; i -= 3)
            grouped.insert(i, ',');
        formatting = true;
        editText.setText(grouped.toString());
        editText.setSelection(editText.getText().length());
        formatting = false;
    }
}
