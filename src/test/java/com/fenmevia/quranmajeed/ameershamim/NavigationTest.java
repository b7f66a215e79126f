/*
 * Tests the screens' navigation and toolbar behaviour: drawer entries, the up arrow, sharing, the
 * toolbar colours applied to the music controls, and the scrim that ScrimInsetsFrameLayout paints
 * over its insets. setUp starts each test from a clean process with both services bound.
 * startAudioScreen runs the playlist manager and lays the screen out, so that list items, recycler
 * rows and the drawer have sizes for clicks and drawing. Activity launches are checked through
 * Robolectric's queue of started intents.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Moving between the screens, the toolbar's colours, sharing, and the scrim of the drawer, through
 * AndromoActivity as the screens use it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @Before
    public void setUp() {
        Host.newProcess();
        // Bound before any screen starts, so the screens' bindService calls connect.
        Host.bindServices();
    }

    /** Starts Audio306093, lets its playlist manager expand the playlist, and lays the screen out. */
    private Audio306093 startAudioScreen() {
        Audio306093 activity = Robolectric.buildActivity(Audio306093.class).setup().get();
        // With no running services passed, only IntentService intents are run; any others are
        // dropped.
        Host.run();
        Host.layOut(activity.getWindow().getDecorView());
        return activity;
    }

    @Test
    public void drawerListsBothScreensAndOpensThePodcast() {
        Audio306093 activity = startAudioScreen();

        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // Exactly two entries, listed in this order.
        assertEquals(2, list.getCount());
        assertEquals("Quran Audio", list.getItemAtPosition(0));
        assertEquals("Podcast", list.getItemAtPosition(1));

        // The screen already shown: nothing starts, the drawer closes.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Twenty 50 ms steps give one second of looper time. computeScroll moves the drawer's
        // slide forward, since nothing is really drawn here.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll(); // the drawer slides shut as it is drawn
        }
        // null means that picking the current screen started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast31615.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void episodeUpArrowGoesBackToThePodcast() {
        // Opens the episode screen directly, with no podcast screen before it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast31615_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast31615_Episode activity = Robolectric.buildActivity(Podcast31615_Episode.class, intent).setup().get();

        navigationButton((Toolbar) activity.findViewById(R.id.toolbar)).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast31615.class.getName(), started.getComponent().getClassName());
        // Going up also finishes the episode screen.
        assertTrue(activity.isFinishing());
    }

    private static ImageButton navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Takes the first ImageButton child of the toolbar as its navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("the toolbar shows no navigation button");
    }

    @Test
    public void shareSendsTheTrackBeingListenedTo() {
        Audio306093 activity = startAudioScreen();

        // Playing the row at position 1 makes it the track that the share text names.
        activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(activity).clickMenuItem(R.id.share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Skips any other activities started earlier until an ACTION_SEND intent turns up, or the
        // queue runs out.
        while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction())) {
            sent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(sent);
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(text, text.startsWith("Listening to Al-Ikhlas"));
    }

    @Test
    public void musicControlsCarryTheToolbarColours() {
        Audio306093 activity = startAudioScreen();

        // colorPrimary, and ToolbarTheme's primary and secondary text colours (res/values/styles.xml)
        int primary = 0xFF1B5E20;
        int text = Color.WHITE;
        int dimmed = 0xFFC8E6C9;

        View controls = activity.findViewById(R.id.music_controls);
        // The control bar's background is a plain ColorDrawable in colorPrimary.
        assertEquals(primary, ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(text, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());

        // Turning repeat off switches its indicator to the style's secondary text colour, which
        // ThemeUtils.adjustColor reads.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(new PorterDuffColorFilter(dimmed, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void scrimPaintsTheInsetsItIsGiven() {
        Audio306093 activity = startAudioScreen();
        ScrimInsetsFrameLayout drawer = (ScrimInsetsFrameLayout) activity.findViewById(R.id.navigation_drawer);
        // The size comes from startAudioScreen's layout.
        int width = drawer.getWidth();
        int height = drawer.getHeight();

        // A 50 px top inset and a 40 px bottom inset, with no side insets.
        drawer.fitSystemWindows(new Rect(0, 50, 0, 40));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawer.draw(new Canvas(bitmap));

        // insetForeground #4000 over the drawer's white: 0xBB grey in the insets, white between them.
        int scrim = Color.rgb(0xBB, 0xBB, 0xBB);
        // y = 10 lies inside the 50 px top inset, and height - 10 inside the 40 px bottom inset.
        // The middle row lies outside both insets, so it stays white.
        assertEquals(scrim, bitmap.getPixel(width - 5, 10));
        assertEquals(scrim, bitmap.getPixel(width - 5, height - 10));
        assertEquals(Color.WHITE, bitmap.getPixel(width - 5, height / 2));
    }
}
