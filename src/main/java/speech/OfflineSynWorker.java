/*
 * Synthesizes a request on the device in one blocking call. Markup in the text is stripped by
 * collecting the XML parser's text events, and the raw text is kept when parsing fails. The result
 * goes to the OfflineTts singleton, whose bytes are handed to the listener as one in-memory
 * Source. cancel() only sets a flag, which is read after synthesis returns.
 */
package speech;

import android.util.Xml;

import com.torsazo.speech.TTSListener;
import com.torsazo.speech.tts.TTSRequest;

import java.io.StringReader;

import okio.Buffer;

import org.xmlpull.v1.XmlPullParser;

public class OfflineSynWorker implements SynthesizerWorker {

    private volatile boolean stopped;

    @Override
    public void cancel() {
        Logger.info("OfflineSynWorker", "stop");
        stopped = true;
    }


    @Override
    public void synthesize(TTSRequest request, Listener listener) {
        // Clears any earlier cancel, so a cancel() takes effect only while this call runs.
        clearStop();

        String text = request.getCharSequenceText().toString();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(text));

            StringBuilder sb = new StringBuilder();
            int eventType;
            // Example: "<a>Hello <b>there</b></a>" yields "Hello there".
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    sb.append(parser.getText());
                }
            }
            // Reached only when the whole input parsed; a failure partway leaves text as the raw
            // input.
            text = sb.toString();
            Logger.info("OfflineSynWorker", "doSynthesis - get text from xml, handled text : " + text);
        } catch (Exception e) {
            Logger.info("OfflineSynWorker", "doSynthesis - it is not a xml format text : " + text);
        }

        listener.onStart(this);

        // Blocks until the engine returns; a null or empty result becomes ERROR_SYNTHESIS.
        byte[] bytes = OfflineTts.getInstance().synthesize(text);
        if (bytes == null || bytes.length <= 0) {
            Logger.warn("OfflineSynWorker", "OfflineSpeechSynthesizer finish but does not return anything");
            listener.onError(this, TTSListener.ERROR_SYNTHESIS);
        } else {
            // A cancel during synthesis discards the audio and reports onCancelled instead.
            if (!stopped) {
                Buffer buffer = new Buffer();
                buffer.write(bytes);
                listener.onAudioData(this, buffer);
            } else {
                Logger.warn("OfflineSynWorker", "OfflineSpeechSynthesizer interrupted");
                listener.onCancelled(this);
            }
        }
    }

    private void clearStop() {
        this.stopped = false;
    }
}
