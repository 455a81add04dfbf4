/*
 * Loads bitmaps by URL through three tiers: an in-memory map of up to 15 recently used bitmaps, an
 * SQLite table of PNG blobs, and an HTTP download, with each lower tier filling the ones above it.
 * Requests for one URL share a single Task and a per-URL listener list. Tasks run one at a time
 * from tasksQueue, and each finished task starts the next. Disk reads and downloads run on two
 * single-thread executors unless the caller allows synchronous work. Results, errors and queue
 * advances are posted to mainThreadHandler, and the shared maps and queue are guarded by the enum
 * instance's monitor.
 */
package com.zenberel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;

public enum ImagesCache {
    INSTANCE;

    private static final int MAX_BITMAPS_IN_MEMORY = 15;
    private static boolean LOG_CALLS = true;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * touches INSTANCE. Every listener callback and every queue advance runs there.
     */
    private Handler mainThreadHandler = new Handler();
    private Database database = new Database();
    /**
     * Memory tier keyed by URL. lastUsedCachedImages orders the same keys from most to least
     * recently used, front first, and purgeMemoryCache evicts from its tail.
     */
    private HashMap<String, Bitmap> cachedImages = new HashMap<String, Bitmap>();
    private LinkedList<String> lastUsedCachedImages = new LinkedList<String>();
    /**
     * Callers waiting on each URL. A key present here means a Task for that URL is queued or
     * running, which is how loadImage avoids duplicate work. The key is removed once its listeners
     * have been notified.
     */
    private HashMap<String, List<OnImageLoadedListener>> listeners = new HashMap<String, List<OnImageLoadedListener>>();
    /**
     * Each executor has a single thread, so disk reads run one after another, and so do downloads.
     */
    private ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService webExecutor = Executors.newSingleThreadExecutor();
    /**
     * The head is the running task and only the head is ever started; taskComplete removes it and
     * starts the new head.
     */
    private LinkedList<Task> tasksQueue = new LinkedList<Task>();

    public static final ImagesCache getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps each downloaded bitmap as a PNG blob with its URL and last-use time in milliseconds.
     * Each method opens the database, does its work and closes it. The methods are synchronized on
     * the helper, so calls from the two executors run one at a time.
     */
    private final class Database extends SQLiteOpenHelper {

        final class ImagesTable {
            private static final String TABLE_NAME = "images";
            private static final String COLUMN_ID = "id";
            private static final String COLUMN_URL = "url";
            private static final String COLUMN_IMAGE = "image";
            private static final String COLUMN_LAST_USE = "last_use";
        }

        static final String DATABASE_NAME = "images";
        static final int DATABASE_VERSION = 1;


        Database() {
            // The path from getDatabaseFilepath is either an absolute file under the external
            // cache directory or a bare name.
            super(getGlobalContext(), getDatabaseFilepath(), null, DATABASE_VERSION);
        }

        @Override
        public synchronized void onCreate(SQLiteDatabase db) {
            String sql = String.format("create table %s (%s integer primary key, %s string, %s blob, %s integer)",
                    ImagesTable.TABLE_NAME, ImagesTable.COLUMN_ID, ImagesTable.COLUMN_URL, ImagesTable.COLUMN_IMAGE, ImagesTable.COLUMN_LAST_USE);
            db.execSQL(sql);
        }

