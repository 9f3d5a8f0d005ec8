package com.bravonor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Method;

public class NetworkHelper {

    /**
     * True when the active network is connected or connecting. False when there is no active
     * network or no ConnectivityManager.
     */
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        if (connectivity != null) {
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting())
                result = true;
        }
        return result;

    }

    /**
     *  Kiểm tra xem data mobile có mở không
     *
     * @param context Context
     * @return value returned :
     *       - true if data mobile is connected
     *       - false if data mobile is disconnected
     */
    public static boolean isMobileConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                throw new NullPointerException("ConnectivityManager is null!");
            }

            // Reads the hidden getMobileDataEnabled method by reflection on the manager's runtime
            // class. Any failure falls through to false, including a missing method, denied access
            // or a null result on unboxing.
            Class cmClass = Class.forName(cm.getClass().getName());
            if (cmClass == null) {
                throw new NullPointerException("ConnectivityManager class is null!");
            }

            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            // Needed because the method is not part of the public API.
            method.setAccessible(true);

            // Make the method callable
            // get the setting for "mobile data"
            return (Boolean)method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
            e.printStackTrace();
        }

        return false;
    }


    /**
     *  Kiểm tra wifi đã kết nối chưa
     *        (nhưng đôi khi vừa kết nối thì không hiện đã kết nối vì cần có thời gian phản hồi)
     * @param c Context
     * @return value returned :
     *        - true if wifi is connected
     *        - false if wifi is disconnected
     */
    public static boolean isWifiConnected(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                throw new NullPointerException("ConnectivityManager is null!");
            }

            // Below Lollipop this loop is skipped, so the method always returns false there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] allNetworks = cm.getAllNetworks();
                for (Network network : allNetworks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    // Only a connected Wi-Fi network counts. The first one found ends the search.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (networkInfo.isConnected()) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Some problem accessible private API
            e.printStackTrace();
        }

        // Reached when no Wi-Fi is connected, on pre-Lollipop devices, or after any caught
        // exception.
        return false;
    }
}
