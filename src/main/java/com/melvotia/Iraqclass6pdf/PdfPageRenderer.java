/*
 * Opens a PDF from the app's assets with Pdfium on a background thread, records every page's size
 * in points, then starts one render worker thread. Callers ask for whole pages or clipped regions
 * at a priority, and enqueue merges duplicate requests for the same cache key. The worker renders
 * each task into a bitmap taken from a per-size pool, stores it in an LRU cache, and posts the
 * task's callbacks to the main thread. Bitmaps evicted from the cache go back to the pool unless
 * they are in displayedBitmaps. close() stops new work and sends a poison task, and the worker
 * releases the document and descriptors when it exits.
 */
package com.melvotia.Iraqclass6pdf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.LruCache;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PdfPageRenderer {

    private static final String TAG = "ZoomCat";

    /**
     * Lower values are served first. enqueue may drop tasks above PRIORITY_BIND when the queue is
     * long, so visible and bind requests are never dropped there.
     */
    public static final int PRIORITY_VISIBLE = 0;
    public static final int PRIORITY_BIND = 2;
    public static final int PRIORITY_PREFETCH = 6;

    /**
     * Each width-by-height pool holds at most three bitmaps; further offers are refused and those
     * bitmaps are left to the garbage collector.
     */
    private static final int MAX_POOL_PER_SIZE = 3;
    /**
     * The cache size is counted in kilobytes, so this cap is 96 MB.
     */
    private static final int MAX_CACHE_KB = 96 * 1024;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final LruCache<String, Bitmap> bitmapCache;
    /**
     * Callers keep this set of bitmaps that are on screen. Both pool reuse and offerToPool skip
     * any bitmap in it, so a visible bitmap is never erased and drawn over.
     */
    public final Set<Bitmap> displayedBitmaps = Collections.synchronizedSet(new HashSet<>());

    /**
     * Ordered by RenderTask.compareTo: lowest priority number first, then lowest sequence number.
     */
    private final PriorityBlockingQueue<RenderTask> queue = new PriorityBlockingQueue<>(64);
    /**
     * Maps each cache key to its pending task, so a repeated request adds its callback to that
     * task instead of rendering the page again.
     */
    private final Map<String, RenderTask> queuedTasks = new ConcurrentHashMap<>();
    /**
     * Gives first-in, first-out order among tasks of equal priority.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final Map<String, ArrayBlockingQueue<Bitmap>> bitmapPool = new ConcurrentHashMap<>();

    /**
     * Volatile because close() sets it on the caller's thread while the open and worker threads
     * read it.
     */
    private volatile boolean running = true;

    private PdfiumCore core;
    private PdfDocument document;
    private AssetFileDescriptor assetFileDescriptor;
    private ParcelFileDescriptor parcelFileDescriptor;
    private Thread workerThread;

    private int pageCount = 0;
    private int[] pageWidthsPt, pageHeightsPt;

    public PdfPageRenderer(Context context) {
        this.context = context.getApplicationContext();
        // One third of the maximum heap, in KB, clamped to between 32 MB and 96 MB. For example, a
        // 256 MB heap gives 87381 KB and is kept, while a 512 MB heap gives 174762 KB and is cut
        // to 98304.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 3);
        maxKb = Math.min(Math.max(maxKb, 32 * 1024), MAX_CACHE_KB);
        bitmapCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sized in KB to match maxKb. A 1080x1528 ARGB_8888 bitmap is 6,600,960 bytes,
                // which counts as 6446.
                return value.getByteCount() / 1024;
            }
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Runs for replacements and evictAll as well as LRU evictions. offerToPool itself
                // refuses displayed bitmaps, so the flag here only goes to the log.
                boolean stillDisplayed = displayedBitmaps.contains(oldValue);
                Log.d(TAG, "CACHE EVICT key=" + key
                        + " evicted=" + evicted
                        + " displayed=" + stillDisplayed
                        + " sysId=" + System.identityHashCode(oldValue));
                offerToPool(oldValue);
            }
        };
    }

    public interface OpenCallback {
        void onOpened(int pageCount);
        void onError(Exception e);
    }

    public interface RenderCallback {
        void onRendered(String key);
    }

    public void openAsync(final String assetPath, final OpenCallback callback) {
        new Thread(() -> {
            try {
                // openFd fails with IOException when the asset cannot be exposed as a file
                // descriptor. In that case the asset is copied into a temp file in the cache
                // directory and opened from there.
                try {
                    assetFileDescriptor = context.getAssets().openFd(assetPath);
                    parcelFileDescriptor = assetFileDescriptor.getParcelFileDescriptor();
                } catch (IOException e) {
                    File tempFile = File.createTempFile("pdf_asset_", ".pdf", context.getCacheDir());
                    try (InputStream in = context.getAssets().open(assetPath);
                         OutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    parcelFileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    // The open descriptor keeps the contents readable after the path is deleted,
                    // so the copy takes no lasting disk space.
                    tempFile.delete();
                }
                core = new PdfiumCore(context);
                document = core.newDocument(parcelFileDescriptor);
                pageCount = core.getPageCount(document);
                pageWidthsPt = new int[pageCount];
                pageHeightsPt = new int[pageCount];
                for (int i = 0; i < pageCount; i++) {
                    Size size = core.getPageSize(document, i);
                    pageWidthsPt[i] = size.getWidth();
                    pageHeightsPt[i] = size.getHeight();
                }
                // If close() ran during loading, the resources are released here, and neither the
                // worker nor the callback runs.
                if (!running) { closeQuietly(); return; }
                startWorker();
                mainHandler.post(() -> callback.onOpened(pageCount));
            } catch (Exception e) {
                // The worker never starts, so the descriptors opened above are released here.
                closeQuietly();
                mainHandler.post(() -> callback.onError(e));
            }
        }, "pdf-open").start();
    }

    public int getPageCount() { return pageCount; }

    /**
     * Returns 1 for an unknown page or before the document is loaded, so heightForWidth gets a
     * nonzero divisor from this branch.
     */
    public int getPageWidthPt(int page) {
        return (pageWidthsPt == null || page < 0 || page >= pageCount) ? 1 : pageWidthsPt[page];
    }

    public int getPageHeightPt(int page) {
        return (pageHeightsPt == null || page < 0 || page >= pageCount) ? 1 : pageHeightsPt[page];
    }

    /**
     * Finds only whole-page renders made at exactly this width.
     */
    public Bitmap getCached(int page, int w) {
        return bitmapCache.get(pageKey(page, w));
    }

    // Lookup by full cache key (supports region keys)
    public Bitmap getByKey(String key) {
        return bitmapCache.get(key);
    }

    /**
     * The height keeps the page's aspect ratio. For example, a 612x792 pt page at w=1080 gives
     * 1080*792/612 = 1397. The task renders the whole page with an output the same size as the
     * full rendering.
     */
    public void requestPage(int page, int w, int priority, RenderCallback callback) {
        if (!ready(page) || w <= 0) return;
        int h = heightForWidth(page, w);
        enqueue(new RenderTask(pageKey(page, w), page,
                0, 0, w, h, w, h, priority, sequence.getAndIncrement(), callback));
    }

    /**
     * The page is scaled to fullW by fullH, and an outW by outH window starting at (-left, -top)
     * in that rendering is drawn. For example, fullW=3000, left=-1000 and outW=1080 cover x 1000
     * to 2080. Requests with a positive offset, or a window that runs past the page, are dropped.
     */
    public void requestRegion(int page, int left, int top, int fullW, int fullH,
                              int outW, int outH, int priority, RenderCallback callback) {
        if (!ready(page) || outW <= 0 || outH <= 0) return;
        if (left > 0 || top > 0) return;
        if (-left + outW > fullW || -top + outH > fullH) return;
        String key = page + "r" + left + ":" + top + ":" + fullW + ":" + outW + ":" + outH;
        enqueue(new RenderTask(key, page,
                left, top, fullW, fullH, outW, outH, priority, sequence.getAndIncrement(), callback));
    }

    private boolean ready(int page) {
        return running && document != null && page >= 0 && page < pageCount;
    }

    private int heightForWidth(int page, int w) {
        // The multiplication is done in long so that large widths times heights in points cannot
        // overflow int.
        return (int) ((long) w * getPageHeightPt(page) / getPageWidthPt(page));
    }

    private String pageKey(int page, int w) {
        return page + ":" + w;
    }

    private void enqueue(RenderTask task) {
        // A cache hit runs the callbacks at once on the calling thread; only the worker posts them
        // to the main thread.
        if (bitmapCache.get(task.key) != null) { task.deliver(); return; }
        // putIfAbsent makes the check-and-insert atomic, so two threads cannot both register a new
        // task for one key.
        RenderTask existing = queuedTasks.putIfAbsent(task.key, task);
        if (existing != null) {
            existing.mergeFrom(task);
            if (task.priority < existing.priority) {
                existing.priority = task.priority;
                // The queue does not reorder an element whose priority changed, so the task is
                // removed and offered again, unless the worker has already taken it.
                if (queue.remove(existing)) queue.offer(existing);
            }
            return;
        }
        // If the task is dropped, its map entry is removed so a later request can queue it again.
        // The two-argument remove leaves another thread's entry untouched.
        if (queue.size() > MAX_QUEUE_SIZE && task.priority > PRIORITY_BIND) {
            queuedTasks.remove(task.key, task);
            return;
        }
        queue.offer(task);
    }

    private Bitmap acquireBitmap(int w, int h) {
        // A polled bitmap that is recycled or displayed is not put back. The method then allocates
        // a new bitmap.
        ArrayBlockingQueue<Bitmap> pool = bitmapPool.get(w + "x" + h);
        if (pool != null) {
            Bitmap b = pool.poll();
            if (b != null && !b.isRecycled() && !displayedBitmaps.contains(b)) {
                Log.d(TAG, "POOL REUSE sysId=" + System.identityHashCode(b) + " for " + w + "x" + h);
                // Cleared to white so content from an earlier page cannot show through the new
                // render.
                b.eraseColor(Color.WHITE);
                return b;
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    private void offerToPool(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        if (displayedBitmaps.contains(bitmap)) { return; }
        // Only mutable ARGB_8888 bitmaps are pooled, because acquireBitmap hands out that config
        // and Pdfium draws into them.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable()) return;
        String sizeKey = bitmap.getWidth() + "x" + bitmap.getHeight();
        ArrayBlockingQueue<Bitmap> pool = bitmapPool.get(sizeKey);
        if (pool == null) {
            pool = new ArrayBlockingQueue<>(MAX_POOL_PER_SIZE);
            bitmapPool.put(sizeKey, pool);
        }
        pool.offer(bitmap);
    }

    private static final int MAX_QUEUE_SIZE = 40;
    private static final int MAX_RENDER_RETRIES = 2;

    private void startWorker() {
        workerThread = new Thread(() -> {
            // The 200 ms poll timeout lets the loop check running again even when no task arrives.
            while (running || !queue.isEmpty()) {
                RenderTask task;
                try {
                    task = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (task == null) continue;
                } catch (InterruptedException e) { continue; }
                // The poison task has priority -1, so it sorts ahead of every real task and ends
                // the loop at once.
                if (task.poison) break;
                // The key is unregistered before rendering. A request arriving during the render
                // then creates a new task, which the cache check below delivers without rendering
                // again.
                queuedTasks.remove(task.key, task);
                Bitmap acquired = null;
                try {
                    if (bitmapCache.get(task.key) != null) {
                        deliver(task);
                        continue;
                    }
                    acquired = acquireBitmap(task.outWidth, task.outHeight);
                    // openPage must come before renderPageBitmap for that page.
                    core.openPage(document, task.page);
                    core.renderPageBitmap(document, acquired, task.page,
                            task.startX, task.startY,
                            task.fullWidth, task.fullHeight,
                            true);
                    Log.d(TAG, "RENDERED key=" + task.key + " sysId=" + System.identityHashCode(acquired));
                    bitmapCache.put(task.key, acquired);
                    // The cache owns the bitmap now; it must not go back to the pool
                    acquired = null;
                    deliver(task);
                } catch (Exception e) {
                    // A failed render returns its bitmap to the pool and is retried up to twice,
                    // after 100 ms and then 200 ms. After the last failure the callbacks are never
                    // called.
                    if (acquired != null) offerToPool(acquired);
                    if (running && task.retryCount < MAX_RENDER_RETRIES) {
                        task.retryCount++;
                        try { Thread.sleep(100 * task.retryCount); } catch (InterruptedException ignored) {}
                        // The task is registered again so new requests merge into the retry.
                        queuedTasks.put(task.key, task);
                        queue.offer(task);
                    }
                }
            }
            // Cleanup runs on the worker itself, so the document is not closed while a page is
            // rendering.
            closeQuietly();
        }, "pdf-render");
        workerThread.start();
    }

    private void deliver(RenderTask task) {
        mainHandler.post(task::deliver);
    }

    /**
     * Only signals shutdown; the worker releases the resources, or openAsync does if no worker
     * started. The interrupt wakes a worker that is blocked in poll.
     */
    public void close() {
        running = false;
        queue.clear();
        queuedTasks.clear();
        if (workerThread != null) {
            queue.offer(RenderTask.poison());
            workerThread.interrupt();
        }
    }

    /**
     * Synchronized and guarded by closed, so a second call from the open thread or the worker does
     * nothing. evictAll sends bitmaps to the pool through entryRemoved, and the pool is then
     * cleared.
     */
    private synchronized void closeQuietly() {
        if (closed) return;
        closed = true;
        try { if (document != null && core != null) core.closeDocument(document); } catch (Exception ignored) {}
        try { if (parcelFileDescriptor != null) parcelFileDescriptor.close(); } catch (Exception ignored) {}
        try { if (assetFileDescriptor != null) assetFileDescriptor.close(); } catch (Exception ignored) {}
        bitmapCache.evictAll();
        bitmapPool.clear();
        displayedBitmaps.clear();
    }

    private boolean closed = false;

    // ======================= RenderTask =======================
    private static class RenderTask implements Comparable<RenderTask> {
        final String key;
        final int page;
        final int startX, startY;
        final int fullWidth, fullHeight;
        final int outWidth, outHeight;
        /**
         * This is the only field that changes while the task is pending; enqueue lowers it and
         * re-queues the task.
         */
        int priority;
        final long seq;
        final boolean poison;
        int retryCount = 0;
        /**
         * Copy-on-write because mergeFrom may add callbacks on a caller's thread while deliver
         * iterates them on the main thread.
         */
        final List<RenderCallback> callbacks = new CopyOnWriteArrayList<>();

        RenderTask(String key, int page, int startX, int startY, int fullW, int fullH,
                   int outW, int outH, int priority, long seq, RenderCallback callback) {
            this.key = key; this.page = page; this.startX = startX; this.startY = startY;
            this.fullWidth = fullW; this.fullHeight = fullH;
            this.outWidth = outW; this.outHeight = outH;
            this.priority = priority; this.seq = seq; this.poison = false;
            if (callback != null) callbacks.add(callback);
        }

        /**
         * Sentinel that tells the worker loop to stop. Its empty key is never looked up in the
         * cache or in queuedTasks.
         */
        private RenderTask() {
            this.key = ""; this.page = -1; this.startX = 0; this.startY = 0;
            this.fullWidth = 0; this.fullHeight = 0; this.outWidth = 0; this.outHeight = 0;
            this.priority = -1; this.seq = -1; this.poison = true;
        }

        void mergeFrom(RenderTask other) {
            // A callback object already present is not added twice, so it fires once per render.
            for (RenderCallback cb : other.callbacks)
                if (!callbacks.contains(cb)) callbacks.add(cb);
        }

        void deliver() {
            for (RenderCallback cb : callbacks) cb.onRendered(key);
        }

        static RenderTask poison() { return new RenderTask(); }

        @Override
        public int compareTo(RenderTask o) {
            // Lower priority number first; on a tie, the earlier request comes first.
            if (priority != o.priority) return priority - o.priority;
            return Long.compare(seq, o.seq);
        }
    }
}
