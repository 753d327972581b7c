/*
 * Downloads over HTTP GET either into memory or into a file, both through one private helper. The
 * helper opens the connection, rejects non-2xx status codes, copies the body in 16 KB chunks and
 * disconnects in finally. File downloads report progress as bytes received over the expected size,
 * capped at 1.
 */
package com.jallatra.game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Простые GET-загрузки: тело целиком или в файл с прогрессом. */
final class Net {
    /** Прогресс загрузки файла, 0..1. */
    interface Progress { void onProgress(float f); }

    private Net() {}

    /** Тело ответа; исключение при ошибке сети или коде ответа не 2xx. */
    static byte[] getBytes(String url, int timeoutMs) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        get(url, timeoutMs, bo, 0, null);
        return bo.toByteArray();
    }

    /** Скачивает url в dst, сообщая долю от size; при ошибке бросает исключение. */
    static void getFile(String url, File dst, long size, Progress p) throws IOException {
        File dir = dst.getParentFile();
        // Parent folders are created first so that opening the output stream does not fail on a
        // missing directory.
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(dst)) {
            get(url, 15000, out, size, p);
        }
    }

    private static void get(String url, int timeoutMs, OutputStream out, long size, Progress p)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            int code = c.getResponseCode();
            // Any status outside 200–299 becomes an IOException; for example, 404 fails before any
            // byte is written.
            if (code / 100 != 2) throw new IOException("HTTP " + code + ": " + url);
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Progress is reported only when the expected size is known. 8192 of 16384
                    // bytes gives 0.5, and min keeps the value at 1 if more bytes arrive than
                    // expected.
                    if (p != null && size > 0) p.onProgress(Math.min(1f, done / (float) size));
                }
            }
            // A final 1 is sent even when size was 0 or unknown, so listeners always see
            // completion.
            if (p != null) p.onProgress(1f);
        } finally {
            c.disconnect();
        }
    }
}
