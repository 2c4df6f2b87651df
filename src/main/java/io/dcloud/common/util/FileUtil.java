/*
 * Writes one Java-serialized object per name into the app's private files, reads it back, or
 * deletes it; each call opens its own stream and closes it in finally.
 */
package io.dcloud.common.util;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** A Serializable kept under a name in the app's files. */
public class FileUtil {
    public static Object readData4Disk(Context context, String name) {
        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // A missing file, bad data or an unknown class all come back as null.
            return null;
        }
    }

    public static void writeData2Disk(Context context, String name, Object data) {
        try {
            // MODE_PRIVATE replaces an earlier file of that name.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
            try {
                out.writeObject(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(Context context, String name) {
        context.deleteFile(name);
    }
}
