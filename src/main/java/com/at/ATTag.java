/*
 * Builds tracking hit URLs from ATParams plus device and time data, then sends them by HTTP GET or
 * stores them in a local database for later delivery. The first init call creates the single
 * instance, which holds the site settings. tagPage passes each hit to launchRequest, which either
 * stores it at once or queues it, depending on the offline mode. A single worker thread runs one
 * stack pop per queued operation: it resends stored hits first, then sends or saves the new one.
 */
package com.at;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Singleton tagger. Example:
 * <p/>
 * ATTag.init(this.getApplicationContext(), SUBDOMAIN, SITEID, SUBSITEID);
 * ATTag.tagPage(new ATParams());
 */
public class ATTag {

	/**
	 * Path placed after subdomain and logdomain in every hit URL.
	 */
	private final static String BASE_AT_URL = "/hit.xitif";
	private static ATTag INSTANCE = null;
	/**
	 * Static, so setModeDebug on any instance switches debug output for every
	 * outputLog(String,int) call.
	 */
	private static boolean OPEN_DEBUG_URL = false;
	private final static String VTAG = "1.1.011";
	public static final String LOG_TAG = "ATXITI";
	private String subdomain;
	private String siteId;
	private String subsiteId;
	private String logdomain;
	public OfflineMode offlinemode;

	private String protocolUrl = "http";
	private ATReachability mReachability;
	private ATDbHelper dbHelper;
	private ATPhoneInformation phoneInfo;

	/**
	 * Local wall-clock time sent as the hl value, e.g. 14:05:09 formats as 14x05x09 before URL
	 * encoding.
	 */
	SimpleDateFormat localTimePattern = new SimpleDateFormat("HH'x'mm'x'ss");

	/**
	 * 	ATTag.init(Android.this, SUBDOMAIN, SITEID, SUBSITEID, OfflineMode.OfflineModeNever) ;
	 * @param context --> object Android app context, ex. this
	 * @param subdomain --> Production Env : logXYZ,  Tag Sitecounter => XYZ
	 * @param siteId --> Tag Sitecounter => siteId
	 * @param subsiteId --> Tag Sitecounter => subsite
	 * @param offmode --> OfflineModeNever, OfflineModeRequired,  OfflineModeAlways
	 * @return Once Instance Object
	 */
	public static ATTag init(Context context, String subdomain, String siteId,
							 String subsiteId, OfflineMode offmode) {
		// Only the first init call builds the instance; later calls ignore their arguments and
		// return the existing one, so settings must be changed through the setters.
		if (INSTANCE == null)
			INSTANCE = new ATTag(context, subdomain, siteId, subsiteId,
					offmode);
		return INSTANCE;
	}

	public static ATTag init(Context context, String subdomain, String siteId) {
		if (INSTANCE == null)
			INSTANCE = new ATTag(context, subdomain, siteId, null,
					OfflineMode.OfflineModeNever);
		return INSTANCE;
	}

	public static ATTag init(Context context, String subdomain, String siteId,
							 String subsiteId) {
		if (INSTANCE == null)
			INSTANCE = new ATTag(context, subdomain, siteId, subsiteId,
					OfflineMode.OfflineModeNever);
		return INSTANCE;
	}

	/**
	 * Resolves the string resource ids and forwards to a string overload, so the same
	 * first-call-wins rule applies.
	 */
	public static ATTag init(Context context, int subdomainId, int siteIdId,
							 int subsiteIdId, OfflineMode offmode) {
		return init(context, context.getResources().getString(subdomainId),
				context.getResources().getString(siteIdId), context
						.getResources().getString(subsiteIdId), offmode);
	}

	public static ATTag init(Context context, int subdomainId, int siteIdId,
							 OfflineMode offmode) {
		return init(context, context.getResources().getString(subdomainId),
				context.getResources().getString(siteIdId), null, offmode);
	}

	public static ATTag init(Context context, int subdomainId, int siteIdId) {
		return init(context, context.getResources().getString(subdomainId),
				context.getResources().getString(siteIdId), null);
	}

