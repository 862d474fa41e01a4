/*
 * Maps the active network to one of three statuses for the connection pair of a hit.
 */
package com.at;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ATReachability {

	public static enum NetworkStatus {
		NotReachable, ReachableViaWiFi, ReachableViaWWAN
	}

	private ConnectivityManager connectivity;

	public ATReachability(Context context) {
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The status of the active network.
	 */
	public NetworkStatus currentReachbilityStatus() {
		// Null when no network is active.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NetworkStatus.NotReachable;
		// Any connected network that is not Wi-Fi, such as mobile data, counts as
		// ReachableViaWWAN.
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NetworkStatus.ReachableViaWiFi;
		return NetworkStatus.ReachableViaWWAN;
	}
}
