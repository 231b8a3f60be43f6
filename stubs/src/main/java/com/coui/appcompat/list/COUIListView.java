// Stand-in for the maker's UI library list (com.coui.appcompat.list.COUIListView): a ListView whose
// rows can be checked by dragging. A gesture that starts over a row's check box (the view named by
// setCheckItemId) and moves on to other rows reports each row it enters, the first one included,
// to the ScrollMultiChoiceListener and ends without a click; other gestures scroll and tap as in a
// plain ListView.
package com.coui.appcompat.list;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class COUIListView extends ListView {
    public interface ScrollMultiChoiceListener {
        void onItemTouch(int position, View view);
    }

    /** The adapter's side of a drag: checks or unchecks the row at position. */
    public interface b_2 {
        void c(int position, View view);
    }

    private ScrollMultiChoiceListener scrollMultiChoiceListener;
    private int checkItemId = View.NO_ID;
    private int downPosition = INVALID_POSITION;
    private int lastPosition = INVALID_POSITION;
    private boolean dragging;

    public COUIListView(Context context) {
        super(context);
    }

    public COUIListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollMultiChoiceListener(ScrollMultiChoiceListener listener) {
        scrollMultiChoiceListener = listener;
    }

    public void setCheckItemId(int id) {
        checkItemId = id;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downPosition = isOnCheckItem(position, (int) ev.getX()) ? position : INVALID_POSITION;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downPosition == INVALID_POSITION || scrollMultiChoiceListener == null) {
                    break;
                }
                if (!dragging && position != INVALID_POSITION && position != downPosition) {
                    dragging = true;
                    touch(downPosition);
                }
                if (dragging && position != INVALID_POSITION && position != lastPosition) {
                    touch(position);
                }
                // A gesture begun on a check box does not scroll the list.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dragged = dragging;
                dragging = false;
                downPosition = INVALID_POSITION;
                if (dragged) {
                    // Ends the list's own press without a click.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void touch(int position) {
        lastPosition = position;
        scrollMultiChoiceListener.onItemTouch(position, getChildAt(position - getFirstVisiblePosition()));
    }

    private boolean isOnCheckItem(int position, int x) {
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View box = row == null ? null : row.findViewById(checkItemId);
        if (box == null || box.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        box.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(box, rect);
        return x >= rect.left && x < rect.right;
    }
}
