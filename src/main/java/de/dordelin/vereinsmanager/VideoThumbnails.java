/*
 * Loads thumbnail images into ImageViews from inline base64 data URLs or from https addresses,
 * where YouTube links are mapped to their preview image. Https images go through a memory LRU
 * cache, then a disk cache under the app cache directory, then a download on one of three worker
 * threads, and the result is posted back to the main thread. Each view's tag records its latest
 * requested URL so late results for older requests are discarded. close stops the workers and
 * clears the memory cache.
 */
package de.dordelin.vereinsmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class VideoThumbnails {
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The memory cache is bounded by bitmap bytes rather than entry count, 8 MiB in total.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };

    /**
     * Prefers a valid https thumbnailUrl, otherwise derives the YouTube preview URL from a
     * youtu.be or youtube.com link; any other input yields an empty string.
     */
    static String thumbnail(JSONObject media) {
        String explicit = media.optString("thumbnailUrl", "");
        if (validHttps(explicit)) return explicit;
        String url = media.optString("url", "");
        if (!validHttps(url)) return "";
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        String path = uri.getPath() == null ? "" : uri.getPath();
        String id = "";
        if (host.equals("youtu.be") || host.equals("www.youtu.be")) {
            if (path.matches("/[A-Za-z0-9_-]{11}/?")) id = path.substring(1).replace("/", "");
        } else if (Arrays.asList("youtube.com", "www.youtube.com", "m.youtube.com", "youtube-nocookie.com", "www.youtube-nocookie.com").contains(host)) {
            // A watch link counts only when exactly one v parameter is present, so duplicated
            // parameters yield no id.
            if (path.equals("/watch") && uri.getQueryParameters("v").size() == 1) id = uri.getQueryParameter("v");
            else if (path.matches("/(shorts|embed|live)/[A-Za-z0-9_-]{11}/?")) id = path.split("/")[2];
        }
        // The query value can have any form, so the 11-character check is repeated here; a null id
        // also yields an empty string.
        return id == null || !id.matches("[A-Za-z0-9_-]{11}") ? "" : "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
    }
    private static boolean validHttps(String value) {
        // Accepts only https with a host, no user info and no explicit port; a parse failure
        // counts as invalid.
        try { Uri u = Uri.parse(value); return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null && u.getPort() == -1; }
        catch (Exception ignored) { return false; }
    }
    void load(JSONObject media, ImageView view) {
        loadUrl(thumbnail(media), view);
    }
    void loadUrl(String url, ImageView view) {
        if (url == null || url.isEmpty()) return;
        // Inline data URLs up to 350,000 characters are decoded on the calling thread and skip
        // both caches.
        if (url.startsWith("data:image/") && url.length() <= 350_000) {
            // Marks this as the view's latest request, so a late https result for it is dropped.
            view.setTag(url);
            try {
                int separator = url.indexOf(',');
                // Only base64 png, jpeg or webp headers pass; a missing comma or one at index 0 is
                // rejected.
                if (separator <= 0 || !url.substring(0, separator).matches("data:image/(png|jpeg|webp);base64")) return;
                byte[] data = Base64.decode(url.substring(separator + 1), Base64.DEFAULT);
                BitmapFactory.Options b = new BitmapFactory.Options(); b.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, b);
                if (b.outWidth <= 0 || b.outHeight <= 0) return;
                // Doubles the sample size until both sides fit 960 pixels; a 3000 by 2000 image
                // goes 1, 2, 4 and decodes at about 750 by 500.
                b.inSampleSize = 1; while (b.outWidth / b.inSampleSize > 960 || b.outHeight / b.inSampleSize > 960) b.inSampleSize <<= 1;
                b.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, b);
                if (bitmap != null) view.setImageBitmap(bitmap);
            } catch (Exception ignored) {}
            return;
        }
        if (!validHttps(url)) return;
        view.setTag(url);
        Bitmap memory = cache.get(url);
        if (memory != null) { view.setImageBitmap(memory); return; }
        File folder = new File(view.getContext().getCacheDir(), "public-video-thumbnails");
        WeakReference<ImageView> reference = new WeakReference<>(view);
        pool.execute(() -> {
            Bitmap bitmap = loadCached(url, folder);
            if (bitmap == null) return;
            cache.put(url, bitmap);
            // The bitmap is applied only if the view still exists, is attached and still carries
            // this URL as its tag, so a reused view does not receive an older image.
            mainHandler.post(() -> { ImageView target = reference.get(); if (target != null && target.isAttachedToWindow() && url.equals(target.getTag())) target.setImageBitmap(bitmap); });
        });
    }
    private Bitmap loadCached(String url, File folder) {
        Bitmap cached = null; File file = null;
        try {
            // The disk file name is the hex SHA-256 of the URL, so any URL maps to a fixed
            // 64-character name.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) name.append(String.format(Locale.ROOT, "%02x", b & 255));
            folder.mkdirs(); file = new File(folder, name + ".jpg");
            if (file.isFile() && file.length() <= 2 * 1024 * 1024) {
                cached = BitmapFactory.decodeFile(file.getAbsolutePath());
                // Disk copies up to 2 MiB and younger than 24 hours are returned without a network
                // request.
                if (cached != null && System.currentTimeMillis() - file.lastModified() < 24L * 60 * 60 * 1000) return cached;
            }
        } catch (Exception ignored) {}
        // A stale disk copy is still used when the download fails.
        Bitmap fresh = download(url);
        if (fresh == null) return cached;
        if (file != null) try {
            // The JPEG is written to a .tmp file and then renamed, so an unfinished write is not
            // read as the cached .jpg and is not counted by trimCache.
            File partial = new File(folder, file.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(partial)) { fresh.compress(Bitmap.CompressFormat.JPEG, 80, output); }
            if (!partial.renameTo(file)) partial.delete();
            trimCache(folder);
        } catch (Exception ignored) {}
        return fresh;
    }
    /**
     * Synchronized because several workers may trim at once. Deletes the oldest-modified files
     * first until the total is at most 20 MiB; a failed delete leaves the total unchanged and the
     * loop moves on.
     */
    private synchronized void trimCache(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
        if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0; for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= 20 * 1024 * 1024) break;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }
    private Bitmap download(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            // Redirects are followed by hand so that every hop is checked to be plain https.
            for (int i = 0; i < 4; i++) {
                if (!validHttps(imageUrl)) return null;
                connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000); connection.setReadTimeout(7000);
                connection.setRequestProperty("Accept", "image/*");
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    // A relative Location is resolved against the current URL, and the next pass
                    // checks the result with validHttps.
                    URL next = location == null ? null : new URL(new URL(imageUrl), location);
                    connection.disconnect();
                    if (next == null) return null;
                    imageUrl = next.toString();
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) return null;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                        // Bodies over 2 MiB are abandoned to bound memory use.
                        if (output.size() > 2 * 1024 * 1024) return null;
                    }
                }
                byte[] data = output.toByteArray();
                BitmapFactory.Options b = new BitmapFactory.Options(); b.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, b);
                if (b.outWidth <= 0 || b.outHeight <= 0) return null;
                b.inSampleSize = 1; while (b.outWidth / b.inSampleSize > 960 || b.outHeight / b.inSampleSize > 960) b.inSampleSize <<= 1;
                b.inJustDecodeBounds = false; return BitmapFactory.decodeByteArray(data, 0, data.length, b);
            }
        } catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); }
        return null;
    }
    /**
     * shutdownNow interrupts running downloads and rejects later tasks, so the instance is not
     * meant to be reused after close.
     */
    void close() { pool.shutdownNow(); cache.evictAll(); }
}
