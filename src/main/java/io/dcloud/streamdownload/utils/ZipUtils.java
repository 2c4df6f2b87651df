/*
 * Unpacks a zip archive entry by entry into a folder, creating directories as needed.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	/** unpacks zip into dir (ends with "/") */
	public static void unzip(File zip, String dir) throws ZipException, IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made for each file, because a file entry can come before its
				// directory's entry, or without one.
				target.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					// Each entry is read wholly into memory and overwrites any existing file of
					// the same name.
					out.write(IOUtil.getBytes(in));
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			// Closed even on failure; files already written stay in place.
			zipFile.close();
		}
	}
}
