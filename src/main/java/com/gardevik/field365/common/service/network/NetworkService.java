/*
 * Static checks on the active network reported by the system ConnectivityManager, which is
 * obtained through the application instance.
 */
package com.gardevik.field365.common.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gardevik.field365.base.MyApplication;

public class NetworkService {
    public static boolean isConnection() {
        return getNetworkInfoState() == NetworkInfo.State.CONNECTED;
    }

    public static NetworkInfo.State getNetworkInfoState() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the state is UNKNOWN, so isConnection returns false.
        return info != null ? info.getState() : NetworkInfo.State.UNKNOWN;
    }

    public static int getNetworkInfoType() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // -1 covers both no active network and one not yet connected, so isWifi stays false while
        // Wi-Fi is still connecting.
        return info != null && info.getState() == NetworkInfo.State.CONNECTED ? info.getType() : -1;
    }

    public static boolean isWifi() {
        return getNetworkInfoType() == ConnectivityManager.TYPE_WIFI;
    }
}
