/*
 * Cordova plugin that turns a JSON object from the web layer into an ATParams hit on a background
 * thread, using the shared ATTag instance. Only the "track" action is handled: its optional keys
 * fill click, page, level 2, visitor, custom criteria, form and keyword fields before xt_sendTag
 * runs. The callback then reports success or the exception message.
 */
package com.ixbevan.plugins.atTag;

import android.content.Intent;

import com.at.ATParams;
import com.at.ATTag;
import com.ixbelio.stjobs.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATTagTrack extends CordovaPlugin {
	/**
	 * Passed to ATTag.init on every call, but since init keeps its first instance, only the values
	 * from the first track take effect.
	 */
	private static String SUBDOMAIN = "YOUR_SUBDOMAIN";
	private static String SITEID = "YOUR_SITE_ID";
	private static String SUBSITE = "";

	public static ATTagTrack attag = null;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean handled = false;
		if ("track".equals(action)) {
			// Parsed on the calling thread, so a malformed argument throws JSONException out of
			// execute instead of reaching the error callback.
			final JSONObject xtparams = new JSONObject(args.getString(0));

			// Runs on Cordova's pool; execute returns true at once and the result arrives later
			// through callbackContext.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						ATTag attag = ATTag.init(MainActivity.getAppContext(), SUBDOMAIN, SITEID, SUBSITE);
						// Reset on every call, changing the log domain of the shared instance for
						// all later hits.
						attag.setLogDomain(".ati-host.net");
						ATParams atp = new ATParams();

						if (xtparams.has("xt_click")) {
							boolean xtclick = xtparams.getBoolean("xt_click");
							if (xtclick) {
								ATParams.clicType ct = ATParams.clicType.navigation;
								// Required once xt_click is true; any value other than action,
								// download or exitPage keeps navigation.
								String xtctype = xtparams.getString("xtc_type");
								if (xtctype.equals("action")) {
									ct = ATParams.clicType.action;
								} else if (xtctype.equals("download")) {
									ct = ATParams.clicType.download;
								} else if (xtctype.equals("exitPage")) {
									ct = ATParams.clicType.exitPage;
								}

								atp.xt_click(xtparams.getString("xtn2"), xtparams.getString("xtc_name"), ct);
							}
						}

						if (xtparams.has("xtpage")) {
							String xtpage = xtparams.getString("xtpage");
							atp.setPage(xtpage);
						}

						attag.setModeDebug(true);
						if (xtparams.has("xtn2")) {
							String xtn2 = xtparams.getString("xtn2");
							atp.setLevel2(xtn2);
						}

						if (xtparams.has("xt_an")) {
							String xtan = xtparams.getString("xt_an");
							// A non-numeric xt_an throws NumberFormatException, caught below; only
							// a positive id marks the visitor, and xt_ac is then required.
							int cusrid = Integer.parseInt(xtan);
							if (cusrid > 0) {
								atp.setVisitorIdentified(true, xtan, xtparams.getString("xt_ac"));
							}
						}

						if (xtparams.has("xt_multc")) {
							JSONArray xtmultc = xtparams.getJSONArray("xt_multc");
							for (int i = 0; i < xtmultc.length(); i++) {
								// Criteria are numbered from 1 in array order, e.g. ["a","b"] sets
								// 1=a and 2=b.
								atp.setCustomCritera(Integer.toString(i + 1), xtmultc.getString(i));
							}
						}

						if (xtparams.has("xt_form")) {
							JSONArray xtform = xtparams.getJSONArray("xt_form");
							for (int i = 0; i < xtform.length(); i++) {
								atp.setCustomForm(Integer.toString(i + 1), xtform.getString(i));
							}
						}

						if (xtparams.has("xt_mtcl")) {
							String xtmtcl = xtparams.getString("xt_mtcl");
							// xt_npg is required whenever xt_mtcl is present.
							atp.setSearchEngineKeywords(xtmtcl, xtparams.getString("xt_npg"));
						}

						atp.xt_sendTag();

						callbackContext.success();
					} catch (Exception e) {
						LOG.e("ATI", "Unable to log ATI", e);
						// Any failure, including missing keys or bad numbers, reaches the
						// JavaScript error callback with its message.
						callbackContext.error(e.getMessage());
					}

				}
			});

			handled = true;
		}

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// Logs the result code at error level and nothing else.
		LOG.e("ATTagTrack", "ResultCode: " + resultCode);

	}
}
