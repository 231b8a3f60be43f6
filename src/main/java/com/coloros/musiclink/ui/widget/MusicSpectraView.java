/*
 * Draws four vertical round-capped bars in fixed colours. The top of each bar moves up and down in
 * a triangle wave whose base, span and speed come from dimension resources. Each onDraw recomputes
 * the bar positions from the measured width, rebuilds the paint, measures the time since the
 * previous frame and advances every Pillar by that time. Redraws are paced by animHandler, which
 * invalidates and re-posts message 1000 every 50 ms; stopAnimation, also called on detach, removes
 * it. While animating is false, each pillar keeps its last computed top.
 */
package com.coloros.musiclink.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.coloros.musiclink.R;

import app.permission.FontLoader;

public class MusicSpectraView extends View {

    public Pillar[] pillars;
    public int[] pillarColors;

    public float[] pillarX;
    public float strokeWidth = 0;
    /**
     * Seeded at construction, so the first frameDelta counts from construction time.
     */
    public long lastFrameTime = 0;
    public long frameDelta = 0;
    public Paint paint = null;
    public Context context;
    /**
     * Pillars recompute their tops only while this is true, apart from their very first frame.
     */
    public boolean animating = false;
    public int viewWidth;
    public int viewHeight;
    /**
     * Used as-is in pixels when the measure spec is not EXACTLY.
     */
    public int defaultWidth = 54;
    public int defaultHeight = 45;

    public Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each handled message posts the next one 50 ms later, about 20 redraws a second,
            // until removeMessages(1000) ends the loop.
            if (msg.what == 1000) {
                invalidate();
                animHandler.sendEmptyMessageDelayed(1000, 50);
            }
        }
    };

    public MusicSpectraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Resources res = context.getResources();

        float p1BaseY = res.getDimension(R.dimen.music_spectrum_pillar1_base_y);
        float p1A = res.getDimension(R.dimen.music_spectrum_pillar1_A);
        float p1v = res.getDimension(R.dimen.music_spectrum_pillar1_v);
        float p2A = res.getDimension(R.dimen.music_spectrum_pillar2_A);
        float p2v = res.getDimension(R.dimen.music_spectrum_pillar2_v);
        float p3startY = res.getDimension(R.dimen.music_spectrum_pillar3_start_y);
        float p3baseY = res.getDimension(R.dimen.music_spectrum_pillar3_base_y);
        float p3A = res.getDimension(R.dimen.music_spectrum_pillar3_A);
        float p3v = res.getDimension(R.dimen.music_spectrum_pillar3_v);
        float p4baseY = res.getDimension(R.dimen.music_spectrum_pillar4_base_y);
        float p4A = res.getDimension(R.dimen.music_spectrum_pillar4_A);
        float p4v = res.getDimension(R.dimen.music_spectrum_pillar4_v);

        this.pillars = new Pillar[4];
        // Arguments are start offset, base Y, lastY, amplitude and speed; only the third pillar
        // gets a start offset, which shifts its phase.
        pillars[0] = new Pillar(0, p1BaseY, 0, p1A, p1v);
        pillars[1] = new Pillar(0, 0, 0, p2A, p2v);
        pillars[2] = new Pillar(p3startY, p3baseY, 0, p3A, p3v);
        pillars[3] = new Pillar(0, p4baseY, 0, p4A, p4v);

        this.pillarColors = new int[4];
        pillarColors[0] = FontLoader.getColor(this.context, R.color.music_spectra_view_color_1);
        pillarColors[1] = FontLoader.getColor(this.context, R.color.music_spectra_view_color_2);
        pillarColors[2] = FontLoader.getColor(this.context, R.color.music_spectra_view_color_3);
        pillarColors[3] = FontLoader.getColor(this.context, R.color.music_spectra_view_color_4);
        lastFrameTime = System.currentTimeMillis();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeLayout(context);
        initPaint();
        long now = System.currentTimeMillis();
        frameDelta = now - lastFrameTime;
        lastFrameTime = now;
        drawPillars(canvas);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    public final void drawPillars(Canvas canvas) {
        for (int i = 0; i < 4; i++) {
            paint.setColor(pillarColors[i]);
            // Each line runs from the pillar's top down to viewHeight, so a larger Y gives a
            // shorter bar.
            canvas.drawLine(pillarX[i], pillars[i].computeY(), pillarX[i], viewHeight, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // viewWidth and viewHeight only feed the drawing; setMeasuredDimension still reports the
        // raw spec sizes whatever the mode.
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = measuredWidth;
        } else {
            viewWidth = defaultWidth;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = measuredHeight;
        } else {
            viewHeight = defaultHeight;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public final void computeLayout(Context context) {
        // The width is split into nine stroke widths, with bars centred at 1, 3, 5 and 7. For
        // width 54 the stroke is 6 and the centres are 6, 18, 30 and 42.
        final float strokeWidth = viewWidth / 9.0f;
        this.strokeWidth = strokeWidth;
        this.pillarX = new float[4];
        pillarX[0] = strokeWidth;
        pillarX[1] = strokeWidth * 3;
        pillarX[2] = strokeWidth * 5;
        pillarX[3] = strokeWidth * 7;
    }

    public final void initPaint() {
        // A new Paint is made each frame so it picks up the current strokeWidth.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setMaskFilter(null);
    }

    public void stopAnimation() {
        if (animating) {
            animHandler.removeMessages(1000);
            animating = false;
        }
    }

    public class Pillar {
        public float offset;
        public float speed;
        public float baseY;
        public float amplitude;
        /**
         * Starts at -1 and the constructor does not store its lastY argument, so the first
         * computeY always calculates a value even when not animating.
         */
        public float lastY = -1.0f;

        public Pillar(float startOffset, float baseY, float lastY, float amplitude, float speed) {
            this.offset = startOffset;
            this.baseY = baseY;
            this.amplitude = amplitude;
            this.speed = speed;
        }

        public float computeY() {
            // Offset advances with elapsed time even while not animating, so a later recomputation
            // reflects all the time passed.
            offset += speed * frameDelta;
            if (animating || lastY < 0.0f) {
                // offset/amplitude counts half-cycles: an even count rises from baseY and an odd
                // count falls back. With amplitude 10, offset 25 gives period 2 and top base+5;
                // offset 38 gives period 3 and top base+(10-8)=base+2.
                int period = (int) (offset / amplitude);
                if (period % 2 == 0) {
                    lastY = baseY + (offset - (period * amplitude));
                } else {
                    lastY = baseY + (amplitude - (offset - (period * amplitude)));
                }
            }
            return lastY;
        }
    }
}
