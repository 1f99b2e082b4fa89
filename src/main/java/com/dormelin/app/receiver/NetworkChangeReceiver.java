/*
 * Listens for a system broadcast and re-broadcasts the result as the app's own connectivity-change
 * action, so other components read one integer extra instead of querying ConnectivityManager.
 */
package com.dormelin.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormelin.app.utils.Constants;

/**
 * Turns the system's connectivity change into the app's CONNECTIVITY_CHANGE broadcast, with
 * connectivity_status 0 when offline and 1 when connected.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        Intent intentChange = new Intent(Constants.ACTION_BROADCAST_CONNECTIVITY_CHANGE);
        // No active network gives a null NetworkInfo and thus 0; an active network that is not yet
        // connected also gives 0.
        intentChange.putExtra(Constants.connectivity_status, networkInfo != null && networkInfo.isConnected() ? 1 : 0);
        context.sendBroadcast(intentChange);
    }
}
