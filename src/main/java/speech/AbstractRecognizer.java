/*
 * Streams audio to a speech server over a pooled WebSocket and turns the server's replies into
 * calls on params.callback. start acquires a connection for the subclass's URI and sends a JSON
 * start message. writeAudio forwards audio as given or Speex-encodes it frame by frame, stop sends
 * an end signal, and cancel sends a cancel signal or closes the socket. These calls share socket,
 * started and canceled under one lock. A nested listener dispatches text messages by their type
 * field, keeps the latest binary message, and at result_end decodes it into the final result,
 * gunzipping when the onebox header asked for gzip. Subclasses supply the URI and may add start
 * parameters or replace the listener.
 */
package speech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.speex.jni.SpeexBand;
import com.torsazo.be.speech.speex.jni.SpeexWrapper;
import com.torsazo.be.speech.speex.jni.SpeexWrapperMode;
import com.torsazo.speech.ErrorCode;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechClient;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okio.Buffer;
import okio.GzipSource;
import okio.Source;

public abstract class AbstractRecognizer implements RecognitionControl {
	/**
	 * Connections come from the shared pool, and closeConnection may leave a socket open rather
	 * than closing it when the proxy is enabled.
	 */
	private WebSocketPool connectionPool = WebSocketPool.getInstance();
	/**
	 * Null until start acquires a connection; while it is null, writeAudio drops audio and cancel
	 * skips all socket and session handling.
	 */
	private WebSocketConnection socket;
	private final String logTag = "[SpeechSDK]" + hashCode() + "AbstractRecognizer";
	private final Object lock = new Object();

	protected RecognizerParams params;
	/**
	 * Set only after the start message is sent, and cleared by stop and cancel; stop sends its end
	 * signal only while it is true.
	 */
	private boolean started = false;
	/**
	 * Once true, cancel returns at once and the listener suppresses final, partial, silence and
	 * result callbacks, though errors are still delivered; only a start that gets a socket clears
	 * it.
	 */
	private boolean canceled = false;

	private SpeexWrapper encoder = null;
	/**
	 * True means the caller's audio goes to the socket unchanged; false means it is Speex-encoded
	 * here.
	 */
	private boolean encoded = false;
	/**
	 * Reused output buffer for every encoded frame, sized to the encoder's output frame.
	 */
	private byte encodedFrame[];
	private String encodingName = "wb";
	private int encodingQuality = -1;

	/**
	 * The base listener is created after encoding is set up; subclasses that want other end
	 * handling replace it in their own constructors, before start passes it to the pool.
	 */
	public AbstractRecognizer(RecognizerParams params) {
		this.params = params;
		configureEncoding(params.encoded, params.bandMode, params.quality);
		listener = new WebSocketEventListener();
	}

	/**
	 * With isEncoded set, the caller's band name and quality are kept and no encoder is built;
	 * otherwise a wideband encoder is made and the name is forced to "wb", so the start message
	 * advertises 16000 Hz.
	 */
	private void configureEncoding(boolean isEncoded, String encodingName, int quality) {
		Logger.debug(logTag, "isEncoded " + isEncoded + " speed " + params.networkType);
		if (isEncoded) {
			encoded = isEncoded;
			this.encodingName = encodingName;
			encodingQuality = quality;
		} else {
			// With encoding off, quality follows networkType: 2 gives 8, 1 gives 7, and any other
			// value gives 4.
			encodingQuality = (params.networkType == 2) ? 8
				: (params.networkType == 1) ? 7 : 4;
			encoder = new SpeexWrapper(SpeexBand.WIDEBAND, encodingQuality, SpeexWrapperMode.ENCODE);
			this.encodingName = "wb";
			encodedFrame = new byte[encoder.GetOutputFrameSize()];
		}
	}

