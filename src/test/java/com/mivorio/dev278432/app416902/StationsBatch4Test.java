package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The batch 4 stations as the app starts them (AppHost runs the PlaylistManager and binds
 * AudioService): each lists its three tracks, a tap plays one, which the controls show, and Track
 * info on the live stream shows the stub server's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsBatch4Test {
    /** Each station with the bitrate its stand-in status page reports (stubs/data/stations.tsv). */
    private static final Object[][] STATIONS = {
            {"Radio87541", 32}, {"Radio87542", 128}, {"Radio87570", 128}, {"Radio87721", 128},
            {"Radio90857", 64}, {"Radio90858", 96}, {"Radio113807", 128}, {"Radio154465", 128},
            {"Radio168895", 96}, {"Radio188068", 192}, {"Radio188094", 320}, {"Radio188209", 32},
            {"Radio240407", 128}, {"Shoutcastradio_1621963724_8e82ba6249", 320},
            {"Shoutcastradio_1621964030_23ecff72a7", 32}, {"Shoutcastradio_1621964050_e4bc468791", 128}};

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-press on the first row and pick Track info: the stream section of the info dialog. */
    private static String trackInfo(final Activity station) {
        final List<MenuItem> items = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(StationsBatch4Test.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        item.setTitle(station.getString((Integer) args[3]));
                        items.add(item);
                        return item;
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        ((PlaylistAdapter2.ContextMenuListener) station).onCreateItemContextMenu(menu, 0);
        for (MenuItem item : items) {
            if (item.getTitle().equals(station.getString(R.string.audio_context_menu_track_info))) {
                station.onContextItemSelected(item);
            }
        }
        for (int i = 0; i < 100; i++) {
            AppHost.settle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.getOwnerActivity() == station && latest.isShowing()
                    && latest.findViewById(R.id.shoutcast_text) != null) {
                return text(latest.getWindow().getDecorView(), R.id.shoutcast_text);
            }
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void eachStationListsItsTracksPlaysATappedOneAndShowsTheStreamsTrackInfo() throws Exception {
        for (Object[] entry : STATIONS) {
            String name = (String) entry[0];
            Activity station = AppHost.start(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class), new Intent());
            String[] titles = station.getResources().getStringArray(station.getResources()
                    .getIdentifier(name + "_track_titles", "array", station.getPackageName()));

            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            assertEquals(name, 3, list.getAdapter().getItemCount());
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            AppHost.settle();
            assertEquals(name, titles[1], text(station.getWindow().getDecorView(), R.id.track_title));
            assertEquals(name, View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

            String live = trackInfo(station);
            assertTrue(name + ": " + live, live.contains(station.getString(R.string.metadata_bitrate, entry[1])));
            station.finish();
        }
    }
}
