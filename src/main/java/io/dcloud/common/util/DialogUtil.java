/*
 * Starts an alert dialog builder for the activity with the device's default light theme.
 */
package io.dcloud.common.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {
    public static AlertDialog.Builder initDialogTheme(Activity activity) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }
}
