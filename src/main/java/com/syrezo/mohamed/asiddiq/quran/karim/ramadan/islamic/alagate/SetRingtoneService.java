package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * folder for that sound type, adds it to the media store and sets it through RingtoneManager.
 * Reports RINGTONE_SET (with the track title) or ERROR (with a message) by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The full class name as prefix keeps these extras and actions apart from other components'
     * names.
     */
    private static final String PREFIX = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_TITLE = PREFIX + "TITLE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            Uri uri = saveTrack(item, folder, type);

            // Reached only once saveTrack has returned a URI, because it throws when there is
            // none.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_TITLE, item.title);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // The media store and the settings refuse bad values and missing permissions with these.
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title));
        }
        // Every category of a broadcast must appear in the receiver's filter, so receivers'
        // filters must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder for its type, under its URI's last segment, and adds
     * it to the media store as that type of sound. From Android 10 the media store refuses a DATA
     * path and places the file itself, so the track is written through the row it creates.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
        String fileName = Uri.parse(item.uri).getLastPathSegment();

        if (fileName == null)
            throw new IOException(getString(R.string.unable_to_determine_filename));

        String directoryName = getDirectoryName(type);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.Audio.Media.TITLE, item.title);
        // An unknown extension gives a null MIME type.
        values.put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        // Exactly one flag is true for the three known types. Any other type sets none, yet still
        // goes to the ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Opened before the try, so the finally closes it on every later path. If opening fails,
        // there is nothing to close.
        InputStream in = openTrack(item, folder);
        Uri uri;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, directoryName);
                // A refused insert gives null. Nothing is copied then, and the check below turns
                // the null into an IOException.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    copy(in, resolver.openOutputStream(uri));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                File file = new File(directory, fileName);

                // If the folder can't be made, the FileOutputStream fails with
                // FileNotFoundException, which is an IOException.
                directory.mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the internal or external audio table from the path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } finally {
            in.close();
        }
        if (uri == null)
            throw new IOException("The media store refused " + fileName);
        return uri;
    }

    /**
     * Always closes out, even when a read fails; in is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /** A bundled asset, else the offline copy when the cache has one, else the URL itself. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // With folder "sura" and uri "001.wav", this reads asset "sura/001.wav". A null or empty
        // folder reads from the assets root.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.length() == 0 ?
                    item.uri : folder + "/" + item.uri);

        // When there is no cache, no entry, or an entry whose file is gone, the track is read from
        // its URL.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);

        if (cache != null && cache.hasFile(item.uri)) {
            File cached = new File(cache.getItemPath(item.uri));

            if (cached.exists())
                return new FileInputStream(cached);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();

        // 15 s for connecting and 15 s for each read. A timeout raises SocketTimeoutException, an
        // IOException, which is reported as ERROR.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Throws an IOException for HTTP error statuses such as 404.
        return connection.getInputStream();
    }

    /**
     * Any type other than notification or alarm goes to the ringtones folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
