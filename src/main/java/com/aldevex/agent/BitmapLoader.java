package com.aldevex.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.aldevex.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/** Photo files of the profile editor: camera output, picked images copied in, and edited bitmaps. */
public final class BitmapLoader {
    private BitmapLoader() {}

    private static File dir(String name) {
        File dir = new File(BaseApplication.getAppContext().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** A file for a new image, in the folder the app's file provider shares. */
    public static File createImageFile(String name) {
        return new File(dir("images"), name);
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Timber.e(e, "Saving %s failed", path);
        }
    }

    /** A file path of the image: the file's own, or a copy of a content URI's data (until cleanUp); null if unreadable. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(dir("picked"), "picked" + System.nanoTime());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Reading %s failed", uri);
            return null;
        }
    }

    public static Bitmap decodeFile(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static Bitmap loadBitmap(String path) {
        return decodeFile(path);
    }

    /** Deletes the copies getPath made. */
    public static void cleanUp() {
        for (File file : dir("picked").listFiles()) {
            file.delete();
        }
    }

    private static final android.util.LruCache<String, Bitmap> cache = new android.util.LruCache<>(4);

    /** The cached bitmap of the file, else the file decoded; null when it is no image. */
    public static Bitmap loadCachedBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        return bitmap != null ? bitmap : BitmapFactory.decodeFile(path);
    }

    public static void cacheBitmap(String path, Bitmap bitmap) {
        cache.put(path, bitmap);
    }
}
