package com.norlavik.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norlavik.library.model.TileKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads tiles from the map file of their key's building on a thread of its own and hands each to
 * its callback; a tile cancelled before it is read is not delivered.
 */
public class TileRequester {

    /** Told each tile read, or why one could not be read. */
    public interface TileRequestCallback {
        void tileFinished(TileKey key, Bitmap bitmap);

        void onError(IndoorsException e);
    }

    private final TileRequestCallback callback;
    private final Map<TileKey, Future<?>> pending = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TileRequester");
        thread.setDaemon(true);
        return thread;
    });

    public TileRequester(TileRequestCallback callback) {
        this.callback = callback;
    }

    /** Asks for a tile; asking again while it is pending does nothing. */
    public void requestTile(final TileKey key) {
        FutureTask<Void> request = new FutureTask<>(() -> read(key), null);
        if (pending.putIfAbsent(key, request) == null) {
            executor.execute(request);
        }
    }

    public void cancelTile(TileKey key) {
        Future<?> request = pending.remove(key);
        if (request != null) {
            request.cancel(false);
        }
    }

    private void read(TileKey key) {
        Bitmap bitmap = null;
        try (ZipFile zip = new ZipFile(key.getBuilding().getMapFile())) {
            ZipEntry entry = zip.getEntry(key.getEntryName());
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    byte[] bytes = in.readAllBytes();
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
        } catch (IOException e) {
            bitmap = null;
        }
        if (pending.remove(key) == null) {
            return;
        }
        if (bitmap == null) {
            callback.onError(new IndoorsException(ErrorCode.TILE_NOT_AVAILABLE));
        } else {
            callback.tileFinished(key, bitmap);
        }
    }
}
