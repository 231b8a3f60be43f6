package app.permission;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.text.TextSizeUtils;

/**
 * The system UI font and text helpers the screens share.
 */
public final class FontLoader {
    private static final String UI_FONT = "/system/fonts/ColorOSUI-Regular.ttf";
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private FontLoader() {
    }

    /** The font file at {@code path}; the default typeface when it is absent or unreadable. */
    public static synchronized Typeface loadTypeface(String path) {
        Typeface typeface = CACHE.get(path);
        if (typeface == null) {
            try {
                typeface = new File(path).isFile() ? Typeface.createFromFile(path) : Typeface.DEFAULT;
            } catch (RuntimeException e) {
                Logger.d("FontLoader", "loadTypeface " + path + ": " + e.getMessage());
                typeface = Typeface.DEFAULT;
            }
            CACHE.put(path, typeface);
        }
        return typeface;
    }

    /** Every text of the window that has the plain default typeface is shown in the UI font. */
    public static void apply(Window window) {
        Typeface typeface = loadTypeface(UI_FONT);
        if (typeface == Typeface.DEFAULT) {
            return;
        }
        View decor = window.getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> applyTo(decor, typeface));
    }

    private static void applyTo(View view, Typeface typeface) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getTypeface() == null || text.getTypeface() == Typeface.DEFAULT) {
                text.setTypeface(typeface);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTo(group.getChildAt(i), typeface);
            }
        }
    }

    public static int getColor(Context context, int colorRes) {
        return context.getColor(colorRes);
    }

    /** Text size from {@code dimenRes}, held within font-size {@code level} (TextSizeUtils). */
    public static void apply(Activity activity, TextView view, int dimenRes, int level) {
        if (view == null) {
            return;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(dimenRes));
        TextSizeUtils.adaptFontSize(view, level);
    }
}
