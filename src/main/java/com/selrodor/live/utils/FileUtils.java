package com.selrodor.live.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Utils for file handling
 */
public class FileUtils {
    // DEV: Static [ReadWriteLock] map. Required for syncing of R/W file operations
    private static final Map<String, ReadWriteLock> locks = new ConcurrentHashMap<>(0);

    /**
     * Quietly close a resource.
     * Always invoke this when work with [Closeable] object is done
     *
     * @param closeable instance to be closed.
     */
    public static void close(@Nullable Closeable closeable) {
        // Null is accepted so finally blocks can pass a stream that never opened.
        if (null == closeable) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // close(), silence exception
        }
    }

    /**
     * Read file content to [String]
     *
     * @param self [AppContext]
     * @param path file path
     * @return file content
     */
    @Nullable
    public static String readFile(@NonNull Context self, @NonNull String path) {
        StringBuilder data = null;

        // The path is relative to the app's internal files directory.
        final String filePath = self.getFilesDir().getPath() + "/" + path;
        final File file = new File(filePath);

        if (!file.exists()) {
            return null;
        }

        // Locks are keyed by the path string. Reads share a lock with download() only when both
        // use the same path.
        ReadWriteLock lock = getLock(file);
        FileInputStream inputStream = null;

        try {
            lock.readLock().lock();
            inputStream = new FileInputStream(file);
            StringBuilder builder = new StringBuilder();
            // At least one byte, so that reading an empty file reaches end of stream
            byte[] inputBuffer = new byte[Math.max(inputStream.available(), 1)];

            int idx;
            // available() is only an estimate, so the loop keeps reading until -1.
            while ((idx = inputStream.read(inputBuffer)) != -1) {
                builder.append(new String(inputBuffer,0, idx));
            }

            data = builder;
        } catch (IOException e) {
            // A failed read returns null
        } finally {
            close(inputStream);
            // Unlock happens before release, so releaseLock can drop the entry once no thread is
            // waiting.
            lock.readLock().unlock();
            releaseLock(file);
        }

        return (null == data) ? null : data.toString();
    }

    /**
     * Download file from HTTP link. Does nothing if the file already exists.
     *
     * @param link  file link
     * @param file  output file
     * @return true - download succeeded,
     * false - download failed.
     */
    public static boolean download(@NonNull String link, @NonNull File file) {
        // An existing file counts as success, and its content is not checked.
        if (file.exists()) {
            return true;
        }

        ReadWriteLock lock = getLock(file);

        BufferedInputStream input = null;
        FileOutputStream output = null;

        try {
            // The write lock keeps readers of the same path out for the whole download.
            lock.writeLock().lock();
            URL url = new URL(link);
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(file);

            byte buffer[] = new byte[1024];
            int count;

            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, count);
            }

            // The finally block still closes the streams and releases the lock before this value
            // is returned.
            return true;
        } catch (Exception ex) {
            // A partial file would count as downloaded on the next call, so it is removed.
            file.delete();
            return false;

        } finally {
            close(input);
            close(output);
            lock.writeLock().unlock();
            releaseLock(file);
        }
    }

    /**
     * Read [InputStream] content
     *
     * @param stream input stream instance
     * @return [InputStream] content
     */
    @Nullable
    public static String readStream(@NonNull InputStream stream) {
        try {
            // readLine strips line terminators, so lines are joined with no separator. For
            // example, "a\nb" becomes "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed here, so callers must not reuse it.
            close(stream);
        }
    }

    /**
     * Write file from [String] value
     *
     * @param self [AppContext]
     * @param value file content raw
     * @param path stream content path
     * @return true - file written successfully,
     * false - otherwise
     */
    public static boolean writeFile(@NonNull Context self,
                                    @NonNull String value,
                                    @NonNull String path) {

        FileWriter out = null;
        try {
            // FileWriter replaces any existing content at this path.
            final String outputPath = self.getFilesDir().getPath() + "/" + path;
            out = new FileWriter(outputPath);
            out.write(value);
            out.flush();

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Get or create lock for target file
     *
     * @param file target file
     * @return [ReadWriteLock] instance
     */
    private static synchronized ReadWriteLock getLock(@NonNull File file) {
        final String path = file.getPath();
        if (!locks.containsKey(path)) {
            // The method is synchronized, so this check-then-put cannot interleave with another
            // getLock or releaseLock.
            locks.put(path, new ReentrantReadWriteLock());
        }

        return locks.get(path);
    }

    /**
     * Release lock for target file if there are no queued threads.
     *
     * @param file target file
     */
    private static synchronized void releaseLock(@NonNull File file) {
        final String path = file.getPath();
        if (!locks.containsKey(path)) {
            return;
        }
        // Clear unused
        if (!(((ReentrantReadWriteLock) locks.get(path)).hasQueuedThreads())) {
            locks.remove(path);
        }
    }
}
