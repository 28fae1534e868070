package com.elrizo.NoraFatehiSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether audio can be downloaded now. AudioCacheService hands it the application context
 * in onCreate.
 */
final class ConnectivityUtil
{
    static Context context;

    /**
     * True while the device has a connected network.
     */
    static boolean canDownloadAudio()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }
}
