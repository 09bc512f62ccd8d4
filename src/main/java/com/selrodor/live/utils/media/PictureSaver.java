package com.selrodor.live.utils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.selrodor.live.R;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.utils.BitmapSaver;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings({"JavadocBlankLines", "unused"})
public class PictureSaver {

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public static void openUrl(@NonNull Context context, @NonNull String urlStr) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
        context.startActivity(browserIntent);
    }

    /**
     * @param context     to get ContentResolver
     * @param contentUri  actual media URI, stored previously
     * @param title       to set title of the stored image
     * @param description to set description of the stored image
     * @return public URI of the stored photo
     */
    @Nullable
    public static Uri saveImage(
            @NonNull final Context context,
            @NonNull final Uri contentUri,
            @Nullable final String title,
            @Nullable final String description) {
        // The path of contentUri is read as a file path, so it must be a file URI. insertImage
        // copies that file into MediaStore.
        try {
            final String mediaUri = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(),
                    contentUri.getPath(),
                    title,
                    description);
            if (mediaUri == null) {
                Analytics.trackError(context, "Fail to save picture: ".concat(String.valueOf(contentUri)));
                return null;
            }
            return Uri.parse(mediaUri);
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    /**
     * @param context         to start activity for view
     * @param publicImagePath public URI to the stored image
     */
    public static void viewImage(@NonNull Context context, @NonNull final Uri publicImagePath) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(publicImagePath, "image/jpg");
        // NEW_TASK allows starting from a non-Activity context. The read grant lets the viewer
        // open the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Launch sharing for a file from a saved image
     *
     * @param fragment current fragment to start activity for result
     * @param contentUri  URI of file
     * @param subject subject of the file
     * @param text    body of the file
     * @param shareIntentRequestCode request code for onActivityResult callback
     * @return final public URI of the stored photo
     */
    @Nullable
    public static Uri shareImage(@NonNull final Fragment fragment,
                                 @NonNull final Uri contentUri,
                                 @Nullable final String subject,
                                 @Nullable final String text,
                                 final int shareIntentRequestCode) {
        final Context context = fragment.requireContext();
        final String encoded = contentUri.getEncodedPath();
        if (encoded == null) {
            Analytics.trackError(context, "Invalid saved picture path: ".concat(String.valueOf(contentUri)));
            return null;
        }
        final File file = new File(encoded);
        @Nullable Uri publicUri = null;
        try {
            // The authority must match the FileProvider declared in the manifest. A file outside
            // the provider's configured paths throws IllegalArgumentException.
            publicUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (final IllegalArgumentException ex) {
            Analytics.trackError(fragment.requireContext(),
                    "Fail to generate file path from a provider: ".concat(String.valueOf(contentUri)),
                    ex);
        }
        // Falls back to a plain file URI when the provider cannot map the file.
        if (publicUri == null) publicUri = Uri.fromFile(file);
        final Intent shareIntent = ShareCompat.IntentBuilder.from(fragment.requireActivity())
                .setType("image/jpg")
                .setSubject(subject)
                .setText(text)
                .setStream(publicUri)
                .setChooserTitle(R.string.selfie_cam_share_action_title)
                .createChooserIntent();
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startActivityForResult(shareIntent, shareIntentRequestCode);
        return publicUri;
    }

    @WorkerThread
    @Nullable
    public static Uri savePhoto(@NonNull final Context context,
                                @NonNull final byte[] bytes) {
        // Only a File object is created here. Nothing is written until saveBitmap.
        final File photoFile = createImageFile(context, ".jpg");
        if (photoFile == null) return null;
        final Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (photo == null) {
            Analytics.trackError(context, "Fail to decode image");
            return null;
        }
        return BitmapSaver.saveBitmap(photo, photoFile);
    }

    /**
     * Crop and resize copy of photo to required size and ratio.
     *
     * @return URI of the saved image or null
     */
    @WorkerThread
    public static Uri resizeImage(@NonNull final Context context,
                                  @NonNull final Uri contentUri,
                                  @Nullable final String watermarkUrl,
                                  @IntRange(from = 1) final int widthRatio,
                                  @IntRange(from = 1) final int heightRatio) {
        // The decode can take a while for large photos, hence WorkerThread.
        final Bitmap photo = BitmapFactory.decodeFile(contentUri.getPath(), new BitmapFactory.Options());
        final int imageWidth = photo.getWidth();
        final int imageHeight = photo.getHeight();
        final float inputAspectRatio = (float) imageWidth / imageHeight;
        final float outputAspectRatio = (float) widthRatio / heightRatio;
        final int outputWidth;
        final int outputHeight;
        if (outputAspectRatio > inputAspectRatio) {
            // Scale width by the output ratio, height equals the original width
            outputWidth = (int) (imageWidth * outputAspectRatio);
            outputHeight = imageWidth;
        } else {
            // Preserve width with original aspect, crop height
            outputWidth = imageWidth;
            outputHeight = (int) (imageWidth / outputAspectRatio);
        }
        // OPTIONS_RECYCLE_INPUT recycles photo, so photo must not be used after this call. The
        // thumbnail is immutable; a mutable copy takes the watermark drawn below.
        final Bitmap canvasPhoto = ThumbnailUtils.extractThumbnail(photo,
                outputWidth, outputHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (watermarkUrl == null) {
            final File photoFile = createImageFile(context, ".jpg");
            if (photoFile == null) return null;
            return BitmapSaver.saveBitmap(canvasPhoto, photoFile);
        }
        final Canvas canvas = new Canvas(canvasPhoto);
        Drawable drawable;
        // A fetched watermark's image is held until it has been drawn.
        CloseableReference<CloseableImage> closeableImageRef = null;
        final int watermarkId = ResourceUtils.getResourceId(context, watermarkUrl);
        // A watermark bundled as a resource is used directly. Any other value is treated as a URI
        // and fetched through Fresco.
        if (watermarkId > 0) {
            drawable = context.getResources().getDrawable(watermarkId);
        } else {
            final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(watermarkUrl))
                    .setResizeOptions(new ResizeOptions(outputWidth, outputHeight))
                    .build();
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
                    .fetchDecodedImage(imageRequest, null);
            try {
                // Blocks until the image pipeline finishes, which is why this method must not run
                // on the main thread.
                closeableImageRef = DataSources.waitForFinalResult(dataSource);
                if (closeableImageRef == null) return null;
                final CloseableImage closeableImage = closeableImageRef.get();
                if (!(closeableImage instanceof CloseableBitmap)) {
                    closeableImageRef.close();
                    return null;
                }
                final Bitmap underlyingBitmap = ((CloseableBitmap)closeableImage).getUnderlyingBitmap();
                drawable = new BitmapDrawable(context.getResources(), underlyingBitmap);
            } catch (final Throwable error) {
                Analytics.trackError(context, "Fail to read datasource: ".concat(String.valueOf(watermarkUrl)), error);
                error.printStackTrace();
                return null;
            } finally {
                //noinspection ConstantConditions
                dataSource.close();
            }
        }
        // The watermark is stretched over the whole output image.
        drawable.setBounds(0, 0, outputWidth, outputHeight);
        drawable.draw(canvas);
        CloseableReference.closeSafely(closeableImageRef);
        final File photoFile = createImageFile(context, ".jpg");
        if (photoFile == null) return null;
        return BitmapSaver.saveBitmap(canvasPhoto, photoFile);
    }

    /**
     * Create a file named <code>cue-CURRENT_DATETIME</code> plus the given extension
     * in the CUELive subdirectory of {@link Context#getFilesDir()}.
     *
     * @param context application Context
     * @return a new {@link File} instance for new image or null if the directory can't be created
     */
    @Nullable
    public static File createImageFile(@NonNull final Context context,
                                       @NonNull final String imageExtension) {
        // Creates the CUELive directory on first use. Returns null only if it is missing and
        // cannot be created.
        final File cueFilesDir = new File(context.getFilesDir(), "CUELive");
        if (!cueFilesDir.exists() && !cueFilesDir.mkdirs()) {
            return null;
        }
        // The timestamp is to the second, so two calls within the same second return the same file
        // name.
        final String timeStamp;
        // The shared formatter is not thread-safe, so callers on different threads take turns.
        synchronized (dateFormat) {
            timeStamp = dateFormat.format(new Date());
        }
        final String imageFileName = "cue-".concat(timeStamp).concat(imageExtension);
        return new File(cueFilesDir, imageFileName);
    }

    public static void scanFile(@NonNull final Context context, @NonNull final String imagePath) {
        // The scan is asynchronous. This call returns before the file has been indexed.
        MediaScannerConnection.scanFile(context, new String[] {imagePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                    }
                });
    }

}
