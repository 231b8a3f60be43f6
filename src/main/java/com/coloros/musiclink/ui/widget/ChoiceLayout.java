/*
 * Row layout that makes itself Checkable by passing the checked state to a CheckBox child, found
 * by a fixed id once inflation finishes, so a list that sets checked state on its rows drives that
 * box.
 */
package com.coloros.musiclink.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.coloros.musiclink.R;

public class ChoiceLayout extends RelativeLayout implements Checkable {

    public CheckBox checkBox;

    public ChoiceLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // checkBox is null until this runs, so isChecked, setChecked and toggle need the layout
        // inflated with a child of this id.
        checkBox = findViewById(getCheckBoxInitId());
    }

    private int getCheckBoxInitId() {
        return R.id.oppo_listview_scrollchoice_checkbox;
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }
}
