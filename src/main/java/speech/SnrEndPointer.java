package speech;

import android.util.Log;

import com.torsazo.speech.SpeechService;

import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * AudioSource that decorates another AudioSource, providing start- and
 * end-of-speech detection. After a few warm-up frames, the RMS of the following
 * frames is averaged into a background noise baseline, and a frame counts as
 * speech when its RMS is above 1.2 times that baseline.
 *
 * The audio stream is aligned on 'frames' of 20 ms of audio.
 */
public class SnrEndPointer extends AudioSource {

  // Default number of frames that constitute a speech section in
  // the audio stream.
  private static int speechFrames = 3;

  // Default number of frames that constitute a silence section in
  // the audio stream once speech has begun.
  private static int silenceFrames = 50;

  private static final String TAG = "[SpeechSDK]SnrEndPointer";
  // Delegate AudioSource.
  private AudioSource source;
  // Partitions the audio stream into frames.
  private AudioFrameBuffer frameBuffer;
  // Accumulator for most recent 'noise' samples
  private float baselineRms;
  // Number of frames used for calibration.
  private int calibrationFrames;
  private int sampleRate;
  private EndPointListener listener;

  // Window used for detecting speech.
  private SlidingWindowCounter window;
  // Number of initial frames to ignore before speech detection starts.
  private int warmupFrames;
  // Internal state.
  private EndPointState state;

  // Signals to the thread pumping data from delegate source that we're done.
  private volatile boolean mClosed;

  /**
   * speechFrames and silenceFrames are static, so building one SnrEndPointer changes the
   * thresholds used by every other instance.
   */
  public SnrEndPointer(AudioSource source, EndPointListener listener, int speechPeriodMs,
      int silencePeriodMs) {
    initialize(source, listener);
    // Convert the periods in milliseconds into counts of 20 ms frames.
    speechFrames = speechPeriodMs / 20;
    // Example: speechPeriodMs 60 gives 3 speech frames and silencePeriodMs 1000 gives 50 silence
    // frames; values under 20 give 0, and a 0 threshold lets any pushed frame pass.
    silenceFrames = silencePeriodMs / 20;
  }

  @SneakyThrows
  private static int readFully(InputStream in, byte[] buf, int offset, int length) {
    int totalBytes = 0, n = -1;
    // Loops because a single read may return fewer bytes than asked for; it stops on end of stream
    // or once length bytes are in.
    while (totalBytes < length && (n = in.read(buf, offset + totalBytes, length - totalBytes)) >= 0) {
      totalBytes += n;
    }
    // Returns -1 only when nothing was read and the stream was already at its end; a partial read
    // returns its byte count.
    return (totalBytes != 0 || n != -1) ? totalBytes : -1;
  }

  private void initialize(AudioSource src, EndPointListener lst) {
    mClosed = false;
    window = new SlidingWindowCounter(8);
    state = EndPointState.PRE_SPEECH;
    baselineRms = 0;
    warmupFrames = 8;
    calibrationFrames = 25;
    source = src;
    listener = lst;
    sampleRate = source.getSampleRate();
    // Bytes per 20 ms frame of 16 bit mono PCM: 16000 Hz gives 16000 * 20 * 2 / 1000 = 640 bytes.
    int bufferSize = ((sampleRate * 20) * 2) / 1000;
    // 16 bit PCM data needs an even number of bytes per frame.
    if (bufferSize % 2 == 1) {
      bufferSize++;
    }
    frameBuffer = new AudioFrameBuffer(bufferSize);
    AudioUtils.setSmoothedPower(SpeechConfig.getSmoothedPower());
  }

  private void setState(EndPointState state) {
    if (Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
      Logger.verbose(TAG, "state was " + this.state + " is now " + state);
    }
    this.state = state;
  }

  /**
   * Reading single bytes is not supported.
   */
  @Override
  public int read() {
    throw new UnsupportedOperationException("Don't do that");
  }

  @Override
  @SneakyThrows
  public void close() {
    // Closing only stops the pump and closes the delegate; the frame buffer keeps whatever it
    // still holds.
    Logger.verbose(TAG, "calculated baseline " + baselineRms);
    mClosed = true;
    source.close();
  }

  @Override
  public int getSampleRate() {
    if (source != null) {
      return source.getSampleRate();
    }
    return -1;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) {
    // Serves leftover bytes of the current frame first; readInto returns 0 or less when the frame
    // is used up.
    int read = frameBuffer.readInto(buffer, offset, length);
    // If the first time read doesn't read enough data, read() source stream until buffer
    // is filled or source stop current recording.
    if (read != length) {
      int number = 0;
      if (read != -1) {
        number = read;
      }
      int start = offset + number;
      int remaining = length - number;
      int total = number;
      while (remaining > 0) {
        // fill() reads enough data to fill local buffer.
        frameBuffer.fill(source);
        read = frameBuffer.readInto(buffer, start, remaining);
        if (read > 0) {
          float rms = frameBuffer.rms();
          if (Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
            Logger.verbose(TAG, String.format("Rms: %f - %f, State: %s", rms, baselineRms, state));
          }
          // Skip detection while speech is forced or the speech service says so.
          if (state != EndPointState.SPEECH_FORCED) {
            if (!SpeechService.isReady() && !SpeechService.isPaused()) {
              processRms(rms);
            }
          }
          remaining -= read;
          start += read;
          total += read;
        } else {
          // A non-positive count here means the delegate gave no data; bytes already copied this
          // call are still reported.
          return total > 0 ? total : read;
        }
      }
      read = total;
    }
    return read;
  }

