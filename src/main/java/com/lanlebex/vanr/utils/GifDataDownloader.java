package com.lanlebex.vanr.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the GIF at the given URL; the result is null when the download fails.
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

    @Override
    protected byte[] doInBackground(String... urls) {
        // Only urls[0] is read, and the whole body is held in memory. Any I/O error, a malformed
        // URL included, gives null.
        try (InputStream in = new URL(urls[0]).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
