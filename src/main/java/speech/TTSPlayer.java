/*
 * Plays synthesized speech for one request at a time through a single process-wide instance.
 * play() sets up a bounded okio Pipe and a PlaybackCallback for the request, then posts synthesis
 * to the synthesis thread. There a synthesizer is chosen by request type and network state. It
 * pushes PCM into the pipe through writeAudio and calls startPlayback, which posts a loop on the
 * playback thread that drains the pipe into an AudioTrack. play() clears idle, and stop(), the end
 * of playback, or finish() when playback never started sets it again.
 */
package speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.torsazo.speech.TTSListener;
import com.torsazo.speech.tts.TTSRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.Pipe;

public class TTSPlayer {

    private static TTSPlayer instance;
    private OfflineSynthesizer offlineSynth;
    private OnlineSynthesizer onlineSynth;
    private MixSynthesizer mixSynth;

    /**
     * Synthesizer of the latest request, which stop() stops.
     */
    private Synthesizer currentSynth;

    // The current request's callback; play() makes a new one per request.
    private volatile PlaybackCallback callback;
    private Handler synthHandler;

    /**
     * Replaced on each accepted play(); each PlaybackCallback keeps its own reference.
     */
    private volatile Pipe audioPipe;

    /**
     * True when no request is in progress; play() ignores requests while it is false.
     */
    private volatile boolean idle = true;

    private Handler playbackHandler;
    private TTSListener listener;
    private int streamType;
    /**
     * Taken from the latest request in synthesize() and applied when the AudioTrack is built.
     */
    private float volume;

    private Context context;

    /**
     * Synthesis and playback run on separate looper threads, so a blocking synthesizer and a
     * blocking AudioTrack write do not stall each other.
     */
    private TTSPlayer(Context context) {
        HandlerThread synthThread = new HandlerThread("tts_synthesis");
        HandlerThread playbackThread = new HandlerThread("tts_playback");

        synthThread.start();
        playbackThread.start();

        this.synthHandler = new Handler(synthThread.getLooper());
        this.playbackHandler = new Handler(playbackThread.getLooper());

        currentSynth = new OnlineSynthesizer();
        this.context = context;
    }

