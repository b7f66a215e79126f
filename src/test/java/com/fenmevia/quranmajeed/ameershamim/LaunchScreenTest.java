/*
 * A smoke test of the launcher screen under Robolectric with native graphics. Services are bound
 * before the screen starts, and Host.run lets its playlist manager finish. The decor view is laid
 * out at 480x800, its visible text and content descriptions are printed depth-first, and it is
 * drawn into a PNG of the same size. The test then asserts the toolbar title and the presence of
 * the play button and seek bar.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do: the launcher screen Audio306093. Prints the text the screen shows
 * and writes target/screen.png (the README's start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenTest {

    @Test
    public void launcherScreenShowsTitleAndMusicControls() throws Exception {
        Host.newProcess();
        // Bound before the screen starts, so the screen's bindService connects to these instances.
        AudioService service = Host.bindServices();
        Audio306093 activity = Robolectric.buildActivity(Audio306093.class).setup().get();
        // The screen's playlist manager expands the bundled playlist.
        Host.run(service);
        View root = activity.getWindow().getDecorView();
        // Without measuring and laying out, the views have no size and would draw nothing into the
        // bitmap.
        Host.layOut(root);

        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("=== Audio306093 screen ===\n" + text + "==========================");

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes this draw real pixels.
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen.png");
        // Creates target if it isn't there yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio306093_activity_title), toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.play));
        assertNotNull(activity.findViewById(R.id.seekbar));
    }

    private static void collectText(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with empty text falls through to the content-description branch, which prints
        // a description such as an image button's as "[description]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so the output follows the view tree
            // depth-first.
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
