/*
 * Wraps one OkHttp WebSocket call in a state machine guarded by a single lock object. connect
 * builds a client that resolves hosts through DnsCache, then enqueues the call. SocketListener
 * turns open, message, pong, failure and close events into state changes. Each change is reported
 * to the ConnectionStateListener, while errors and incoming data go to the WebSocketCallback.
 * Sends are accepted only in ACTIVE, and each send or receive reschedules a repeating idle check
 * on the shared executor; that check turns ACTIVE into IDLE and can send a keep-alive ping.
 */
package speech;

import android.util.Log;

import com.squareup.okhttp.Dns;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import okio.Buffer;

public class WebSocketConnection {
	private String url;
	/**
	 * Writes happen under lock through setState. volatile also makes the latest value visible to
	 * the log lines that read it.
	 */
	@GuardedBy("lock")
	private volatile ConnectionState state = ConnectionState.DISCONNECTED;
	private final Object lock = new Object();
	@GuardedBy("lock")
	private WebSocketCallback listener = null;
	/**
	 * Set by connect. notifyStateChange calls it directly, so connect has to come before any state
	 * change.
	 */
	private ConnectionStateListener stateListener = null;
	private WebSocketCall call;
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> idleCheckFuture;
	private long idleCheckPeriod;
	SocketListener socketListener = new SocketListener();
	/**
	 * Stays 0 until the first idle check is scheduled. setState reads it to decide whether
	 * DISCONNECTED is final.
	 */
	private long lastRescheduleTime = 0;
	private static int rescheduleIntervalMs = 1000;
	private int encoding;
	/**
	 * Identifies this connection in logs and equality checks.
	 */
	public long connectionId = System.currentTimeMillis();
	
	
	
	WebSocketConnection(ScheduledExecutorService executor, long idleCheckPeriod) {
		this.executor = executor;
		this.idleCheckPeriod = idleCheckPeriod;	
	}
	
	public void setListener(WebSocketCallback listener) {
		synchronized (lock) {
			this.listener = listener;
		}	
	}    

	
	/**
	 * The state moves to CONNECTING only from DISCONNECTED; from any other state it is left as is,
	 * though a new call is still built and enqueued. Every connect creates a fresh OkHttpClient
	 * with timeouts from ServerConfig in milliseconds.
	 */
	public void connect(final String url, ConnectionStateListener listener){
		synchronized (lock) {
			Logger.debug("[SpeechSDK]WebSocketConnection","[START] " + url);
			this.url = url;
			this.stateListener = listener;
			if(state != ConnectionState.CONNECTING) { // Change to CONNECTING state
				if(state==ConnectionState.DISCONNECTED) {
					setState(ConnectionState.CONNECTING);
				} 
			}
			OkHttpClient httpClient = new OkHttpClient();
			httpClient.setDns(new Dns() {
				@Override
				public List<InetAddress> lookup(String hostname) throws UnknownHostException {
					return DnsCache.getInstance().lookup(hostname);
				}
			});
			Request request = new Request.Builder().url(url).build();
			httpClient.setConnectTimeout(ServerConfig.connectTimeout,
					TimeUnit.MILLISECONDS);
			httpClient.setReadTimeout(ServerConfig.readTimeout,
					TimeUnit.MILLISECONDS);
			call = WebSocketCall.create(httpClient, request);
			call.enqueue(socketListener);
		}
	}
	
	/**
	 * A pending connect is cancelled and marked DISCONNECTED at once. An open socket gets a close
	 * frame and waits in DISCONNECTING until onClose sets DISCONNECTED.
	 */
	public void close(){
		synchronized (lock) {
			if(state==ConnectionState.CONNECTING) {
				call.cancel();
				Logger.debug("[SpeechSDK]WebSocketConnection","WebSocketConnection: " + getConnectionId() +" cancel");
				setState(ConnectionState.DISCONNECTED);
			} else if(state!=ConnectionState.DISCONNECTED && state != ConnectionState.DISCONNECTING){
				socketListener.closeSocket();
				setState(ConnectionState.DISCONNECTING);
				Logger.debug("[SpeechSDK]WebSocketConnection", "WebSocketConnection: " + getConnectionId() + " closing");
			} else{
				Logger.warn("[SpeechSDK]WebSocketConnection","Socket" + getConnectionId() +" already closed!");
			}
		}
	}
	
