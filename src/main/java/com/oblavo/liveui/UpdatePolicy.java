/*
 * Validates update inputs before use. trustedUrl admits only plain https URLs on HOST pointing at
 * the manifest or a release APK, and metadata bounds the manifest fields. verifyFile matches a
 * file's length and SHA-256, and sameSigners compares two signer lists as sets. Every check except
 * sameSigners signals failure by throwing.
 */
package com.oblavo.liveui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class UpdatePolicy {
    static final String HOST = "updates.example";
    static final String MANIFEST = "https://" + HOST + "/android/latest.json", PACKAGE = "com.example.liveui";
    static final long MAX_APK = 128L * 1024 * 1024;
    static URI trustedUrl(String value, boolean apk) {
        URI uri;
        try {
            uri = URI.create(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid update URL");
        }
        String path = uri.getRawPath();
        if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443 || uri.getRawQuery() != null
                || uri.getRawFragment() != null || path == null || path.contains("%") || path.contains("..")
                || (apk ? !path.matches("/android/releases/[A-Za-z0-9._-]+\\.apk")
                : !"/android/latest.json".equals(path)))
            throw new IllegalArgumentException("Untrusted update URL");
        return uri;
    }
    /**
     * version must fit in an int, name is 1 to 40 characters starting with a letter or digit, sdk
     * ranges from 26 to 100, bytes from 1024 to MAX_APK (134,217,728), and hash must be 64
     * lowercase hex digits.
     */
    static void metadata(String pkg, long version, String name, int sdk, long bytes, String hash) {
        if (!PACKAGE.equals(pkg) || version <= 0 || version > Integer.MAX_VALUE || name == null
                || !name.matches("[A-Za-z0-9][A-Za-z0-9.+_-]{0,39}") || sdk < 26 || sdk > 100
                || bytes < 1024 || bytes > MAX_APK || hash == null || !hash.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid update metadata");
    }
    /**
     * Produces lowercase hex, matching the form that metadata requires of the expected hash.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }
    /**
     * The length check runs first, so a wrong-sized file is rejected without being hashed.
     */
    static void verifyFile(File file, long size, String hash) throws Exception {
        if (!file.isFile() || file.length() != size || !hash.equals(sha256(file)))
            throw new IOException("Update file verification failed");
    }
    /**
     * Byte arrays compare by identity, so each is Base64-encoded for value equality; order is
     * ignored. The size checks reject duplicates, for example required {A, A} against actual {A,
     * B} gives false.
     */
    static boolean sameSigners(byte[][] required, byte[][] actual) {
        if (required == null || actual == null || required.length == 0 || required.length != actual.length) return false;
        Set<String> a = new HashSet<>(), b = new HashSet<>();
        for (byte[] item : required) a.add(Base64.getEncoder().encodeToString(item));
        for (byte[] item : actual) b.add(Base64.getEncoder().encodeToString(item));
        return a.size() == required.length && b.size() == actual.length && a.equals(b);
    }
}
