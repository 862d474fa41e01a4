package com.ixbelio.stjobs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: does the host's part under Robolectric. It builds MainActivity on a phone screen,
 * or a tablet one with -Dtablet=true, with a connected network, or none with -Doffline=true, and
 * prints the URL that the web view loaded and the requested orientation. With -Dtrack='<json>'
 * the loaded page then calls the ATTagTrack plug-in through Cordova's bridge, as cordova.js does,
 * and what the callback said is printed.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = launch(Boolean.getBoolean("tablet"), Boolean.getBoolean("offline"));
		System.out.println("Loaded URL: " + shadowOf(webView(activity)).getLastLoadedUrl());
		System.out.println("Requested orientation: " + activity.getRequestedOrientation());
		String track = System.getProperty("track");
		if (track != null) {
			System.out.println("Callback: " + exec(activity, "track", track));
			// Gives the tag library's worker time to send the hit before the JVM ends.
			Thread.sleep(2000);
		}
	}

	static MainActivity launch(boolean tablet, boolean offline) {
		if (tablet)
			RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
		if (offline) {
			ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
			ShadowConnectivityManager networks = shadowOf(cm);
			for (NetworkInfo info : cm.getAllNetworkInfo()) {
				networks.setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
			}
			networks.setActiveNetworkInfo(null);
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static WebView webView(MainActivity activity) {
		return activity.findViewById(100);
	}

	/**
	 * cordova.exec(ok, fail, "ATTagTrack", action, [json]) from the loaded page: opens the bridge
	 * from the page's origin, calls the plug-in and polls for the callback's message.
	 */
	static String exec(MainActivity activity, String action, String json) throws Exception {
		WebView webView = webView(activity);
		ShadowWebView page = shadowOf(webView);
		JsPromptResult prompt = new JsPromptResult(result -> {});
		page.getWebChromeClient().onJsPrompt(webView, page.getLastLoadedUrl(), "", "gap_init:2", prompt);
		int secret = Integer.parseInt(prompt.getStringResult());
		ExposedJsApi bridge = (ExposedJsApi) page.getJavascriptInterface("_cordovaNative");
		String said = bridge.exec(secret, "ATTagTrack", action, "ATTagTrack1", new JSONArray().put(json).toString());
		for (int i = 0; i < 100 && (said == null || said.isEmpty()); i++) {
			Thread.sleep(100);
			said = bridge.retrieveJsMessages(secret, false);
		}
		return said;
	}
}
