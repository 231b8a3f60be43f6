package tips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.coloros.musiclink.R;

import app.permission.DimenUtils;

/**
 * A short tip in a bubble beside a view. It stays until it is tapped, or, when asked, until a
 * touch outside it.
 */
public class TipBuilder {
    /** Direction of show(): the tip goes below the anchor; any other direction puts it above. */
    public static final int BELOW = 4;

    private final Context context;
    private boolean dismissOnTouchOutside;
    private CharSequence content;

    public TipBuilder(Context context) {
        this.context = context;
    }

    public void setDismissOnTouchOutside(boolean dismiss) {
        dismissOnTouchOutside = dismiss;
    }

    public void setContent(CharSequence content) {
        this.content = content;
    }

    /**
     * Shows the tip below or above {@code anchor}, its start edge on the anchor's (its end edge
     * on the anchor's when {@code alignEnd}), moved by x, y pixels.
     */
    public void show(View anchor, int direction, boolean alignEnd, int x, int y) {
        int pad = DimenUtils.dpToPx(context, 12);
        TextView text = new TextView(context);
        text.setText(content);
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(pad, pad, pad, pad);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(context.getColor(R.color.tip_background));
        bubble.setCornerRadius(pad);
        text.setBackground(bubble);
        text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, dismissOnTouchOutside);
        popup.setOutsideTouchable(dismissOnTouchOutside);
        text.setOnClickListener(v -> popup.dismiss());

        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        int left = alignEnd ? at[0] + anchor.getWidth() - text.getMeasuredWidth() : at[0];
        int top = direction == BELOW ? at[1] + anchor.getHeight() : at[1] - text.getMeasuredHeight();
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.START, left + x, top + y);
    }
}
