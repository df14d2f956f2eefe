/*
 * Checks, under Robolectric, the path a sensor reading takes to the workspace composer. The
 * activity opens with a workspace present, the user picks the first sensor, a fake accelerometer
 * event is delivered, and "Use in workspace" returns the reading as a JSON result. The test then
 * builds the composer script from that JSON. It checks that the script cites the reading's id and
 * handles the staged, already-added and too-long outcomes.
 */
package com.oblavo.liveui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class DeviceAccessTest {
    @Test public void sensorReadingIsReturnedForTheWorkspaceComposer() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered before the activity starts, so it can appear in the
        // chooser and getDefaultSensor below can find it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity activity = Robolectric.buildActivity(DeviceAccessActivity.class,
            new Intent().putExtra("workspaceAvailable", true)).setup().get();
        MainActivityTest.find(activity.getWindow().getDecorView(), "Explore sensors").performClick();
        // Picks the first entry of the sensor list that "Explore sensors" opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Idling runs the main-thread work the choice posted, so listening has begun before the
        // event arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the clock half a second, so the timestamp taken next falls after the choice was
        // made.
        SystemClock.sleep(500);
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            new float[] {0f, 0f, 9.81f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        MainActivityTest.find(activity.getWindow().getDecorView(), "Use in workspace").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String observation = shadowOf(activity).getResultIntent().getStringExtra("deviceObservation");
        JSONObject reading = new JSONObject(observation);
        assertEquals("sensor", reading.getString("type"));
        // Index 2 is the third axis, where 9.81 was placed in the event above.
        assertEquals(9.81, reading.getJSONObject("data").getJSONArray("values").getDouble(2), 0.001);
        String script = DeviceObservation.composerScript(observation, "https://workspace.example");
        // The script must carry the reading's own id.
        assertTrue(script.contains("Reading ref " + reading.getString("id")));
        // The script must name each of these three outcomes.
        assertTrue(script.contains("'staged'") && script.contains("'already_added'") && script.contains("'draft_too_long'"));
    }
}
