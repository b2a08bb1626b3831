package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/**
 * The four stations whose activity was missing from the first commit: each loads its playlist
 * through its own manager, lists the tracks, a tap plays one, and Track info on the live stream
 * shows the stub server's status line.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingStationsTest {

    @Test
    public void eachStationListsItsTracksPlaysATapAndShowsTrackInfo() {
        Class<?>[] stations = {Radio168595.class, Radio83222.class, Radio83230.class,
                Shoutcastradio_1584003493_4726e47b75.class};
        for (Class<?> cls : stations) {
            String name = cls.getSimpleName();
            @SuppressWarnings("unchecked")
            Activity station = AppHost.start((Class<Activity>) cls, new Intent());
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            String[] titles = station.getResources().getStringArray(station.getResources()
                    .getIdentifier(name + "_track_titles", "array", station.getPackageName()));
            assertEquals(name, 3, list.getAdapter().getItemCount());

            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            AppHost.settle();
            assertEquals(name, titles[1], ((TextView) station.findViewById(R.id.track_title)).getText().toString());
            assertEquals(name, View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

            // long-press the live stream, Track info: its host's /7.html on the stub server
            ContextMenuBuilder menu = new ContextMenuBuilder(station);
            ((PlaylistAdapter2.ContextMenuListener) station).onCreateItemContextMenu(menu, 0);
            MenuItem info = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().equals(station.getString(R.string.audio_context_menu_track_info))) {
                    info = menu.getItem(i);
                }
            }
            station.onContextItemSelected(info);
            TextView shoutcast = null;
            for (int i = 0; i < 100 && shoutcast == null; i++) {
                AppHost.settle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                shoutcast = dialog != null ? (TextView) dialog.findViewById(R.id.shoutcast_text) : null;
            }
            assertNotNull(name + ": no track info", shoutcast);
            assertTrue(name, shoutcast.getText().toString().startsWith(station.getString(R.string.metadata_status_online)));
        }
    }
}
