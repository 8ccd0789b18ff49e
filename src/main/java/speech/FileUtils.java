package speech;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file reads and writes for small files; a failure is logged and read gives null.
 */
public class FileUtils {
    private static final String TAG = "[SpeechSDK]FileUtils";

    public static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Logger.error(TAG, "Can't read " + path, e);
            return null;
        }
    }

    public static void writeBytes(byte[] data, String path) {
        try {
            // Creates the file or truncates it; the parent folder must already exist.
            Files.write(new File(path).toPath(), data);
        } catch (IOException e) {
            // A failed write is only logged, and the caller is not told.
            Logger.error(TAG, "Can't write " + path, e);
        }
    }
}
