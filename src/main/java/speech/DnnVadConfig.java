package speech;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the DNN voice activity detector, read from the folder the vadconfig resource was
 * extracted to; each load replaces the previous settings.
 */
public class DnnVadConfig {
    private static final Properties settings = new Properties();

    public static void load(String dir) throws IOException {
        InputStream in = new FileInputStream(new File(dir, "dnn_vad.config"));
        try {
            // Clear and load run under one lock, so two loads cannot interleave.
            synchronized (settings) {
                settings.clear();
                // A parse error partway leaves the settings cleared and only partly loaded.
                settings.load(in);
            }
        } finally {
            in.close();
        }
        Logger.info("[SpeechSDK]DnnVadConfig", "loaded " + settings);
    }
}
