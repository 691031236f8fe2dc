/*
 * Copies an audio item's file into the shared Alarms, Notifications or Ringtones folder, either
 * from the app's assets or by download, records it in the media store with the flag for its kind,
 * makes it the device default of that kind and broadcasts the outcome locally. The intent's extras
 * choose the item, an optional asset folder and the type, which defaults to ringtone. The
 * IntentService worker thread handles one intent at a time.
 */
package com.mivorio.dev530485.app487404;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes an audio item the device's default ringtone, notification or alarm sound: copies its file
 * to the shared folder of that kind, adds it to the media store and sets it, then broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra read here and of both result actions, so the broadcast's action is P
     * followed by RINGTONE_SET or ERROR.
     */
    private static final String P = "com.mivorio.dev530485.app487404.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the media store insert returns a URI, so any caught exception also
        // ends in the ERROR broadcast.
        String result = "ERROR";
        try {
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(kind);
            dir.mkdirs();
            // Named after the last segment of the item's URL, so .../tones/bell.mp3 gives
            // bell.mp3; a file of that name already there is overwritten.
            File file = new File(dir, URLUtil.guessFileName(item.url, null, null));
            if (item.isAsset()) {
                // Folder "sounds" with url "bell.mp3" reads asset "sounds/bell.mp3"; a null or
                // empty folder reads "bell.mp3" from the asset root.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                HttpURLConnection connection = HttpUtils.openConnection(item.url, "audio/*", null, 30000, 60000);
                // This listener asks for 64 KiB reads, ignores the total size and returns false
                // from every progress call.
                HttpUtils.downloadToFile(connection, file, new HttpUtils.DownloadProgressListener() {
                    @Override
                    public void onTotalBytes(long totalBytes) {
                    }

                    @Override
                    public int getBufferSize() {
                        return 65536;
                    }

                    @Override
                    public boolean onProgress(long currentBytes) {
                        return false;
                    }
                });
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // Only the flag matching the type is true; a type outside the three leaves all three
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent on success and failure alike, with all the request's extras copied on, so a
        // receiver can tell which item the result is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
