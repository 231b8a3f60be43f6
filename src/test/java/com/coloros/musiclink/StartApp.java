/*
 * Writes loopback settings and registers MediaStoreProvider under the "media" authority before
 * DebugConfig.init and the first activity. It then starts whatever activity the manifest marks as
 * launcher and lets two seconds of main-looper time pass. Finally it walks the decor view and
 * renders it to a PNG. Native graphics mode lets drawing produce real pixels, and the qualifiers
 * fix the screen size.
 */
package com.coloros.musiclink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

import host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.permission.DebugConfig;

/**
 * Starts the app on the Robolectric host (README: `mvn -B test -Dtest=StartApp`; the normal test
 * run leaves it out): the launcher activity of the manifest, with the host stand-ins registered and
 * the settings at loopback. Prints the texts on screen and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The settings file must exist before DebugConfig.init reads it. Unlike the other tests,
        // it also sets a server address.
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.1\nbroadcast=127.0.0.1\nserver=127.0.0.1\n");
        }
        // Registered before the activity starts, so queries to the "media" authority resolve from
        // startup.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        DebugConfig.init();

        // Reading the launch intent from the package manager follows whichever activity the
        // manifest declares, without naming it here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on, so the activity sees the intent it gets from the home
        // screen. setup() runs it through create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted up to two seconds after startup, so delayed screen content is in place
        // before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getName() + "; on screen:");
        printTexts(screen);
        // The decor view spans the configured 360 by 760 dp display at xhdpi's factor of 2, so the
        // bitmap is 720 by 1520 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // A relative path, resolved against the working directory of the test run.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Goes depth first and stops at any view that is not VISIBLE, so the children of a hidden
     * group are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
