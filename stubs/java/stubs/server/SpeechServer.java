// Stand-in for the speech server: websocket recognition (asr, semantic, onebox) and its HTTP endpoints, on loopback.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.torsazo.be.speech.speex.jni.SpeexBand;
import com.torsazo.be.speech.speex.jni.SpeexDecodingStatus;
import com.torsazo.be.speech.speex.jni.SpeexWrapper;
import com.torsazo.be.speech.speex.jni.SpeexWrapperMode;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import speech.ServerConfig;

/**
 * The speech server on free loopback ports. Point the client at it with the settings
 * {@code speech.ws.url} = {@link #wsUrl()} and {@code speech.http.url} = {@link #httpUrl()}.
 *
 * <p>Websocket protocol, per session: a text start signal (its Content-Type names the Speex band
 * and quality of the frames), one binary message per Speex frame, then a text end or cancel
 * signal. The server answers server_ready, decodes every frame and finds the sounds in it (runs of
 * frames louder than {@link #VOICED_RMS}; gaps under 200 ms join). Its transcript names each sound
 * with its length, rounded to 100 ms: "sound 600 ms, sound 400 ms" (dictation: "Sound 600 ms,
 * sound 400 ms."). It sends a partial_result whenever a sound ends, and with silence_detection on
 * a silence message once end_silence ms of quiet follow a sound or start_silence ms pass with
 * none; then (or at the end signal) speech_end with the transcript, and on semantic and onebox an
 * onebox_header, the result JSON (gzipped when the start accepted gzip) and result_end. The
 * onebox answer holds clientData.data.params.information for one sound, a namecard of the sounds
 * for two, languageOutput.displayText for more.
 *
 * <p>Errors come from the input: a start whose Content-Type is no Speex-by-frame type gets
 * server_error; frames whose size is not that of the declared quality give the result status
 * invalid_input_format (on asr: server_error); a frame that does not decode gives
 * server_internal_error.
 */
public class SpeechServer implements Closeable {

    /** Decoded frames whose RMS is above this count as sound. */
    public static final int VOICED_RMS = 500;

    private static final int FRAME_MS = 20;
    private static final int GAP_FRAMES = 10;
    private static final Pattern SPEEX_TYPE =
            Pattern.compile("audio/x-speex-by-frame-(wb|nb);rate=\\d+;quality=(\\d+)");

    private final Sockets sockets;
    private final HttpServer http;

    private SpeechServer(Sockets sockets, HttpServer http) {
        this.sockets = sockets;
        this.http = http;
    }

