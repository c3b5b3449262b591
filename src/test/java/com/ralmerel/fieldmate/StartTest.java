/*
 * Launches the app end to end through AppLauncher and checks the first screen. It gathers every
 * visible text in the window, prints the texts and saves a PNG of the window. It then asserts that
 * the toolbar exists, the start destination is shown, the boot activity is finishing and the
 * started service posts a foreground notification. Native graphics mode lets draw produce real
 * pixels.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: from the launcher to MainActivity. It prints the texts on screen and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    static void texts(View view, List<String> out) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The walk is depth-first, so a parent's text comes before its children's; TextView
        // subclasses such as buttons count too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void screenshot(View view, String name) throws Exception {
        // The bitmap takes the laid-out size of the view, and createBitmap throws for a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target folder is relative to the working directory and must already exist, otherwise
        // FileOutputStream throws. PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launchOpensMainActivityWithTheServiceRunning() throws Exception {
        AppLauncher launcher = new AppLauncher();
        MainActivity main = launcher.start();
        View root = main.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        texts(root, shown);
        System.out.println("Texts on screen: " + shown);
        screenshot(root, "start.png");

        assertNotNull(main.findViewById(R.id.toolbar));
        assertEquals(R.id.app_billing, main.getNavController().getCurrentDestination().getId());
        assertTrue(launcher.boot.get().isFinishing());
        // The notification is non-null only if the service called startForeground.
        assertNotNull(org.robolectric.Shadows.shadowOf(launcher.service.get()).getLastForegroundNotification());
    }
}
