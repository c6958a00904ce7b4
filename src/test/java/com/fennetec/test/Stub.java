/*
 * Runs stubs/<name>.java with the running JVM's java binary, with stderr merged into stdout. A
 * daemon thread appends each output line to a thread-safe list, which tests read while it grows.
 * The mark set by skip() limits has() and output() to later lines.
 */
package com.fennetec.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A stand-in from stubs/ run as start.sh runs it: lines typed on its console, what it printed read back. */
public class Stub implements AutoCloseable {
	private final Process process;
	private final List<String> lines = new CopyOnWriteArrayList<>();
	private int from;

	public Stub(String name) throws Exception {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java")
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
		// Waits up to 300 × 100 ms, 30 seconds, for a line holding "listening", and goes on
		// silently if none comes.
		for (int tries = 0; tries < 300 && !has("listening"); tries++) {
			Thread.sleep(100);
		}
	}

	/** Whether a line printed since the last skip() holds the text. */
	public boolean has(String text) {
		return output().contains(text);
	}

	public String output() {
		return String.join("\n", lines.subList(from, lines.size()));
	}

	public void skip() {
		from = lines.size();
	}

	public void type(String line) throws IOException {
		OutputStream console = process.getOutputStream();
		// Flushing lets the process read the line at once.
		console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
	}

	@Override
	public void close() throws InterruptedException {
		// Waiting for the exit means the process is gone before close returns.
		process.destroy();
		process.waitFor();
	}
}
