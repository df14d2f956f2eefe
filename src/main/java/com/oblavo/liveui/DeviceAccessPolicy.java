/*
 * Rules for the device screen: which permissions each collector asks for, which sensors may be
 * read live, the unit each reading is shown in, and whether a location fix is current enough to
 * show. Session hands out tokens so callbacks of a stopped or superseded collector are ignored.
 */
package com.oblavo.liveui;

import android.Manifest;
import android.hardware.Sensor;

final class DeviceAccessPolicy {
    /**
     * A fix older than 30 seconds, or reported less accurately than 500 m, is not shown as current.
     */
    static final long MAX_LOCATION_AGE_NANOS = 30_000_000_000L;
    static final float MAX_LOCATION_ACCURACY = 500f;

    private DeviceAccessPolicy() {}

    static final class Session {
        private long current;
        private boolean started;

        long start() {
            started = true;
            return ++current;
        }

        void stop() {
            started = false;
            current++;
        }

        boolean accepts(long token) {
            return started && token == current;
        }
    }

    /**
     * From Android 12 (API 31) scanning and connecting have their own permissions; before that a
     * BLE scan needs location.
     */
    static String[] bluetoothPermissions(int sdk) {
        return sdk >= 31
            ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    static String[] locationPermissions() {
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Motion, position and environment sensors are read live. Health and activity sensors (heart
     * rate, steps, body detection) and vendor-specific types are listed only.
     */
    static boolean canReadSensor(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: case Sensor.TYPE_GYROSCOPE: case Sensor.TYPE_MAGNETIC_FIELD:
            case Sensor.TYPE_GRAVITY: case Sensor.TYPE_LINEAR_ACCELERATION: case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GAME_ROTATION_VECTOR: case Sensor.TYPE_LIGHT: case Sensor.TYPE_PRESSURE:
            case Sensor.TYPE_PROXIMITY: case Sensor.TYPE_AMBIENT_TEMPERATURE: case Sensor.TYPE_RELATIVE_HUMIDITY:
                return true;
            default:
                return false;
        }
    }

    static String unit(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: case Sensor.TYPE_GRAVITY: case Sensor.TYPE_LINEAR_ACCELERATION:
                return "m/s²";
            case Sensor.TYPE_GYROSCOPE: return "rad/s";
            case Sensor.TYPE_MAGNETIC_FIELD: return "μT";
            case Sensor.TYPE_ROTATION_VECTOR: case Sensor.TYPE_GAME_ROTATION_VECTOR: return "unit quaternion components";
            case Sensor.TYPE_LIGHT: return "lx";
            case Sensor.TYPE_PRESSURE: return "hPa";
            case Sensor.TYPE_PROXIMITY: return "cm";
            case Sensor.TYPE_AMBIENT_TEMPERATURE: return "°C";
            case Sensor.TYPE_RELATIVE_HUMIDITY: return "%";
            default: return "sensor units";
        }
    }

    /**
     * Both times are elapsed-realtime nanoseconds. A fix from the future, older than the limit, or
     * without a usable accuracy is refused.
     */
    static boolean freshLocation(long nowNanos, long fixNanos, boolean hasAccuracy, float accuracy) {
        long age = nowNanos - fixNanos;
        return age >= 0 && age <= MAX_LOCATION_AGE_NANOS && hasAccuracy
            && accuracy >= 0 && accuracy <= MAX_LOCATION_ACCURACY;
    }
}
