/*
 * Reports whether the app's required runtime permissions are granted and whether the terms were
 * accepted. It also maps requested permissions to the groups the app asks for together. Terms
 * acceptance is read from the private "settings" preferences.
 */
package com.selrodor.live.utils.media;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.selrodor.live.utils.SupportFragmentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"JavadocBlankLines", "unused"})
public class PermissionManager {

    public static PermissionManager create(@NonNull final Context context) {
        return new PermissionManager(context);
    }

    public static final String[] requiredPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    // Groups asked for together; a request touching any member of a group brings in the whole
    // group.
    private static final String[][] permissionGroups = {
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
    };

    private final Context context;

    private final SharedPreferences preferences;

    private PermissionManager(@NonNull final Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean hasPermissions() {
        // Returns true whenever the helper's result for the three required permissions is
        // non-null.
        return SupportFragmentUtils.checkPermissions(context, requiredPermissions) != null;
    }

    public static String[][] groupsFor(final String[] permissions) {
        if (permissions == null) {
            return new String[][]{};
        }
        final Set<String> incomingPermissions = new HashSet<>(Arrays.asList(permissions));
        final List<String[]> groups = new ArrayList<>(permissionGroups.length);
        // Groups come out in table order, each at most once. For example, {CAMERA} gives one group
        // {CAMERA, WRITE_EXTERNAL_STORAGE}, and permissions in no group are dropped.
        for (String[] group: permissionGroups) {
            boolean isAdding = false;
            for (String permission: group){
                if (incomingPermissions.contains(permission)) {
                    isAdding = true;
                    break;
                }
            }
            if (isAdding) {
                groups.add(group);
            }
        }
        final String[][] outputGroups = new String[groups.size()][];
        return groups.toArray(outputGroups);
    }

    public boolean hasAcceptedTerms() {
        return preferences.getBoolean("pref:terms", false);
    }

}
