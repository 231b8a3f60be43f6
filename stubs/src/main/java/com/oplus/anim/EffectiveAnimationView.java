// Stand-in for the maker's animation view (com.oplus.anim.EffectiveAnimationView): an image view
// that turns its picture; u() starts and t() stops the turning.
package com.oplus.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class EffectiveAnimationView extends AppCompatImageView {
    private final ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);

    public EffectiveAnimationView(Context context) {
        this(context, null);
    }

    public EffectiveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
    }

    /** -1 repeats for ever. */
    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    /** Starts the animation. */
    public void u() {
        animator.start();
    }

    /** Stops the animation. */
    public void t() {
        animator.cancel();
    }
}
