/*
 * Starts the release server as a child process on a temporary APK copy and blocks until it prints
 * its ready line. A reader thread then keeps counting the update checks the server logs. close
 * stops the process and deletes the copy.
 */
package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs stubs/ReleaseServer.java as its own process for a test, offering a copy of target/release.apk. */
final class ReleaseStub implements AutoCloseable {
    /**
     * A temporary copy, so a test may change it without touching target/release.apk; the server
     * reads it again on each download.
     */
    final Path apk;
    /**
     * Read by tests on their own thread while the reader thread increments it.
     */
    final AtomicInteger checks = new AtomicInteger();
    private final Process process;

    ReleaseStub(String versionCode, String... options) throws Exception {
        apk = Files.createTempFile("release", ".apk");
        Files.copy(Path.of("target/release.apk"), apk, StandardCopyOption.REPLACE_EXISTING);
        var command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/ReleaseServer.java", apk.toString(), versionCode, "1.1.1"));
        command.addAll(List.of(options));
        // Merging stderr lets the one reader drain all of the output.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var ready = new CountDownLatch(1);
        var reader = new Thread(() -> {
            try (var lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    if (line.startsWith("Release server")) ready.countDown();
                    if (line.startsWith("GET /gxj/api/release/check")) checks.incrementAndGet();
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Fails the test if the ready line does not come within 30 seconds.
        if (!ready.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("release stub did not start");
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting for exit lets the next test's server take the same port.
        process.waitFor();
        Files.deleteIfExists(apk);
    }
}
