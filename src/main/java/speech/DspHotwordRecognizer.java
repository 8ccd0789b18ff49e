package speech;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Uses the moto dsp to detect a hotword.
 *
 * <p>The dsp_recognizer parameter is toggled off and on to start one-shot dsp
 * hotword detection. The first audio read from the stream that is opened
 * afterwards signals that the hotword was heard.
 */
public class DspHotwordRecognizer implements HotwordRecognizer {
  // Amount of time to wait on acquire stream until it is closed.
  private static final long WAIT_ON_ACQUIRE_STREAM_MS = 3000L;

  // Synchronization lock.
  private final Object lock = new Object();

  // Thread pool with a single thread.
  private final ExecutorService executor =
      Executors.newSingleThreadExecutor(new NamedThreadFactory("Hotword",
          Process.THREAD_PRIORITY_DEFAULT));

  // Callback interface for hotword recognition.
  private HotwordCallback callback;

  // Runnable to start the DSP recognition.
  private Runnable startTask;

  // Handler running on its own handler thread.
  private Handler handler;

  // The task that is running.
  private Future<?> pendingTask;

  // The audio stream being recorded from the mic.
  private PcmAudioStream stream;

  // State representing whether the DSP recognition is running or not.
  private volatile boolean listening = false;

  public DspHotwordRecognizer() {
    HandlerThread thread = new HandlerThread("MotoHotwordHandlerThread");
    thread.start();
    handler = new Handler(thread.getLooper());
    startTask = new Runnable() {
      @Override
      public void run() {
        startDspRecognition();
      }
    };
  }

  private static void setDspParameter(String cmd) {
    try {
      Class audioSystemClass = Class.forName("android.media.AudioSystem");
      Method setParameter = audioSystemClass.getMethod("setParameters",
          new Class[] {String.class});
      setParameter.invoke(null, new Object[] {cmd});
    } catch (final ClassNotFoundException e) {
      Log.e("MotoHotwordDetector", "android.media.AudioSystem is not found. " +
          e.toString());
    } catch (final NoSuchMethodException e) {
      Log.e("MotoHotwordDetector", "Method setParameters in class " +
          "android.media.AudioSystem is not found. " + e.toString());
    } catch (final IllegalAccessException e) {
      Log.e("MotoHotwordDetector", e.toString());
    } catch (final InvocationTargetException e) {
      Log.e("MotoHotwordDetector", e.toString());
    }
  }

  /**
   * Starts one-shot dsp hotword detection; callback hears the hotword.
   */
  public void startListening(HotwordCallback callback) {
    this.callback = callback;
    handler.post(startTask);
  }

  private void startDspRecognition() {
    // listening is set before submit, so the task sees it even when its read returns at once.
    listening = true;
    pendingTask = executor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            // Toggle dsp_recognizer to initiate one-shot dsp hotword detection.
            if (stream == null || stream.waitForClose(WAIT_ON_ACQUIRE_STREAM_MS)) {
              setDspParameter("dsp_recognizer=off");
              setDspParameter("dsp_recognizer=on");

              // Open an audio stream used to detect a hotword phrase, unless acquireStream has
              // stopped the detection meanwhile.
              synchronized (lock) {
                if (!listening) {
                  return;
                }
                stream = newStream();
              }
              byte[] buffer = new byte[2];
              // Blocks until the DSP releases audio; the first bytes mean the hotword was heard.
              int bytesRead = stream.read(buffer);
              if (bytesRead % 2 != 0) {
                // PCM 16 bit audio must be read with an even number of bytes.
                stream.read(); // Read one more byte.
                bytesRead++;
              }

              // listening is checked so that a read ended by stopDspRecognition does not fire the
              // callback.
              if (bytesRead > 0 && listening) {
                // Hotword detected, invoke callback method.
                Logger.info("MotoHotwordDetector", "hotword is detected");
                callback.onHotword(0);
              }

              listening = false;
            } else {
              throw new RuntimeException("Cannot start moto hotword because " +
                  "previous audio input stream is not closed");
            }
          } catch (Exception e) {
            // Errors after a stop are expected, so they are logged only while listening.
            if (listening) {
              Log.e("DspHotwordRecognizer", "caught exception while waiting " +
                  "on hotword", e);
            }
          }
        }
      });
  }

  @Override
  public AudioSource acquireStream() {
    synchronized (lock) {
      // Stop any running dsp hotword detection.
      if (listening) {
        stopDspRecognition();
      }
      // If there is no open audio stream, start a new one.
      if (stream == null || stream.isClosed()) {
        stream = newStream();
      }
      return stream;
    }
  }

  private void stopDspRecognition() {
    listening = false;
    // Turning the DSP parameter off unblocks the pending read so the task can end.
    setDspParameter("dsp_recognizer=off");
    if (pendingTask != null) {
      if (!pendingTask.isDone()) {
        pendingTask.cancel(true);
      }
      pendingTask = null;
    }
  }

  private PcmAudioStream newStream() {
    return new PcmAudioStream(AudioSourceFactory.createDefault());
  }
}
