/*
 * Exercises LocalModelFile against the local HTTPS stub. One download is paused by its progress
 * callback and then resumed with a range request. Another has an expected hash that does not
 * match, so it is discarded. The pure helpers for Content-Range checks, free-space needs and
 * user-facing messages are checked directly. The class also checks that the release the stub
 * serves reports the built APK's real size and SHA-256. The stub starts once per class, and the
 * expected model hash is computed up front from the byte pattern the test expects the stub to
 * serve.
 */
package com.oblavo.liveui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalModelFileTest {
    private static String hash;

    @BeforeClass public static void startStub() throws Exception {
        Stub.start();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Feeds MODEL_SIZE bytes following i mod 251 through SHA-256; a correct download is
        // expected to verify against this digest.
        for (long i = 0; i < Stub.MODEL_SIZE; i++) digest.update((byte) (i % 251));
        StringBuilder out = new StringBuilder();
        // Masking with 0xFF treats each byte as unsigned, so it prints as exactly two lowercase
        // hex digits.
        for (byte item : digest.digest()) out.append(String.format("%02x", item & 0xFF));
        hash = out.toString();
    }

    private static LocalModelFile model(File directory, String expected) {
        // Each source URL is opened as an HTTPS connection; the test expects these connections to
        // reach the stub.
        return new LocalModelFile(directory, LocalModelFile.URL, Stub.MODEL_SIZE, expected,
            source -> (HttpsURLConnection) new URL(source).openConnection());
    }

    @Test public void downloadPausesResumesWithRangeAndVerifies() throws Exception {
        File directory = Files.createTempDirectory("model").toFile();
        LocalModelFile model = model(directory, hash);
        AtomicBoolean cancelled = new AtomicBoolean();
        try {
            // The progress callback sets the cancel flag on its first call, so the download stops
            // early and reports the pause as an InterruptedIOException.
            model.download(cancelled, (downloaded, verifying) -> cancelled.set(true));
        } catch (java.io.InterruptedIOException paused) {
            assertEquals("Download paused. You can resume anytime.", paused.getMessage());
        }
        long saved = model.downloaded();
        // A partial file must remain, larger than zero and smaller than the full size, so the next
        // call has to resume rather than start over.
        assertTrue(saved > 0 && saved < Stub.MODEL_SIZE);
        // A fresh flag lets this call run to the end from the saved length; after that the file
        // counts as installed and verifies until delete removes it.
        model.download(new AtomicBoolean(), (downloaded, verifying) -> {});
        assertTrue(model.installed());
        assertTrue(model.verify(new AtomicBoolean()));
        model.delete();
        assertFalse(model.installed());
    }

    @Test public void hashMismatchDiscardsTheDownload() throws Exception {
        File directory = Files.createTempDirectory("model").toFile();
        // This expected hash differs from the digest of the served bytes, so verification must
        // fail.
        LocalModelFile model = model(directory, "0".repeat(64));
        try {
            model.download(new AtomicBoolean(), (downloaded, verifying) -> {});
            throw new AssertionError("verified a wrong file");
        } catch (java.io.IOException failed) {
            assertEquals("Model verification failed. Please download again.", failed.getMessage());
        }
        // A failed verification leaves no partial bytes, so the next attempt starts from zero.
        assertEquals(0, model.downloaded());
        assertFalse(model.installed());
    }

    @Test public void updateCheckReadsTheServedReleaseWithItsRealSizeAndHash() throws Exception {
        // Reads the release metadata the stub serves and compares it with the APK file in
        // target/stubs.
        UpdateRelease release = AppUpdater.fetchRelease();
        File apk = new File("target/stubs/ulemi-2.apk");
        assertEquals(2, release.versionCode);
        assertEquals(apk.length(), release.size);
        assertEquals(UpdatePolicy.sha256(apk), release.sha256);
    }

    @Test public void rangeAndSpaceRules() {
        // The returned range must start exactly at the requested offset: when 1000 bytes are held,
        // a range starting at 999 is refused.
        assertTrue(LocalModelFile.validRange("bytes 1000-4999/5000", 1000, 5000));
        assertFalse(LocalModelFile.validRange("bytes 999-4999/5000", 1000, 5000));
        assertEquals(4196401152L, LocalModelFile.requiredSpace(LocalModelFile.SIZE, 0));
        // Called with 10 and 20, the requirement falls to RESERVE alone.
        assertEquals(LocalModelFile.RESERVE, LocalModelFile.requiredSpace(10, 20));
        // Plain sentences count as user messages; raw exception class names do not.
        assertTrue(LocalModelFile.isUserMessage("Free up additional storage: 4.2 GB"));
        assertFalse(LocalModelFile.isUserMessage("java.net.SocketException"));
    }
}
