package speech;

import android.content.Context;

import java.io.File;

/**
 * Where SdkLogger's event log is written: the app's files folder.
 */
public class LogConfig {
    final File logDir;

    public LogConfig(Context context) {
        // Internal storage, private to the app; writing there needs no permission.
        logDir = context.getFilesDir();
    }
}