    /**
     * Created on the first call; later calls return the same instance and ignore their context.
     */
    public static synchronized TTSPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new TTSPlayer(context);
        }
        return instance;
    }

    private void synthesize(TTSRequest request, SynthesisCallback callback) {
        // A null request ends at once with ERROR_INVALID_REQUEST; finish() then sends onDone
        // because playback never started.
        if (request == null) {
            Logger.warn("[SpeechSDK]TTSPlayer", "request is null");
            callback.reportError(TTSListener.ERROR_INVALID_REQUEST);
            callback.finish();
        } else {
            Logger.info("[SpeechSDK]TTSPlayer", "onSynthesize text = " + request.getCharSequenceText());
            TTSRequest.TYPE type = request.getType();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // ONLINE fails with ERROR_NETWORK when no active network is available, while
            // ONLINE_ROLLBACK uses the offline synthesizer in that case; OFFLINE and MIX do not
            // check the network.
            if (TTSRequest.TYPE.ONLINE.equals(type)) {
                if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                    callback.reportError(TTSListener.ERROR_NETWORK);
                    callback.finish();
                    return;
                } else {
                    // Synthesizers are created on first use and reused across requests.
                    if (onlineSynth == null) {
                        onlineSynth = new OnlineSynthesizer();
                    }
                    currentSynth = onlineSynth;
                }
            } else if (TTSRequest.TYPE.ONLINE_ROLLBACK.equals(type)) {
                if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                    Logger.debug("[SpeechSDK]TTSPlayer", "Network is not available, use offline");
                    if (offlineSynth == null) {
                        offlineSynth = new OfflineSynthesizer();
                    }
                    currentSynth = offlineSynth;
                } else {
                    if (onlineSynth == null) {
                        onlineSynth = new OnlineSynthesizer();
                    }
                    currentSynth = onlineSynth;
                }
            } else if (TTSRequest.TYPE.OFFLINE.equals(type)) {
                if (offlineSynth == null) {
                    offlineSynth = new OfflineSynthesizer();
                }
                currentSynth = offlineSynth;
            } else if (TTSRequest.TYPE.MIX.equals(type)) {
                if (mixSynth == null) {
                    mixSynth = new MixSynthesizer();
                }
                currentSynth = mixSynth;
            } else {
                // Any other type throws on the synthesis thread.
                throw new RuntimeException("Not Support type");
            }

            volume = request.getVolume();
            // Runs on the synthesis thread; for the mixed synthesizer, this call blocks until the
            // request ends.
            currentSynth.synthesize(request, callback);
        }
    }

    public synchronized void play(final TTSRequest request, TTSListener listener) {
        Logger.info("[SpeechSDK]TTSPlayer", "play " + request.getCharSequenceText() + " type= " + request.getType());
        // A play() while another request is active is dropped without calling its listener.
        if (idle) {
            // 96000 bytes is 3 s of 16 kHz 16-bit mono audio; a full pipe blocks writeAudio, and
            // either end gives up with an IOException after waiting 10 s.
            audioPipe = new Pipe(96000L);
            audioPipe.sink().timeout().timeout(10000, TimeUnit.MILLISECONDS);
            audioPipe.source().timeout().timeout(10000, TimeUnit.MILLISECONDS);
            idle = false;
            this.listener = listener;
            this.streamType = request.getStreamType();
            // A new callback for each request, holding this request's pipe and listener; playback
            // loops of earlier requests see callback change and stop.
            final PlaybackCallback callback = this.callback = new PlaybackCallback();
            synthHandler.post(new Runnable() {

                @Override
                public void run() {
                    // reset() runs on the synthesis thread just before the synthesizer uses the
                    // callback.
                    callback.reset();
                    synthesize(request, callback);
                }
            });
        }
    }

    /**
     * Not synchronized: marking the player idle ends the playback loop at its next pass, and
     * stopping the synthesizer ends further writes.
     */
    public void stop() {
        if (!idle) {
            idle = true;
            currentSynth.stop();
        }
    }

    class PlaybackCallback implements SynthesisCallback {

        // The request's own pipe and listener, so that threads still ending a stopped request
        // leave those of the next request alone.
        private final Pipe audioPipe = TTSPlayer.this.audioPipe;
        private final TTSListener listener = TTSPlayer.this.listener;

        /**
         * Set by finish() once audio was written, so playback can end as soon as everything
         * written has been read.
         */
        private volatile boolean stopRequested;

        /**
         * Increased on the synthesis thread and compared with the bytes read on the playback
         * thread.
         */
        private volatile int bytesWritten;

        /**
         * Tells finish() whether a playback loop exists that will send onDone.
         */
        private volatile boolean playbackStarted;

        private PlaybackCallback() {
        }

        // Sets idle only while no later play() has taken over.
        private void setIdleIfCurrent() {
            synchronized (TTSPlayer.this) {
                if (callback == this) {
                    idle = true;
                }
            }
        }

        public void reset() {
            this.bytesWritten = 0;
            this.stopRequested = false;
            this.playbackStarted = false;
        }

        @Override
        public int getChunkSize() {
            // 640 bytes is 20 ms of 16 kHz 16-bit mono audio, the same size the playback loop
            // reads.
            return 640;
        }

        @Override
        public int startPlayback(final int sampleRate, int audioFormat, int channelCount) {
            playbackStarted = true;
            playbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart();
                    }
                    int minBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);

                    AudioTrack audioTrack = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
                    // setVolume(float) exists from API 21 on; earlier devices keep the track's
                    // default volume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        audioTrack.setVolume(volume);
                    }
                    // 6400 bytes is 200 ms of silence at 16 kHz 16-bit mono, written after the
                    // last audio.
                    byte[] extraSilence = new byte[6400];
                    audioTrack.play();

                    try {
                        byte[] data = new byte[640];
                        int total = 0;
                        // A play() after stop() makes a new callback, which also ends this loop.
                        while (!idle && callback == PlaybackCallback.this) {
                            Buffer buffer = new Buffer();
                            // finish() came after audio and everything counted in bytesWritten has
                            // been read, so the loop ends without waiting for the pipe to report
                            // its end.
                            if (stopRequested && total >= bytesWritten) {
                                audioTrack.write(extraSilence, 0, extraSilence.length);
                                audioTrack.flush();
                                break;
                            }
                            // Blocks until data arrives, the sink closes (which gives -1 once the
                            // pipe is drained), or the 10 s timeout throws.
                            long size = audioPipe.source().read(buffer, 640L);
                            if (size == -1) {
                                audioTrack.write(extraSilence, 0, extraSilence.length);
                                audioTrack.flush();
                                break;
                            } else {
                                total += size;
                                // size is at most 640, so data holds it.
                                buffer.read(data, 0, (int) size);
                                audioTrack.write(data, 0, (int) size);
                            }

                        }
                        // Closing the source makes later writeAudio calls fail instead of filling
                        // a pipe that nobody reads.
                        audioPipe.source().close();
                    } catch (IOException e) {
                        Logger.error("[SpeechSDK]TTSPlayer", "Exception ", e);
                    } finally {
                        try {
                            // The sink is closed here as well, so the exception path also ends the
                            // pipe.
                            audioPipe.sink().close();
                        } catch (IOException e) {
                            Logger.error("[SpeechSDK]TTSPlayer", "Exception ", e);
                        }
                        // Sets idle only if no newer request has taken over; the listener still
                        // gets onDone for this request.
                        setIdleIfCurrent();
                        audioTrack.stop();
                        audioTrack.release();
                        if (listener != null) {
                            listener.onDone();
                        }
                    }
                }
            });
            return 0;
        }

        @Override
        public int writeAudio(byte[] buffer, int offset, int length) {
            try {
                Buffer b = new Buffer();
                b.write(buffer, offset, length);
                // Blocks while the pipe holds 96000 bytes; exceptions from a closed pipe or from
                // the 10 s timeout are printed, and the chunk is dropped without being counted.
                audioPipe.sink().write(b, b.size());
                bytesWritten += length;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int finish() {
            // Closing the sink ends the playback thread's read once the pipe is drained; that thread
            // then sends onDone. When playback never started, the request is completed here.
            try {
                audioPipe.sink().close();
            } catch (IOException e) {
                Logger.error("[SpeechSDK]TTSPlayer", "Exception ", e);
            }
            if (bytesWritten > 0) {
                stopRequested = true;
            } else if (!playbackStarted) {
                setIdleIfCurrent();
                if (listener != null) {
                    listener.onDone();
                }
            }
            return 0;
        }

        @Override
        public void reportError(int errorCode) {
            Logger.info("[SpeechSDK]TTSPlayer", "error " + errorCode);
            // Errors go straight to the listener; the synthesizers call finish() separately.
            if (listener != null) {
                listener.onError(errorCode);
            }
        }

    }
}
