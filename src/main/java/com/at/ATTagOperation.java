package com.at;

import android.text.TextUtils;

/**
 * One queued hit: the params of a new hit, or the url of a stored one with its row id.
 */
public class ATTagOperation {

	// Id of a hit that has no database row
	public final static int NULL = -1;
	private ATParams params;
	private String url;
	private int id;

	/**
	 * @param sendOnly --> true where a failed hit is not stored (Never mode, sendNow); ATTag
	 * decides that from its offline mode.
	 */
	public ATTagOperation(ATParams params, boolean sendOnly, int id) {
		this.params = params;
		this.id = id;
	}

	public ATTagOperation(String url, boolean sendOnly, int id) {
		this.url = url;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public ATParams getParams() {
		return params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isEmpty() {
		return params == null && TextUtils.isEmpty(url);
	}
}