	public static ATTag init(Context context, int subdomainId, int siteIdId,
							 int subsiteIdId) {
		return init(context, context.getResources().getString(subdomainId),
				context.getResources().getString(siteIdId), context
						.getResources().getString(subsiteIdId));
	}

	/**
	 * Pushes the stored offline hits.
	 */
	public static void sendNow() {
		if (INSTANCE == null) {
			outputLog("Error when trying to use ATTag",
					new IllegalStateException(
							"ATTag must be initialized before use."));
			return;
		}
		// An empty URL and no params carry no hit of their own; the operation only gives the
		// worker a turn to resend stored hits.
		INSTANCE.add(new ATTagOperation("", true, ATTagOperation.NULL));
	}

	public static void tagPage(ATParams params) {
		// Calls made before init are logged and dropped, not thrown.
		if (INSTANCE == null) {
			outputLog("Error when trying to use ATTag",
					new IllegalStateException(
							"ATTag must be initialized before use."));
			return;
		}
		INSTANCE.launchRequest(params);
	}

	/**
	 * Flow of Hits
	 * @param offmode
	 */
	public void setOfflineMode(OfflineMode offmode) {
		this.offlinemode = offmode;
	}

	/**
	 * enable log Debug Url
	 * @param mode
	 */
	public void setModeDebug(boolean mode) {
		OPEN_DEBUG_URL = mode;
	}

	/**
	 * Force HTTPS
	 * @param mode
	 */
	public void setModeHttps(boolean mode) {
		// Affects only URLs built afterwards, including hits rebuilt when saved offline.
		if (mode)
			this.protocolUrl = "https";
		else
			this.protocolUrl = "http";
	}

	public void setSubDomain(String newsub) {
		this.subdomain = newsub;
	}

	public void setLogDomain(String newlogdomain) {
		this.logdomain = newlogdomain;
	}

	public void setSiteId(String newSite) {
		this.siteId = newSite;
	}

	/**
	 * Stop all events and close databases
	 */
	public void stop() {
		// Holding the queue lock keeps the worker from popping between the clear and the shutdown;
		// after shutdown, add falls back to saving offline.
		synchronized (mThingsToLoad) {
			mThingsToLoad.clear();
			mAsyncLoader.shutdownNow();
			if (dbHelper.isOpen())
				dbHelper.close();
		}
	}

	private ATTag(Context context, String subdomain, String siteId,
				  String subsiteId, OfflineMode offmode) {
		this.subdomain = subdomain;
		this.siteId = siteId;
		this.subsiteId = subsiteId;
		this.offlinemode = offmode;
		// setLogDomain replaces this for URLs built later.
		this.logdomain = ".xiti.com"; // By default
		initDatabase(context);
		mReachability = new ATReachability(context);
		phoneInfo = new ATPhoneInformation(context);
	}

	private void launchRequest(ATParams params) {
		// Always mode stores the hit on the caller's thread with network marked offline and never
		// queues a send; the other two modes queue it for the worker and differ only in the
		// boolean flag passed.
		if (this.offlinemode == OfflineMode.OfflineModeAlways) {
			params.setNetwork("offline");
			saveHit(buildUrl(params));
		} else if (this.offlinemode == OfflineMode.OfflineModeRequired) {
			add(new ATTagOperation(params, false, ATTagOperation.NULL));
		} else if (this.offlinemode == OfflineMode.OfflineModeNever) {
			add(new ATTagOperation(params, true, ATTagOperation.NULL));
		}
	}

