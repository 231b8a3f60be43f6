// Stand-in for the maker's UI library toolbar (com.coui.appcompat.toolbar.COUIToolbar): an AndroidX
// Toolbar with the centred-title switch and the menu item's red dot that the screens call.
package com.coui.appcompat.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class COUIToolbar extends Toolbar {
    private static final int DOT_COLOR = 0xFFE53935;
    private boolean titleCentered;
    private final SparseArray<Drawable> plainIcons = new SparseArray<>();

    public COUIToolbar(Context context) {
        super(context);
    }

    public COUIToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsTitleCenterStyle(boolean centered) {
        titleCentered = centered;
        requestLayout();
    }

    /** Red dot on the menu item {@code itemId}: shown for a count of 0 or more, removed for -1. */
    public void s(int itemId, int count) {
        MenuItem item = getMenu().findItem(itemId);
        if (item == null) {
            return;
        }
        Drawable plain = plainIcons.get(itemId);
        if (plain == null) {
            plain = item.getIcon();
            if (plain == null) {
                return;
            }
            plainIcons.put(itemId, plain);
        }
        if (count < 0) {
            item.setIcon(plain);
            return;
        }
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(DOT_COLOR);
        int w = plain.getIntrinsicWidth();
        int size = Math.max(w / 4, 1);
        LayerDrawable badged = new LayerDrawable(new Drawable[] {plain, dot});
        badged.setLayerInset(1, w - size, 0, 0, plain.getIntrinsicHeight() - size);
        item.setIcon(badged);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!titleCentered || getTitle() == null) {
            return;
        }
        // The centred title keeps clear of the menu's actions on the right.
        int end = getWidth();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ActionMenuView && getChildAt(i).getWidth() > 0) {
                end = Math.min(end, getChildAt(i).getLeft());
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && getTitle().equals(((TextView) child).getText())) {
                int left = Math.max(child.getLeft(), Math.min((getWidth() - child.getWidth()) / 2, end - child.getWidth()));
                child.layout(left, child.getTop(), left + child.getWidth(), child.getBottom());
            }
        }
    }
}
