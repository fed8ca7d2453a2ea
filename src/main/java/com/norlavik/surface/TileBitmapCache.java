package com.norlavik.surface;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.norlavik.library.model.TileKey;

/** The tile bitmaps most recently used, up to 8 MB of pixels. */
public class TileBitmapCache extends LruCache<TileKey, Bitmap> {

    public TileBitmapCache() {
        super(8 * 1024 * 1024);
    }

    @Override
    protected int sizeOf(TileKey key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
