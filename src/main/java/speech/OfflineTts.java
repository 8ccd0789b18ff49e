/*
 * Sets up an offline speech engine in native code and synthesizes text with it. The static init
 * call enables native logging, points the engine at model files under resourceDir/tts_config, then
 * copies each missing or changed bundled file listed in /config/resource.conf into that directory.
 * getInstance lazily creates one shared instance holding a native SynthesisSystem, and synthesize
 * forwards text to it with a sampleRate of 16000.
 */
package speech;

import com.torsazo.be.speech.tts.jni.ttsJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class OfflineTts {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile OfflineTts instance;
    private static boolean initialized = false;
    private SynthesisSystem system = null;
    
    private OfflineTts() {
        system = new SynthesisSystem();
    }
    
    public static OfflineTts getInstance() {
        // Checked again under the lock because two threads can both see null before either enters
        // the synchronized block.
        if (instance == null) {
            synchronized (OfflineTts.class) {
                if (instance == null) {
                    instance = new OfflineTts();
                }
            }
        }
        return instance;
    }
    
    public static void init(String resourceDir) {
        ttsJNI.InitLogging(resourceDir, "offline_tts");
        ttsJNI.SetLogLevel(0);
        configureEngine(resourceDir);
        // A per-file IOException inside copyConfig arrives here as a RuntimeException, so the next
        // line is not reached.
        copyConfig(resourceDir);
        initialized = true;
    }
    
    public byte[] synthesize(String query) {
        return system.synthesize(query, 16000);
    }
    
    // Copies each bundled file listed in resource.conf into resourceDir/tts_config
    // when it is missing there or its MD5 differs from the bundled one.
    private static void copyConfig(String resourceDir) {
        File file = new File(resourceDir, "/tts_config");
        // mkdir creates only the last directory level, so resourceDir itself must already exist
        // for the copies below to succeed.
        if (!file.exists() && !file.isDirectory()) {
            file.mkdir();
        }
        InputStream confInput = OfflineTts.class.getResourceAsStream("/config/resource.conf");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(confInput));
        String line = null;
        try {
            // Each line of resource.conf is taken as a file name, used both under /config/ on the
            // classpath and under resourceDir/tts_config.
            while ((line = bufferedReader.readLine()) != null) {
                FileInputStream copiedInput = null;
                InputStream bundledInput = null;
                OutputStream fileOut = null;
                try {
                    File modelFile = new File(resourceDir + "/tts_config", line);
                    if (modelFile.exists()) {
                        copiedInput = new FileInputStream(modelFile);
                        bundledInput = OfflineTts.class.getResourceAsStream("/config/" + line);
                        // Both digests consume their streams, so the bundled resource is closed and
                        // reopened before it is copied.
                        if (!md5Hex(bundledInput).equals(md5Hex(copiedInput))) {
                            bundledInput.close();
                            bundledInput = OfflineTts.class.getResourceAsStream("/config/" + line);
                            System.out.println(modelFile.toString());
                            fileOut = new FileOutputStream(modelFile);
                            copyStream(bundledInput, fileOut);
                        }
                    } else {
                        bundledInput = OfflineTts.class.getResourceAsStream("/config/" + line);
                        System.out.println(modelFile.toString());
                        fileOut = new FileOutputStream(modelFile);
                        copyStream(bundledInput, fileOut);
                    }
                } catch (IOException e) {
                    // Only the message is kept; this unchecked exception is not caught by the
                    // outer IOException handler, so after the finally blocks close the streams it
                    // ends the loop and leaves init.
                    throw new RuntimeException(e.getMessage());
                } finally {
                    try {
                        if (bundledInput != null)
                            bundledInput.close();
                        if (fileOut != null)
                            fileOut.close();
                        if (copiedInput != null)
                            copiedInput.close();
                    } catch (IOException closeE) {
                        
                    }
                }
            }
        } catch (IOException e) {
            // A read failure on resource.conf is only printed; files already processed stay
            // copied.
            System.err.print(e.toString());
        } finally {
            try {
                confInput.close();
            } catch (IOException e) {
                
            }
        }
    }
    
    /**
     * Copies in 4 KB chunks until read returns -1; neither stream is closed here, the caller
     * closes both.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
        }
    }
    
    /**
     * Reads the stream to its end without closing it. The digest is read as a non-negative
     * BigInteger (signum 1) and printed in base 16, so leading zero digits are not written; both
     * sides of the comparison in copyConfig go through this same formatting.
     */
    public static String md5Hex(InputStream in) throws IOException {
        MessageDigest digest = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.err.print(e.toString());
        }
        while ((len = in.read(buffer, 0, 1024)) != -1) {
            digest.update(buffer, 0, len);
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }
    
    /**
     * Resolves the two model files and the resource proto under resourceDir/tts_config, the
     * directory copyConfig fills, and passes them with fixed flags to the native engine.
     */
    private static void configureEngine(String resourceDir) {
        ttsJNI.SetMandarinSegmenterHmmDictPath("");
        ttsJNI.SetMandarinSegmenterUserDictPath("");
        ttsJNI.SetMandarinHTSModelPath(
            new File(resourceDir, "/tts_config/cissy_portable.model").getPath());
        ttsJNI.SetEnglishHTSModelPath(
            new File(resourceDir, "/tts_config/news_portable_eng.model").getPath());
        ttsJNI.SetResourceProto(
            new File(resourceDir, "/tts_config/offline_resource.proto").getPath());
        ttsJNI.SetUseCrfModelForPosFlag(false);
        ttsJNI.SetUsePosModuleFlag(false);
        ttsJNI.SetLoadDartsFromFileFlag(true);
        ttsJNI.SetSpeedFlag(1.1);
    }
}
