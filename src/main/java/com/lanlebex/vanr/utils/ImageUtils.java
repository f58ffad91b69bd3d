/*
 * Moves picked pictures into local files and between formats. Content URIs are copied into the
 * cache, large pictures are downsampled and re-encoded as JPEG, bitmaps are saved as PNG in the
 * app's external pictures folder, and a file can be read back as Base64. File names come from a
 * millisecond timestamp, and all copying goes through the private copy helper in 8 KB chunks.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {
    private static final int MAX_SIDE = 1024;

    /**
     * Names are unique only to the millisecond: two calls within the same millisecond return the
     * same name.
     */
    public static String getUniqueFileName(String suffix) {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + suffix;
    }

    /**
     * A file path for a picked picture: file URIs give their own path, other URIs (documents, media) are
     * copied into the app's cache.
     */
    public static String getPathFromUri(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Copies get no extension, because the suffix passed is "".
        File file = new File(context.getCacheDir(), getUniqueFileName(""));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes a copy of the picture, scaled down to at most MAX_SIDE pixels a side, as JPEG; returns its path.
     */
    public static String compressImage(Context context, String path, boolean flag) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The loop doubles the sample size until the longer side fits. For 4000x3000: 4000/1, then
        // 4000/2 = 2000, then 4000/4 = 1000 ≤ 1024. That gives inSampleSize 4 and about 1000x750
        // pixels.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        File file = new File(context.getCacheDir(), getUniqueFileName(".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file.getAbsolutePath();
    }

    public static String saveBitmapToExternalStorage(Context context, Bitmap bitmap, String fileName, int quality)
            throws IOException {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        }
        return file.getAbsolutePath();
    }

    /** Base64 of the file at a path or "file:" URI; "" when there is no file. */
    public static String getBase64FromImageUri(String path) {
        // A "file:" URI is first turned into a plain path; any other string is used as a path
        // unchanged.
        if (path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // NO_WRAP keeps the Base64 text on one line, with no newline characters.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Neither stream is closed here; every caller opens them in try-with-resources, which closes
     * them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
