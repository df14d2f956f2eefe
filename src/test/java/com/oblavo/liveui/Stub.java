package com.oblavo.liveui;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts the stand-in server from stubs/ once per test JVM, unless stub.port=none. */
final class Stub {
    static final long MODEL_SIZE = 3_000_000;

    static synchronized void start() throws Exception {
        String port = System.getProperty("stub.port", "443");
        if ("none".equals(port) || System.getProperty("stub.started") != null) return;
        // Uses the running JVM's own java binary; the arguments follow StubServer's usage order.
        Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/StubServer.java", "target/stubs/server.p12", "changeit", port, "ann", "reading-list",
            String.valueOf(MODEL_SIZE), "target/stubs/ulemi-2.apk", "2").redirectErrorStream(true).start();
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // Error output is merged into this stream, so a failed start shows the server's first line
        // in the assertion message.
        assertTrue(String.valueOf(line), line != null && line.startsWith("stub server listening"));
        System.setProperty("stub.started", "true");
    }
}
