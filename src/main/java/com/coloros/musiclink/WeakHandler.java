/*
 * Handler base that holds its target only weakly and drops messages once the target has been
 * collected; subclasses implement the two-argument handleMessage.
 */
package com.coloros.musiclink;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    protected WeakReference<T> mRef;

    public WeakHandler(T t) {
        mRef = new WeakReference<>(t);
    }

    public WeakHandler(T t, Looper looper) {
        super(looper);
        mRef = new WeakReference<>(t);
    }

    @Override
    public void handleMessage(Message msg) {
        // A single strong reference is taken, so the target stays reachable for the rest of this
        // call.
        final T t = mRef.get();
        if (t == null) {
            return;
        }
        handleMessage(msg, t);
        super.handleMessage(msg);
    }

    public abstract void handleMessage(Message msg, T t);
}
