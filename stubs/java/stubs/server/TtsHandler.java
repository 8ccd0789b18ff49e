// Stand-in for the speech server's TTS endpoint: answers wideband Speex frames, a tone of 0.1 s per character of the posted text (400 without text).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TtsHandler implements HttpHandler {
    /** Path that OnlineSynthesizerWorker posts the form field "text" to. */
    public static final String PATH = "/tts/";
    /** Speex quality 1: OnlineSynthesizerWorker builds its decoder (SpeexSource) with 1, so it reads frames of that size. */
    private static final int QUALITY = 1;
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAMES_PER_CHAR = 5;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String text = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("text=")) {
                text = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        if (text == null || text.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = encode(text);
        exchange.getResponseHeaders().set("Content-Type", "audio/speex");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Each character becomes FRAMES_PER_CHAR frames: silence for white space, else a tone pitched by its code. */
    static byte[] encode(String text) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(1, QUALITY, SAMPLE_RATE, 1);
        int frameSize = encoder.getFrameSize();
        byte[] pcm = new byte[frameSize * 2];
        byte[] frame = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            double freq = 200.0 + (c % 40) * 20.0;
            for (int f = 0; f < FRAMES_PER_CHAR; f++) {
                for (int k = 0; k < frameSize; k++) {
                    int t = f * frameSize + k;
                    short s = Character.isWhitespace(c) ? 0
                            : (short) (8000 * Math.sin(2 * Math.PI * freq * t / SAMPLE_RATE));
                    pcm[2 * k] = (byte) s;
                    pcm[2 * k + 1] = (byte) (s >> 8);
                }
                encoder.processData(pcm, 0, pcm.length);
                out.write(frame, 0, encoder.getProcessedData(frame, 0));
            }
        }
        return out.toByteArray();
    }
}
