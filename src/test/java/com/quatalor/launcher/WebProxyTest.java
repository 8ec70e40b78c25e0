/*
 * Runs WebProxy.main on its own thread with proxyTo pointing at a loopback HttpServer, then checks
 * that requests on port 3030 reach that upstream and that only the right token passed to
 * attemptShutdown ends main.
 */
package com.quatalor.launcher;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class WebProxyTest {

	@Test
	void forwardsToProxyToAndStopsOnlyOnToken() throws Exception {
		// Synchronized because the upstream handler records paths on its own threads while the
		// test reads the list.
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		HttpServer upstream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		upstream.createContext("/", exchange -> {
			seen.add(exchange.getRequestURI().getPath());
			byte[] body = ("upstream " + exchange.getRequestURI().getPath()).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		upstream.start();
		System.setProperty("proxyTo", "http://127.0.0.1:" + upstream.getAddress().getPort() + "/");
		Thread proxy = new Thread(() -> {
			try {
				WebProxy.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		proxy.start();
		try {
			HttpClient client = HttpClient.newHttpClient();
			assertEquals("upstream /hello", ServerServiceTest.get(client, "http://127.0.0.1:3030/hello"));

			WebProxy.attemptShutdown(3030, "wrong");
			assertEquals("upstream /hello", ServerServiceTest.get(client, "http://127.0.0.1:3030/hello"));
			// The wrong token neither stopped the proxy nor reached upstream as a /shutdown path.
			assertFalse(seen.contains("/shutdown"));

			WebProxy.attemptShutdown(3030, "local_shutdown");
			// main must return once the right token arrives; the join waits at most 30 seconds.
			proxy.join(30000);
			assertFalse(proxy.isAlive());
			// Nothing listens now: the call returns quietly.
			WebProxy.attemptShutdown(3030, "local_shutdown");
		} finally {
			// Stops a proxy left running by a failed assertion.
			if (proxy.isAlive()) {
				WebProxy.attemptShutdown(3030, "local_shutdown");
			}
			upstream.stop(0);
			System.clearProperty("proxyTo");
		}
	}
}
