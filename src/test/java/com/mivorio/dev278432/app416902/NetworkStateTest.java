/*
 * Checks that NetworkState's static queries follow the active network set on the
 * ConnectivityManager shadow once a screen has started. The network goes from disconnected to
 * connected Wi-Fi within one test.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void theNetworkGuardsFollowTheConnectionOnceAScreenStarted() {
        MainDashboardActivity activity = AppHost.start(MainDashboardActivity.class, new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Both guards are joined into one string so a failure shows both values; disconnected
        // Wi-Fi makes both false.
        assertEquals("false false", NetworkState.isConnected() + " " + NetworkState.isDownloadAllowed());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Nothing is restarted between the two checks, so the queries must read the current
        // network state each time.
        assertEquals("true true", NetworkState.isConnected() + " " + NetworkState.isDownloadAllowed());
    }
}