        @Override
        public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Inserts a new row on every call, since the table puts no unique constraint on url.
         * Failures are logged and dropped, so a bitmap that fails to save lives only in the memory
         * tier.
         */
        synchronized void saveImage(String url, Bitmap image) {
            SQLiteDatabase db = null;
            ByteArrayOutputStream ostream = null;
            try {
                db = getWritableDatabase();

                /**
                 * Save image to database
                 */
                ostream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                byte[] data = ostream.toByteArray();
                long currTimeMS = new Date().getTime();
                ContentValues values = new ContentValues(3);
                values.put(ImagesTable.COLUMN_URL, url);
                values.put(ImagesTable.COLUMN_IMAGE, data);
                values.put(ImagesTable.COLUMN_LAST_USE, currTimeMS);
                db.insert(ImagesTable.TABLE_NAME, null, values);
            } catch (Exception ex) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot save image");
                    ex.printStackTrace();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Seven days: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which still fits in int arithmetic
         * before it is widened to long.
         */
        static final long IMAGE_EXPIRATION_DURATION_MS = 1000 * 60 * 60 * 24 * 7;

        /**
         * Returns the decoded bitmap of the first row whose url matches. It returns null when no
         * row matches or the read fails. A hit also sets last_use to now, which keeps that row out
         * of purgeDatabase for another seven days.
         */
        synchronized Bitmap getImage(String url) {
            SQLiteDatabase db = null;
            Bitmap result = null;
            try {
                db = getReadableDatabase();

                /**
                 * Read image from database
                 */
                Cursor c = db.query(ImagesTable.TABLE_NAME, new String[]{ImagesTable.COLUMN_ID, ImagesTable.COLUMN_IMAGE},
                        String.format("%s = ?", ImagesTable.COLUMN_URL), new String[]{url}, null, null, null);
                if (c.moveToNext()) {
                    int id = c.getInt(0);
                    byte[] image = c.getBlob(1);
                    result = BitmapFactory.decodeByteArray(image, 0, image.length);

                    long currTimeMS = new Date().getTime();
                    ContentValues update = new ContentValues(2);
                    update.put(ImagesTable.COLUMN_LAST_USE, currTimeMS);
                    String whereClause = String.format("%s = %d", ImagesTable.COLUMN_ID, id);
                    db.update(ImagesTable.TABLE_NAME, update, whereClause, null);
                }
                c.close();
            } catch (Exception ex) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot read image");
                    ex.printStackTrace();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return result;
        }

        /**
         * Deletes every row whose last_use is older than now minus seven days. For example, a row
         * last read eight days ago is deleted, while one read yesterday is kept.
         */
        synchronized void purgeDatabase() {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                long expirationTimestamp = new Date().getTime() - IMAGE_EXPIRATION_DURATION_MS;
                db.beginTransaction();
                int rowsPurged = db.delete(ImagesTable.TABLE_NAME, String.format("%s < %d", ImagesTable.COLUMN_LAST_USE, expirationTimestamp), null);
                db.setTransactionSuccessful();
                db.endTransaction();
                if (LOG_CALLS && Log.LOG_ENABLED) {
                    Log.d("Purged " + rowsPurged + " outdated images from cache.");
                }

            } catch (Exception ex) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot purge database");
                    ex.printStackTrace();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    public static interface OnImageLoadedListener {
        void imageLoaded(String url, Bitmap image, boolean isCached);

        void imageError(String url);
    }

    /**
     * Purges only the SQLite tier, on the caller's thread; bitmaps already in memory are
     * untouched.
     */
    public void purgeUnused() {
        database.purgeDatabase();
    }

    /**
     * On API level 7, or when external storage is not mounted or has no cache directory, it
     * returns the bare name, which SQLiteOpenHelper resolves inside the app's private database
     * directory. Otherwise it returns an absolute path under the external cache directory.
     */
    private String getDatabaseFilepath() {
        String filepath = null;
        if (Build.VERSION.SDK_INT == 7) {
            filepath = "images";
        } else {
            Boolean sdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdPresent) {
                File cacheDir = getGlobalContext().getExternalCacheDir();
                if (cacheDir == null) {
                    filepath = "images";
                } else {
                    File outputFile = new File(cacheDir, "images");
                    filepath = outputFile.getAbsolutePath();
                }
            } else {
                filepath = "images";
            }
        }
        return filepath;
    }

    private Context getGlobalContext() {
        return BaseApplication.getInstance();
    }

    /**
     * Fully asynchronous variant: both the disk read and the download run on executors.
     */
    public void loadImage(String url, OnImageLoadedListener listener) {
        loadImage(url, false, false, listener);
    }

