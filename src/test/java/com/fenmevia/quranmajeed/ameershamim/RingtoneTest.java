/*
 * Tests the Ringtone, Notification sound and Alarm sound entries of a track's context menu. It
 * reuses TrackInfoTest.startScreen to build Audio306093 over a two-item saved playlist, where row
 * 0 is a bundled clip and row 1 a live stream. setUp mounts external storage, grants the storage
 * permission and allows write settings, so every test starts with all three granted and narrows
 * one itself before starting the screen. Each test must assign screen, because tearDown pauses,
 * stops and destroys it without a null check.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/**
 * The Ringtone, Notification sound and Alarm sound entries of a track's context menu on
 * Audio306093, through the write-settings and storage permissions to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Row 1's URL; no server is started for it in this class.
     */
    private static final String LIVE = "http://127.0.0.1:9/live";
    private Application app;
    private ActivityController<Audio306093> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultWithTheClipsBytes() throws Exception {
        screen = TrackInfoTest.startScreen(app, LIVE);
        // The bundled clip's bytes, which every stored sound must match exactly.
        byte[] clip = read(app.getAssets().open("audio/al_fatiha.wav"));
        String[] entries = {"Ringtone", "Notification sound", "Alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

        // The four arrays are indexed together by t, so they must stay in the same order; for t =
        // 1, Notification sound must make TYPE_NOTIFICATION's default a file under
        // DIRECTORY_NOTIFICATIONS with only IS_NOTIFICATION true.
        for (int t = 0; t < types.length; t++) {
            TrackInfoTest.chooseFromContextMenu(screen.get(), 0, entries[t]);
            // Host.run is called before reading the default so the work the choice started has
            // finished.
            Host.run();

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[t]);
            ContentValues entry = new ContentValues();
            // The default URI must point at an existing MediaStore row; its columns are copied
            // into entry for the checks below.
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                DatabaseUtils.cursorRowToContentValues(cursor, entry);
            }
            // RELATIVE_PATH ends with a slash, so the folder name alone wouldn't match.
            assertEquals(folders[t] + "/", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertArrayEquals(clip, read(app.getContentResolver().openInputStream(uri)));
            // Every flag is checked on each round: true only for the chosen type's flag, false for
            // the other two.
            for (String flag : flags) assertEquals(flag.equals(flags[t]), entry.getAsBoolean(flag));
        }
    }

    @Test
    public void liveTrackIsRefused() throws Exception {
        screen = TrackInfoTest.startScreen(app, LIVE);

        // Row 1 is the live stream; choosing Ringtone there only shows a toast.
        TrackInfoTest.chooseFromContextMenu(screen.get(), 1, "Ringtone");

        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPhoneRadioOffersNoRingtone() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Set before the screen starts, so the context menu lacks the Ringtone entry while the
        // other sound entries stay.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen = TrackInfoTest.startScreen(app, LIVE);

        List<String> entries = TrackInfoTest.entries(TrackInfoTest.openContextMenu(screen.get(), 0));

        assertFalse(entries.contains("Ringtone"));
        assertTrue(entries.contains("Notification sound"));
    }

    @Test
    public void withoutWriteSettingsTheExplanationLeadsToTheSystemScreen() throws Exception {
        // With write settings errored, choosing Ringtone shows an explanation dialog instead of
        // setting the sound.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        screen = TrackInfoTest.startScreen(app, LIVE);

        TrackInfoTest.chooseFromContextMenu(screen.get(), 0, "Ringtone");
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start the system write-settings screen for this package, for a
        // result.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.fenmevia.quranmajeed.ameershamim", asked.intent.getDataString());
        assertEquals(50, asked.requestCode);
    }

    /**
     * Changes only the WRITE_SETTINGS app op for this app's uid and package.
     */
    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Closes the given stream after reading it to the end, for assets and content URIs alike.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return ByteStreams.toByteArray(stream);
        }
    }
}
