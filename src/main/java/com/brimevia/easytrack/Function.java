/*
 * Reports whether the device has an active network, using NetworkInfo below Android M and, from M
 * on, requiring a Wi-Fi, cellular or Ethernet transport.
 */
package com.brimevia.easytrack;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class Function {

    public static Boolean isNetworkAvailable(Application application) {

        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

            if (ni != null) {
                result = ni.isConnected();
            }

        } else {

            Network n = connectivityManager.getActiveNetwork();

            if (n != null) {

                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);

                // A network with missing capabilities or with none of these three transports
                // counts as unavailable.
                result = (nc != null) &&
                        (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));

            }
        }

        return result;
    }

}
