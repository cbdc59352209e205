/*
 * Starts the ad server source as a child JVM on a free port and collects its output lines so tests
 * can count them. The constructor blocks until the first line shows the server is up, then a
 * daemon thread copies every later line into lines. count scans those lines, and stop ends the
 * process so the next Stub can start.
 */
package com.jaldeza.smartad.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Starts stubs/AdServerStub.java on a free port of 127.0.0.1 and keeps the lines it prints. */
class Stub {

	final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	final int port;
	private final Process process;

	Stub(String catalogue) throws IOException, InterruptedException {
		// Port 0 picks a free port; the socket closes at once so that the child can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServerStub.java",
				String.valueOf(port), catalogue).redirectErrorStream(true).start();
		// Kills the child when the test JVM exits, even if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		if (!out.readLine().startsWith("listening")) throw new IOException("the stand-in did not start");
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) lines.add(line);
			} catch (IOException e) {
				// the stand-in has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		// points the SDK's URLs at this stand-in
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	long count(String part) {
		// The stream walks the list, so it holds the list's lock against the reader thread adding
		// a line.
		synchronized (lines) {
			return lines.stream().filter(line -> line.contains(part)).count();
		}
	}
}