	void ping() {
		synchronized (lock) {
			socketListener.sendPing();
			// PINGING lasts until onPong or any message sets ACTIVE again. Sends are refused with
			// error 1 in the meantime.
			setState(ConnectionState.PINGING);
		}
	}
	private void notifyError(int error) {
		Logger.error("[SpeechSDK]WebSocketConnection", "on errorCode: "+ error + " " + getConnectionId());
		synchronized (lock) {
			// lock is reentrant, so this can be called from code that already holds it.
			if(listener!=null){listener.onError(error);}
		}
		
	}
	public void sendAudio(byte[] buffer) {
		synchronized (lock) {
			if(Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
				Logger.verbose("[SpeechSDK]WebSocketConnection", "SendAudio " +  buffer.length +  this);
			}
			if(state!=ConnectionState.ACTIVE) {
				Logger.error("[SpeechSDK]WebSocketConnection","Cannot send data while state is " +state);
				notifyError(1);
				return;
			}
			// The copy is a snapshot taken at this call, and it is what gets both dumped and sent.
			byte[] bufCopy=Arrays.copyOf(buffer, buffer.length);
			AudioUtils.dumpAudio(bufCopy, "webSocket", true, encoding, false);
			socketListener.sendBytes(bufCopy);
			scheduleIdleCheck();
		}
	}
	public void sendText(String text) {
		synchronized (lock) {
			if(Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
				Logger.debug("[SpeechSDK]WebSocketConnection", "sendText " +  text.length() +  this);
			}
			if (state!=ConnectionState.ACTIVE) {
				Logger.error("[SpeechSDK]WebSocketConnection", "Cannot send text while state is " + state);
				notifyError(1);
				return;
			}
			socketListener.sendText(text);
			scheduleIdleCheck();
		}
	}

	private void notifyStateChange(ConnectionState oldState, ConnectionState newState) {
		stateListener.onStateChanged(this, oldState, newState);
	}

