package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/**
 * The batch 1 stations as a user meets them, the way Radio83180Test starts Radio83180: AppHost
 * runs each station's PlaylistManager and binds AudioService; the station lists its three
 * tracks and a tap plays one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsBatch1Test {
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{Radio83178.class}, {Radio83181.class}, {Radio83184.class},
                {Radio83185.class}, {Radio83186.class}, {Radio83187.class}, {Radio83188.class}, {Radio83189.class},
                {Radio83190.class}, {Radio83192.class}, {Radio83193.class}, {Radio83194.class}, {Radio83195.class},
                {Radio83196.class}, {Radio83197.class}, {Radio83198.class}, {Radio83199.class}});
    }

    private final Class<? extends Activity> stationClass;

    public StationsBatch1Test(Class<? extends Activity> stationClass) {
        this.stationClass = stationClass;
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() {
        Activity station = AppHost.start(stationClass, new Intent());
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.settle();
        String number = stationClass.getSimpleName().substring("Radio".length());
        assertEquals("Radio " + number + " Relay", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertTrue(station.findViewById(R.id.play).getVisibility() != View.VISIBLE);
    }
}
