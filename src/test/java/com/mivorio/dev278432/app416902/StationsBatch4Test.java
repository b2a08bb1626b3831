package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The batch 4 stations as the app starts them: each lists its three tracks, and a tap on one
 * plays it, which the controls show.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsBatch4Test {
    private static final String[] STATIONS = {
            "Radio87541", "Radio87542", "Radio87570", "Radio87721", "Radio90857", "Radio90858", "Radio113807",
            "Radio154465", "Radio168895", "Radio188068", "Radio188094", "Radio188209", "Radio240407",
            "Shoutcastradio_1621963724_8e82ba6249", "Shoutcastradio_1621964030_23ecff72a7",
            "Shoutcastradio_1621964050_e4bc468791"};

    @Test
    public void eachStationListsItsTracksAndATapPlaysOne() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (String name : STATIONS) {
            String[] titles = resources.getStringArray(resources.getIdentifier(name + "_track_titles", "array",
                    RuntimeEnvironment.getApplication().getPackageName()));
            for (String url : resources.getStringArray(resources.getIdentifier(name + "_track_files", "array",
                    RuntimeEnvironment.getApplication().getPackageName()))) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
            Activity station = AppHost.start(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class), new Intent());

            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            assertEquals(name, 3, list.getAdapter().getItemCount());
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            AppHost.settle();
            assertEquals(name, titles[1], ((TextView) station.findViewById(R.id.track_title)).getText().toString());
            assertTrue(name, station.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
            station.finish();
        }
    }
}
