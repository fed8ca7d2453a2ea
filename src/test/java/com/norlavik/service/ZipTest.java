/*
 * Checks ZipCompressor and Unzipper together. A zipped and unzipped tree comes back under its own
 * folder name with its file bytes and its empty folder kept. An entry whose name leads outside the
 * target folder is not written.
 */
package com.norlavik.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipThenUnzipGivesTheSameTree() throws Exception {
        File tree = tmp.newFolder("rec");
        new File(tree, "sub").mkdirs();
        new File(tree, "empty").mkdirs();
        Files.write(new File(tree, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(tree, "sub/b.bin").toPath(), new byte[]{1, 2, 3});
        File zip = new File(tmp.getRoot(), "rec.zip");
        // The unzipped paths start with rec/, so zipDirectory stores entries under the tree's own
        // folder name.
        ZipCompressor.zipDirectory(tree.getAbsolutePath(), zip.getAbsolutePath());

        File out = tmp.newFolder("out");
        Unzipper.unzip(zip, out);
        assertArrayEquals("alpha".getBytes(), Files.readAllBytes(new File(out, "rec/a.txt").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "rec/sub/b.bin").toPath()));
        // empty holds no files, so it appears only if a directory entry was written for it.
        assertTrue(new File(out, "rec/empty").isDirectory());
    }

    @Test
    public void unzipSkipsEntriesOutsideTheTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../escaped.txt" would resolve to tmp's root, one level above target. It must not
            // appear there, while kept.txt is still written, so unzipping carries on past the
            // skipped entry.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("kept.txt"));
            out.write(2);
        }
        File target = tmp.newFolder("target");
        Unzipper.unzip(zip, target);
        assertTrue(new File(target, "kept.txt").isFile());
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
