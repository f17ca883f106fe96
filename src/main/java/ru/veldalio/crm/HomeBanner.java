/*
 * Shows a remotely configured, clickable banner image inside a given LinearLayout. refresh cancels
 * any earlier load. It then fetches a JSON config on a single background thread and validates it.
 * Next it downloads and decodes the image, unless the shared Cache already holds a bitmap for the
 * same URL, and posts the result to the UI thread. Each load is a Request token, and the volatile
 * field current names the only load allowed to touch the view. So pause, close, detaching the view
 * or a newer refresh all make older work drop its result; after close, refresh does nothing.
 */
package ru.veldalio.crm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class HomeBanner {
    private static final String ENDPOINT = "https://banner-api.example/v1/unified/home-banner?lang=";
    /**
     * These byte caps are checked against the declared Content-Length and again while streaming in
     * fetch.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024;
    private static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;

    private final Activity activity;
    private final LinearLayout parent;
    private final BannerImageView image;
    /**
     * One thread means loads run one at a time, so a new load queues behind an earlier task until
     * that task notices its cancellation.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Cache cache;
    /**
     * Token of the load allowed to show its result; null when nothing is loading.
     */
    private volatile Request current;
    private volatile boolean closed;

    HomeBanner(Activity activity, LinearLayout parent, Cache cache) {
        this.activity = activity;
        this.parent = parent;
        this.cache = cache;
        image = new BannerImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setVisibility(View.GONE);
        image.setFocusable(true);
        image.setClickable(true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        image.setBackground(background);
        image.setClipToOutline(true);
        image.setElevation(dp(1));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(16);
        parent.addView(image, layout);
        // Detaching cancels the in-flight load, and reattaching does not restart it, so another
        // refresh call is needed.
        image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                pause();
            }
        });
    }

    void refresh() {
        // Cancelling and hiding first means a stale image or click target never stays visible
        // while new config loads.
        pause();
        image.setVisibility(View.GONE);
        image.setOnClickListener(null);
        // This check comes after the reset, so a closed or dying activity is left with the banner
        // hidden.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        Request request = new Request();
        current = request;
        String language = AppLanguage.code();
        // Snapshotted on the calling thread so the worker never reads cache fields that the UI
        // thread writes later.
        Bitmap cachedBitmap = cache.bitmap;
        String cachedImageUrl = cache.imageUrl;
        request.future = worker.submit(() -> {
            Bitmap decoded = null;
            boolean downloaded = false;
            try {
                byte[] body = fetch(ENDPOINT + language, MAX_JSON_BYTES, false, request);
                JSONObject data = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // A disabled or stale load just returns, leaving the view hidden from the reset; a
                // missing enabled flag counts as disabled.
                if (!isCurrent(request) || !data.optBoolean("enabled", false)) return;
                String campaignId = data.optString("campaign_id", "");
                String revision = data.optString("revision", "");
                String imageUrl = data.optString("image_url", "");
                String clickUrl = data.optString("click_url", "");
                String altText = data.optString("alt_text", "Firmware Truck");
                double aspectRatio = data.optDouble("aspect_ratio", 0.0d);
                // Any bad field throws, and the catch hides the banner. The click URL may carry a
                // fragment but the image URL may not. aspect_ratio is only range-checked here,
                // because the shown ratio comes from the decoded bitmap.
                if (campaignId.isEmpty() || campaignId.length() > 160 || revision.isEmpty() || revision.length() > 256
                        || altText.length() > 1000 || !validHttps(imageUrl) || !validHttps(clickUrl, true)
                        || Double.isNaN(aspectRatio) || Double.isInfinite(aspectRatio)
                        || aspectRatio < 0.5d || aspectRatio > 12d) {
                    throw new IOException("Invalid banner configuration");
                }
                // The cached bitmap is reused only if it is unrecycled and from the same URL; a
                // changed image_url always forces a download.
                if (cachedBitmap == null || cachedBitmap.isRecycled() || !imageUrl.equals(cachedImageUrl)) {
                    byte[] imageBytes = fetch(imageUrl, MAX_IMAGE_BYTES, true, request);
                    if (!isCurrent(request)) return;
                    decoded = decode(imageBytes);
                    downloaded = true;
                } else {
                    decoded = cachedBitmap;
                }
                Bitmap ready = decoded;
                // Only a freshly downloaded bitmap belongs to this load; the cached one may still
                // be displayed, so it is never recycled here.
                boolean shouldRecycle = downloaded;
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread, because the load may have been cancelled or
                    // the view moved after posting.
                    if (!canDisplay(request)) {
                        if (shouldRecycle) ready.recycle();
                        return;
                    }
                    cache.bitmap = ready;
                    cache.imageUrl = imageUrl;
                    // Drives BannerImageView.onMeasure: a 1600x400 bitmap gives 4.0, so a
                    // 1000px-wide view measures 250px tall.
                    image.aspectRatio = (float) ready.getWidth() / ready.getHeight();
                    image.setImageBitmap(ready);
                    image.setContentDescription(altText.isEmpty() ? "Firmware Truck" : altText);
                    image.setOnClickListener(v -> open(clickUrl));
                    image.setVisibility(View.VISIBLE);
                    image.requestLayout();
                });
            } catch (Exception ignored) {
                if (downloaded && decoded != null) decoded.recycle();
                activity.runOnUiThread(() -> {
                    if (isCurrent(request)) image.setVisibility(View.GONE);
                });
            }
        });
    }

    void pause() {
        // Clearing current before cancelling makes isCurrent false for the old request at once,
        // even while its worker is still running.
        Request local = current;
        current = null;
        if (local != null) local.cancel();
    }

    void close() {
        if (closed) return;
        closed = true;
        pause();
        // Interrupts the running task; since closed is set, refresh never submits to the shut-down
        // executor.
        worker.shutdownNow();
        image.setVisibility(View.GONE);
        image.setOnClickListener(null);
        image.setImageDrawable(null);
    }

    private boolean isCurrent(Request request) {
        // Gate for every UI-affecting step, re-evaluated on both threads because each condition
        // can change while the worker runs.
        return !closed && current == request && !request.cancelled
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    private boolean canDisplay(Request request) {
        // Also requires the view to still sit in its original parent and that parent to be on
        // screen.
        return isCurrent(request) && image.getParent() == parent && parent.isAttachedToWindow();
    }

    private static byte[] fetch(String urlText, int maxBytes, boolean image, Request request)
            throws Exception {
        // Every fetched URL, including image_url from the config, must pass the HTTPS check
        // without a fragment.
        if (!validHttps(urlText) || request.cancelled) throw new IOException("Invalid request");
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        try {
            // Registered before connecting so cancel can disconnect it and unblock a thread stuck
            // in connect or read; attach throws if cancel already ran.
            request.attach(connection);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", image
                    ? "image/png,image/jpeg,image/webp" : "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (request.cancelled) throw new IOException("Cancelled");
            if (connection.getResponseCode() != 200) throw new IOException("Banner unavailable");
            String contentType = connection.getContentType();
            // Parameters are stripped and case folded, e.g. "Application/JSON; charset=utf-8"
            // becomes application/json.
            String base = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if ((image && !base.equals("image/png") && !base.equals("image/jpeg")
                    && !base.equals("image/webp")) || (!image && !base.equals("application/json"))) {
                throw new IOException("Unsupported response");
            }
            // Early rejection on the declared size; an unknown length of -1 passes, and the
            // streaming count still enforces the cap.
            if (connection.getContentLength() > maxBytes) throw new IOException("Response too large");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (request.cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                    total += read;
                    // Counting before writing bounds memory: with the 64 KiB JSON cap, a
                    // 70,000-byte body fails on the read whose total passes 65,536.
                    if (total > maxBytes) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Unregisters so a later cancel does not disconnect this finished connection.
            request.detach(connection);
            connection.disconnect();
        }
    }

    static boolean validHttps(String value) {
        return validHttps(value, false);
    }

    static boolean validHttps(String value, boolean allowFragment) {
        // Null, over 4096 characters, or unparseable URI syntax yields false.
        if (value == null || value.length() > 4096) return false;
        try {
            URI uri = new URI(value);
            // Requires an https scheme in any case and a non-empty host, and refuses embedded
            // credentials.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null
                    && (allowFragment || uri.getRawFragment() == null);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Bitmap decode(byte[] data) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only header dimensions, so an oversized image is rejected before
        // pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Each side must be 1 to 8192 and the total at most 24 million pixels; a failed header
        // read leaves outWidth below 1 and is caught here.
        if (width < 1 || height < 1 || width > 8192 || height > 8192
                || (long) width * height > 24_000_000L) {
            throw new IOException("Invalid image dimensions");
        }
        double aspectRatio = (double) width / height;
        // Uses the same 0.5 to 12 range that the config's aspect_ratio must meet.
        if (aspectRatio < 0.5d || aspectRatio > 12d) throw new IOException("Invalid banner proportions");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until both sides fit 1600; for 5000x1000, 5000/2=2500 is too
        // wide and 5000/4=1250 fits, giving about 1250x250.
        while (width / options.inSampleSize > 1600 || height / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("Invalid image");
        return bitmap;
    }

    private void open(String urlText) {
        // The click URL is validated again at tap time, and taps after close or while finishing
        // are ignored.
        if (!validHttps(urlText, true) || closed || activity.isFinishing()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // Shown when no activity can handle the browsable link.
            Toast.makeText(activity, AppLanguage.isEnglish()
                            ? "No browser available" : "На телефоне нет браузера",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(int value) {
        // Density-scaled pixels, e.g. at density 2.75, dp(12) rounds 33.0 to 33.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Owned by the caller and can outlive a HomeBanner; clear drops both references without
     * recycling the bitmap.
     */
    static final class Cache {
        private Bitmap bitmap;
        private String imageUrl = "";
        void clear() { bitmap = null; imageUrl = ""; }
    }

    private static final class BannerImageView extends ImageView {
        /**
         * A 2:1 default, used until a displayed bitmap sets its real ratio.
         */
        float aspectRatio = 2f;
        BannerImageView(Activity activity) { super(activity); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Height follows width only and is at least 1 pixel; heightSpec is ignored.
            setMeasuredDimension(width, Math.max(1, Math.round(width / aspectRatio)));
        }
    }

    /**
     * One load attempt. fetch polls cancelled, and the stored connection and future let cancel
     * abort blocking I/O from another thread.
     */
    private static final class Request {
        volatile boolean cancelled;
        private HttpURLConnection connection;
        volatile Future<?> future;

        /**
         * Shares the lock with cancel, so a connection is never stored after cancellation has
         * already swept it.
         */
        synchronized void attach(HttpURLConnection value) throws IOException {
            if (cancelled) throw new IOException("Cancelled");
            connection = value;
        }

        synchronized void detach(HttpURLConnection value) {
            if (connection == value) connection = null;
        }

        /**
         * The connection is taken under the lock but disconnected outside it, so attach and detach
         * never wait on a disconnect.
         */
        void cancel() {
            HttpURLConnection value;
            synchronized (this) {
                cancelled = true;
                value = connection;
                connection = null;
            }
            // Interrupts the worker; future can still be null if cancel runs before submit
            // returns, and then the cancelled flag alone stops the task.
            if (future != null) future.cancel(true);
            if (value != null) value.disconnect();
        }
    }
}