    public static SpeechServer start() throws IOException, InterruptedException {
        Sockets sockets = new Sockets();
        sockets.start();
        if (!sockets.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("websocket server did not start");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/search/qa/", new SearchHandler());
        http.createContext("/search/semantic/", new SearchHandler());
        http.createContext(TtsHandler.PATH, new TtsHandler());
        http.createContext(URI.create(ServerConfig.getUserInfoUploadUrl()).getPath(), new UserInfoHandler());
        http.start();
        return new SpeechServer(sockets, http);
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + sockets.getPort();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            sockets.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = URI.create(handshake.getResourceDescriptor()).getPath();
            if (path.equals("/websocket/asr") || path.equals("/websocket/semantic")
                    || path.equals("/websocket/onebox")) {
                conn.setAttachment(new Session(conn, path.substring("/websocket/".length())));
            } else {
                conn.close(CloseFrame.POLICY_VALIDATION, "no such endpoint " + path);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Session session = conn.getAttachment();
            session.onText(message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Session session = conn.getAttachment();
            byte[] frame = new byte[message.remaining()];
            message.get(frame);
            session.onFrame(frame);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    }

    /** One connection; each start signal begins a new recognition on it. */
    private static class Session {
        private final WebSocket conn;
        private final String endpoint;

        private boolean active;
        private JSONObject start;
        private SpeexWrapper decoder;
        private short[] pcm;
        private boolean wrongSize;
        private boolean corrupt;
        private boolean silenceDetection;
        private boolean partials;
        private int endSilenceFrames;
        private int startSilenceFrames;

        private final List<Integer> sounds = new ArrayList<Integer>();
        private int soundFrames;
        private int gapFrames;
        private int quietFrames;

        Session(WebSocket conn, String endpoint) {
            this.conn = conn;
            this.endpoint = endpoint;
        }

        void onText(String text) {
            JSONObject json;
            String signal;
            try {
                json = JSON.parseObject(text);
                signal = json.getString("signal");
            } catch (RuntimeException e) {
                signal = null;
                json = null;
            }
            if ("start".equals(signal)) {
                begin(json);
            } else if ("end".equals(signal)) {
                if (active) {
                    finish();
                }
            } else if ("cancel".equals(signal)) {
                active = false;
            } else {
                active = false;
                send(message("server_error"));
            }
        }

        private void begin(JSONObject json) {
            start = json;
            sounds.clear();
            soundFrames = gapFrames = quietFrames = 0;
            wrongSize = corrupt = false;
            Matcher type = SPEEX_TYPE.matcher(String.valueOf(json.getString("Content-Type")));
            if (!type.matches()) {
                active = false;
                send(message("server_error"));
                return;
            }
            decoder = new SpeexWrapper(type.group(1).equals("wb") ? SpeexBand.WIDEBAND : SpeexBand.NARROWBAND,
                    Integer.parseInt(type.group(2)), SpeexWrapperMode.DECODE);
            pcm = new short[decoder.GetOutputFrameSize()];
            silenceDetection = "enable".equals(json.getString("silence_detection"));
            partials = "enable".equals(json.getString("partial_result"));
            endSilenceFrames = json.getIntValue("end_silence") / FRAME_MS;
            startSilenceFrames = json.getIntValue("start_silence") / FRAME_MS;
            active = true;
            send(message("server_ready"));
        }

        void onFrame(byte[] frame) {
            if (!active) {
                return;
            }
            if (frame.length != decoder.GetInputFrameSize()) {
                wrongSize = true;
                return;
            }
            if (decoder.Decode(frame, frame.length, pcm) != SpeexDecodingStatus.SUCCESS) {
                corrupt = true;
                return;
            }
            double sum = 0;
            for (short sample : pcm) {
                sum += sample * sample;
            }
            boolean voiced = Math.sqrt(sum / pcm.length) > VOICED_RMS;
            if (voiced) {
                soundFrames += soundFrames > 0 ? gapFrames + 1 : 1;
                gapFrames = 0;
                quietFrames = 0;
            } else {
                quietFrames++;
                if (soundFrames > 0 && ++gapFrames >= GAP_FRAMES) {
                    sounds.add(soundFrames);
                    soundFrames = gapFrames = 0;
                    if (partials) {
                        JSONObject partial = message("partial_result");
                        partial.put("fixed_content", transcript());
                        send(partial);
                    }
                }
            }
            boolean heard = !sounds.isEmpty() || soundFrames > 0;
            if (silenceDetection && !voiced
                    && quietFrames >= (heard ? endSilenceFrames : startSilenceFrames)) {
                send(message("silence"));
                finish();
            }
        }

        private void finish() {
            active = false;
            if (soundFrames > 0) {
                sounds.add(soundFrames);
                soundFrames = 0;
            }
            String status = wrongSize ? "invalid_input_format" : corrupt ? "server_internal_error" : "ok";
            if (endpoint.equals("asr")) {
                if (!status.equals("ok")) {
                    send(message("server_error"));
                    return;
                }
            } else if (!status.equals("ok")) {
                sendResult(new JSONObject(), status);
                return;
            }
            String transcript = transcript();
            JSONObject speechEnd = message("speech_end");
            speechEnd.put("content", transcript);
            send(speechEnd);
            if (endpoint.equals("asr") || transcript.isEmpty()) {
                return;
            }
            JSONObject result = new JSONObject();
            result.put("query", transcript);
            JSONObject request = new JSONObject();
            request.put("device_address", start.getString("device_address"));
            request.put("qa_control_param", start.get("qa_control_param"));
            result.put("request", request);
            if (endpoint.equals("semantic")) {
                JSONObject slots = new JSONObject();
                slots.put("sounds", sounds.size());
                slots.put("duration_ms", totalMs());
                JSONObject semantic = new JSONObject();
                semantic.put("domain", "sound");
                semantic.put("intent", "describe");
                semantic.put("slots", slots);
                result.put("semantic", semantic);
            } else {
                putAnswer(result);
            }
            sendResult(result, status);
        }

        private void putAnswer(JSONObject result) {
            if (sounds.size() > 2) {
                JSONObject language = new JSONObject();
                language.put("displayText", "You made " + sounds.size() + " sounds, " + totalMs() + " ms in all.");
                result.put("languageOutput", language);
                return;
            }
            JSONObject params = new JSONObject();
            if (sounds.size() == 1) {
                params.put("information", "You made one sound of " + ms(sounds.get(0)) + " ms.");
            } else {
                JSONArray namecard = new JSONArray();
                for (int i = 0; i < sounds.size(); i++) {
                    JSONObject line = new JSONObject();
                    line.put("key", "sound " + (i + 1));
                    line.put("value", ms(sounds.get(i)) + " ms");
                    namecard.add(line);
                }
                params.put("namecard", namecard);
            }
            JSONObject data = new JSONObject();
            data.put("params", params);
            JSONObject clientData = new JSONObject();
            clientData.put("data", data);
            result.put("clientData", clientData);
        }

        private void sendResult(JSONObject result, String status) {
            result.put("status", status);
            boolean gzip = String.valueOf(start.getString("Accept-Encoding")).contains("gzip");
            JSONObject header = message("onebox_header");
            JSONObject content = new JSONObject();
            content.put("Content-Encoding", gzip ? "gzip" : "identity");
            header.put("content", content);
            send(header);
            byte[] body = result.toJSONString().getBytes(StandardCharsets.UTF_8);
            if (gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(body);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                body = zipped.toByteArray();
            }
            try {
                conn.send(body);
            } catch (WebsocketNotConnectedException e) {
                return;
            }
            send(message("result_end"));
        }

        private String transcript() {
            StringBuilder text = new StringBuilder();
            for (int frames : sounds) {
                text.append(text.length() == 0 ? "" : ", ").append("sound ").append(ms(frames)).append(" ms");
            }
            if (text.length() > 0 && "enable".equals(start.getString("enable_dictation"))) {
                text.setCharAt(0, Character.toUpperCase(text.charAt(0)));
                text.append('.');
            }
            return text.toString();
        }

        private int totalMs() {
            int total = 0;
            for (int frames : sounds) {
                total += ms(frames);
            }
            return total;
        }

        private static int ms(int frames) {
            return Math.round(frames * FRAME_MS / 100f) * 100;
        }

        private static JSONObject message(String type) {
            JSONObject json = new JSONObject();
            json.put("type", type);
            return json;
        }

        private void send(JSONObject json) {
            try {
                conn.send(json.toJSONString());
            } catch (WebsocketNotConnectedException e) {
                // The client has gone; nothing to tell it.
            }
        }
    }
}
