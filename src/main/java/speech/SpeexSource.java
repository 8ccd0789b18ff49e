/*
 * Decodes a Speex stream into 16-bit little-endian PCM as an okio Source. Each read pulls exactly
 * one encoded frame, of the decoder's input size, from upstream. It decodes that frame into one
 * output frame of samples and appends them to the sink. Timeout and close are passed through to
 * the upstream source.
 */
package speech;

import android.util.Log;

import com.torsazo.be.speech.speex.jni.SpeexBand;
import com.torsazo.be.speech.speex.jni.SpeexWrapper;
import com.torsazo.be.speech.speex.jni.SpeexWrapperMode;

import java.io.EOFException;
import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.Source;
import okio.Timeout;

public class SpeexSource implements Source {
    private SpeexWrapper decoder;
    private BufferedSource upstream;

    private byte[] inputBuffer;
    private short[] outputBuffer;

    public SpeexSource(
            BufferedSource source, SpeexBand band, int channels
    ) {
        upstream = source;
        decoder = new SpeexWrapper(band, channels, SpeexWrapperMode.DECODE);
        // Frame sizes come from the decoder for the given band and channels, and they fix how much
        // each read consumes and produces.
        inputBuffer = new byte[decoder.GetInputFrameSize()];
        outputBuffer = new short[decoder.GetOutputFrameSize()];
    }

    // Decodes one Speex frame into 16-bit little-endian PCM
    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        // Reports the end only when no byte is left; a partial final frame ends at the
        // EOFException below instead.
        if (upstream.exhausted()) {
            return -1;
        }
        try {
            upstream.readFully(inputBuffer);
            decoder.Decode(inputBuffer, inputBuffer.length, outputBuffer);
            for (short number : outputBuffer) {
                sink.writeShortLe(number);
            }
        } catch (EOFException e) {
            Log.e("[SpeechSDK]SpeexSource", "Cannot read enough data to decode", e);
            return -1;
        }

        // byteCount is ignored, and a successful read returns one whole frame in bytes; for
        // example, 320 samples give 640 bytes.
        return outputBuffer.length * 2L;
    }

    @Override
    public Timeout timeout() {
        Logger.info("[SpeechSDK]SpeexSource", "timeout");
        return upstream.timeout();
    }

    @Override
    public void close() throws IOException {
        Logger.info("[SpeechSDK]SpeexSource", "close");
        upstream.close();
    }
}
