/*
 * Records camera state as breadcrumbs under fixed keys. It keeps the application context, so the
 * reporter can outlive the context it was made from; CameraController clears the focus key when it
 * closes the camera.
 */
package com.selrodor.live.camera;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selrodor.live.analytics.Analytics;

final class CameraReporter {

    @NonNull final Context context;

    CameraReporter(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    final void reportFocus(@NonNull String focusMode) {
        Analytics.setBreadcrumb(this.context, "camera:focus", focusMode);
    }

    final void reportPreview(boolean previewing) {
        Analytics.setBreadcrumb(this.context, "camera:preview", Boolean.toString(previewing));
    }
}