    /**
     * An empty or null URL reports imageError at once on the calling thread. A memory hit also
     * calls back synchronously, with isCached true, and moves the URL to the front of the use
     * order. Otherwise the listener joins the URL's waiting list, and only the first request for
     * that URL creates a Task.
     */
    public void loadImage(String url, boolean allowSynchronousDiskRead, boolean allowSynchronousWebRead, OnImageLoadedListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.imageError(url);
        } else {
            synchronized (this) {
                //first check this map for cached images
                Bitmap result = cachedImages.get(url);
                if (result != null) {
                    lastUsedCachedImages.remove(url);
                    lastUsedCachedImages.add(0, url);
                    listener.imageLoaded(url, result, true);
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.d("Using image from mem cahce from url" + url);
                    }
                } else {
                    List<OnImageLoadedListener> urlListeners = listeners.get(url);

                    //if there is no one waiting for this image - start REAL processing
                    if (urlListeners == null) {
                        urlListeners = new LinkedList<OnImageLoadedListener>();
                        urlListeners.add(listener);
                        listeners.put(url, urlListeners);

                        Task getImageTask = new Task(url, allowSynchronousDiskRead, allowSynchronousWebRead);
                        // With an empty queue the task becomes the head and starts now, on this
                        // thread. Otherwise it is inserted at index 1, just behind the running
                        // head, so the newest request runs next: queue [A, B] plus C gives [A, C,
                        // B]. Such a task starts later from taskComplete on the handler's thread,
                        // so synchronous web reads are turned off for it.
                        if (tasksQueue.isEmpty()) {
                            tasksQueue.add(getImageTask);
                            getImageTask.start();
                        } else {
                            getImageTask.allowSynchronousWebRead = false;
                            tasksQueue.add(1, getImageTask);
                        }

                    } else {
                        //there are several clients waiting for same image - just add one more listener
                        urlListeners.add(listener);
                    }
                }
            }
        }
    }

    /**
     * Handles one pass for a URL: disk first, then the web on a miss. Every outcome ends in
     * taskComplete so the queue advances.
     */
    private class Task {
        String url;
        boolean allowSynchronousDiskRead;
        boolean allowSynchronousWebRead;

        Task(String url, boolean allowSynchronousDiskRead, boolean allowSynchronousWebRead) {
            this.url = url;
            this.allowSynchronousDiskRead = allowSynchronousDiskRead;
            this.allowSynchronousWebRead = allowSynchronousWebRead;
        }

        void start() {
            // The synchronous path runs the disk read on whichever thread called start.
            if (allowSynchronousDiskRead) {
                getDatabaseImage.run();
            } else {
                databaseExecutor.execute(getDatabaseImage);
            }
        }

        Runnable getDatabaseImage = new Runnable() {
            @Override
            public void run() {
                //read from disk
                Bitmap result = database.getImage(url);
                if (result != null) {
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.d("Using image from database cache for url " + url);
                    }
                    //save in memory cache
                    synchronized (ImagesCache.this) {
                        cachedImages.put(url, result);
                        lastUsedCachedImages.add(0, url);
                        purgeMemoryCache();
                    }

                    // The instant flag becomes isCached for listeners, so a disk hit reports true
                    // only when it was read synchronously.
                    reportSuccessToListeners(url, result, allowSynchronousDiskRead);
                    taskComplete(Task.this);
                } else {
                    // On a miss the web runnable takes over and calls taskComplete itself, which
                    // is why this branch does not.
                    if (allowSynchronousWebRead) {
                        getWebImage.run();
                    } else {
                        webExecutor.execute(getWebImage);
                    }
                }
            }
        };

        Runnable getWebImage = new Runnable() {
            @Override
            public void run() {
                //load from the internet
                if (LOG_CALLS && Log.LOG_ENABLED) {
                    Log.d("Starting image download for url " + url);
                }
                Bitmap result = null;

                try {
                    HttpResponse response = SharedHTTPClient.executeGet(url, null);
                    // A null response or any status outside 200–299 counts as a failure; for
                    // example, 304 or 404 leaves result null.
                    if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
                        result = null;
                    } else {
                        InputStream content = response.getEntity().getContent();
                        try {
                            result = BitmapFactory.decodeStream(content);
                        } finally {
                            content.close();
                        }
                    }
                } catch (Exception ex) {
                    result = null;
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.e("Data at url " + url + " is not an image");
                        ex.printStackTrace();
                    }
                }

                if (result != null) {
                    // Saved on the web thread before the memory update. A failed save is logged
                    // inside saveImage and does not stop the listeners from being told.
                    database.saveImage(url, result);
                    synchronized (ImagesCache.this) {
                        cachedImages.put(url, result);
                        lastUsedCachedImages.add(0, url);
                        purgeMemoryCache();
                    }

                    reportSuccessToListeners(url, result, false);
                } else {
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.d("Failed to download image for url " + url);
                    }

                    reportErrorToListeners(url);
                }

                // Runs after both success and error reporting, so a failed download never stalls
                // the queue.
                taskComplete(Task.this);
            }
        };
    }

    /**
     * Removes at most one entry, the least recently used. Inserting a 16th bitmap gives size 16 >
     * 15 and evicts the tail. Each insert into cachedImages is followed by this call.
     */
    private synchronized void purgeMemoryCache() {
        if (cachedImages.size() > MAX_BITMAPS_IN_MEMORY) {
            String url = lastUsedCachedImages.getLast();
            lastUsedCachedImages.removeLast();
            cachedImages.remove(url);
        }
    }

    /**
     * Posted to the main-thread handler so queue changes happen there in order. The finished task
     * must be the head, and anything else throws. The next head is then started on this handler's
     * thread.
     */
    private void taskComplete(final Task task) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ImagesCache.this) {
                    if (tasksQueue.peek() != task) {
                        throw new RuntimeException("Task queue is corrupted: " + tasksQueue + ", " + task.toString());
                    }
                    tasksQueue.remove(0);
                    if (!tasksQueue.isEmpty()) {
                        tasksQueue.peek().start();
                    }
                }
            }
        });

    }

    /**
     * Notifies every waiting listener on the handler's thread, then clears the URL's entry. A
     * later loadImage for the same URL then starts a new task or hits memory.
     */
    private void reportSuccessToListeners(final String url, final Bitmap result, final boolean instant) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ImagesCache.this) {
                    List<OnImageLoadedListener> urlListeners = listeners.get(url);
                    for (OnImageLoadedListener listener : urlListeners) {
                        listener.imageLoaded(url, result, instant);
                    }
                    listeners.remove(url);
                }
            }
        });
    }

    /**
     * Delivered the same way as success. Failures are not cached, so a later request for this URL
     * tries disk and web again.
     */
    private void reportErrorToListeners(final String url) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ImagesCache.this) {
                    List<OnImageLoadedListener> urlListeners = listeners.get(url);
                    for (OnImageLoadedListener listener : urlListeners) {
                        listener.imageError(url);
                    }
                    listeners.remove(url);
                }
            }
        });
    }
}
