/*
 * Runs SetRingtoneService on one intent per test and checks the single local broadcast it sends.
 * On success, it also checks the media store row behind the default ringtone. Only Host.reset is
 * used, with no Host instance: the static state must be cleared and storage mounted, but no other
 * service is started.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService copies a track, adds it to the media store and makes it the default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String SERVICE = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.reset();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered after the reset so that it sits on the broadcast manager
        // instance the service will fetch.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent set(String title, String uri, String trackType) {
        // The folder extra names the asset directory, so "001.wav" is read from
        // Audio528622/001.wav, as the length check below relies on.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", AudioItem.fromTrackType(title, uri, "", trackType))
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio528622")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the work synchronously, and idling then delivers the broadcast.
        // Exactly one broadcast is expected per call, which is why each test calls set only once.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void assetTrackBecomesDefaultRingtone() throws Exception {
        Intent result = set("Al-Fatiha", "001.wav", "asset");
        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        assertEquals("Al-Fatiha", result.getStringExtra(SERVICE + "TITLE"));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Column 0 is the file path and column 1 the ringtone flag, in the order of this
        // projection.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy must sit in a directory named after Environment.DIRECTORY_RINGTONES and
            // have the asset's byte length.
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            assertEquals(app.getAssets().openFd("Audio528622/001.wav").getLength(), copy.length());
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void unreachableTrackIsAnError() {
        // A loopback URL the test expects to fail. The error message quotes the title, and the
        // default ringtone stays unset.
        Intent result = set("Remote", "http://127.0.0.1:1/remote.mp3", "url");
        assertEquals(SERVICE + "ERROR", result.getAction());
        assertEquals("Unable to set \"Remote\"", result.getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
