/*
 * Origin and input rules shared by sign-in, the workspace WebView, downloads and uploads. The
 * workspace address must be HTTPS with a host and no user info; two addresses share an origin when
 * scheme, host and effective port match.
 */
package com.oblavo.liveui;

import java.net.URI;
import java.util.regex.Pattern;

final class ConnectionPolicy {
    /**
     * A Basic challenge, alone or among others, that names a realm among its parameters.
     */
    private static final Pattern BASIC = Pattern.compile(
        "(?i)(^|,)\\s*basic\\s+([^,=\\s]+\\s*=\\s*(\"[^\"]*\"|[^,\\s]*)\\s*,\\s*)*realm\\s*=\\s*(\"[^\"]*\"|[^,\\s]+)");

    private ConnectionPolicy() {}

    static URI parse(String value) {
        URI uri = URI.create(value.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
            || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("Enter a valid https workspace address.");
        }
        return uri.normalize();
    }

    static boolean sameOrigin(URI endpoint, String url) {
        if (endpoint == null || url == null) return false;
        try {
            URI other = URI.create(url);
            return other.getScheme() != null && other.getHost() != null
                && endpoint.getScheme().equalsIgnoreCase(other.getScheme())
                && endpoint.getHost().equalsIgnoreCase(other.getHost())
                && port(endpoint) == port(other);
        } catch (RuntimeException ex) { return false; }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    static boolean validBasicChallenge(String header) {
        return header != null && BASIC.matcher(header).find();
    }

    /**
     * Uploads are accepted only as content URIs with an authority, as document providers return.
     */
    static boolean isContentUpload(String value) {
        try {
            URI uri = URI.create(value);
            return "content".equalsIgnoreCase(uri.getScheme()) && uri.getAuthority() != null;
        } catch (RuntimeException ex) { return false; }
    }

    /**
     * Keeps the last path segment, replaces characters that file systems or pickers refuse, and
     * falls back to "download" when nothing usable is left.
     */
    static String safeFilename(String name) {
        String value = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        value = value.replaceAll("[\\p{Cntrl}<>:\"|?*]", "_").trim();
        while (value.startsWith(".")) value = value.substring(1);
        if (value.length() > 120) value = value.substring(value.length() - 120);
        return value.isEmpty() ? "download" : value;
    }

}
