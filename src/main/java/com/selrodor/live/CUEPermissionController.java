package com.selrodor.live;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Asks the host to obtain permissions, and tells it when they have been accepted.
 */
@Keep
public interface CUEPermissionController {
    @Keep
    void requestPermissions(@NonNull String[] permissions);

    @Keep
    void onPermissionsAccepted();
}
