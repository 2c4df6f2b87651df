package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkUtils {
    /** An intent that opens the file at path with the given mime type (e.g. installs an apk). */
    public static Intent getDataAndTypeIntent(Context context, String path, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mime);
        // NEW_TASK lets a non-activity context start the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
