/*
 * Launches MainActivity through StartApp.launch on a phone or tablet screen, online or offline.
 * Each test checks which page the web view loaded and which orientation the activity asked for.
 */
package com.ixbelio.stjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

	private static final String SITE = "https://www.careers-portal.example/mobileapp/android2015/";

	@Test
	public void phoneWithNetworkLoadsPhonePageInPortrait() {
		MainActivity activity = StartApp.launch(false, false);
		ShadowWebView webView = shadowOf(StartApp.webView(activity));
		// Online, the site page is loaded with phoneGap=1 appended.
		assertEquals(SITE + "index.html?phoneGap=1", webView.getLastLoadedUrl());
		// Phones are locked to portrait and start with history and cache cleared.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(webView.wasClearHistoryCalled());
		assertTrue(webView.wasClearCacheCalled());
	}

	@Test
	public void tabletWithNetworkLoadsTabletPageAndKeepsOrientation() {
		MainActivity activity = StartApp.launch(true, false);
		assertEquals(SITE + "index-tablet.html?phoneGap=1", shadowOf(StartApp.webView(activity)).getLastLoadedUrl());
		// Tablets, set by the w800dp-h1280dp qualifiers, keep the unspecified orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void noNetworkLoadsBundledPage() throws Exception {
		MainActivity phone = StartApp.launch(false, true);
		assertEquals("file:///android_asset/www/index.html", shadowOf(StartApp.webView(phone)).getLastLoadedUrl());
		// Opening each asset checks that the loaded file is really bundled, since open throws if
		// it is missing.
		phone.getAssets().open("www/index.html").close();
		MainActivity tablet = StartApp.launch(true, true);
		assertEquals("file:///android_asset/www/index-tablet.html", shadowOf(StartApp.webView(tablet)).getLastLoadedUrl());
		tablet.getAssets().open("www/index-tablet.html").close();
	}
}
