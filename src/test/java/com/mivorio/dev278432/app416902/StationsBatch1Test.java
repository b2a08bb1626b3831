package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * The batch 1 stations as a user meets them, the way Radio83180Test starts Radio83180: AppHost
 * runs each station's PlaylistManager and binds AudioService. A station lists its three tracks, a
 * tap plays one, and Track info on the live stream shows the stub server's status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsBatch1Test {
    /** Each station with the bitrate its stand-in status page reports (stubs/data/stations.tsv). */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{Radio83178.class, 128}, {Radio83181.class, 64}, {Radio83184.class, 96},
                {Radio83185.class, 192}, {Radio83186.class, 320}, {Radio83187.class, 32}, {Radio83188.class, 128},
                {Radio83189.class, 128}, {Radio83190.class, 128}, {Radio83192.class, 64}, {Radio83193.class, 96},
                {Radio83194.class, 192}, {Radio83195.class, 320}, {Radio83196.class, 32}, {Radio83197.class, 128},
                {Radio83198.class, 128}, {Radio83199.class, 128}});
    }

    private final Class<? extends Activity> stationClass;
    private final int bitrate;
    private Activity station;

    public StationsBatch1Test(Class<? extends Activity> stationClass, int bitrate) {
        this.stationClass = stationClass;
        this.bitrate = bitrate;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksPlaysATappedOneAndShowsTheStreamsTrackInfo() {
        station = AppHost.start(stationClass, new Intent());
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.settle();
        String number = stationClass.getSimpleName().substring("Radio".length());
        assertEquals("Radio " + number + " Relay", text(station.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        String live = trackInfoOfFirstRow();
        assertTrue(live, live.contains(station.getString(R.string.metadata_bitrate, bitrate)));
    }

    /** Long-press on the first row and pick Track info: the stream section of the info dialog. */
    private String trackInfoOfFirstRow() {
        final RoboMenuItem[] info = new RoboMenuItem[1];
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        if (args[3].equals(R.string.audio_context_menu_track_info)) info[0] = item;
                        return item;
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        ((PlaylistAdapter2.ContextMenuListener) station).onCreateItemContextMenu(menu, 0);
        station.onContextItemSelected(info[0]);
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
