/*
 * Packs a directory tree into a ZIP file, naming each entry by its path below the parent of the
 * given directory. addDirectory and addEntry recurse into each other: a file becomes a data entry,
 * a subdirectory is descended into, and an empty subdirectory becomes an entry ending in /. For
 * dir a/b holding c.txt and an empty d, the entries are b/c.txt and b/d/.
 */
package com.norlavik.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
	public static void zipDirectory(String dir, String zipFileName)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(zipFileName);
		ZipOutputStream zos = new ZipOutputStream(fos);
		addDirectory("", dir, zos);
		zos.close();
		fos.close();
	}

	private static void addDirectory(String prevDir, String dir,
			ZipOutputStream zos) throws IOException {
		File folder = new File(dir);

		// dir must name an existing readable directory, since File.list returns null otherwise.
		if (folder.list().length == 0) {
			addEntry(prevDir, dir, zos, true);
		} else {
			for (String dirName : folder.list()) {
				if (prevDir.equals("")) {
					// The top call prefixes children with the folder's own name, so entries start
					// with b/ instead of the full path a/b.
					addEntry(folder.getName(), dir + "/" + dirName, zos, false);
				} else {
					addEntry(prevDir + "/" + folder.getName(), dir + "/"
							+ dirName, zos, false);
				}
			}
		}
	}

	private static void addEntry(String prevDir, String dir, ZipOutputStream zos,
			boolean emptyDir) throws IOException {
		File folder = new File(dir);
		if (emptyDir) {
			ZipEntry entry = new ZipEntry(prevDir + "/" + folder.getName() + "/");
			zos.putNextEntry(entry);
		} else {
			if (!folder.isDirectory()) {
				byte[] buf = new byte[1024];
				int len;
				FileInputStream in = new FileInputStream(dir);
				ZipEntry entry = new ZipEntry(prevDir + "/" + folder.getName());
				zos.putNextEntry(entry);
				// Copies through a 1 KB buffer until read returns -1.
				while ((len = in.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}
				in.close();
			} else {
				addDirectory(prevDir, dir, zos);
			}
		}
	}
}