	/**
	 * Checks the current state and restarts the timer.
	 */
	private void scheduleIdleCheck() {
		// The check runs against the time of the last reschedule, not of the last message. This
		// means a connection can go idle up to about rescheduleIntervalMs sooner than idleCheckPeriod
		// after its final activity.
		if (System.currentTimeMillis() - lastRescheduleTime < rescheduleIntervalMs) {
			return;
		}
		Logger.debug("[SpeechSDK]WebSocketConnection","Reschedule idle checking");
		if (idleCheckFuture != null) {
			idleCheckFuture.cancel(false);
		}
		lastRescheduleTime = System.currentTimeMillis();
		// The task repeats every idleCheckPeriod until a later reschedule cancels it or it finds
		// the connection DISCONNECTED or DISCONNECTING.
		idleCheckFuture = executor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				synchronized (lock) {
					Logger.debug("[SpeechSDK]WebSocketConnection", "Checking WebSocketConnection: " + getConnectionId()+"'s state " + String.valueOf(state));
					if (state == ConnectionState.DISCONNECTED || state == ConnectionState.DISCONNECTING) {
						idleCheckFuture.cancel(false);
						return;
					}
					Logger.debug("[SpeechSDK]WebSocketConnection","Set socket to IDLE: " +getConnectionId());
					if (state == ConnectionState.ACTIVE) {
						Logger.debug("[SpeechSDK]WebSocketConnection","Set socket to IDLE: " + getConnectionId());
						setState(ConnectionState.IDLE);
					}
					// Keep-alive ping on an idle connection.
					if (ServerConfig.websocketKeepAlive && isIdle()) {
						ping();
					}
				}
			}
		}, idleCheckPeriod, idleCheckPeriod, TimeUnit.MILLISECONDS);
	}

	public String getUrl() {
		return url;
	}
	public boolean isActive() {
		boolean retVal = false;
		synchronized (lock) {
			retVal = state == ConnectionState.ACTIVE;
		}
		return retVal;
	}
	
	public boolean isIdle() {
		boolean retVal = false;
		synchronized (lock) {
			retVal = state == ConnectionState.IDLE;
		}
		return retVal;
	}
    public boolean isDisconnected() {
		boolean retVal = false;
		synchronized (lock) {
			retVal = state == ConnectionState.DISCONNECTED;
		}
		return retVal;
	}
	
	public boolean isDisconnecting() {
		boolean retVal = false;
		synchronized (lock) {
			retVal = state==ConnectionState.DISCONNECTING;
		}
		return retVal;
	}
	
	public boolean isConnecting() {
		boolean retVal = false; 
		synchronized (lock) {
			retVal = state==ConnectionState.CONNECTING;
		}
		return retVal;
	}
	public long getConnectionId() {
		return connectionId;
	}
	private void setState(ConnectionState newState) {
		// Once the connection has been used, it stays DISCONNECTED.
		synchronized (lock) {
			if(newState!=state) {
				// lastRescheduleTime is nonzero once an idle check has been scheduled. After that
				// point a DISCONNECTED connection can never change state again and has to be
				// replaced, not reconnected.
				if(state!=ConnectionState.DISCONNECTED||lastRescheduleTime==0) {
					ConnectionState oldState = state;
					state = newState;
					// The state listener is called while lock is held.
					notifyStateChange(oldState,state);
				}
			}	
		}

	}
	
	/**
	 * Holds the socket given by onOpen. Every send and close goes through it under the outer lock.
	 */
	class SocketListener implements WebSocketListener{
		private WebSocket socket;
		
		public void closeSocket() {
			synchronized (lock) {
				Logger.debug("[SpeechSDK]WebSocketConnection","WebSocketConnection closing");
				if(socket!=null) {
					try {
						socket.close(1000, "");
					} catch (IOException e) {
						//发生错误之后，提醒状态
						Logger.info("[SpeechSDK]WebSocketConnection","Error when closing websocket", e);
						// If the close frame can't be sent, the connection goes straight to
						// DISCONNECTED, because no onClose is relied on to finish the transition.
						setState(ConnectionState.DISCONNECTED);
					}
				}
			}
		}
		private void sendPing() {
			synchronized (lock) {
				Logger.debug("[SpeechSDK]WebSocketConnection","send ping");
				try {
					socket.sendPing(null);
				}catch (IOException e) {
					Logger.info("[SpeechSDK]WebSocketConnection","Ping failed, closing socket", e);
					// On failure, the order is state to DISCONNECTED, then error 1 to the
					// listener, then an attempt to send a close frame.
					setState(ConnectionState.DISCONNECTED);
					notifyError(1);
					closeSocket();
				}
			}
	            }
		
		private void sendText(String text) {
			synchronized (lock) {
				try {
					Logger.info("[SpeechSDK]WebSocketConnection","send " + text);
					socket.sendMessage(RequestBody.create(WebSocket.TEXT, text));
				} catch (IOException e) {
					Logger.info("[SpeechSDK]WebSocketConnection","Failed to send text", e);
					setState(ConnectionState.DISCONNECTED);
					notifyError(1);
					closeSocket();
				}
			}
		}

		
		private void sendBytes(byte[] buffer) {
			synchronized (lock) {
				try {
					socket.sendMessage(RequestBody.create(WebSocket.BINARY, buffer));
				} catch (IOException e) {
					Logger.info("[SpeechSDK]WebSocketConnection","Failed to send bytes", e);
					setState(ConnectionState.DISCONNECTED);
					notifyError(1);
					closeSocket();
				}
			}
	            }
		
		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			synchronized (lock) {
				Logger.debug("[SpeechSDK]WebSocketConnection", "onOpen");
				// The socket is stored before the state becomes ACTIVE, so any send accepted by
				// the ACTIVE check has a socket to write to.
				socket = webSocket;
				setState(ConnectionState.ACTIVE);
				scheduleIdleCheck();
			}
		}
		
		@Override
		public void onFailure(IOException e, Response response) {
			Logger.info("[SpeechSDK]WebSocketConnection", "onFailure ", e);
			synchronized (lock) {
				setState(ConnectionState.DISCONNECTED);
				notifyError(1);
			}
		}
		
		@Override
		public void onMessage(ResponseBody body) throws IOException {
			Logger.debug("[SpeechSDK]WebSocketConnection", "onMessage " + body + " " + getConnectionId());
			WebSocketCallback listener;
			synchronized (lock) {
				// Any incoming message brings IDLE or PINGING back to ACTIVE, except after the
				// final DISCONNECTED.
				setState(ConnectionState.ACTIVE);
				scheduleIdleCheck();	// Re-schedule idle checker when receiving new data.
				listener = WebSocketConnection.this.listener;
			}
			// The listener runs outside the lock: a recognizer callback may wait for the
			// recognizer's own lock, which another thread holds while it waits for this one.
			if(listener==null) {
				body.close();
				return;
			}
			// Binary bodies are read fully into a Buffer before the listener sees them. Bodies
			// that are neither binary nor text are not passed on.
			if(body.contentType()==WebSocket.BINARY) {
				Buffer buffer = new Buffer();
				body.source().readAll(buffer);
				listener.onBinary(buffer);
				body.close();
			} else if(body.contentType()==WebSocket.TEXT) {
				String text = new String(body.bytes());
				Logger.debug("[SpeechSDK]WebSocketConnection", "onMessage " + text + " " + getConnectionId());
				listener.onText(text);
			}
		}

		@Override
		public void onPong(Buffer buffer) {
			Logger.debug("[SpeechSDK]WebSocketConnection", "onPong" + socket + " " + getConnectionId());
			synchronized (lock) {
				// A pong clears PINGING back to ACTIVE and restarts the idle timer.
				setState(ConnectionState.ACTIVE);
				scheduleIdleCheck();
			}
		}
		
		@Override
		public void onClose(int code, String reason) {
			Logger.debug("[SpeechSDK]WebSocketConnection", "onClose code " + code+ " reason " + reason);
			synchronized (lock) {
				setState(ConnectionState.DISCONNECTED);
			}
			// Only code 1000 counts as a normal close. Any other code is reported to the listener
			// as error 1.
			if (1000 == code){
				Logger.debug("[SpeechSDK]WebSocketConnection", "abs websocket Code 1000 And Normal Close");
			} else{
				Logger.debug("[SpeechSDK]WebSocketConnection", "close socket: [code: " + code + "] [reason: " + reason + "]");
				notifyError(1);
			}
		}

	}
	
	static enum ConnectionState {
		DISCONNECTED, DISCONNECTING, IDLE, ACTIVE, CONNECTING, PINGING, OTHER
	}
	
	@Override
	public int hashCode() {
		// Casting to int keeps the low 32 bits of connectionId, so connections that are equal by
		// id also get equal hash codes.
		return (int) connectionId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WebSocketConnection other = (WebSocketConnection) obj;
		if (other.connectionId != connectionId) {
			return false;
		}
		return true;
	}
}
