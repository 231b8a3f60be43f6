// Stand-in for the maker's UI library list (com.coui.appcompat.grid.COUIPercentWidthListView): a
// plain ListView that, placed in a scroll view (no height limit), grows to show all its rows.
package com.coui.appcompat.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class COUIPercentWidthListView extends ListView {
    public COUIPercentWidthListView(Context context) {
        super(context);
    }

    public COUIPercentWidthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIPercentWidthListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
