/*
 * Runs one blocking HTTP synthesis per synthesize call and reports the outcome to the listener as
 * onCancelled, onError, or onStart followed by onAudioData. cancel may arrive from another thread
 * at any moment. The monitor on this guards the cancelled flag and the call field, so a cancel
 * either prevents the call, aborts it while it runs, or is noticed just after the response
 * arrives. Once the audio source is handed on, closing the response body is up to its reader.
 */
package speech;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.torsazo.be.speech.speex.jni.SpeexBand;
import com.torsazo.speech.TTSListener;
import com.torsazo.speech.tts.TTSRequest;

import java.io.IOException;

/**
 * Asks the speech server for the text's audio over HTTP (the form field "text") and hands on the
 * wideband Speex body as a decoding Source of 16 kHz PCM.
 */
public class OnlineSynthesizerWorker implements SynthesizerWorker {

    /**
     * A single client shared by every worker, so they share its connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Non-null only while a request is running, and read and written under this.
     */
    private Call call;
    /**
     * Volatile so that the unlocked read after a failed execute sees a cancel from another thread;
     * it is never reset, so after a cancel every later synthesize reports onCancelled.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        Logger.info("[SpeechSDK]OnlineSynthesizerWorker", "cancel");
        Call pending;
        synchronized (this) {
            cancelled = true;
            // The call is taken under the lock but cancelled outside it, so the lock is not held
            // during the network cancel.
            pending = call;
        }
        if (pending != null) {
            pending.cancel();
        }
    }

    @Override
    public void synthesize(TTSRequest request, Listener listener) {
        Request httpRequest = new Request.Builder()
                .url(ServerConfig.getBaseUrl() + "/tts/")
                .post(new FormEncodingBuilder()
                        .add("text", request.getCharSequenceText().toString()).build())
                .build();
        Call current;
        synchronized (this) {
            // Checking the flag and publishing the call in one block means a cancel either finds
            // this call and aborts it, or comes first so that no call is made.
            current = cancelled ? null : httpClient.newCall(httpRequest);
            call = current;
        }
        if (current == null) {
            listener.onCancelled(this);
            return;
        }
        Response response;
        try {
            response = current.execute();
        } catch (IOException e) {
            // Aborting a call makes execute throw IOException, and the flag tells that case apart
            // from a real network failure.
            if (cancelled) {
                listener.onCancelled(this);
            } else {
                Logger.warn("[SpeechSDK]OnlineSynthesizerWorker", "request failed", e);
                listener.onError(this, TTSListener.ERROR_NETWORK);
            }
            return;
        }
        // From here on cancel() leaves the call alone: the reader of the source stops it.
        boolean dropped;
        synchronized (this) {
            call = null;
            // This catches a cancel that landed after execute returned but before the call was
            // cleared.
            dropped = cancelled;
        }
        if (dropped) {
            // Closing the body releases the connection, because no reader will consume it.
            closeQuietly(response);
            listener.onCancelled(this);
            return;
        }
        // A non-2xx status, such as 500, is reported as a synthesis error rather than a network
        // error.
        if (!response.isSuccessful()) {
            Logger.warn("[SpeechSDK]OnlineSynthesizerWorker", "response code " + response.code());
            closeQuietly(response);
            listener.onError(this, TTSListener.ERROR_SYNTHESIS);
            return;
        }
        listener.onStart(this);
        try {
            // The response body is streamed through SpeexSource and not read in advance; failing
            // to build the source counts as a network error.
            listener.onAudioData(this, new SpeexSource(response.body().source(), SpeexBand.WIDEBAND, 1));
        } catch (IOException e) {
            closeQuietly(response);
            listener.onError(this, TTSListener.ERROR_NETWORK);
        }
    }

    private static void closeQuietly(Response response) {
        try {
            // A failure to close is only logged, because the listener has already been, or is
            // about to be, told the outcome.
            response.body().close();
        } catch (IOException e) {
            Logger.warn("[SpeechSDK]OnlineSynthesizerWorker", "close failed", e);
        }
    }
}
