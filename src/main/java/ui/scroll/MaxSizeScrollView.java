/*
 * A ScrollView that measures normally, then measures again with an exact spec equal to its cap
 * when the measured width or height goes over it. The caps are set by setMaxWidth and setMaxHeight
 * and take effect on the next measure pass.
 */
package ui.scroll;

import android.widget.ScrollView;

public class MaxSizeScrollView extends ScrollView {
    public int maxWidth;
    public int maxHeight;

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        boolean widthChanged = false;
        // A cap of 0 means no cap, for width and height alike.
        if (maxWidth != 0 && width > maxWidth) {
            // With maxWidth 400, a measured width of 600 is remeasured as exactly 400, while 300
            // is kept.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            widthChanged = true;
        }
        boolean heightChanged = false;
        if (maxHeight != 0 && height > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            heightChanged = true;
        }
        // The second pass runs only when a cap applied. The dimension that was not capped keeps
        // its original spec.
        if (widthChanged || heightChanged) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Only stores the value; nothing here requests a new layout.
     */
    public void setMaxHeight(int height) {
        maxHeight = height;
    }

    public void setMaxWidth(int width) {
        maxWidth = width;
    }

    public void setOnSizeChangeListener(SizeChangeListener listener) {
    }

    protected MaxSizeScrollView() {
        super(null);
    }

    public interface SizeChangeListener {
    }
}
