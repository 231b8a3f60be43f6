/*
 * Stand-in for the maker's card-list helper (com.coui.appcompat.cardlist), kept under the name the
 * code calls. It gives each row of a card list the rounded background of its place in the card.
 */
package com.coui.appcompat.cardlist;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class a_2 {
    public static final int NONE = 0;
    public static final int HEAD = 1;
    public static final int MIDDLE = 2;
    public static final int TAIL = 3;
    public static final int SINGLE = 4;

    private a_2() {
    }

    /** The place of row {@code position} in a card of {@code count} rows. */
    public static int a(int count, int position) {
        if (count == 1) {
            return SINGLE;
        }
        if (position == 0) {
            return HEAD;
        }
        return position == count - 1 ? TAIL : MIDDLE;
    }

    /** Gives {@code view} the card background of {@code place}: rounded where the card ends. */
    public static void d(View view, int place) {
        if (place == NONE) {
            return;
        }
        float r = 16 * view.getResources().getDisplayMetrics().density;
        float top = place == HEAD || place == SINGLE ? r : 0;
        float bottom = place == TAIL || place == SINGLE ? r : 0;
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFFFFFFFF);
        card.setCornerRadii(new float[] {top, top, top, top, bottom, bottom, bottom, bottom});
        view.setBackground(card);
    }
}