	private String buildUrl(ATParams params) {
		StringBuilder buf = new StringBuilder(protocolUrl);
		buf.append("://").append(subdomain).append(logdomain).append(BASE_AT_URL).append("?s=").append(siteId)
				.append("&vtag=").append(VTAG);

		if (params != null) {
			buf.append(params.toString());
			// The configured subsite is added as s2 only when the params carry no level 2, so a
			// per-hit level 2 takes precedence.
			if (!params.hasLevel2() && !TextUtils.isEmpty(subsiteId)) {
				buf.append('&').append(ATParams.KEY.S2).append('=');
				buf.append(URLEncoder.encode(subsiteId));
			}
		} else if (!TextUtils.isEmpty(subsiteId)) {
			buf.append('&').append(ATParams.KEY.S2).append('=');
			buf.append(URLEncoder.encode(subsiteId));
		}

		// Device details come from phoneInfo's string form, appended as-is.
		buf.append(phoneInfo);

		buf.append('&').append(ATParams.KEY.NA).append('=');
		// na carries the build time in seconds with a fractional part, see addTimestampUnix.
		addTimestampUnix(buf, System.currentTimeMillis());

		String date = localTimePattern.format(new Date());
		buf.append('&').append(ATParams.KEY.HL).append('=')
				.append(URLEncoder.encode(date));

		return buf.toString();
	}

	private boolean doRequest(String url) {
		HttpGet httpGet = new HttpGet(url);
		try {
			// Any response counts as sent whatever its status code; only a null response or an
			// exception returns false.
			HttpResponse mResponse = ATHttpManager.getHttpManager().execute(httpGet);
			if (mResponse == null) {
				outputLog("AT.RequestNoResponse(" + url + ")", 1);
				return false;
			}
			outputLog("AT.RequestSent "
					+ mResponse.getStatusLine().getStatusCode() + " url("
					+ url + ")", 1);
		} catch (ClientProtocolException e) {
			outputLog("ClientProtocolException AT.doRequest(" + url + ") !", e);
			return false;
		} catch (IOException e) {
			outputLog("IOException AT.doRequest(" + url + ") !", e);
			return false;
		} finally {
			// Aborting in finally releases the connection on every path, since the response body
			// is never read.
			httpGet.abort();
		}
		return true;
	}

	// Database , offline
	private void initDatabase(Context context) {
		dbHelper = new ATDbHelper(context);
	}

	private void saveHit(String url) {
		dbHelper.insertUrl(url);
	}

	private void saveHit(ATTagOperation atoObj) {
		// Only operations without a database id are written, so a stored hit that fails again is
		// not inserted twice.
		if (atoObj.getId() == ATTagOperation.NULL) {
			ATParams mParams = atoObj.getParams();
			if (mParams != null) {
				// The URL is rebuilt with the network marked offline so the stored hit records how
				// it was kept.
				mParams.setNetwork("offline");
				atoObj.setUrl(buildUrl(mParams));
			}
			// Skips operations whose URL contains no "http", such as the empty-URL operation
			// queued by sendNow.
			if (atoObj.getUrl().indexOf("http", 0) != -1)
				dbHelper.insertUrl(atoObj);
		}
	}

	private void saveOfflineHit(ATTagOperation atoObj) {
		// In Never mode, failed or unreachable hits are dropped rather than stored.
		if (this.offlinemode != OfflineMode.OfflineModeNever) {
			saveHit(atoObj);
		}
	}

	private void deleteSingleHitsFromDatabase(int id) {
		dbHelper.deleteUrl(id);
	}

	private boolean sendHits(ATTagOperation atOpt) {
		boolean request = doRequest(atOpt.getUrl());
		// Stored hits are deleted only after a successful send; on failure the row stays for the
		// next attempt.
		if ((atOpt.getId() != ATTagOperation.NULL) && request) {
			deleteSingleHitsFromDatabase(atOpt.getId());
		}
		return request;
	}

