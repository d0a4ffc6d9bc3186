/*
 * Image cache for Volley's ImageLoader that stores each bitmap in two places: a byte-bounded LRU
 * cache, and a small static map of soft references that getBitmap checks first.
 */
package com.fenrivio;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {

    private final String TAG = getClass().getSimpleName();
    /**
     * Static, so it is shared by all instances, and it is replaced with an empty map whenever an
     * instance is constructed.
     */
    static HashMap<String, SoftReference<Bitmap>> bitmapMap;
    SoftReference<Bitmap> bitmapRef;

    public BitmapLruImageCache(int maxSize) {
        super(maxSize);
        bitmapMap = new HashMap<String, SoftReference<Bitmap>>();
    }

    @Override
    public Bitmap getBitmap(String key) {
        if (bitmapMap != null) {
            bitmapRef = bitmapMap.get(key);
            if (bitmapRef != null) {
                // A present key returns the referenced bitmap, or null if it was collected,
                // without falling back to the LRU cache.
                return bitmapRef.get();
            }
        }
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        if (bitmapMap != null) {
            // Cleared once it holds more than 25 entries: a put at size 25 grows it to 26, and the
            // next put at 26 clears it and leaves 1.
            if (bitmapMap.size() > 25) {
                bitmapMap.clear();
            }
            bitmapRef = new SoftReference<Bitmap>(bitmap);
            try {
                bitmapMap.put(key, bitmapRef);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        put(key, bitmap);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counts bytes, so maxSize is a byte budget. For example, 100 rows of 400 bytes give
        // 40000.
        return value.getRowBytes() * value.getHeight();
    }
}
