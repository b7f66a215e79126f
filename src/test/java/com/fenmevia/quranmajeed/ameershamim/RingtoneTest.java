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
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Ringtone, Notification sound and Alarm sound entries of a track's context menu on
 * Audio306093, through the write-settings and storage permissions to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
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
        screen = TrackInfoTest.startScreen(app, "http://127.0.0.1:9/live");
        byte[] clip = read(app.getAssets().open("audio/al_fatiha.wav"));
        String[] entries = {"Ringtone", "Notification sound", "Alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        List<Intent> answers = new ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new android.content.IntentFilter("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.RINGTONE_SET"));

        for (int t = 0; t < types.length; t++) {
            TrackInfoTest.chooseFromContextMenu(screen.get(), 0, entries[t]);
            TrackInfoTest.handle(SetRingtoneService.class, nextSetRingtoneIntent());

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[t]);
            ContentValues entry = entryAt(uri);
            File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[t]), file.getParentFile());
            assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
            for (String flag : flags) assertEquals(flag.equals(flags[t]), entry.getAsBoolean(flag));
            assertEquals("Al-Fatiha", entry.getAsString(MediaStore.MediaColumns.TITLE));
        }
        assertEquals(3, answers.size());
    }

    @Test
    public void liveTrackIsRefused() throws Exception {
        screen = TrackInfoTest.startScreen(app, "http://127.0.0.1:9/live");

        TrackInfoTest.chooseFromContextMenu(screen.get(), 1, "Ringtone");

        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPhoneRadioOffersNoRingtone() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen = TrackInfoTest.startScreen(app, "http://127.0.0.1:9/live");

        ListView menu = TrackInfoTest.openContextMenu(screen.get(), 0);

        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) entries.add(menu.getAdapter().getItem(i).toString());
        assertFalse(entries.contains("Ringtone"));
        assertTrue(entries.contains("Notification sound"));
    }

    @Test
    public void withoutWriteSettingsTheExplanationLeadsToTheSystemScreen() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        screen = TrackInfoTest.startScreen(app, "http://127.0.0.1:9/live");

        TrackInfoTest.chooseFromContextMenu(screen.get(), 0, "Ringtone");
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.fenmevia.quranmajeed.ameershamim", asked.intent.getDataString());
        assertEquals(50, asked.requestCode);
    }

    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private Intent nextSetRingtoneIntent() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(next.getComponent().getClassName())) return next;
        }
        throw new AssertionError("SetRingtoneService was not started");
    }

    /** The MediaStore entry at uri. */
    private ContentValues entryAt(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        byte[] bytes = new byte[in.available()];
        assertEquals(bytes.length, in.read(bytes));
        in.close();
        return bytes;
    }
}
