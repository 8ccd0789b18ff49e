/*
 * Wraps AudioRecord as an InputStream so that recognizers can pull microphone audio with ordinary
 * reads. Recording starts in the constructor, each read blocks until the recorder hands over PCM
 * bytes, and close stops and frees the recorder. Whoever calls createDefault owns the source and
 * must close it. If the recorder fails to initialize, construction throws IllegalStateException
 * instead.
 */
package speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Opens the microphone as an AudioSource: 16 kHz mono 16-bit PCM.
 */
public class AudioSourceFactory {

    private static final int SAMPLE_RATE = 16000;

    public static AudioSource createDefault() {
        return new MicrophoneSource();
    }

    static class MicrophoneSource extends AudioSource {

        private final AudioRecord record;

        MicrophoneSource() {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least SAMPLE_RATE × 2 = 32,000 bytes, which is one second of 16-bit
            // mono audio, or the platform minimum if that is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, SAMPLE_RATE * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                // The recorder is released before throwing, so a failed source does not keep the
                // native recorder.
                record.release();
                throw new IllegalStateException("Microphone is not available");
            }
            record.startRecording();
        }

        @Override
        public int getSampleRate() {
            return SAMPLE_RATE;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The mask turns the signed byte into 0 to 255, as InputStream requires; any count
            // other than 1, including 0, is reported as -1.
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // AudioRecord returns negative error codes, and these become IOException; a short
            // positive count is passed through as it is.
            int n = record.read(buffer, offset, length);
            if (n < 0) {
                throw new IOException("AudioRecord read failed: " + n);
            }
            return n;
        }

        @Override
        public void close() {
            // The recorder is stopped only while it is recording, and it is released in every
            // case, so the source cannot be used after close.
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
        }
    }
}
