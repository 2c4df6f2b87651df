/*
 * Returns five Build fields as JSON, keyed by their system property names, url-encoded through
 * PdrUtil.encodeURL.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The few build properties the service is told about, as url-encoded JSON. */
public class BuildProperties {
    /**
     * A single shared instance.
     */
    private static final BuildProperties sInstance = new BuildProperties();

    public static BuildProperties getInstance() {
        return sInstance;
    }

    /**
     * The context is not read here.
     */
    public String getBuildPropertiesLimit(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ro.product.brand", Build.BRAND);
        json.put("ro.product.manufacturer", Build.MANUFACTURER);
        json.put("ro.product.model", Build.MODEL);
        json.put("ro.build.display.id", Build.DISPLAY);
        json.put("ro.build.fingerprint", Build.FINGERPRINT);
        return PdrUtil.encodeURL(json.toString());
    }
}
