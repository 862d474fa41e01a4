/*
 * Starts a Cordova web view whose start page depends on screen size and network state. On create
 * it stores the application context for getAppContext, measures the shorter screen side in
 * density-independent pixels, and locks smaller screens to portrait. It then loads a remote page
 * if any network reports connected, or a bundled asset page otherwise, each with a tablet variant.
 */
package com.ixbelio.stjobs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
	// Minimum width in CSS pixels for the tablet layout
	public static final int SCREEN_WIDTH = 750;
	private static Context context = null;
	
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	
	public static Context getAppContext() {
		return MainActivity.context;
	}	
	
	public ExecutorService getThreadPool() {
		return this.threadPool;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.init();
		
		// Set only in onCreate, so getAppContext returns null until the first activity is created.
		MainActivity.context = getApplicationContext();

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float scaleFactor = metrics.density;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Prefer the raw display size when the hidden getters are available
        try {
	        Method mGetRawH = Display.class.getMethod("getRawHeight");
			Method mGetRawW = Display.class.getMethod("getRawWidth");
			// If either hidden getter is missing the exception is swallowed and the metrics sizes
			// stay in use.
			width = (Integer) mGetRawW.invoke(display);
			height = (Integer) mGetRawH.invoke(display);
        }
        catch (Exception e) {}
        
        // Use the shorter side as the width
        int tempWidth = width;
        // A landscape 1920x1200 screen becomes width 1200, height 1920.
        if (height < width) {
        	width = height;
        	height = tempWidth;
        }
        
        // For example, 1200 px at density 2.0 gives 600 dp, below 750, so the screen is locked to
        // portrait; at density 1.0 it gives 1200 dp and counts as a tablet.
        float nowInDIPWidth = width / scaleFactor;

        boolean isTablet = false;
        if (nowInDIPWidth < MainActivity.SCREEN_WIDTH) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
        	isTablet = true;
        }
        
		boolean hasInternet = false;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// A null array leaves hasInternet false, so the local asset page is loaded.
		if (netInfo != null) {
			for (NetworkInfo networkInfo : netInfo) {
				if (networkInfo.isConnected()){
					hasInternet = true;
					break;
				}
			}			
		}

		if(hasInternet) {
			launchUrl = "https://www.careers-portal.example/mobileapp/android2015/index.html?phoneGap=1";
			if (isTablet) {
				launchUrl = "https://www.careers-portal.example/mobileapp/android2015/index-tablet.html?phoneGap=1";
			}
		}
		else {
			launchUrl = "file:///android_asset/www/index.html";
			if (isTablet) {
				launchUrl = "file:///android_asset/www/index-tablet.html";
			}
		}
		
		super.loadUrl(launchUrl);
		// Clears back history and the cache, including disk files, right after the load is
		// requested.
		super.appView.clearHistory();
		super.appView.clearCache(true);
	}
}
