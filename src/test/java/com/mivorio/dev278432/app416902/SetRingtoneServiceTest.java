/*
 * Calls Radio83180's private setItemAsSound by reflection on track 2, once for the ringtone and
 * once for the notification sound. It collects the local broadcasts that SetRingtoneService
 * answers with. It then reads back the media store rows and bytes that RingtoneManager reports as
 * the defaults. The receiver must be registered before the calls, and AppHost.settle runs the
 * queued service work before the checks.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio83180 hands SetRingtoneService its intent for the jingle; Robolectric's FakeMediaProvider
 * stands in for the media store (it refuses _data as the platform does).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both broadcast actions and the error extra are named with this prefix. The receiver strips
     * it so the answers read as short words.
     */
    private static final String PREFIX = "com.mivorio.dev278432.app416902.SetRingtoneService.";

    @Test
    public void theJingleBecomesTheRingtoneAndTheNotificationSound() throws Exception {
        Radio83180 station = AppHost.start(Radio83180.class, new Intent());
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(station).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On success there is no ERROR_MESSAGE extra, so each answer ends in "null".
                answers.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(PREFIX + "ERROR_MESSAGE"));
            }
        }, filter);
        Method setItemAsSound = Radio83180.class.getDeclaredMethod("setItemAsSound", int.class, int.class);
        setItemAsSound.setAccessible(true);
        // Row 2 is the jingle track.
        setItemAsSound.invoke(station, 2, RingtoneManager.TYPE_RINGTONE);
        setItemAsSound.invoke(station, 2, RingtoneManager.TYPE_NOTIFICATION);
        AppHost.settle();

        // Two successes, in call order, and no ERROR broadcast.
        assertEquals("[RINGTONE_SET null, RINGTONE_SET null]", answers.toString());
        // Each type gets its own row in its own folder, with ids 1 and 2 in call order, and both
        // hold the same number of bytes.
        assertEquals("1 Ringtones jingle.mp3 16783", stored(station, RingtoneManager.TYPE_RINGTONE));
        assertEquals("2 Notifications jingle.mp3 16783", stored(station, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** The media store row that is the default sound of that type: id, folder, name and size. */
    private static String stored(Context context, int type) throws Exception {
        // Follows the URI RingtoneManager stores as the default for that type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        Cursor row = context.getContentResolver().query(uri, new String[] {"_id", "relative_path", "_display_name"}, null, null, null);
        row.moveToFirst();
        String text = row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " ";
        row.close();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Counts the bytes one read at a time; try-with-resources closes the stream.
            int size = 0;
            while (in.read() != -1) size++;
            return text + size;
        }
    }
}
