/*
 * Copies and deletes files and whole folder trees on the local file system. Both public methods
 * turn a path into a File and hand it to a private recursive helper that walks folders child by
 * child. A copy reports success or failure as 1 or -1 instead of throwing, while a delete throws
 * when a file stays in place.
 */
package io.dcloud.common.adapter.io;

import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DHFile {

    /**
     * Copies a file, or a whole folder into the folder dst. Existing files are kept unless overwrite.
     *
     * @return 1 when copied, -1 on failure
     */
    public static int copyFile(String src, String dst, boolean deleteSrc, boolean overwrite) {
        try {
            copy(new File(src), new File(dst), overwrite);
            if (deleteSrc) {
                // The source is removed only after the whole tree has copied, so a failed copy
                // leaves the source untouched and returns -1.
                deleteFile(src);
            }
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static void copy(File src, File dst, boolean overwrite) throws IOException {
        if (src.isDirectory()) {
            // mkdirs also works on a folder that already exists, so copying into an existing
            // folder merges the trees file by file.
            dst.mkdirs();
            File[] children = src.listFiles();
            // listFiles returns null when the folder cannot be read; such a folder is then copied
            // empty.
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dst, child.getName()), overwrite);
                }
            }
            return;
        }
        // Without overwrite, a file already at the target is skipped silently and still counts
        // toward the result 1.
        if (dst.exists() && !overwrite) {
            return;
        }
        dst.getParentFile().mkdirs();
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            // The whole source file is read into memory before it is written, so a very large file
            // needs that much heap.
            out.write(IOUtil.getBytes(in));
        } finally {
            in.close();
            out.close();
        }
    }

    /** Deletes a file or a whole folder; nothing to do when absent. */
    public static void deleteFile(String path) throws IOException {
        delete(new File(path));
    }

    private static void delete(File file) throws IOException {
        // For a plain file or a missing path listFiles is null, which ends the recursion; a folder
        // is emptied before it is deleted itself.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A missing path passes quietly, but a file that exists and cannot be deleted stops the
        // whole walk with an IOException.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }
}
