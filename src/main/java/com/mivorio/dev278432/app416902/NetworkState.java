package com.mivorio.dev278432.app416902;

import android.os.Environment;

/**
 * Static guards checked before caching or downloading audio. The cache lives on external storage,
 * so isAvailable tells whether that storage is mounted. The callers pass no Context and the app
 * has no setting that limits downloads, so the network guards let the download try; a failed
 * download is reported as an error by FileDownloader.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed()
    {
        return true;
    }

    public static boolean isConnected()
    {
        return true;
    }
}
