/*
 * Runs the app under Robolectric with native graphics and starts the config and speech servers. It
 * launches the activity with three cards and starts FloatService. It then prints every visible
 * text and writes a PNG of the activity window with the overlay windows drawn over it. collectText
 * walks the view tree depth first to gather that text.
 */
package com.zenrivo.sayanswer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsazo.speech.OnlineRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.SpeechServer;

/**
 * Starts the app under Robolectric with the stand-in servers, prints what the launcher activity
 * shows and writes target/screenshot.png:
 * {@code mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProcessApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppRun.startConfigServer();
        SpeechServer speechServer = OnlineRun.startServer();
        MainActivity activity = AppRun.launch(3).get();
        AppRun.startFloatService();

        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println(text);

        // The bitmap takes the decor view's laid-out size, so any part of an overlay beyond it is
        // cut off.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        WindowManager windowManager = activity.getSystemService(WindowManager.class);
        // The window manager shadow also lists the activity's own decor view, which is skipped so
        // it is not drawn twice. Each overlay is translated to its layout x and y, so a window at
        // x 0 and y 400 lands 400 pixels down. The canvas is then restored for the next overlay.
        for (View overlay : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (overlay == root) {
                continue;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
            canvas.save();
            canvas.translate(params.x, params.y);
            overlay.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screenshot.png");
        // Creates the target directory if needed; PNG is lossless, so the quality value of 100 has
        // no effect.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/screenshot.png");
        OnlineRun.stopServer(speechServer);
    }

    private static void collectText(View view, StringBuilder text) {
        // Returns at any view that is GONE or INVISIBLE, so nothing inside a hidden group is
        // printed; empty TextViews add no line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
