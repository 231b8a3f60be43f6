package app.permission;

import android.view.View;

/**
 * Press effect of a view: it shrinks a little while pressed and grows back when let go.
 */
public class PressFeedback {
    private static final float PRESSED_SCALE = 0.92f;
    private static final long DURATION_MS = 150;
    private final View view;

    /** {@code type} 0 is the one effect there is: the shrink. */
    public PressFeedback(View view, int type) {
        this.view = view;
    }

    public void setPressed(boolean pressed) {
        float scale = pressed ? PRESSED_SCALE : 1f;
        view.animate().cancel();
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_MS).start();
    }
}
