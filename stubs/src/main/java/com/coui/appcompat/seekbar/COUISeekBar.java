// Stand-in for the maker's UI library seek bar (com.coui.appcompat.seekbar.COUISeekBar): a plain
// AppCompat seek bar whose change listener (i_2) is fed from SeekBar.OnSeekBarChangeListener.
package com.coui.appcompat.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class COUISeekBar extends AppCompatSeekBar {
    public COUISeekBar(Context context) {
        super(context);
    }

    public COUISeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** a: tracking stopped, b: progress changed, c: tracking started. */
    public interface i_2 {
        void a(COUISeekBar seekBar);

        void b(COUISeekBar seekBar, int progress, boolean fromUser);

        void c(COUISeekBar seekBar);
    }

    public void setOnSeekBarChangeListener(final i_2 listener) {
        setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.b(COUISeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.c(COUISeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.a(COUISeekBar.this);
            }
        });
    }
}
