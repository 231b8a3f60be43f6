/*
 * Turns touches on one view into calls of a single runnable. A single tap runs it once, and a long
 * press runs it at once and then every 100 ms until the finger lifts, the gesture is cancelled or
 * the view is disabled. Touch events feed a gesture detector, which posts messages to a
 * main-looper handler that does the running. The constructor installs the touch listener, and
 * release removes it and drops the held references.
 */
package app.touch;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public class TapGestureHelper {
    public Handler handler;
    public GestureDetectorCompat gestureDetector;
    public View view;
    public Runnable longPressRunnable;
    public GestureDetector.OnGestureListener gestureListener;
    public View.OnTouchListener userTouchListener;

    /**
     * 点击与长按事件处理
     */
    public class LongPressHandler extends Handler {
        public LongPressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 comes from a single tap, message 2 from a long press and then from itself.
            switch (msg.what) {
                case 1:
                    longPressRunnable.run();
                    break;
                // 长按期间每100ms重复执行
                case 2:
                    // Checking enablement here stops the repeat when the view is disabled
                    // mid-press, since no further message is posted.
                    if (view.isEnabled()) {
                        longPressRunnable.run();
                        sendEmptyMessageDelayed(2, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public TapGestureHelper(View view, Runnable longPressRunnable) {
        this.view = view;
        this.longPressRunnable = longPressRunnable;
        handler = new LongPressHandler(Looper.getMainLooper());
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handler.sendEmptyMessage(1);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                handler.sendEmptyMessage(2);
            }
        };
        gestureDetector = new GestureDetectorCompat(view.getContext(), gestureListener);
        attachTouchListener();
    }

    /**
     * 触摸事件分发
     *
     * @param v     点击的View
     * @param event 事件
     * @return true表示拦截
     */
    private boolean dispatchTouch(View v, MotionEvent event) {
        if (userTouchListener != null) {
            userTouchListener.onTouch(v, event);
        }
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Removing pending message 2 on lift or cancel ends the long-press repeat; a tap's
            // message 1 is left to run.
            handler.removeMessages(2);
        }
        // Always consuming the event keeps the rest of each gesture coming to this listener, and
        // the view's own onTouchEvent click handling is not reached.
        return true;
    }

    /**
     * 设置按钮触摸事件
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void attachTouchListener() {
        view.setOnTouchListener((v, event) -> dispatchTouch(v, event));
    }

    public void release() {
        // Pending messages are cleared before the handler is dropped, so a queued repeat cannot
        // run after release.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (view != null) {
            view.setOnTouchListener(null);
            view.removeCallbacks(longPressRunnable);
            view = null;
        }
        longPressRunnable = null;
        userTouchListener = null;
    }

    /**
     * 设置额外的触摸监听，在手势识别之前回调，其返回值被忽略
     *
     * @param listener 触摸监听
     */
    public void setUserTouchListener(View.OnTouchListener listener) {
        userTouchListener = listener;
    }

}
