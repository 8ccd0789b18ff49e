/*
 * Hands out a shared PCM audio stream from the default audio source. The stream is reused while it
 * stays open and replaced once it is closed or absent. A fair reentrant lock guards the stream and
 * the pending task. acquireStream cancels any pending task before returning the stream, and
 * cancelPending can take the same lock again from inside it because the lock is reentrant.
 */
package speech;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

public class AudioSourceHotwordRecognizer implements HotwordRecognizer {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ReentrantLock lock = new ReentrantLock(true);

  @GuardedBy("lock") private PcmAudioStream audioStream;
  // The task that is running.
  @GuardedBy("lock") private Future<?> pendingTask;
  // Indicates whether the current pendingTask is stopped.
  volatile boolean stopped = false;

  // Thread pool with a single thread.
  ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Hotword",
      Process.THREAD_PRIORITY_FOREGROUND));

  @Override
  public AudioSource acquireStream() {
    stopped = false;
    lock.lock();
    try {
      if (pendingTask != null || stopped) {
        cancelPending();
      }
      // A closed stream is replaced rather than reopened, so callers after a close get a fresh
      // stream object.
      if (audioStream == null || audioStream.isClosed()) {
        audioStream = newStream();
      }
      return audioStream;
    } finally {
      lock.unlock();
    }
  }

  private void cancelPending() {
    lock.lock();
    try {
      if (pendingTask != null) {
        if (!pendingTask.isDone()) {
          pendingTask.cancel(true);
        }
        pendingTask = null;
      }
    } finally {
      lock.unlock();
    }
  }

  private PcmAudioStream newStream() {
    return new PcmAudioStream(AudioSourceFactory.createDefault());
  }
}
