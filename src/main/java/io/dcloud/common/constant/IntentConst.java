package io.dcloud.common.constant;

import android.content.Intent;

public class IntentConst {

    /** The extra that carries the arguments a web app was started with. */
    public static final String EXTRAS = "__extras__";

    /** Drops the arguments that the intent of the app appid kept. */
    public static void removeArgs(Intent intent, String appid) {
        // Only the EXTRAS extra is removed; other extras stay.
        intent.removeExtra(EXTRAS);
    }
}
