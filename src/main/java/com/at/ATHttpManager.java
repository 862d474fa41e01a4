package com.at;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ATHttpManager {

	private static HttpClient httpClient = null;

	/**
	 * One client for all hits. It follows the JVM's proxy setting (http.proxyHost,
	 * http.proxyPort).
	 */
	public static synchronized HttpClient getHttpManager() {
		if (httpClient == null)
			httpClient = HttpClientBuilder.create().useSystemProperties().build();
		return httpClient;
	}
}
