/*
 * Reads back the object FileUtil stored under name, or null on any failure.
 */
package io.dcloud.multiprocess;

import android.content.Context;

import io.dcloud.common.util.FileUtil;

public class AppActivityMgr {

    public static Object readData4Disk(Context context, String name) {
        return FileUtil.readData4Disk(context, name);
    }
}
