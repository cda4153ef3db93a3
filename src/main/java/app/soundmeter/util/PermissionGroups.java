/*
 * Holds permission-name arrays ready to pass to a runtime permission request: the legacy
 * external-storage pair, several combinations of the granular media-read permissions, and the
 * microphone permission.
 */
package app.soundmeter.util;

import android.Manifest;

public class PermissionGroups {

    /**
     * Read and write access to shared storage, requested together.
     */
    public static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static String[] mediaImageAudioPermissions = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO
    };
    public static String[] audioMediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_AUDIO
    };

    public static String[] videoMediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_VIDEO
    };

    public static String[] imageVideoPermissions = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };
    public static final String[] recordAudioPermission = {Manifest.permission.RECORD_AUDIO};
}
