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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each station of batch 2 as a user meets it, started as the app starts it (AppHost runs its
 * PlaylistManager and binds AudioService): its tracks are listed, a tap plays one, and Track info on
 * the live stream shows the stub server's status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsBatch2Test {
    /** Each station with the bitrate its stand-in status page reports (stubs/data/stations.tsv). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"Radio83200", 64},
                {"Radio83201", 96},
                {"Radio83202", 192},
                {"Radio83203", 320},
                {"Radio83204", 32},
                {"Radio83205", 128},
                {"Radio83206", 128},
                {"Radio83207", 128},
                {"Radio83208", 64},
                {"Radio83210", 96},
                {"Radio83211", 192},
                {"Radio83213", 320},
                {"Radio83215", 32},
                {"Radio83218", 128},
                {"Radio83220", 128},
                {"Radio83221", 128},
                {"Radio83223", 96}});
    }

    private final String name;
    private final int bitrate;
    private Activity station;

    public StationsBatch2Test(String name, int bitrate) {
        this.name = name;
        this.bitrate = bitrate;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-press on a row: the station fills the context menu, the user picks the item with that title. */
    private void longPressAndPick(int position, int titleResId) {
        final List<MenuItem> items = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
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
        ((PlaylistAdapter2.ContextMenuListener) station).onCreateItemContextMenu(menu, position);
        for (MenuItem item : items) {
            if (item.getTitle().equals(station.getString(titleResId))) station.onContextItemSelected(item);
        }
    }

    /** Track info on a row: the text of the info dialog's stream section once it shows. */
    private String trackInfo(int position) {
        longPressAndPick(position, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 100; i++) {
            AppHost.settle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.shoutcast_text) != null) {
                View shoutcast = latest.findViewById(R.id.shoutcast_text);
                return shoutcast.getVisibility() == View.VISIBLE ? ((TextView) shoutcast).getText().toString() : "";
            }
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void listsItsTracksPlaysATappedOneAndShowsTheStreamsTrackInfo() throws Exception {
        String id = name.substring("Radio".length());
        station = AppHost.start(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class), new Intent());

        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio " + id + " Relay", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.row_title));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.settle();
        assertEquals("Radio " + id + " Live", text(station.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        String live = trackInfo(0);
        assertTrue(live, live.contains(station.getString(R.string.metadata_status_online)));
        assertTrue(live, live.contains(station.getString(R.string.metadata_bitrate, bitrate)));
    }
}
