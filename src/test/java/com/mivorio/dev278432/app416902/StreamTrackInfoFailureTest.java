/*
 * Opens Track info on row 1 of each station in the table and reduces the outcome to one string.
 * That string is a toast's text, NO_DIALOG when only the progress dialog ever showed, or the info
 * dialog's title and stream text joined by "|". Each station's class is paired with the outcome it
 * must give, and expected values are built from its own resources.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info on a station's relay row, whose host has no status page (the stub answers 404): each
 * station ends the lookup the way its own failure code says.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTrackInfoFailureTest {
    /**
     * Both markers are compared by identity against the table entries, not by equals.
     */
    private static final String DIALOG = "the relay's own info";
    private static final String NO_DIALOG = "progress removed, no info dialog";

    /**
     * Long-press the row, Track info, and wait until the station removes its progress dialog (under
     * Robolectric removeDialog only forgets the dialog, so the progress dialog is looked up by id).
     */
    private static String trackInfo(Activity station, int row) {
        // Reset so the latest dialog and toast belong to this lookup only.
        ShadowDialog.reset();
        ShadowToast.reset();
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        ((PlaylistAdapter2.ContextMenuListener) station).onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(station.getString(R.string.audio_context_menu_track_info))) {
                station.onContextItemSelected(item);
            }
        }
        // The dialog shown first is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        int id = 0;
        while (shadowOf(station).getDialogById(id) != progress) id++;
        // Settles until that id no longer maps to the progress dialog, for at most 100 rounds.
        for (int i = 0; i < 100 && shadowOf(station).getDialogById(id) == progress; i++) AppHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A toast takes precedence over whatever dialog is latest.
        if (ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        // If the latest dialog is still the progress one, no info dialog followed it.
        if (dialog == progress) return NO_DIALOG;
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    @Test
    public void aRelayWithoutAStatusPageEndsAsEachStationsFailureCodeSays() {
        Object[][] stations = {
                {Radio188068.class, DIALOG}, {Radio90857.class, DIALOG}, {Radio83185.class, DIALOG},
                {Radio87540.class, DIALOG}, {Radio83198.class, DIALOG}, {Radio83241.class, DIALOG},
                {Radio83201.class, DIALOG}, {Radio83208.class, DIALOG}, {Radio83231.class, DIALOG},
                {Radio168895.class, R.string.unable_to_get_track_info},
                {Radio83229.class, R.string.error_reading_stream_information},
                {Radio154465.class, NO_DIALOG}, {Shoutcastradio_1621964030_23ecff72a7.class, NO_DIALOG}};
        for (Object[] expected : stations) {
            @SuppressWarnings("unchecked")
            Activity station = AppHost.start((Class<Activity>) expected[0], new Intent());
            String relay = station.getResources().getStringArray(station.getResources().getIdentifier(
                    ((Class<?>) expected[0]).getSimpleName() + "_track_titles", "array", station.getPackageName()))[1];
            // DIALOG expects the relay title and an empty stream section. An Integer is a string
            // resource expected as a toast.
            String want = expected[1] == DIALOG ? relay + "|"
                    : expected[1] instanceof Integer ? station.getString((Integer) expected[1]) : NO_DIALOG;
            // The class name is the assertion message, so a failure names its station.
            assertEquals(station.getLocalClassName(), want, trackInfo(station, 1));
        }
    }
}
