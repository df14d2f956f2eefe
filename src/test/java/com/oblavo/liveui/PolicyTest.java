/*
 * Plain JUnit checks of the static rules the app relies on. They cover origins, Basic challenges,
 * upload URIs and filenames in ConnectionPolicy, and session tokens, Bluetooth permissions by SDK
 * level, readable sensors and location freshness in DeviceAccessPolicy. They also cover trusted
 * update addresses, release metadata and signer sets in UpdatePolicy, plus field validation in
 * UpdateRelease. Each case calls one method with fixed input and checks its answer, so no shared
 * state or Android runtime is involved.
 */
package com.oblavo.liveui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.hardware.Sensor;

import java.net.URI;

import org.junit.Test;

public class PolicyTest {
    private static final URI WORKSPACE = URI.create("https://workspace.example/liveui/");

    @Test public void originNeedsSameSchemeHostAndPort() {
        // The host is compared without regard to case, an explicit 443 equals the omitted https
        // port, and the path does not matter.
        assertTrue(ConnectionPolicy.sameOrigin(WORKSPACE, "https://WORKSPACE.example:443/other"));
        // A different scheme, port or host fails, and so do unparsable and null input.
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "http://workspace.example/liveui/"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "https://workspace.example:8443/liveui/"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "https://evil.example/liveui/"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "not a url"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, null));
    }

    @Test public void challengeMustOfferBasicWithRealm() {
        // Quoted or bare parameters are accepted in any order.
        assertTrue(ConnectionPolicy.validBasicChallenge("Basic realm=\"Ulemi\", charset=\"UTF-8\""));
        // The Basic scheme may follow another challenge and is matched without regard to case.
        assertTrue(ConnectionPolicy.validBasicChallenge("Bearer x, basic charset=UTF-8, realm=U"));
        // A Basic challenge without a realm fails, as does a challenge using only another scheme.
        assertFalse(ConnectionPolicy.validBasicChallenge("Basic charset=UTF-8"));
        assertFalse(ConnectionPolicy.validBasicChallenge("Digest realm=\"Ulemi\""));
        assertFalse(ConnectionPolicy.validBasicChallenge(null));
    }

    @Test public void uploadsAndFilenames() {
        // Only content: URIs count as uploads; file: URIs do not.
        assertTrue(ConnectionPolicy.isContentUpload("content://media/external/images/1"));
        assertFalse(ConnectionPolicy.isContentUpload("file:///data/data/x/secret"));
        // Directory parts are dropped, a colon becomes an underscore, and a name that is nothing
        // but dots falls back to "download".
        assertEquals("notes.txt", ConnectionPolicy.safeFilename("../../notes.txt"));
        assertEquals("a_b.txt", ConnectionPolicy.safeFilename("a:b.txt"));
        assertEquals("download", ConnectionPolicy.safeFilename(".."));
    }

    @Test public void sessionAcceptsOnlyItsCurrentToken() {
        DeviceAccessPolicy.Session session = new DeviceAccessPolicy.Session();
        // Each start issues a new token, so the earlier one stops being accepted; stop then
        // rejects the current one too.
        long first = session.start();
        long second = session.start();
        assertFalse(session.accepts(first));
        assertTrue(session.accepts(second));
        session.stop();
        assertFalse(session.accepts(second));
    }

    @Test public void devicePermissionsSensorsAndLocationAge() {
        // At SDK level 31 the scan and connect permissions are needed; at 30 fine location comes
        // first.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
            DeviceAccessPolicy.bluetoothPermissions(31));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, DeviceAccessPolicy.bluetoothPermissions(30)[0]);
        assertTrue(DeviceAccessPolicy.canReadSensor(Sensor.TYPE_ACCELEROMETER));
        assertFalse(DeviceAccessPolicy.canReadSensor(Sensor.TYPE_HEART_RATE));
        // With the first argument one second past the second, the reading passes. At 51 seconds
        // past it fails; it also fails with the flag false, or with the arguments reversed so the
        // difference is negative.
        assertTrue(DeviceAccessPolicy.freshLocation(10_000_000_000L, 9_000_000_000L, true, 20f));
        assertFalse(DeviceAccessPolicy.freshLocation(60_000_000_000L, 9_000_000_000L, true, 20f));
        assertFalse(DeviceAccessPolicy.freshLocation(10_000_000_000L, 9_000_000_000L, false, 20f));
        assertFalse(DeviceAccessPolicy.freshLocation(9_000_000_000L, 10_000_000_000L, true, 20f));
    }

    @Test public void updateAddressesMetadataAndSigners() {
        // An APK address under the update host's releases path passes with the flag set; the call
        // throws when an address is refused.
        UpdatePolicy.trustedUrl("https://updates.example/android/releases/ulemi-2.apk", true);
        // Each address is refused: plain http, another host, a non-default port, a query string,
        // and a dot-dot segment.
        for (String bad : new String[] {"http://updates.example/android/latest.json",
                "https://evil.example/android/latest.json", "https://updates.example:8443/android/latest.json",
                "https://updates.example/android/latest.json?x=1", "https://updates.example/android/../latest.json"}) {
            try { UpdatePolicy.trustedUrl(bad, false); throw new AssertionError(bad); }
            catch (IllegalArgumentException expected) {}
        }
        try { UpdatePolicy.metadata("com.example.liveui", 2, "1.2", 25, 5000, "0".repeat(64)); throw new AssertionError(); }
        catch (IllegalArgumentException expected) {}
        // Signer sets match regardless of order, but sets of different size never match.
        assertTrue(UpdatePolicy.sameSigners(new byte[][] {{1}, {2}}, new byte[][] {{2}, {1}}));
        assertFalse(UpdatePolicy.sameSigners(new byte[][] {{1}}, new byte[][] {{1}, {2}}));
    }

    @Test public void releaseRejectsMissingOrMistypedFields() throws Exception {
        String valid = "{\"schemaVersion\":1,\"packageName\":\"com.example.liveui\",\"versionCode\":2,"
            + "\"versionName\":\"1.2\",\"size\":5000,\"minSdk\":26,"
            + "\"url\":\"https://updates.example/android/releases/ulemi-2.apk\",\"sha256\":\"" + "a".repeat(64) + "\"}";
        // The valid document parses, so each failure below comes from the one field that was
        // changed.
        assertEquals(2, new UpdateRelease(new org.json.JSONObject(valid)).versionCode);
        // A fractional versionCode, a string minSdk and schemaVersion 2 must each be refused; any
        // exception counts.
        for (String bad : new String[] {valid.replace("\"versionCode\":2", "\"versionCode\":2.0"),
                valid.replace("\"minSdk\":26", "\"minSdk\":\"26\""), valid.replace("\"schemaVersion\":1", "\"schemaVersion\":2")}) {
            try { new UpdateRelease(new org.json.JSONObject(bad)); throw new AssertionError(bad); }
            catch (Exception expected) {}
        }
    }
}
