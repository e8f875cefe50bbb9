/*
 * Shadows DownloadManager so that enqueue, query and remove work on one static table of entries
 * guarded by LOCK. Each download runs on a daemon pool thread, which updates its entry under LOCK
 * and posts the completion broadcast to the main looper.
 */
package stubs;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Android's DownloadManager service, written for this app's tests and start:
 * a Robolectric shadow of {@link DownloadManager}, registered in src/test/resources/robolectric.properties
 * ({@code shadows=stubs.ShadowDownloadManagerStandIn}).
 *
 * <p>{@code enqueue} downloads the request's URI with {@link HttpURLConnection} on a background thread (so
 * the proxy settings of {@link ApiServer} apply) straight into the request's destination file. The entry goes
 * PENDING, RUNNING, then SUCCESSFUL or FAILED (an HTTP status other than 200, or an I/O error; the partial
 * file is deleted). When it ends, {@link DownloadManager#ACTION_DOWNLOAD_COMPLETE} with
 * {@link DownloadManager#EXTRA_DOWNLOAD_ID} is posted to the main looper and sent from the application
 * context. {@code query} filters by id and by status and answers a cursor with the DownloadManager columns;
 * {@code remove} stops a running download, deletes its file and forgets the entry.
 *
 * <p>State is static. Tests call {@link #reset()} before each test and {@link #awaitIdle(long)} to wait for
 * the downloads; the completion broadcasts then still wait in the main looper
 * ({@code shadowOf(getMainLooper()).idle()}).
 */
@Implements(DownloadManager.class)
@SuppressWarnings("deprecation") // COLUMN_LOCAL_FILENAME, still part of the cursor
public class ShadowDownloadManagerStandIn {

    /** The columns of every cursor {@code query} answers. */
    static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
            DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, DownloadManager.COLUMN_MEDIAPROVIDER_URI};

    private static final Object LOCK = new Object();
    private static final Map<Long, Entry> entries = new LinkedHashMap<>();
    /** Downloads whose thread has not finished yet (including the posting of the broadcast). */
    private static final Set<Entry> active = new LinkedHashSet<>();
    private static long nextId = 1;
    private static ExecutorService pool;

    private static final class Entry {
        long id;
        String uri;
        File destination;
        String title;
        String description;
        String mediaType;
        int status = DownloadManager.STATUS_PENDING;
        int reason;
        long totalBytes = -1;
        long bytesSoFar;
        long lastModified = System.currentTimeMillis();
        volatile boolean cancelled;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Entry e = new Entry();
        // Only the URI, destination, title, description and MIME type are read from the request.
        // Request headers, notification visibility and allowed network types are ignored and no
        // notification is shown, unlike Android, which applies them.
        e.uri = String.valueOf(field(request, "mUri"));
        Uri destination = (Uri) field(request, "mDestinationUri");
        e.title = text(field(request, "mTitle"));
        e.description = text(field(request, "mDescription"));
        e.mediaType = (String) field(request, "mMimeType");
        synchronized (LOCK) {
            e.id = nextId++;
            e.destination = destination != null && "file".equals(destination.getScheme())
                    ? new File(destination.getPath())
                    : new File(RuntimeEnvironment.getApplication().getCacheDir(), "download-" + e.id);
            entries.put(e.id, e);
            active.add(e);
            if (pool == null) {
                pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "DownloadManagerStandIn");
                    t.setDaemon(true);
                    return t;
                });
            }
            pool.execute(() -> download(e));
        }
        return e.id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = (long[]) field(query, "mIds");
        Integer statusFlags = (Integer) field(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (LOCK) {
            for (Entry e : entries.values()) {
                if (ids != null && !contains(ids, e.id)) {
                    continue;
                }
                if (statusFlags != null && (e.status & statusFlags) == 0) {
                    continue;
                }
                cursor.addRow(new Object[] {e.id, e.title, e.description, e.uri, e.mediaType, e.totalBytes,
                        Uri.fromFile(e.destination).toString(), e.destination.getAbsolutePath(), e.status, e.reason, e.bytesSoFar, e.lastModified, null});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        synchronized (LOCK) {
            for (long id : ids) {
                Entry e = entries.remove(id);
                if (e != null) {
                    e.cancelled = true;
                    e.destination.delete();
                    removed++;
                }
            }
        }
        return removed;
    }

    /** Forgets every download; downloads still running stop and send no broadcast. */
    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            for (Entry e : active) {
                e.cancelled = true;
            }
            entries.clear();
            active.clear();
            nextId = 1;
            LOCK.notifyAll();
        }
    }

    /**
     * Waits until no download is pending or running and every completion broadcast has been posted to the
     * main looper. Returns false when the time ran out first.
     */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (!active.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
        }
        return true;
    }

    /** The URIs of the downloads enqueued since the last reset and not removed, oldest first. */
    public static List<String> enqueuedUris() {
        List<String> uris = new ArrayList<>();
        synchronized (LOCK) {
            for (Entry e : entries.values()) {
                uris.add(e.uri);
            }
        }
        return uris;
    }

    private static void download(Entry e) {
        update(e, DownloadManager.STATUS_RUNNING, 0);
        // There is no retry or pause: a connection or read error ends the download as FAILED at
        // once, while Android may mark it PAUSED and try again later.
        int status = DownloadManager.STATUS_FAILED;
        int reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(e.uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                reason = code >= 400 ? code : DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
            } else {
                synchronized (LOCK) {
                    e.totalBytes = connection.getContentLengthLong();
                    if (e.mediaType == null) {
                        e.mediaType = connection.getContentType();
                    }
                }
                File parent = e.destination.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                reason = DownloadManager.ERROR_FILE_ERROR;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(e.destination)) {
                    reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!e.cancelled && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        synchronized (LOCK) {
                            e.bytesSoFar += n;
                        }
                    }
                }
                if (!e.cancelled) {
                    status = DownloadManager.STATUS_SUCCESSFUL;
                    reason = 0;
                }
            }
        } catch (IOException ex) {
            // status stays FAILED with the reason of the step that failed
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            e.destination.delete();
        }
        update(e, status, reason);
        synchronized (LOCK) {
            if (active.remove(e)) {
                Application app = RuntimeEnvironment.getApplication();
                Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                done.setPackage(app.getPackageName());
                done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, e.id);
                new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
            }
            LOCK.notifyAll();
        }
    }

    private static void update(Entry e, int status, int reason) {
        synchronized (LOCK) {
            e.status = status;
            e.reason = reason;
            e.lastModified = System.currentTimeMillis();
        }
    }

    private static boolean contains(long[] ids, long id) {
        for (long i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("DownloadManager stand-in: no field " + name, ex);
        }
    }
}
