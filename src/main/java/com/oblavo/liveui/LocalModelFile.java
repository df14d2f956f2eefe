/*
 * Downloads one model file over HTTPS into a given directory, resuming from a partial file, and
 * installs it only after its length and SHA-256 match the expected values. download holds a lock
 * file in the directory, re-checks an already installed model, checks free space, follows
 * redirects by hand, streams bytes into the partial file, hashes it and atomically renames it into
 * place. cancel may run on another thread: it disconnects the connection that download keeps in a
 * volatile field, while the AtomicBoolean passed to download and verify is polled between chunks.
 * Every IOException this class raises itself carries a message that isUserMessage accepts.
 */
package com.oblavo.liveui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class LocalModelFile {
    public static final String NAME = "Gemma 4 E4B";
    public static final String URL = "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/e6a3892a8c22cf87ff99583996149cf3cb32452b/gemma-4-E4B-it.litertlm";
    public static final String SOURCE = "https://developers.google.com/edge/litert-lm/models/gemma-4";
    public static final String SHA256 = "0b2a8980ce155fd97673d8e820b4d29d9c7d99b8fa6806f425d969b145bd52e0";
    public static final long SIZE = 3659530240L;
    /**
     * Headroom required beyond the bytes still to fetch: 512 MiB, that is 536,870,912 bytes.
     */
    public static final long RESERVE = 512L * 1024 * 1024;

    /**
     * True only for the exact texts thrown in this class or for the two formatted ones, the
     * storage shortfall with one decimal place and the three-digit HTTP status; null gives false.
     */
    static boolean isUserMessage(String message) {
        return message != null && (Arrays.asList(
                "Could not remove the model.",
                "Could not remove the partial download.",
                "Download paused. You can resume anytime.",
                "Could not prepare model storage.",
                "Another download is already running.",
                "The model is damaged and could not be replaced.",
                "Could not restart the download.",
                "The model download could not be verified.",
                "The download address is unavailable.",
                "Download range mismatch. The model was not changed.",
                "The download size does not match.",
                "The download exceeds the expected size.",
                "Connection interrupted. Your download is saved and can resume.",
                "Model verification failed. Please download again."
        ).contains(message) || message.matches("Free up additional storage: [0-9]+\\.[0-9] GB")
                || message.matches("The official download is unavailable \\(HTTP [0-9]{3}\\). Please resume later\\."));
    }

    private final File directory;
    private final String source;
    private final long size;
    private final String hash;
    private final Connector connector;
    /**
     * Volatile because download writes it while cancel reads it from another thread; it is null
     * whenever no request is in flight.
     */
    private volatile HttpsURLConnection connection;

    /**
     * The default connector casts to HttpsURLConnection; download checks the scheme before calling
     * it, so only https URLs reach the cast.
     */
    public LocalModelFile(File directory) {
        this(directory, URL, SIZE, SHA256, source -> (HttpsURLConnection)
                new URL(source).openConnection());
    }

    interface Connector { HttpsURLConnection open(String source) throws IOException; }
    public interface Progress { void changed(long downloaded, boolean verifying); }

    /**
     * Lets the source, expected size, expected hash and connection factory be supplied instead of
     * the published constants.
     */
    LocalModelFile(File directory, String source, long size, String hash, Connector connector) {
        this.directory = directory;
        this.source = source;
        this.size = size;
        this.hash = hash;
        this.connector = connector;
    }

    public File model() { return new File(directory, "gemma-4-e4b.litertlm"); }
    private File partial() { return new File(directory, "gemma-4-e4b.part"); }
    /**
     * Bytes already saved for resuming; File.length gives 0 when the partial file is absent.
     */
    public long downloaded() { return partial().length(); }
    /**
     * Checks only the length, not the hash, so a same-sized corrupt file still counts until verify
     * runs.
     */
    public boolean installed() { return model().isFile() && model().length() == size; }

    /**
     * Disconnecting the live connection aborts a blocked request from outside the downloading
     * thread.
     */
    public void cancel() {
        HttpsURLConnection connection = this.connection;
        if (connection != null) connection.disconnect();
    }

    /**
     * Removes the model first and stops at the first failed deletion, so the partial file may
     * remain after a model error.
     */
    public void delete() throws IOException {
        if (model().exists() && !model().delete()) throw new IOException("Could not remove the model.");
        if (partial().exists() && !partial().delete()) throw new IOException("Could not remove the partial download.");
    }

    /**
     * Example: offset 1000 and size 5000 require exactly "bytes 1000-4999/5000".
     */
    static boolean validRange(String header, long offset, long size) {
        return header != null && header.equals("bytes " + offset + "-" + (size - 1) + "/" + size);
    }

    /**
     * Example: size 3659530240 with nothing downloaded needs 3659530240 + 536870912 = 4196401152
     * bytes, shown to the user as "4.2 GB"; max keeps an oversized partial from lowering the
     * figure below RESERVE.
     */
    static long requiredSpace(long size, long downloaded) {
        return Math.max(0, size - downloaded) + RESERVE;
    }

    /**
     * Treats thread interruption like the cancel flag, giving one pause message for both.
     */
    private static void checkCancelled(AtomicBoolean cancelled) throws InterruptedIOException {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download paused. You can resume anytime.");
    }

    /**
     * installed is evaluated first, so a wrong-sized file fails without being hashed.
     */
    public boolean verify(AtomicBoolean cancelled) throws Exception {
        return installed() && hash.equals(sha(model(), cancelled));
    }

    /**
     * Reads 1 MiB at a time, checking for cancellation after each read, and returns the digest as
     * 64 lowercase hex characters to compare with the stored hash.
     */
    private static String sha(File file, AtomicBoolean cancelled) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[1 << 20];
            for (int read; (read = input.read(buffer)) >= 0;) {
                checkCancelled(cancelled);
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        return out.toString();
    }

    public void download(AtomicBoolean cancelled, Progress progress) throws Exception {
        try {
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Could not prepare model storage.");
            // tryLock returns null rather than blocking when another process holds the lock, and
            // try-with-resources releases it on every exit path.
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(directory, "model.lock"), "rw");
                 FileLock lock = lockFile.getChannel().tryLock()) {
                if (lock == null) throw new IOException("Another download is already running.");
                // A size match alone is not trusted: the model is re-hashed, kept if it matches,
                // and deleted otherwise so a fresh download replaces it.
                if (installed()) {
                    progress.changed(size, true);
                    if (!verify(cancelled)) {
                        if (!model().delete()) throw new IOException("The model is damaged and could not be replaced.");
                    } else return;
                }
                // A partial file longer than the expected size cannot be resumed, so it is deleted
                // and the download restarts from byte 0.
                long offset = partial().length();
                if (offset > size && !partial().delete()) throw new IOException("Could not restart the download.");
                if (offset > size) offset = 0;
                if (directory.getUsableSpace() < requiredSpace(size, offset))
                    throw new IOException("Free up additional storage: " + String.format(Locale.ROOT, "%.1f GB",
                            requiredSpace(size, offset) / 1_000_000_000.0));
                if (offset < size) {
                    String current = source;
                    // Redirects are followed by hand so that every hop is checked to stay on HTTPS.
                    for (int redirects = 0; ; redirects++) {
                        checkCancelled(cancelled);
                        // redirects reaches 9 only after a ninth redirect, so at most eight are
                        // followed.
                        if (redirects > 8 || !"https".equals(new URI(current).getScheme()))
                            throw new IOException("The model download could not be verified.");
                        connection = connector.open(current);
                        connection.setConnectTimeout(20_000);
                        connection.setReadTimeout(30_000);
                        connection.setInstanceFollowRedirects(false);
                        // Identity encoding keeps the received bytes identical to the file bytes,
                        // so Content-Length and Range offsets refer to the file itself.
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
                        int status = connection.getResponseCode();
                        if (status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_MOVED_TEMP || status == 303 || status == 307 || status == 308) {
                            String location = connection.getHeaderField("Location");
                            connection.disconnect();
                            if (location == null) throw new IOException("The download address is unavailable.");
                            current = new URI(current).resolve(location).toString();
                            continue;
                        }
                        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                            connection.disconnect();
                            throw new IOException("The official download is unavailable (HTTP " + status + "). Please resume later.");
                        }
                        // A 200 reply carries the whole file even when a range was asked for, so
                        // writing restarts at the beginning.
                        if (status == HttpURLConnection.HTTP_OK) offset = 0;
                        // The 206 range must start exactly at the local offset and end at the
                        // expected size, or appended bytes would land in the wrong place.
                        if (status == HttpURLConnection.HTTP_PARTIAL && !validRange(connection.getHeaderField("Content-Range"), offset, size)) {
                            connection.disconnect();
                            throw new IOException("Download range mismatch. The model was not changed.");
                        }
                        long length = connection.getContentLengthLong();
                        // A length of -1 means unknown and is allowed; the file length is checked
                        // again after streaming.
                        if (length >= 0 && length != size - offset) {
                            connection.disconnect();
                            throw new IOException("The download size does not match.");
                        }
                        break;
                    }
                    try (InputStream input = connection.getInputStream();
                         RandomAccessFile output = new RandomAccessFile(partial(), "rw")) {
                        // Truncates any old partial bytes when restarting, so stale data cannot
                        // remain past the new end.
                        if (offset == 0) output.setLength(0);
                        output.seek(offset);
                        byte[] buffer = new byte[128 * 1024];
                        long updated = 0, now;
                        for (int read; (read = input.read(buffer)) >= 0;) {
                            checkCancelled(cancelled);
                            offset += read;
                            // Checked before writing, so the partial file never grows past size.
                            if (offset > size) throw new IOException("The download exceeds the expected size.");
                            output.write(buffer, 0, read);
                            now = System.nanoTime();
                            // Throttles progress callbacks to roughly one per 250 ms.
                            if (now - updated > 250_000_000L) { progress.changed(offset, false); updated = now; }
                        }
                        // Syncing before verification and rename makes the bytes durable, so a
                        // crash cannot leave a renamed but incomplete model.
                        output.getFD().sync();
                    } finally {
                        connection.disconnect();
                        connection = null;
                    }
                }
                checkCancelled(cancelled);
                // A stream that ended early leaves a short partial file, which is kept for
                // resuming.
                if (partial().length() != size)
                    throw new IOException("Connection interrupted. Your download is saved and can resume.");
                progress.changed(size, true);
                String actual = sha(partial(), cancelled);
                // A hash mismatch discards the partial file, since resuming from corrupt bytes
                // could not succeed.
                if (!hash.equals(actual)) {
                    partial().delete();
                    throw new IOException("Model verification failed. Please download again.");
                }
                checkCancelled(cancelled);
                // ATOMIC_MOVE means the model path holds either the old state or the complete
                // verified file, never a half-copied one.
                Files.move(partial().toPath(), model().toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Clears and disconnects any connection left open by an early exception, such as one
            // from getResponseCode or a redirect check.
            HttpsURLConnection active = connection;
            connection = null;
            if (active != null) active.disconnect();
        }
    }
}
