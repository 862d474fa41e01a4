/*
 * Collects the name/value pairs of one hit and renders them as the tail of a hit URL. Each setter
 * writes a fixed key from KEY into one insertion-ordered map, so pairs come out in the order they
 * were first set, and a second write to a key only replaces its value. xt_sendTag hands the
 * finished object to ATTag.tagPage, which sends or stores it.
 */
package com.at;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one hit. Example:
 * <p/>
 * ATParams params = new ATParams();
 * params.setPage("home");
 * params.xt_sendTag();
 */
public class ATParams {

	public static enum clicType {
		navigation, action, download, exitPage
	}

	/**
	 * Names of the hit parameters.
	 */
	public static class KEY {
		public final static String S2 = "s2";
		public final static String NA = "na";
		public final static String HL = "hl";
		public final static String PAGE = "page";
		public final static String CLICK_TYPE = "ctype";
		public final static String CLICK_NAME = "cname";
		public final static String AN = "an";
		public final static String AC = "ac";
		public final static String MULTC = "multc";
		public final static String FORM = "form";
		public final static String MTCL = "mtcl";
		public final static String NPG = "npg";
		public final static String NETWORK = "net";
		public final static String UNIQUE_ID = "uid";
		public final static String MODEL = "model";
		public final static String OS = "os";
	}

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * Sets three pairs. The type goes out under its enum name, so clicType.download becomes
	 * ctype=download.
	 */
	public void xt_click(String level2, String name, clicType type) {
		setLevel2(level2);
		params.put(KEY.CLICK_TYPE, type.name());
		params.put(KEY.CLICK_NAME, name);
	}

	public void setPage(String page) {
		params.put(KEY.PAGE, page);
	}

	public void setLevel2(String level2) {
		params.put(KEY.S2, level2);
	}

	/**
	 * True once setLevel2 or xt_click has run, whatever value it was given.
	 */
	public boolean hasLevel2() {
		return params.containsKey(KEY.S2);
	}

	/**
	 * With identified false nothing is written, and any an and ac pairs set before stay.
	 */
	public void setVisitorIdentified(boolean identified, String an, String ac) {
		if (identified) {
			params.put(KEY.AN, an);
			params.put(KEY.AC, ac);
		}
	}

	/**
	 * The index is appended to the key as given, so index "1" gives the key multc1.
	 */
	public void setCustomCritera(String index, String value) {
		params.put(KEY.MULTC + index, value);
	}

	public void setCustomForm(String index, String value) {
		params.put(KEY.FORM + index, value);
	}

	public void setSearchEngineKeywords(String keywords, String page) {
		params.put(KEY.MTCL, keywords);
		params.put(KEY.NPG, page);
	}

	public void setNetwork(String network) {
		params.put(KEY.NETWORK, network);
	}

	/**
	 * The connection type of a hit sent now: "offline" in Always mode, else the network in use.
	 */
	public void setNetwork(ATTag.OfflineMode offmode, ATReachability.NetworkStatus status) {
		// Always mode wins over the network, so a Wi-Fi status still gives "offline" in that mode.
		if (offmode == ATTag.OfflineMode.OfflineModeAlways || status == ATReachability.NetworkStatus.NotReachable)
			setNetwork("offline");
		else if (status == ATReachability.NetworkStatus.ReachableViaWiFi)
			setNetwork("wifi");
		else
			setNetwork("mobile");
	}

	public void xt_sendTag() {
		ATTag.tagPage(this);
	}

	/**
	 * The "&name=value" pairs of the hit, values URL-encoded.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// The one-argument URLEncoder.encode uses the platform's default charset and turns a
			// space into '+', so page "java developer" gives "&page=java+developer".
			buf.append('&').append(param.getKey()).append('=')
					.append(URLEncoder.encode(param.getValue()));
		}
		return buf.toString();
	}
}
