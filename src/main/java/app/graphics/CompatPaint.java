/*
 * Paint subclass whose constructors can preset a Porter-Duff transfer mode, and which bounds alpha
 * to 0 to 255 and ignores text locales.
 */
package app.graphics;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import app.util.RangeUtils;

public class CompatPaint extends Paint {
    public CompatPaint() {
    }

    public CompatPaint(int flags) {
        super(flags);
    }

    public CompatPaint(PorterDuff.Mode mode) {
        this.setXfermode(new PorterDuffXfermode(mode));
    }

    public CompatPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        this.setXfermode(new PorterDuffXfermode(mode));
    }

    @Override
    public void setAlpha(int a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // 旧版本直接写入颜色的alpha通道
            int color = this.getColor();
            a = RangeUtils.clamp(a, 0, 255);
            // Before Android R the alpha is packed into the color: the old top byte is masked off
            // and the new one shifted in, so color 0x80FF0000 with alpha 255 becomes 0xFFFF0000.
            this.setColor(a << 24 | color & 16777215);
        } else {
            super.setAlpha(RangeUtils.clamp(a, 0, 255));
        }
    }

    @Override
    public void setTextLocales(LocaleList locales) {
        // 忽略区域设置
    }
}
