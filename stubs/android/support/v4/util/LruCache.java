package android.support.v4.util;

/** Stand-in for the support library's LruCache, handing on to android.util.LruCache. */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
