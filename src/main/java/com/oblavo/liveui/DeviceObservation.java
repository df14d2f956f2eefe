/*
 * A device reading as it travels from the device screen to the workspace composer. create wraps a
 * collector's data with a reference id and capture time; composerScript appends the reading's text
 * to the page's visible message field, and acknowledgementScript checks that the draft still holds
 * it. Both scripts run only on a page of the given origin and answer one of the strings that
 * MainActivity compares: "staged", "already_added", "draft_too_long", "added", "not_ready" or
 * "missing".
 */
package com.oblavo.liveui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceObservation {
    private DeviceObservation() {}

    static JSONObject create(String type, String source, JSONObject data, String preview) {
        try {
            return new JSONObject().put("version", 1).put("id", UUID.randomUUID().toString())
                .put("type", type).put("source", source)
                .put("capturedAt", timestamp(System.currentTimeMillis()))
                .put("data", data).put("preview", preview);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * UTC time with milliseconds, for example 2026-01-02T03:04:05.006Z.
     */
    static String timestamp(long unixMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(unixMillis));
    }

    private static String marker(JSONObject observation) throws JSONException {
        return "Reading ref " + observation.getString("id");
    }

    /**
     * The text placed in the draft: source, preview, capture time and the reference line that
     * identifies this reading.
     */
    private static String text(JSONObject observation) throws JSONException {
        return "Device reading · " + observation.getString("source") + "\n"
            + observation.optString("preview") + "\nCaptured " + observation.getString("capturedAt")
            + "\n" + marker(observation);
    }

    /**
     * The composer is the last textarea with layout boxes; the value is set through the element's
     * own setter and an input event follows, so page frameworks see the change.
     */
    private static String composer(String origin) {
        return "if(location.origin!==" + JSONObject.quote(origin) + ")return 'not_ready';"
            + "const fields=[...document.querySelectorAll('textarea')].filter(e=>e.getClientRects().length);"
            + "const field=fields[fields.length-1];if(!field||field.disabled||field.readOnly)return 'not_ready';";
    }

    static String composerScript(String observation, String origin) throws JSONException {
        JSONObject value = new JSONObject(observation);
        return "(()=>{" + composer(origin)
            + "const text=" + JSONObject.quote(text(value)) + ",mark=" + JSONObject.quote(marker(value)) + ";"
            + "if(field.value.includes(mark))return 'already_added';"
            + "const next=field.value?field.value.replace(/\\s+$/,'')+'\\n\\n'+text:text;"
            + "if(field.maxLength>0&&next.length>field.maxLength)return 'draft_too_long';"
            + "Object.getOwnPropertyDescriptor(HTMLTextAreaElement.prototype,'value').set.call(field,next);"
            + "field.dispatchEvent(new Event('input',{bubbles:true}));return 'staged';})()";
    }

    static String acknowledgementScript(String observation, String origin) throws JSONException {
        return "(()=>{" + composer(origin) + "return field.value.includes("
            + JSONObject.quote(marker(new JSONObject(observation))) + ")?'added':'missing';})()";
    }
}
