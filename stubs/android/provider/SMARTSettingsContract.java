/*
 * Stand-in for the platform's contract class of the smart-settings provider, which no registry
 * serves. It holds only the members that this provider uses.
 */
package android.provider;

import android.net.Uri;

public final class SMARTSettingsContract {
    public static final Uri BASE_CONTENT_URI =
            Uri.parse("content://com.android.providers.smartsettings");

    public static final class UpdateOptionsColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "updateoptions");
    }

    public static final class PasswordColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "password");
    }

    public static final class ExportedSettingsOptionsColumns {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(BASE_CONTENT_URI, "exported_settings");
    }
}