  private void processRms(float rms) {
    // Warm-up frames are dropped so that start-up noise does not enter the baseline.
    if (warmupFrames > 0) {
      warmupFrames--;
      return;
    }

    if (calibrationFrames > 0) {
      // Each calibration frame adds a 1/25 share, so the baseline becomes the mean RMS once all 25
      // frames are seen.
      final int countNoise = 25;
      baselineRms += rms / countNoise;
      calibrationFrames--;
      return;
    }
    // Detection starts only after 8 warm-up and 25 calibration frames, so about 660 ms of audio.
    boolean isSpeech = rms > baselineRms * 1.2 ;
    if (Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
      Logger.verbose(TAG, "Speech state: " + state);
    }
    switch (state) {
      case PRE_SPEECH:
        window.push(isSpeech);
        // getTotal counts every push, so after 200 frames (4 s at 20 ms) with no start detected,
        // the no-speech callback fires.
        if (window.getTotal() >= 200) {
          setState(EndPointState.DONE);
          Logger.info("SpeechSDK", "start silence detected");
          listener.onNoSpeechDetected();
          break;
        }
        // The 8-frame window needs speechFrames speech frames within the last 8 frames to mark the
        // start.
        if (window.getTrueCount() >= speechFrames) {
          setState(EndPointState.SPEECH);
          listener.onBeginningOfSpeech();
          // The window is replaced so that speech-start hits do not count as silence hits.
          window = new SlidingWindowCounter(silenceFrames * 2);
        }
        break;
      case SPEECH:

        // Pushes true for silence, so the true count becomes the silence count over the last
        // silenceFrames * 2 frames.
        window.push(!isSpeech);
        if (Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
          Logger.verbose(TAG, "hitCount=" + window.getTrueCount());
        }
        
        // End of speech?
        if (window.getTrueCount() >= silenceFrames) {
          Logger.info(TAG, "silence detected.");
          setState(EndPointState.DONE);
          listener.onEndOfSpeech();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Buffer that gobbles up bytes from an audio stream and then provides a
   * mechanism for processing them via a read-call. If more data is requested
   * than exists in the buffer, then the read is partial and 'fill' should be
   * called to populate the buffer again.
   */
  class AudioFrameBuffer {

    private final byte[] buffer;

    private int readPos;

    private int count;

    private AudioFrameBuffer(int size) {
      buffer = new byte[size];
    }

    private int readInto(byte[] to, int offset, int length) {
      // Bytes still unread in the current frame; count may be -1 after a fill at end of stream.
      int readCount = count - readPos;
      if (readCount > 0) {
        readCount = Math.min(length, readCount);
        System.arraycopy(buffer, readPos, to, offset, readCount);
        readPos += readCount;
      }
      return readCount;
    }

    private boolean fill(InputStream source) {
      int total = SnrEndPointer.readFully(source, buffer, 0, buffer.length);
      // A fill always discards unread bytes of the previous frame.
      readPos = 0;
      count = total;
      return count == buffer.length;
    }

    private float rms() {
      // A short or empty final frame gives RMS 0, which never counts as speech.
      return (count == buffer.length) ? AudioUtils.computeRms(buffer, 0, buffer.length) : 0;
    }
  }

  enum EndPointState {
    PRE_SPEECH, SPEECH, DONE, SPEECH_FORCED
  }

  /**
   * An implementation of a boolean, cumulative sliding window. The total 'push'
   * count regulates what the window size is. Initially true and false values
   * are added to raise the value of the counter of true samples. Once the
   * window is full, for every false after, a true is removed. And for every
   * true added, one of the false samples is removed. In effect, the data stream
   * pushed onto this window is a series of "hits" and the window implements a
   * leaky 'hit rate' counter.
   */
  static class SlidingWindowCounter {
    private final boolean[] window;
    private int position = 0;
    private int trueCount = 0;

    public SlidingWindowCounter(int size) {
      window = new boolean[size];
    }

    public void push(boolean val) {
      // Overwrites the oldest slot in a ring; the count only changes when the stored value flips.
      int oldPos = position % window.length;
      boolean old = window[oldPos];
      if (old != val) {

        if (val) {
          trueCount++;
        } else {
          trueCount--;
        }
        window[oldPos] = val;
      }
      position++;
    }

    public int getTrueCount() {
      return trueCount;
    }

    public int getTotal() {
      return position;
    }
  }
}
