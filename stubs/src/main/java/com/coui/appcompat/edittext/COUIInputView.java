// Stand-in for the maker's UI library input box (com.coui.appcompat.edittext.COUIInputView): a
// Material TextInputLayout that holds its own COUIEditText.
package com.coui.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

public class COUIInputView extends TextInputLayout {
    public COUIInputView(Context context) {
        this(context, null);
    }

    public COUIInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new COUIEditText(getContext()));
    }

    @Override
    public COUIEditText getEditText() {
        return (COUIEditText) super.getEditText();
    }
}
