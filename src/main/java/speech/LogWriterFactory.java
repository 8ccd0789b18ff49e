package speech;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Makes a dispatcher that appends each event as one line to the file "name" in the log folder,
 * writing on the given executor.
 */
public class LogWriterFactory {

    public static EventDispatcher create(Context context, final Executor executor, String name,
                                         LogConfig config) {
        final File file = new File(config.logDir, name);
        return new EventDispatcher() {
            @Override
            public void dispatch(final String json) {
                // Lines stay in dispatch order only if the executor runs one task at a time.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Opened in append mode and closed for every event, so each line is
                        // flushed at the cost of one open per event.
                        try (OutputStream out = new FileOutputStream(file, true)) {
                            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            // A failed write loses that event.
                            Logger.error("LogSDK", "Can't write event to %s", e, file);
                        }
                    }
                });
            }
        };
    }
}
