/*
 * Extracts ZIP archives onto the file system with java.util.zip, either every entry below a target
 * directory or one named entry. Both copy through a 10 KB buffer and report failures only by
 * logging: unzip returns nothing either way, and extractEntry returns null.
 */
package com.norlavik.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Unzipper {

	private static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	/**
	 * Extracts every entry below targetDir, creating it if needed. On an error the rest is
	 * abandoned, and files already written remain.
	 */
	static void unzip(File file, File targetDir) {
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

		byte[] buf = new byte[10*1024];
		try (ZipFile zipFile = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> es = zipFile.entries();
			while (es.hasMoreElements()) {
				ZipEntry entry = es.nextElement();
				// skip entries that would be written outside the target directory
				if (!isInside(targetDir, new File(targetDir, entry.getName()))) {
					log.warn("UNZIP: skipping entry {}", entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					File dir = new File(targetDir, entry.getName());
					dir.mkdirs();
				} else {
					File out = new File(targetDir, entry.getName());
					// A file entry may precede its directory entries, so each file's parent
					// directories are created here.
					out.getParentFile().mkdirs();
					out.createNewFile();

					try (InputStream is = zipFile.getInputStream(entry);
							FileOutputStream os = new FileOutputStream(out)) {
						int n;
						// read returns -1 at the end of the entry; it cannot return 0 here because
						// the buffer length is positive.
						while ((n = is.read(buf, 0, buf.length)) >= 0) {
							os.write(buf, 0, n);
						}
					}
				}
			}
		} catch (ZipException e) {
			log.warn("UNZIP: {}", file.getAbsolutePath());
			e.printStackTrace();
		} catch (IOException e) {
			log.warn("UNZIP: {}", file.getAbsolutePath());
			e.printStackTrace();
		}
	}

	/**
	 * Both paths are made canonical, resolving .. and symbolic links, and a separator is appended
	 * so that /t/dir2 is not taken as inside /t/dir. An IOException thrown here ends the whole
	 * unzip through the outer catch.
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	static File extractEntry(File zipFile, String entryName) {
		// Places the entry beside the archive itself.
		return extractEntry(zipFile, entryName, zipFile.getParentFile());
	}
	static File extractEntry(File zipFile, String entryName, File targetDir) {
		// Any null argument gives null without touching the file system.
		if (zipFile == null || entryName == null || targetDir == null) return null;
		ZipFile fz=null;
		try {
			fz = new ZipFile(zipFile);
			ZipEntry entry = fz.getEntry(entryName);
			if (entry==null) {
				log.error("UNZIP: "+zipFile.getAbsolutePath()+" does not contain " + entryName);
				return null;
			}
			
			byte[] buf = new byte[10*1024];
			// entryName is resolved against targetDir as given. Its parent directories are not
			// created here, so a nested name needs them to exist.
			File out = new File(targetDir, entryName);
			out.createNewFile();
	
			try (InputStream is = fz.getInputStream(entry); FileOutputStream os = new FileOutputStream(out)) {
				int n;
				while ((n = is.read(buf, 0, buf.length)) >= 0) {
					os.write(buf, 0, n);
				}
			}
			return out;
			
		} catch (ZipException e) {
			log.warn("UNZIP: "+zipFile.getAbsolutePath(), e);
		} catch (IOException e) {
			log.warn("UNZIP: "+zipFile.getAbsolutePath(), e);
		} finally {
			// The ZipFile is closed on every path, including the null returns above.
			try {
				if (fz!=null) fz.close();
			} catch (IOException e) {
				log.warn("UNZIP: "+zipFile.getAbsolutePath(), e);
			}
		}
		return null;
	}


}
