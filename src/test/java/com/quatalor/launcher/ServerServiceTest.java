/*
 * Exercises the launcher end to end: most tests start ServerService in a separate JVM with a fresh
 * APP_HOME and a config template holding two freshly picked loopback ports. They then talk to it
 * over HTTP, HTTPS or the shutdown socket. makeAppHome lays out config, webapp and index page
 * before each test. launch records every process in started, so stopAll can kill leftovers, and
 * names each log after its launch order. The last two tests call igcServer and QuatalorClassLoader
 * directly in this JVM.
 */
package com.quatalor.launcher;

import static org.junit.jupiter.api.Assertions.*;

import com.quatalor.rpc.igcServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLClassLoader;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts ServerService as its own java process with the README's flags, APP_HOME from the
 * environment, and the connector on loopback (scipkg_run).
 */
class ServerServiceTest {

	@TempDir
	Path appHome;
	private int serverPort;
	private int shutdownPort;
	private final List<Process> started = new ArrayList<Process>();

	@BeforeEach
	void makeAppHome() throws IOException {
		serverPort = freePort();
		shutdownPort = freePort();
		Files.createDirectories(appHome.resolve("config"));
		Files.createDirectories(appHome.resolve("webapp/WEB-INF"));
		Files.writeString(appHome.resolve("webapp/index.html"), "<p>test page</p>");
		// Default config holds the server port and a keystore name, and writeConfig appends the
		// shutdown port; tests needing other keys rewrite the whole file before launching.
		writeConfig("server_port=" + serverPort + "\nhttps_keystore_file=keystore.jks\n");
	}

	@AfterEach
	void stopAll() {
		// Kills every launched process, including any a failed assertion left running.
		for (Process p : started) {
			p.destroyForcibly();
		}
	}

