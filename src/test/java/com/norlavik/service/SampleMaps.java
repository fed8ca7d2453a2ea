/*
 * Builds map archives for tests. database runs the bundled schema.sql, sample.sql and any extra
 * SQL into a new SQLite file. build zips that file as the entry indoors.db together with the
 * bundled tiles tree. Both methods read their inputs from the classpath under /com/norlavik/map/,
 * and build creates its database in a new temporary directory inside the target directory.
 */
package com.norlavik.service;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds map files (.idm) from the shipped schema, sample building and tiles. Needs Robolectric. */
public final class SampleMaps {
    private SampleMaps() {
    }

    static String resource(String name) throws IOException {
        try (InputStream in = SampleMaps.class.getResourceAsStream("/com/norlavik/map/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An indoors.db from the schema, the sample building and the extra statements given. */
    public static File database(File dir, String... extraSql) throws IOException {
        File file = new File(dir, "indoors.db");
        // Deleting any earlier file makes each call start from an empty database instead of
        // running the scripts against old tables.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String script : new String[]{resource("schema.sql"), resource("sample.sql"), String.join(";\n", extraSql)}) {
            // Whole-line -- comments are removed first, then the text is split at a semicolon
            // followed by optional whitespace and a newline, so execSQL gets one statement at a
            // time. Joining extraSql with ";\n" lets it split back the same way, and with no extra
            // SQL the third script is empty and the trim check skips it.
            for (String statement : script.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        }
        db.close();
        return file;
    }

    /** The sample map file: indoors.db at its root, the tile images below tiles/. */
    public static File build(File dir, String name, String... extraSql) throws IOException, URISyntaxException {
        File idm = new File(dir, name);
        // getResource points at the tiles folder, and its parent is the base for relativize, so
        // every entry name starts with tiles/.
        Path tiles = Paths.get(SampleMaps.class.getResource("/com/norlavik/map/tiles").toURI()).getParent();
        File work = Files.createTempDirectory(dir.toPath(), "db").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(idm));
             Stream<Path> walk = Files.walk(tiles.resolve("tiles"))) {
            zip.putNextEntry(new ZipEntry("indoors.db"));
            zip.write(Files.readAllBytes(database(work, extraSql).toPath()));
            // Sorting puts a folder's path before the paths below it, so each folder entry is
            // written ahead of its contents and the order is stable.
            List<Path> paths = walk.sorted().collect(Collectors.toList());
            for (Path path : paths) {
                // Zip entry names use '/' whatever the platform separator is, and a trailing '/'
                // marks an entry as a directory.
                String entry = tiles.relativize(path).toString().replace(File.separatorChar, '/');
                boolean folder = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(folder ? entry + "/" : entry));
                if (!folder) {
                    zip.write(Files.readAllBytes(path));
                }
            }
        }
        return idm;
    }
}
