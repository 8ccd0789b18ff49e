package speech;

import java.io.IOException;

/**
 * 16-bit PCM audio read from an AudioSource; it tells whether it was closed and lets another
 * thread wait until it is.
 */
public class PcmAudioStream extends AudioSource {
  private final AudioSource source;
  private final Object closeLock = new Object();
  private boolean closed = false;

  public PcmAudioStream(AudioSource source) {
    this.source = source;
  }

  public boolean isClosed() {
    synchronized (closeLock) {
      return closed;
    }
  }

  /**
   * Waits at most timeoutMs for close() and returns whether the stream is closed.
   */
  public boolean waitForClose(long timeoutMs) throws InterruptedException {
    // The deadline uses nanoTime, so wall-clock changes don't stretch the wait; 500 ms gives
    // 500,000,000 ns.
    long deadline = System.nanoTime() + timeoutMs * 1000000L;
    synchronized (closeLock) {
      long left = timeoutMs;
      // This loops because wait can return early; a timeout of zero or less returns at once.
      while (!closed && left > 0) {
        closeLock.wait(left);
        left = (deadline - System.nanoTime()) / 1000000L;
      }
      return closed;
    }
  }

  @Override
  public int getSampleRate() {
    return source.getSampleRate();
  }

  @Override
  public int read() throws IOException {
    return source.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return source.read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    synchronized (closeLock) {
      // A second close returns here, so the source is closed only once.
      if (closed) {
        return;
      }
      closed = true;
      closeLock.notifyAll();
    }
    // This is outside the lock, so a slow close never blocks isClosed; waiters are woken before
    // the source itself is closed.
    source.close();
  }
}
