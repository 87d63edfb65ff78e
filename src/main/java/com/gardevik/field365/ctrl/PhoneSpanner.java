/*
 * Keeps a phone number field grouped 3-4-4 by rebuilding the whole text after each edit and
 * writing it back only when it differs.
 */
package com.gardevik.field365.ctrl;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 手机号输入格式化：输入时按 3-4-4 用空格分隔，如 138 0000 0000
 */
public class PhoneSpanner implements TextWatcher {
    private EditText mEditText;
    /**
     * Guards against re-entry: the replace below fires afterTextChanged again, and that call must
     * return at once.
     */
    private boolean isFormatting = false;

    public void setUp(EditText editText) {
        mEditText = editText;
        mEditText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFormatting) {
            return;
        }
        // All whitespace is stripped first, so old or pasted spaces never double up. Characters
        // other than whitespace are kept as typed.
        String digits = s.toString().replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before the 4th and 8th characters, and nothing caps the length. For
            // example, 12345678 becomes "123 4567 8".
            if (i == 3 || i == 7) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        String formatted = sb.toString();
        // Writing back only on a difference avoids replacing the text on every keystroke.
        if (!formatted.equals(s.toString())) {
            isFormatting = true;
            s.replace(0, s.length(), formatted);
            isFormatting = false;
        }
    }
}