	@Test
	void servesUnderContextRootAndStopsOnlyOnKey() throws Exception {
		Process server = launch("context_root=/app", "scipkg_run");
		assertEquals("<p>test page</p>", get(HttpClient.newHttpClient(), "http://127.0.0.1:" + serverPort + "/app/index.html"));

		try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), shutdownPort)) {
			sock.getOutputStream().write("%1567wrong".getBytes());
		}
		// waitFor returning false means the process is still alive after a second, so the
		// non-matching key did not stop it.
		assertFalse(server.waitFor(1, TimeUnit.SECONDS));
		assertEquals("<p>test page</p>", get(HttpClient.newHttpClient(), "http://127.0.0.1:" + serverPort + "/app/index.html"));

		// The stop command runs as a second process logged to out1.log; both it and the server
		// must exit with 0.
		assertEquals(0, waitExit(launch("stop")));
		assertEquals(0, waitExit(server));
	}

	@Test
	void servesOverHttpsWithKeystore() throws Exception {
		Path keystore = appHome.resolve("keystore.p12");
		Process keytool = new ProcessBuilder(javaHome("keytool"), "-genkeypair", "-alias", "quatalor", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-keystore", keystore.toString(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, waitExit(keytool));
		writeConfig("server_port=" + serverPort + "\nhttps_keystore_file=" + keystore + "\n");
		launch("server_protocol=https", "https_keyalias=quatalor", "https_keystore_pass=secret", "scipkg_run");

		// The client trusts exactly the generated certificate by loading the same keystore as its
		// trust store; no client key managers are passed.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		assertEquals("<p>test page</p>", get(HttpClient.newBuilder().sslContext(ssl).build(), "https://127.0.0.1:" + serverPort + "/index.html"));
	}

	@Test
	void webappSeesJarsOfLib() throws Exception {
		Files.createDirectories(appHome.resolve("lib"));
		// For com.quatalor.launcher.LibServlet this gives com/quatalor/launcher/LibServlet.class,
		// used both to read the bytes from the test classpath and as the jar entry name.
		String entry = LibServlet.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(appHome.resolve("lib/servlet.jar")));
				InputStream in = LibServlet.class.getClassLoader().getResourceAsStream(entry)) {
			jar.putNextEntry(new ZipEntry(entry));
			in.transferTo(jar);
		}
		// Maps /lib to LibServlet, so a 200 with its body shows the webapp loaded the class from
		// the jar in lib.
		Files.writeString(appHome.resolve("webapp/WEB-INF/web.xml"), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
				+ "<servlet><servlet-name>lib</servlet-name><servlet-class>" + LibServlet.class.getName() + "</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>lib</servlet-name><url-pattern>/lib</url-pattern></servlet-mapping></web-app>");
		launch("scipkg_run");
		assertEquals("served from lib", get(HttpClient.newHttpClient(), "http://127.0.0.1:" + serverPort + "/lib"));
	}

	@Test
	void exitsWithBannerWithoutServerPort() throws Exception {
		// Omits server_port; the first launch logs to out0.log, which is where the banner is
		// searched.
		writeConfig("https_keystore_file=keystore.jks\n");
		assertEquals(1, waitExit(launch("scipkg_run")));
		assertTrue(Files.readString(appHome.resolve("out0.log")).contains("Critical error while booting services"));
	}

	@Test
	void bootConfigReadsKeysAndThrowsOnMissingFile() throws Exception {
		Map<String,String> config = igcServer.GetBootConfig(appHome.resolve("config/quatalor.properties.template").toFile());
		// The map must hold exactly the three keys makeAppHome wrote, with values as strings.
		assertEquals(Map.of("server_port", "" + serverPort, "shutdown_port", "" + shutdownPort, "https_keystore_file", "keystore.jks"), config);
		assertThrows(IOException.class, () -> igcServer.GetBootConfig(appHome.resolve("missing.properties").toFile()));
	}

	@Test
	void findAncestorGivesNearestLoaderOrNull() throws Exception {
		ClassLoader base = getClass().getClassLoader();
		QuatalorClassLoader outer = new QuatalorClassLoader(base);
		QuatalorClassLoader inner = new QuatalorClassLoader(outer);
		// The lookup starts at a plain URLClassLoader and must return the nearest
		// QuatalorClassLoader in its parent chain, inner rather than outer.
		assertSame(inner, QuatalorClassLoader.findAncestor(new URLClassLoader(new URL[0], inner)));
		assertNull(QuatalorClassLoader.findAncestor(base));
	}

	private void writeConfig(String lines) throws IOException {
		Files.writeString(appHome.resolve("config/quatalor.properties.template"),
				lines + "shutdown_port=" + shutdownPort + "\n");
	}

	private Process launch(String... args) throws IOException {
		// Runs the JDK's java with QuatalorClassLoader as system class loader and a classpath
		// relative to the working directory.
		List<String> cmd = new ArrayList<String>(Arrays.asList(javaHome("java"),
				"-Djava.system.class.loader=com.quatalor.launcher.QuatalorClassLoader",
				"-cp", "target/classes" + File.pathSeparator + "target/dependency/*",
				"com.quatalor.launcher.ServerService"));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout; the log index is the count of processes started so far, so
		// the first launch writes out0.log and the second out1.log.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(appHome.resolve("out" + started.size() + ".log").toFile());
		pb.environment().put("APP_HOME", appHome.toString());
		Process p = pb.start();
		started.add(p);
		return p;
	}

	private static String javaHome(String tool) {
		return Path.of(System.getProperty("java.home"), "bin", tool).toString();
	}

	private static int waitExit(Process p) throws InterruptedException {
		// Fails the test if the process is still running after 60 seconds; otherwise returns its
		// exit code.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "process did not end");
		return p.exitValue();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free loopback port; the socket closes on return, leaving the
		// number for the server to bind.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Polls the URL until it answers 200, for at most a minute, and returns the body. */
	static String get(HttpClient client, String url) throws Exception {
		// With 200 ms pauses, a minute allows roughly 300 attempts while the server starts.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() == 200) {
					return response.body();
				}
			} catch (IOException e) {
				// Connection errors are retried until the deadline, then rethrown.
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
			// A non-200 answer also retries; past the deadline it fails naming the URL.
			assertTrue(System.currentTimeMillis() < deadline, "no 200 from " + url);
			Thread.sleep(200);
		}
	}
}
