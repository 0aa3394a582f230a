package com.zenrotro.speedtrappro.map;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * A size limited {@link android.util.SparseArray} cache of {@link android.graphics.Bitmap}. It is managed by an integer
 * value and perform a bitmap caching.
 */
public class BitmapCache {

    /**
     * Storage for bitmap
     */
    private SparseArray<Bitmap> bitmaps;

    /**
     * The maximum size allowed in ram
     */
    private int maxKb;

    /**
     * The current ram used
     */
    private int sizeKb;

    /**
     * Create new in memory bitmap cache
     *
     * @param maxKb Max size allowed for cache
     */
    public BitmapCache(int maxKb) {
        this.maxKb = maxKb;
        this.sizeKb = 0;
        this.bitmaps = new SparseArray<>();
    }

    /**
     * Retrieve stored bitmap for given type
     *
     * @param type Bitmap type to retrieve
     * @return The bitmap type if present, null if there is not such data present.
     */
    public Bitmap getBitmap(int type) {
        // Returns null for a type that was never stored or that putBitmap rejected.
        return bitmaps.get(type);
    }

    /**
     * Try to insert bitmap into cache, tell if it succeeded.
     *
     * @param type   Bitmap type
     * @param bitmap Bitmap instance
     * @return True if their is available space to store the bitmap, false otherwise.
     */
    public boolean putBitmap(int type, Bitmap bitmap) {
        //Retrieve the images size in kb
        int size = bitmap.getByteCount() / 1024;

        //If there is space left for image try to add it
        if (sizeKb + size <= maxKb) {
            // Size is getByteCount truncated to whole KB. For example, a 100x100 ARGB_8888 bitmap
            // is 40000 bytes, counted as 39. A total of exactly maxKb still fits. Entries are
            // never removed, so sizeKb only grows.
            sizeKb += size;
            bitmaps.put(type, bitmap);
            return true;
        }

        //Otherwise just notify it was not stored
        return false;
    }
}
