/*
 * Runs the stub server as a child Java process shared by every test in the JVM. start launches it
 * only when none is running, and returns once its output says it is ready; stop kills it and
 * waits, so the next start launches a fresh one. Both are synchronized on the class.
 */
package com.bridania.bet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts stubs/server/StubServer.java once for the test JVM, and stops it when the JVM ends.
 */
public final class LocalServers {

    public static final Path RECORDS = Paths.get("target/stub/records");

    private static Process server;

    private LocalServers() {
    }

    /** Stops the server, as a network that is down would be; start() brings it back. */
    public static synchronized void stop() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Files.createDirectories(RECORDS);
        // Uses the running JVM's own java launcher, which runs the single source file directly.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/StubServer.java", "stubs/data", RECORDS.toString(),
                "target/stub/keystore.p12", "stubpass")
                .redirectErrorStream(true).start();
        // Kills this process if the JVM exits while it still runs.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Echoes server output until the ready line; end of stream means the process exited first.
        while ((line = out.readLine()) != null && !line.contains("stub server ready")) {
            System.out.println("stub server: " + line);
        }
        if (line == null) {
            throw new IOException("the stub server did not start");
        }
    }
}
