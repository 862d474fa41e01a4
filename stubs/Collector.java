/*
 * Stand-in for the analytics collector behind hit.xitif, which can't be had here: a small HTTP
 * server that records and prints each hit it receives, with its host and decoded parameters,
 * and answers 200. The app reaches it through the JVM's proxy setting:
 *   java stubs/Collector.java 8099
 *   mvn test -Dtest=StartApp -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099 -Dtrack='...'
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Collector {

	public final BlockingQueue<Map<String, String>> hits = new LinkedBlockingQueue<Map<String, String>>();
	public final HttpServer server;

	public Collector(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/hit.xitif", exchange -> {
			Map<String, String> hit = new LinkedHashMap<String, String>();
			hit.put("host", exchange.getRequestHeaders().getFirst("Host"));
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				hit.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			System.out.println("Hit: " + hit);
			hits.add(hit);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		Collector collector = new Collector(Integer.parseInt(args[0]));
		System.out.println("Collector listening on port " + collector.server.getAddress().getPort());
	}
}
