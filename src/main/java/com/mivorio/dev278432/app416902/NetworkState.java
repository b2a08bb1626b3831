/*
 * Static checks of storage and network state; setContext must run before the network checks, which
 * need a Context.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.os.Environment;

/**
 * Static guards checked before caching or downloading audio. The cache lives on external storage,
 * so isAvailable tells whether that storage is mounted. The callers pass no Context, so the
 * network guards ask NetworkUtils with the application context that every screen sets in
 * MivorioActivity.onCreate; the app has no setting that limits downloads to some networks.
 */
public final class NetworkState
{
    private static Context context;

    private NetworkState()
    {
    }

    public static void setContext(Context context)
    {
        // Keeps the application context so the static field does not hold on to a screen; each
        // screen's call stores that same object again.
        NetworkState.context = context.getApplicationContext();
    }

    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed()
    {
        // Before any setContext call the context is null and the call into NetworkUtils fails;
        // both network checks ask the same question.
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isConnected()
    {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
