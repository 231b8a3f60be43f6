// Stand-in for the maker's UI library bottom sheet dialog (com.coui.appcompat.panel), under the
// name the code calls: a Material bottom sheet dialog whose sheet colour can be set.
package com.coui.appcompat.panel;

import android.content.Context;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class a_2 extends BottomSheetDialog {
    public a_2(Context context, int theme) {
        super(context, theme);
    }

    /** Paints the sheet in {@code colour}. */
    public void i2(int colour) {
        View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundColor(colour);
        }
    }
}
