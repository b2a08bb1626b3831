/*
 * Parameterized over stubs/data/stations.tsv. stations() turns each data row into one test
 * instance, which receives the station's name and its whole row. The test starts the activity by
 * class name in this package and compares the listed titles with the station's <name>_track_titles
 * array. It taps row 1, then opens Track info on row 0 through a context menu it builds itself.
 * The expected status text is assembled from the row's columns and awaited by trackInfoShown.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Every station as a user meets it, started as the app starts it (AppHost runs its PlaylistManager
 * and binds AudioService): its tracks are listed, a tap plays one, and Track info on the live stream
 * shows the status page the stub server gives for it (stubs/data/stations.tsv). Radio83180 is in
 * Radio83180Test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    /** Each station with its row of stations.tsv: name, host, bitrate, current, status, peak, max, unique. */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws IOException {
        // Skips comment lines, the header row whose first cell is "name", and Radio83180.
        List<Object[]> stations = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/stations.tsv"))) {
            String[] row = line.split("\t");
            if (!line.startsWith("#") && !row[0].equals("name") && !row[0].equals("Radio83180")) {
                // The first element is what the {0} pattern puts in each test's name.
                stations.add(new Object[] {row[0], row});
            }
        }
        return stations;
    }

    private final String name;
    private final String[] row;

    public StationsTest(String name, String[] row) {
        this.name = name;
        this.row = row;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksPlaysATappedOneAndShowsTheStreamsTrackInfo() throws Exception {
        // The class is found from the station's name, so a row naming no activity fails here with
        // ClassNotFoundException.
        Activity station = AppHost.start(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class), new Intent());
        String[] titles = station.getResources().getStringArray(station.getResources()
                .getIdentifier(name + "_track_titles", "array", station.getPackageName()));
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // Every station is expected to list three tracks, in array order.
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.settle();
        assertEquals(titles[1], text(station.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        // long-press the live stream, then its Track info item
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        // createContextMenu fills the builder as a long press would.
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        MenuItem info = null;
        // The item is picked by its title, so the check does not depend on the item's place in the
        // menu.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(station.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        station.onContextItemSelected(info);
        String sep = System.getProperty("line.separator");
        // A status column of "0" means offline and anything else online. The current-listeners
        // line takes columns 3 and 7, and the lines are joined with the platform line separator.
        String status = station.getString(row[4].equals("0") ? R.string.metadata_status_offline : R.string.metadata_status_online)
                + sep + station.getString(R.string.metadata_current_listeners, row[3], row[7])
                + sep + station.getString(R.string.metadata_peak_listeners, row[5])
                + sep + station.getString(R.string.metadata_max_listeners, row[6])
                + sep + station.getString(R.string.metadata_bitrate, row[2]);
        assertEquals(status, trackInfoShown());
    }

    /** The stream section of the Track info dialog once it shows. */
    private static String trackInfoShown() {
        // Up to 100 settle rounds. It waits for a showing dialog with a shoutcast_text view, which
        // skips the progress dialog.
        for (int i = 0; i < 100; i++) {
            AppHost.settle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.shoutcast_text) != null) {
                return text(latest.getWindow().getDecorView(), R.id.shoutcast_text);
            }
        }
        throw new AssertionError("no track info dialog");
    }
}