	@Override
	public void start() {
		Logger.debug(logTag, "Start" + this);
		synchronized (lock) {
			// A second start while one is running does nothing, so it cannot acquire a second
			// socket.
			if (started) return;
			VoiceSessionLogger.getInstance().startSession();
			if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
				VoiceSessionLogger.getInstance().getCurrentSession().setProxyEnabled(ServerConfig.isProxyEnabled());
			}
			// A networkType of -1 reports error 2 and never acquires a socket.
			if (params.networkType == -1) {
				listener.onError(ErrorCode.NO_NETWORK);
				return;
			}
			try {
				if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
					VoiceSessionLogger.getInstance().getCurrentSession().addEvent(17);
				}
				// The listener passed here is whichever one the constructor left in place, so
				// subclass listeners must be set before start.
				socket = connectionPool.acquire(getUri().toString(), listener);
				if (socket == null) {
					// A null connection is reported as a network error and leaves started false.
					listener.onError(ErrorCode.NETWORK_ERROR);
					return;
				}
				Logger.debug(logTag, "Socket id " + socket.connectionId);
				// Because canceled is cleared only here, a start that fails after a cancel leaves
				// it set.
				canceled = false;
				if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
					VoiceSessionLogger.getInstance().getCurrentSession().addEvent(18);
				}
			} catch (InterruptedException e) {
				Logger.error(logTag, "Get new websocket connection fail", e);
				// An interrupted wait for a connection counts as a network error, with started
				// still false.
				listener.onError(ErrorCode.NETWORK_ERROR);
				return;
			}
			// Both steps run under the lock that writeAudio also takes, so no audio can be sent
			// ahead of the start message.
			socket.sendText(JSON.toJSONString(buildStartParams()));
			started = true;
		}

	}

	protected String getBaseUrl() {
		// A non-null baseUrl replaces the proxy URL.
		return params.baseUrl == null ? ServerConfig.getProxyUrl() : params.baseUrl;
	}

	protected String getAppKey() {
		return params.appKey;
	}

	@Override
	public void writeAudio(byte[] pcm) {
		synchronized (lock) {
			if (socket == null) {
				return;
			}
			// Pass-through mode sends each chunk unchanged and, unlike the encoding path, does not
			// check started or the chunk's length.
			if (encoded) {
				socket.sendAudio(pcm);
			} else {
				if (!started
					|| encoder == null
					|| pcm == null
					|| pcm.length <= 0) {
					return;
				}
				// The input is treated as 16-bit samples, so the sample count is half the byte
				// count.
				final int len = pcm.length / 2;
				// Chunks shorter than one encoder frame are dropped without error, and longer ones
				// must hold a whole number of frames. Example: with a 320-sample frame, 1280 bytes
				// give 640 samples and two frames, while 1000 bytes give 500 samples and throw.
				if (len >= encoder.GetInputFrameSize()) {
					if (len % encoder.GetInputFrameSize() != 0) {
						throw new RuntimeException("Input raw audio short "
							+ "array size must be multiple of "
							+ encoder.GetInputFrameSize()
							+ " now it is " + len);
					}
					// Each frame is encoded into the shared encodedFrame buffer and sent before
					// the next frame overwrites it, with frame i starting at i times the input
					// frame size.
					for (int i = 0; i < len / encoder.GetInputFrameSize(); i++) {
						encoder.Encode(pcm, encodedFrame,
							encoder.GetInputFrameSize()
								* i, encodedFrame.length);
						socket.sendAudio(encodedFrame);
					}
				}
			}
		}
	}

	@Override
	public void stop() {
		synchronized (lock) {
			// Only the end signal is sent; the socket stays open, so the server's speech_end or
			// result_end messages can still arrive and release it.
			if (started) {
				JSONObject json = new JSONObject();
				json.put("signal", "end");
				socket.sendText(json.toJSONString());
				started = false;
				if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
					VoiceSessionLogger.getInstance().getCurrentSession().addEvent(2);
				}
			}
		}
	}

	@Override
	public void cancel() {
		Logger.info(logTag, "cancel()");
		synchronized (lock) {
			// Repeated cancels return here, so onCancel fires once until the next start that gets
			// a socket.
			if (canceled) {
				Logger.info(logTag, "Already canceled");
				return;
			}
			if (socket != null) {
				// A socket still connecting is closed without sending anything; an active one
				// first gets the cancel signal and is then released through closeConnection, which
				// closes it only when the proxy is off.
				if (socket.isConnecting()) {
					socket.close();
				} else if (socket.isActive()) {
					JSONObject json = new JSONObject();
					json.put("signal", "cancel");
					socket.sendText(json.toJSONString());
					Logger.debug(logTag, "AbstractRecognizer send close");
					closeConnection(false);
				} else {
					Logger.warn(logTag, "Closing or closed, ignore cancel");
				}
				started = false;
				if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
					VoiceSessionLogger.getInstance().getCurrentSession().addEvent(3);
				}
				VoiceSessionLogger.getInstance().endSession();
			} 
			// onCancel is called even when no socket was ever acquired, and only afterwards is
			// canceled set.
			params.callback.onCancel();
			started = false;
			canceled = true;
		}
	}

	/**
	 * Builds the parameters sent with the start signal.
	 */
	protected Map<String, Object> buildStartParams() {
		// Both version branches begin with the same signal, gzip and content-type fields, then add
		// their own field names.
		Map<String, Object> params = new HashMap<String, Object>();
		// Version 40000 and below uses the older dash-named fields. Higher versions use underscore names
		// and always send partial_result and silence_detection as enable or disable.
		if (SpeechConfig.getVersionCode() <= 40000) {
			params.put("signal", "start");
			params.put("Accept-Encoding", "gzip");
			// Example: encodingName "wb" with quality 8 gives
			// "audio/x-speex-by-frame-wb;rate=16000;quality=8"; any other name gives rate=8000.
			params.put("Content-Type", "audio/x-speex-by-frame-" + encodingName
					+ ";rate=" + (encodingName.equals("wb") ? "16000" : "8000")
					+ ";quality=" + encodingQuality);
			params.put("appkey", getAppKey());
			params.put("output", SpeechConfig.getProductType());
			params.put("user_info_id", UserInfoUploader.getUserId());
			params.put("source", getSource());

			// user-defined parameter
			params.put("argv0", getAppKey());
			params.put("argv1", android.os.Build.MODEL + "-"
				+ android.os.Build.VERSION.RELEASE + "-"
				+ SpeechConfig.getVersionCode());
			// A null location sends empty strings for the address and coordinates instead of
			// leaving the keys out.
			params.put("argv2", this.params.location == null
				? "" : this.params.location.getAddress());
			params.put("argv3", SpeechConfig.getDeviceId());
			params.put("argv4", StringUtils.randomUuid());
			params.put("param0", this.params.location == null
				? "" : this.params.location.getCoordinates());
			params.put("device-id", SpeechConfig.getDeviceId());
			params.put("user-id", this.params.userId);
			params.put("timezone", TimeZone.getDefault().getID());
			params.put("start_silence", SpeechConfig.getVadMaxDuration());
			params.put("end_silence", SpeechConfig.getVadTimeout());
			if (this.params.qaParam != null) {
				params.put("qa_control_param", this.params.qaParam);
			}
			if (this.params.remoteSilence) {
				params.put("silence_detection", "enable");
			}
			if(this.params.partialResult){
				params.put("partial_result", "enable");
			}
		} else {
			params.put("signal", "start");
			params.put("Accept-Encoding", "gzip");
			params.put("Content-Type", "audio/x-speex-by-frame-" + encodingName
				+ ";rate=" + (encodingName.equals("wb") ? "16000" : "8000")
				+ ";quality=" + encodingQuality);
			// default setting
			params.put("appkey", getAppKey());
			params.put("device_id", SpeechConfig.getDeviceId());
			params.put("msg_id", StringUtils.randomUuid());
			params.put("user_info_id", UserInfoUploader.getUserId());
			params.put("output_format", SpeechConfig.getProductType());
			params.put("timezone", TimeZone.getDefault().getID());
			// device specify information
			params.put("device_address", this.params.location == null
				? "" : this.params.location.getAddress());
			params.put("sdk_version", Integer.toString(SpeechConfig.getVersionCode()));
			params.put("device_type", android.os.Build.MODEL);
			params.put("device_version", android.os.Build.VERSION.RELEASE);
			// Milliseconds since the epoch at the moment the start message is built, as a string.
			params.put("device_time", String.valueOf(new Date().getTime()));
			// watch information
			params.put("watch_device_id", this.params.watchDeviceId);
			params.put("watch_build", this.params.watchBuild);
			params.put("watch_model", getSource());
			params.put("voice_trigger", this.params.triggerType);
			params.put("partial_result", this.params.partialResult ? "enable" : "disable");
			params.put("silence_detection", this.params.remoteSilence ? "enable" : "disable");
			params.put("start_silence", SpeechConfig.getVadMaxDuration());
			params.put("end_silence", SpeechConfig.getVadTimeout());
			if (this.params.qaParam != null) {
				params.put("qa_control_param", this.params.qaParam);
			}
		}
		// Extra parameters are merged last, so a key they share with any field above replaces it;
		// subclass overrides that put keys after calling this method win over both.
		params.putAll(this.params.extraParams);
		return params;
	}

	/**
	 * Package name joined with the params' language.
	 */
	private String getSource() {
		return ServerConfig.getPackageName() + "." + params.language;
	}

	void closeConnection(boolean force) {
		// Runs under lock, as server callbacks call it on the socket thread while start or cancel
		// may change socket on another.
		synchronized (lock) {
			// The listener is detached first, so no later message from this socket reaches this
			// recognizer's callbacks.
			socket.setListener(null);
			// Without force, the socket is closed only when the proxy is disabled; with the proxy
			// on it is only detached and left open.
			if (force || !ServerConfig.isProxyEnabled()) {
				socket.close();
			}
			if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
				VoiceSessionLogger.getInstance().getCurrentSession().addEvent(20);
			}
		}
	}

	protected abstract URI getUri();

	/**
	 * Payload of the latest onBinary message, decoded by onResultEnd; each new binary message
	 * replaces it.
	 */
	private Buffer receivedBuffer;
	/**
	 * Set by the onebox_header message and read when result_end arrives, so the header must come
	 * first.
	 */
	private boolean gzipEncoded;
	/**
	 * Package-visible so subclass constructors can swap in their own listener.
	 */
	WebSocketCallback listener;

	class WebSocketEventListener implements WebSocketCallback {
		@Override
		public void onBinary(Buffer data) {
			storeBuffer(data);
		}

		@Override
		public void onText(String content) {
			try {
				String type;
				JSONObject dataJson = JSON.parseObject(content,
						JSONObject.class);
				// A message with no type field fails on equals and is reported as a server error
				// by the catch below; types not listed are ignored.
				type = dataJson.getString("type");
				Logger.info(logTag, "response " + dataJson.toJSONString());
				if (type.equals("server_ready")) {
					onServerReady();
				} else if (type.equals("speech_end")) {
					handleSpeechEnd(dataJson.getString("content").trim());
				} else if (type.equals("server_error")) {
					onServerError();
				} else if (type.equals("result_end")) {
					onResultEnd();
				} else if (type.equals("onebox_header")) {
					handleOneboxHeader(dataJson.getJSONObject("content"));
				} else if (type.equals("partial_result")) {
					handlePartialResult(dataJson);
				} else if (type.equals("silence")) {
					onSilence();
				}
			} catch (Exception e) {
				// Any failure in parsing or in a handler, including the callbacks it invokes, ends
				// up as a server error report.
				Logger.error(logTag, e.toString());
				onError(ErrorCode.SERVER_ERROR);
			}
		}

		public void storeBuffer(Buffer data) {
			receivedBuffer = data;
		}

		public void handleSpeechEnd(String result) {
			// An empty transcription after trimming is reported as no speech and the socket is
			// released even after a cancel; canceled suppresses only a non-empty result.
			if (result.length() == 0) {
				Logger.debug(logTag, "abs websocket.onMessage content is 0 and close the socket");
				onError(ErrorCode.NO_SPEECH);
				Logger.debug(logTag, "DictationWebSocketEventListener send close");
				closeConnection(false);
			} else {
				if (canceled) return;
				if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
					VoiceSessionLogger.getInstance().getCurrentSession().addEvent(6);
				}
				params.callback.onFinalTranscription(result);
			}
		}

		void onServerReady() {
			if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
				VoiceSessionLogger.getInstance().getCurrentSession().addEvent(19);
			}
		}

		void onServerError() {
			Logger.info(logTag, "abs websocket.onMessage server_error and close the socket");
			onError(ErrorCode.SERVER_ERROR);
			Logger.debug(logTag, "WebSocketEventListenerImpl server error send close");
			// A server error forces the socket closed even when the proxy is on.
			closeConnection(true);
		}

		void onResultEnd() throws IOException {
			Logger.debug(logTag, "WebSocketEventListenerImpl result end  send close");
			// The socket is released before the payload is decoded, so a decoding or parsing
			// failure still leaves it detached.
			closeConnection(false);
			String resultJsonString;
			if (gzipEncoded) {
				// The gzip source is drained into a fresh buffer until it reports end of stream,
				// then read as UTF-8.
				Source source = new GzipSource(receivedBuffer);
				Buffer resultJson = new Buffer();
				while (source.read(resultJson, Integer.MAX_VALUE) != -1) ;
				resultJsonString = resultJson.readUtf8();
				source.close();
			} else {
				resultJsonString = receivedBuffer.readUtf8();
			}
			Logger.debug(logTag, "[ONLINE RESULT] " + resultJsonString);
			JSONObject resultJson = JSON.parseObject(resultJsonString,
				JSONObject.class);
			// Status is matched case-insensitively; the two error statuses are reported and stop
			// processing, and any other value goes on to delivery.
			String status = resultJson.getString("status").toLowerCase(Locale.ROOT);
			if (status.equals("invalid_input_format")) {
				onError(5);
				return;
			} else if (status.equals("server_internal_error")) {
				onError(ErrorCode.SERVER_ERROR);
				return;
			}
			// The canceled check comes after the status checks, so error statuses are still
			// reported after a cancel.
			if (canceled) return;
			if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
				VoiceSessionLogger.getInstance().getCurrentSession().addEvent(7);
			}
			VoiceSessionLogger.getInstance().endSession();
			// The whole decoded JSON string, not a single field, is passed to onResult.
			params.callback.onResult(resultJsonString);

		}

		void handleOneboxHeader(JSONObject json) {
			Logger.info(logTag, "abs websocket.onMessage onmessage onebox_header " + json);
			String contentEncoding = json.getString("Content-Encoding");
			// Only an exact "gzip" value turns decoding on; any other value turns it off for the
			// next result.
			gzipEncoded = contentEncoding.equals("gzip");
		}

		public void handlePartialResult(JSONObject dataJson) {
			// Partial text comes from fixed_content; blank text and canceled sessions produce no
			// callback.
			String result = dataJson.getString("fixed_content").trim();
			if (result.length() == 0) {
				return;
			}
			if (canceled) {
				return;
			}
			params.callback.onPartialTranscription(result);
			if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
				VoiceSessionLogger.getInstance().getCurrentSession().addEvent(4);
			}
		}

		void onSilence(){
			if (canceled) return;
			if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
				VoiceSessionLogger.getInstance().getCurrentSession().addEvent(15);
			}
			params.callback.onSilence();
		}

		@Override
		public void onError(int errorType) {
			// The error is logged with its description as payload, then the session ends and the
			// callback fires, whether or not the session was canceled.
			if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
				VoiceSessionLogger.getInstance().getCurrentSession().addEventWithPayload(
						10,
						SpeechClient.getInstance().getErrorDescription(errorType).getBytes());
			}
			VoiceSessionLogger.getInstance().endSession();
			params.callback.onError(errorType);
		}
	}

}
