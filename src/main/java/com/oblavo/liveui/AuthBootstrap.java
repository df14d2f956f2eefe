/*
 * Decides whether the WebView may answer an HTTP auth challenge with the signed-in credentials.
 * Only challenges for pages of the workspace origin, from the workspace host, are accepted, and
 * only until close; after that every challenge is refused, so a later prompt cannot collect the
 * password.
 */
package com.oblavo.liveui;

import java.net.URI;

final class AuthBootstrap {
    private final URI endpoint;
    private boolean closed;

    AuthBootstrap(URI endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * pageUrl may be null while the first page is still loading; the endpoint itself is then the
     * page being authenticated. realm must be present, as the sign-in challenge required one.
     */
    synchronized boolean take(String pageUrl, String host, String realm) {
        if (closed || host == null || realm == null || !host.equalsIgnoreCase(endpoint.getHost())) return false;
        return pageUrl == null || ConnectionPolicy.sameOrigin(endpoint, pageUrl);
    }

    synchronized void close() {
        closed = true;
    }
}
