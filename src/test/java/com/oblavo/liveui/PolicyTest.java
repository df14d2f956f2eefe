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
        assertTrue(ConnectionPolicy.sameOrigin(WORKSPACE, "https://WORKSPACE.example:443/other"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "http://workspace.example/liveui/"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "https://workspace.example:8443/liveui/"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "https://evil.example/liveui/"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, "not a url"));
        assertFalse(ConnectionPolicy.sameOrigin(WORKSPACE, null));
    }

    @Test public void challengeMustOfferBasicWithRealm() {
        assertTrue(ConnectionPolicy.validBasicChallenge("Basic realm=\"Ulemi\", charset=\"UTF-8\""));
        assertTrue(ConnectionPolicy.validBasicChallenge("Bearer x, basic charset=UTF-8, realm=U"));
        assertFalse(ConnectionPolicy.validBasicChallenge("Basic charset=UTF-8"));
        assertFalse(ConnectionPolicy.validBasicChallenge("Digest realm=\"Ulemi\""));
        assertFalse(ConnectionPolicy.validBasicChallenge(null));
    }

    @Test public void uploadsAndFilenames() {
        assertTrue(ConnectionPolicy.isContentUpload("content://media/external/images/1"));
        assertFalse(ConnectionPolicy.isContentUpload("file:///data/data/x/secret"));
        assertEquals("notes.txt", ConnectionPolicy.safeFilename("../../notes.txt"));
        assertEquals("a_b.txt", ConnectionPolicy.safeFilename("a:b.txt"));
        assertEquals("download", ConnectionPolicy.safeFilename(".."));
    }

    @Test public void sessionAcceptsOnlyItsCurrentToken() {
        DeviceAccessPolicy.Session session = new DeviceAccessPolicy.Session();
        long first = session.start();
        long second = session.start();
        assertFalse(session.accepts(first));
        assertTrue(session.accepts(second));
        session.stop();
        assertFalse(session.accepts(second));
    }

    @Test public void devicePermissionsSensorsAndLocationAge() {
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
            DeviceAccessPolicy.bluetoothPermissions(31));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, DeviceAccessPolicy.bluetoothPermissions(30)[0]);
        assertTrue(DeviceAccessPolicy.canReadSensor(Sensor.TYPE_ACCELEROMETER));
        assertFalse(DeviceAccessPolicy.canReadSensor(Sensor.TYPE_HEART_RATE));
        assertTrue(DeviceAccessPolicy.freshLocation(10_000_000_000L, 9_000_000_000L, true, 20f));
        assertFalse(DeviceAccessPolicy.freshLocation(60_000_000_000L, 9_000_000_000L, true, 20f));
        assertFalse(DeviceAccessPolicy.freshLocation(10_000_000_000L, 9_000_000_000L, false, 20f));
        assertFalse(DeviceAccessPolicy.freshLocation(9_000_000_000L, 10_000_000_000L, true, 20f));
    }
}
