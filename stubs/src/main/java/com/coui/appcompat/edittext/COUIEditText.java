// Stand-in for the maker's UI library text field (com.coui.appcompat.edittext.COUIEditText): a
// plain Material text field.
package com.coui.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class COUIEditText extends TextInputEditText {
    public COUIEditText(Context context) {
        super(context);
    }

    public COUIEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
