/*
 * Runs as an IntentService, so each request is handled on one worker thread, one intent at a time,
 * and ends in exactly one local broadcast. onHandleIntent picks the shared folder and the three
 * flags from the sound type and asks the media store for a new audio entry. store then copies the
 * track's bytes into that entry, and only after that is the entry made the default sound. Any
 * IOException or RuntimeException along the way, including a missing item or a refused insert,
 * becomes the ERROR broadcast.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stores a track (AUDIO_ITEM, an asset of the AUDIO_FOLDER or a file on the web) through the
 * media store in the shared Ringtones, Notifications or Alarms folder and makes it the phone's
 * ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type). Answers with the
 * local broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev278432.app416902.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing RINGTONE_TYPE extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Notification and alarm each get their own folder; ringtone and any other value use
            // the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The media store names the file itself (_data can't be set): it gets the folder and
            // the name, and the track is written through the Uri it answers.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The display name is the last path segment of the track's uri; for example
            // "radio/a.mp3" gives "a.mp3".
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For a known type exactly one of the three flags is true, and IS_MUSIC is always
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("The media store did not take " + item.uri);
            store(item, folder, uri);
            // This line is reached only after store returned, so a failed copy never becomes the
            // default sound. A SecurityException thrown here is a RuntimeException and also ends
            // in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so ERROR_MESSAGE is never
            // null.
            answer = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Copies the track into the media store entry. */
    private void store(AudioItem item, String folder, Uri uri) throws IOException {
        // Asset paths are joined with the folder when it is non-empty, so "radio" and "a.mp3" give
        // "radio/a.mp3". Web tracks are read from their URL. The outer finally closes the input
        // even when opening the output fails.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                // Copies in 8192-byte chunks until read returns -1, writing only the count
                // actually read.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
