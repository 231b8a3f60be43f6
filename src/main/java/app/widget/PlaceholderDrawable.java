/*
 * A Drawable that draws nothing, ignores alpha and colour filters, and reports itself as
 * transparent.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * widget placeHolder drawable<br>
 * */
public class PlaceholderDrawable extends Drawable {
    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reporting transparent tells the view system that this drawable covers no pixels.
        return PixelFormat.TRANSPARENT;
    }
}
