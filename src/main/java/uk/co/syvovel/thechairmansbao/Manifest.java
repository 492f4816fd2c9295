package uk.co.syvovel.thechairmansbao;

/**
 * Holds the permission name as a constant so code refers to it by field instead of repeating the
 * literal.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to control the playback of content from this device.
         */
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
