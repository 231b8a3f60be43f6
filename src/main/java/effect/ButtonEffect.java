package effect;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.permission.PressFeedback;

/**
 * Gives buttons the press effect while they are touched; {@link #release()} takes it off all of
 * them.
 */
public class ButtonEffect {
    private final List<View> views = new ArrayList<>();

    @SuppressLint("ClickableViewAccessibility")
    public void attach(View view, int type) {
        PressFeedback feedback = new PressFeedback(view, type);
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                feedback.setPressed(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                feedback.setPressed(false);
            }
            // The click itself is left to the view.
            return false;
        });
        views.add(view);
    }

    public void release() {
        for (View view : views) {
            view.setOnTouchListener(null);
            view.animate().cancel();
        }
        views.clear();
    }
}
