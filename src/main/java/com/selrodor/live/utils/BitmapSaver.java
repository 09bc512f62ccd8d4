package com.selrodor.live.utils;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Save bitmap as a file
 */
public class BitmapSaver {

    /**
     * Create file output stream and write data into new image file
     *
     * @param frame bitmap to be saved
     * @param file  output file
     * @return result file uri
     */
    @WorkerThread
    @Nullable
    public static Uri saveBitmap(@NonNull Bitmap frame, @NonNull File file) {
        Uri uri = null;
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(file);
            // Quality 90 on the 0–100 scale. JPEG has no alpha channel, so any transparency is
            // lost.
            // Set only once the image has been written, so a null result means the file could not
            // be created or written.
            if (frame.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                uri = Uri.fromFile(file);
            }

        } catch (FileNotFoundException e) {
            // The file could not be opened, so null is returned
        } finally {
            // Runs on both paths. close() ignores null when the stream never opened.
            FileUtils.close(stream);
        }

        return uri;
    }
}
