/*
 * Static checks on URLs and on connectivity.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Whether a feed can be fetched: a URL on this device needs no network, any other a connected one.
 * The permission fields remember the one check of ACCESS_NETWORK_STATE.
 */
public final class NetworkUtils {
    public static boolean permissionChecked;
    public static boolean hasNetworkStatePermission;

    private NetworkUtils() {
    }

    public static boolean isLocalUrl(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals("localhost") || host.startsWith("127."));
    }

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo is null when there is no default network, which counts as offline;
        // a network that exists but is still connecting is offline too.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
