/*
 * Hands out one ready WebSocket connection per URL, reusing a pooled connection when the proxy
 * setting allows. acquire, serialized by its own lock, either returns an active pooled connection
 * at once or starts a new connection. In the second case it waits up to 10 seconds on a latch,
 * which onStateChanged releases when a connection for the requested URL becomes active.
 * onStateChanged also keeps the pool map current and closes connections that no caller will use.
 */
package speech;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebSocketPool implements ConnectionStateListener {
    private static WebSocketPool instance = null;
    /**
     * Maps a URL to its last ready connection; a null value means no usable entry.
     */
    private Map<String, WebSocketConnection> pool = new HashMap();
    private final Object lock = new Object();
    /**
     * A single thread shared by every connection this pool creates.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The connection that released the latch, read by acquire after its wait; null on timeout.
     */
    private volatile WebSocketConnection ws;
    /**
     * Replaced on each acquire; a count of 1 means a caller is still waiting, so the next matching
     * activation is taken.
     */
    private CountDownLatch readyLatch;
    private String currentKey;
    private long startTime;

    public static synchronized WebSocketPool getInstance() {
        return instance != null ? instance : (instance = new WebSocketPool());
    }

    /**
     * Returns null when no connection became active within 10 seconds. Reuse is tried only when
     * the proxy is enabled and a pooled entry exists. An active entry is returned at once (type
     * 1). An idle one is pinged while a new connection is started, and whichever reaches ACTIVE
     * first is taken. A disconnected entry is dropped, so the new connection counts as fresh. In
     * every other case a new connection is opened.
     */
    public WebSocketConnection acquire(String key, WebSocketCallback listener) throws InterruptedException {
        try {
            synchronized(this.lock) {
                WebSocketConnection connection;
                // onStateChanged runs on the connections' threads under this pool's monitor, so
                // the fields it shares with acquire are set and read under that monitor too.
                synchronized(this) {
                    this.startTime = System.currentTimeMillis();
                    this.readyLatch = new CountDownLatch(1);
                    this.ws = null;
                    this.currentKey = key;
                    connection = this.pool.get(key);
                }
                if (ServerConfig.isProxyEnabled() && connection != null) {
                    if (!connection.isActive()) {
                        if (connection.isIdle()) {
                            Logger.debug("[SpeechSDK]WebSocketPool", "Send ping: " + connection.getConnectionId());
                            // The ping happens only when the entry's URL equals the key; a new
                            // connection is opened either way.
                            if (connection.getUrl().equals(key)) {
                                connection.ping();
                            }
                        } else if (connection.isDisconnected() || connection.isDisconnecting()) {
                            synchronized(this) {
                                this.pool.put(key, null);
                            }
                        }

                        this.connect(key);
                        this.readyLatch.await(10L, TimeUnit.SECONDS);
                        WebSocketConnection ready = this.ws;
                        if (ready != null) {
                            ready.setListener(listener);
                        }

                        return ready;
                    } else {
                        this.startTime = System.currentTimeMillis() - this.startTime;
                        Logger.debug("[SpeechSDK]WebSocketPool", "Getting socket takes " + this.startTime + " millseconds");
                        connection.setListener(listener);
                        // Counting down here makes any other connection that becomes active later
                        // count as surplus in onStateChanged.
                        this.readyLatch.countDown();
                        Logger.debug("[SpeechSDK]WebSocketPool", "Using wsc from: " + WebSocketConnection.ConnectionState.ACTIVE + " " + connection.getConnectionId());
                        this.reportConnection(1);
                        return connection;
                    }
                } else {
                    this.connect(key);
                    this.readyLatch.await(10L, TimeUnit.SECONDS);
                    WebSocketConnection ready = this.ws;
                    if (ready != null) {
                        ready.setListener(listener);
                    }

                    return ready;
                }
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each call creates a new connection that reports its states to this pool; it enters the pool
     * only when onStateChanged adds it.
     */
    protected void connect(String url) {
        (new WebSocketConnection(this.executor, ServerConfig.idleCheckPeriod)).connect(url, this);
    }

    /**
     * Apart from removal on disconnect, only CONNECTING to ACTIVE and PINGING to ACTIVE are acted
     * on. A disconnect clears the pool entry only if it is this connection, so an old connection
     * closing cannot erase a newer one. Reported types are 0 for a new connection with no pooled
     * entry, 2 for a pinged entry back to active, and 3 for a new connection while an entry
     * exists. Once the latch is down, an activating connection that is not the pooled entry is
     * closed, which releases the loser of a ping-versus-new race.
     */
    @Override
    public synchronized void onStateChanged(WebSocketConnection connection, WebSocketConnection.ConnectionState fromState, WebSocketConnection.ConnectionState toState) {
        Logger.debug("[SpeechSDK]WebSocketPool", "State changed " + connection.getConnectionId() + " from " + fromState + " to " + toState);
        if (toState == WebSocketConnection.ConnectionState.DISCONNECTED || toState == WebSocketConnection.ConnectionState.DISCONNECTING) {
            if (connection.equals(this.pool.get(connection.getUrl()))) {
                this.pool.put(connection.getUrl(), null);
            }

            return;
        }

        if (fromState != WebSocketConnection.ConnectionState.CONNECTING || toState != WebSocketConnection.ConnectionState.ACTIVE) {
            if (fromState != WebSocketConnection.ConnectionState.PINGING || toState != WebSocketConnection.ConnectionState.ACTIVE) {
                return;
            }
        }

        if (this.readyLatch.getCount() == 1L) {
            // A connection for a different URL is not taken; unless it is the pooled entry, it is
            // closed, as nothing else would reach it.
            if (connection.getUrl().equals(this.currentKey)) {
                Logger.debug("[SpeechSDK]WebSocketPool", "Using wsc from: " + fromState + " " + connection.getConnectionId());
                this.ws = connection;
                WebSocketConnection previousConnection = this.pool.get(connection.getUrl());
                this.startTime = System.currentTimeMillis() - this.startTime;
                Logger.debug("[SpeechSDK]WebSocketPool", "Getting socket takes " + this.startTime + " millseconds");
                if (fromState == WebSocketConnection.ConnectionState.CONNECTING) {
                    if (previousConnection == null) {
                        this.reportConnection(0);
                    } else {
                        this.reportConnection(3);
                    }
                } else {
                    this.reportConnection(2);
                }

                // The winner becomes the pooled entry before the waiting acquire is woken.
                this.pool.put(connection.getUrl(), connection);
                this.readyLatch.countDown();
            } else if (!connection.equals(this.pool.get(connection.getUrl()))) {
                connection.close();
            }

        } else {
            String key = connection.getUrl();
            if (!connection.equals(this.pool.get(key))) {
                connection.close();
                Logger.debug("[SpeechSDK]WebSocketPool", "Release unused WebsocketConnection: " + connection.getConnectionId());
            }

        }
    }

    /**
     * The type is recorded only when a voice session is current; otherwise it is dropped.
     */
    private void reportConnection(int connectionType) {
        if (VoiceSessionLogger.getInstance() != null && VoiceSessionLogger.getInstance().getCurrentSession() != null) {
            VoiceSessionLogger.getInstance().getCurrentSession().setConnectionType(connectionType);
        }

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
