package com.aldevex.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/** Decodes local image files, keeping the last few decoded. */
public final class BitmapLoader {
    private static final LruCache<String, Bitmap> cache = new LruCache<>(4);

    private BitmapLoader() {
    }

    /** The cached bitmap of the file, else the file decoded; null when it is no image. */
    public static Bitmap loadCachedBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        return bitmap != null ? bitmap : BitmapFactory.decodeFile(path);
    }

    public static void cacheBitmap(String path, Bitmap bitmap) {
        cache.put(path, bitmap);
    }
}
