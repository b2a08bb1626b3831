package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The batch 3 stations as a user meets them, each started as the app starts it (AppHost runs its
 * PlaylistManager and binds AudioService): its three tracks are listed, a tap plays one, and the
 * track info of its live stream shows the status the stub server's /7.html gives.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsBatch3Test {
    private static final Class<?>[] STATIONS = {Radio83224.class, Radio83225.class, Radio83226.class,
            Radio83228.class, Radio83229.class, Radio83231.class, Radio83232.class, Radio83233.class,
            Radio83235.class, Radio83236.class, Radio83237.class, Radio83238.class, Radio83239.class,
            Radio83241.class, Radio83244.class, Radio87539.class, Radio87540.class};

    @Test
    public void eachStationListsItsTracksPlaysATapAndShowsItsStreamInfo() throws Exception {
        for (Class<?> type : STATIONS) {
            String name = type.getSimpleName();
            Activity station = AppHost.start(type.asSubclass(Activity.class), new Intent());
            for (String url : station.getResources().getStringArray(
                    station.getResources().getIdentifier(name + "_track_files", "array", station.getPackageName()))) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            assertEquals(name, 3, list.getAdapter().getItemCount());
            assertEquals(name, "Radio " + name.substring(5) + " Relay",
                    ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_title)).getText().toString());

            list.findViewHolderForAdapterPosition(2).itemView.performClick();
            AppHost.settle();
            assertEquals(name, "Station Jingle", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
            assertEquals(name, View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

            // long press on the live stream, then its "Track info" item
            ContextMenuBuilder menu = new ContextMenuBuilder(station);
            list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
            MenuItem trackInfo = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals(station.getString(R.string.audio_context_menu_track_info))) {
                    trackInfo = menu.getItem(i);
                }
            }
            station.onContextItemSelected(trackInfo);
            Dialog info = null;
            for (int i = 0; i < 100 && info == null; i++) {
                Thread.sleep(50);
                AppHost.settle();
                Dialog latest = ShadowDialog.getLatestDialog();
                if (latest != null && latest.findViewById(R.id.title_text) != null) info = latest;
            }
            assertTrue(name, info != null && text(info).contains(station.getString(R.string.metadata_status_online)));
            station.finish();
        }
    }

    private static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
