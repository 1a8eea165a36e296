/*
 * Reports whether the device has a connected network and whether that network is Wi-Fi. Both
 * checks read the active network info through the application context's ConnectivityManager.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read through the application context.
 */
final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both give null, and both checks below then report
        // false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