	private void runSendOrSaveHits(ATTagOperation atOpt) {
		ATReachability.NetworkStatus mStatus = mReachability.currentReachbilityStatus();
		if (mStatus != ATReachability.NetworkStatus.NotReachable) {
			boolean emptyDb = true;
			// Stored hits go out before the new one, in the order the helper returns them; the
			// loop stops at the first failure.
			ArrayList<ATTagOperation> mDbWaitQueue = dbHelper.getWaitTask();
			for (ATTagOperation storedHit : mDbWaitQueue) {
				if (!sendHits(storedHit)) {
					emptyDb = false;
					break;
				}
			}
			// True when every stored hit was sent, whether or not any existed.
			if (emptyDb) {
				if (!atOpt.isEmpty()) {
					ATParams mParams = atOpt.getParams();
					if (mParams != null) {
						// Network field and URL are recomputed here from mode and current status,
						// at send time rather than tag time.
						mParams.setNetwork(this.offlinemode, mStatus);
						atOpt.setUrl(buildUrl(mParams));
					}
					if (!sendHits(atOpt)) {
						saveOfflineHit(atOpt);
					}
				}
			} else {
				// While older hits remain unsent, the new hit is stored behind them instead of
				// sent, keeping delivery order.
				if (!atOpt.isEmpty()) {
					saveOfflineHit(atOpt);
				}
			}
		} else {
			saveOfflineHit(atOpt);
		}
		// The database is closed after every operation, whichever branch ran.
		dbHelper.close();
	}

	private void add(ATTagOperation atOpt) {
		try {
			synchronized (mThingsToLoad) {
				// Inserting at index 0 puts the operation at the bottom while pop takes from the
				// top, so operations run oldest first: queuing A then B gives [B, A], and A pops
				// first.
				mThingsToLoad.add(0, atOpt);
			}
			// Each add schedules one runnable and each run pops one operation, so adds and runs
			// stay one to one.
			mAsyncLoader.execute(mPopStackRunnable);
		} catch (Exception e) {
			// After stop() the worker refuses new work; the hit is then kept as a failed one is.
			outputLog("AT.add rejected", e);
			saveOfflineHit(atOpt);
		}
	}

	/**
	 * One thread, so resends and new sends never run in parallel.
	 */
	private final ScheduledThreadPoolExecutor mAsyncLoader = new ScheduledThreadPoolExecutor(
			1);
	private final Stack<ATTagOperation> mThingsToLoad = new Stack<ATTagOperation>();

	private final Runnable mPopStackRunnable = new Runnable() {

		@Override
		public void run() {
			ATTagOperation operation = null;
			synchronized (mThingsToLoad) {
				// The check covers runs still scheduled after stop cleared the stack.
				if (!mThingsToLoad.empty())
					operation = mThingsToLoad.pop();
			}
			if (operation != null) {
				runSendOrSaveHits(operation);
			}
		}
	};

	public static void outputLog(String what, int where_to) {
		// Written only for destination 1 while debug mode is on; the exception overload always
		// logs.
		if (where_to == 1 && OPEN_DEBUG_URL)
			Log.d(LOG_TAG, "AT Debug Info :" + what);
	}

	public static void outputLog(String what, Exception e) {

		Log.d(LOG_TAG, "AT Exception :" + what + " \t  Error message :" + e.getMessage());
	}

	public static void addTimestampUnix(StringBuilder sb, long ms) {
		// Example: ms = 5250 gives 250, then 0.25, string "0.25"; appending "5" and ".25" yields
		// "5.25". A whole second gives "0.0", so 5000 yields "5.0".
		String tmsStr = Double.toString((ms % 1000) / 1000.0);

		sb.append(ms / 1000);
		sb.append(tmsStr.length() > 1 ? tmsStr.substring(1) : "");
	}

	public static enum OfflineMode {
		OfflineModeNever, OfflineModeRequired, OfflineModeAlways
	}

	public int getNbHitsOffline() {
		// Counts the hits currently held in the database.
		return dbHelper.getCount();
	}

	public void deleteHitsOffline(int nb2del) {
		dbHelper.deleteUrls(nb2del);
	}

	public Date getDateFromHit(int offset) {
		Date date;
		// The stored value is read as milliseconds since the epoch; a null from the helper gives
		// null, and a non-numeric value makes parseLong throw NumberFormatException.
		String str_time = dbHelper.getHitTimestamp(offset); // offset ... <=
		// offline size ...
		if (str_time != null) {
			long lg_time = Long.parseLong(str_time);
			date = new Date(lg_time);
		} else
			date = null;
		return date;
	}

	public String getUniqueId() {
		return phoneInfo.getUniqueId();
	}

}
