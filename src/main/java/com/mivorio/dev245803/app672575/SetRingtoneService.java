/*
 * Handles each intent on the IntentService worker thread. It reads the item, asset folder and
 * ringtone type from extras keyed by PREFIX, then opens the source stream. It copies the audio
 * through a new media store entry on Android Q and later, or into a public directory on older
 * versions. The new entry then becomes the default sound for the chosen type. A broadcast always
 * follows, on success or failure.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (bundled asset, local file or remote file) to shared storage, registers it with the media store and
 * sets it as the ringtone, notification or alarm sound; then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace for every extra key and for both result actions, PREFIX + "RINGTONE_SET" and
     * PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev245803.app672575.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the default is TYPE_RINGTONE, which also selects the Ringtones
        // directory and the IS_RINGTONE flag below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        // try-with-resources closes the source even if copy is never reached; copy closes it too,
        // and Closeable requires a repeated close to have no effect.
        try (InputStream in = open(item, folder)) {
            // Example: TYPE_ALARM picks DIRECTORY_ALARMS; any type other than notification or
            // alarm falls back to DIRECTORY_RINGTONES.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = URLUtil.guessFileName(item.uri, null, null);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // When the extension is missing or unknown to MimeTypeMap, audio/mpeg is stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one flag is true for each of the three known types; an unknown type leaves
            // all three false while still using the Ringtones directory.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store names the file; the app writes it through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The audio is written through the new entry's own output stream, so no file path
                // is involved.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; if the directory is still missing, the
                // FileOutputStream below throws and the result becomes ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // The file is written first and then registered by its absolute path in DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Reached only after the copy and the insert succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Receivers must match PREFIX + RINGTONE_SET or PREFIX + ERROR along with
        // CATEGORY_DEFAULT.
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the folder extra; e.g. folder "audio" and uri "a.mp3" open
        // "audio/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);
        if (item.isLocal())
            return new FileInputStream(item.uri);
        // Any item that is neither an asset nor local is read from the connection DownloadHelper
        // opens.
        return DownloadHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    /**
     * Streams in 8192-byte chunks until read returns -1. The finally block closes both streams
     * even when a read or write throws. If out.close throws, in.close is skipped, but the caller's
     * try-with-resources still closes the source.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }
}
