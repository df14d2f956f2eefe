/*
 * Parses a release manifest from JSON into immutable fields. It rejects the manifest if any field
 * has the wrong JSON type, if the schema version is not 1, or if the values fail the checks in
 * UpdatePolicy. json() writes the same fields back in the same shape, with schemaVersion fixed at
 * 1.
 */
package com.oblavo.liveui;

import android.os.Build;

import org.json.JSONObject;

// Only a strictly validated release manifest is accepted.
final class UpdateRelease {
    final String packageName, versionName, url, sha256, notes;
    final long versionCode, size;
    final int minSdk;

    UpdateRelease(JSONObject json) throws Exception {
        for (String key : new String[] {
                "schemaVersion", "versionCode", "size", "minSdk"
        }) {
            // json.get throws when a key is absent, so every numeric field is required. The
            // Integer or Long test rejects doubles and numeric strings that getLong would
            // otherwise coerce.
            Object value = json.get(key);
            if (!(value instanceof Integer) && !(value instanceof Long)) {
                throw new IllegalArgumentException("Update numbers must be integers");
            }
        }
        for (String key : new String[] {
                "packageName", "versionName", "url", "sha256"
        })
            if (!(json.get(key) instanceof String))
                throw new IllegalArgumentException("Invalid update text");
        if (json.has("notes") && !(json.get("notes") instanceof String))
            throw new IllegalArgumentException("Invalid update notes");
        if (json.getLong("schemaVersion") != 1)
            throw new IllegalArgumentException("Unsupported update format");
        packageName = json.getString("packageName");
        versionCode = json.getLong("versionCode");
        versionName = json.getString("versionName");
        size = json.getLong("size");
        // Read as a long before narrowing, so a huge value is rejected before the int cast. O is
        // API 26, so the accepted range is 26 to 100 inclusive.
        long declaredMinimum = json.getLong("minSdk");
        if (declaredMinimum < Build.VERSION_CODES.O || declaredMinimum > 100)
            throw new IllegalArgumentException("Invalid minimum Android version");
        minSdk = (int) declaredMinimum;
        url = json.getString("url");
        sha256 = json.getString("sha256");
        // Missing notes become the empty string, so json() always writes a notes key.
        notes = json.optString("notes", "");
        // The results of both UpdatePolicy calls are ignored, so construction goes on unless they
        // throw.
        UpdatePolicy.metadata(packageName, versionCode, versionName, minSdk, size, sha256);
        UpdatePolicy.trustedUrl(url, true);
        if (notes.length() > 2_000) throw new IllegalArgumentException("Update notes are too long");
    }

    JSONObject json() throws Exception {
        return new JSONObject()
                .put("schemaVersion", 1)
                .put("packageName", packageName)
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("size", size)
                .put("minSdk", minSdk)
                .put("url", url)
                .put("sha256", sha256)
                .put("notes", notes);
    }
}
