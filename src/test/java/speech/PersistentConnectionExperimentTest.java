/*
 * Tests PersistentConnectionExperiment, which decides through ServerConfig's static fields whether
 * speech traffic goes over a persistent proxy connection. applyConfig takes an already parsed
 * config object and writes the proxy switch, URL, keep-alive, idle period and read timeout. start
 * fetches the config over HTTP on its own thread and must not crash when the server answers with
 * an error. Because ServerConfig is shared static state, the fields snapshot its values when JUnit
 * creates the instance for each test, and restore puts them back and clears the system properties
 * set here.
 */
package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/**
 * applyConfig with the config server's reply as fetchConfig parses it.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentConnectionExperimentTest {

    /**
     * JUnit makes a new instance for each test, so these snapshots are taken just before that test
     * runs.
     */
    private final boolean websocketKeepAlive = ServerConfig.websocketKeepAlive;
    private final int idleCheckPeriod = ServerConfig.idleCheckPeriod;
    private final int readTimeout = ServerConfig.readTimeout;
    private final String defaultProxyUrl = ServerConfig.defaultProxyUrl;
    private final String overseaProxyUrl = ServerConfig.overseaProxyUrl;
    private final String googleProxyUrl = ServerConfig.googleProxyUrl;

    @After
    public void restore() {
        // useProxy has no snapshot and is reset to false.
        ServerConfig.useProxy = false;
        ServerConfig.websocketKeepAlive = websocketKeepAlive;
        ServerConfig.idleCheckPeriod = idleCheckPeriod;
        ServerConfig.readTimeout = readTimeout;
        ServerConfig.defaultProxyUrl = defaultProxyUrl;
        ServerConfig.overseaProxyUrl = overseaProxyUrl;
        ServerConfig.googleProxyUrl = googleProxyUrl;
        System.clearProperty("speech.ws.url");
        System.clearProperty("speech.proxy_config.url");
    }

    private static void apply(String json) {
        // A null reply reaches applyConfig as null instead of being parsed.
        new PersistentConnectionExperiment().applyConfig(
                json == null ? null : JSON.parseObject(json));
    }

    @Test
    public void proxyConfigTurnsThePersistentConnectionOnAndOff() {
        // This URL is what getProxyUrl returns while the proxy is off, as the checks below show.
        System.setProperty("speech.ws.url", "ws://127.0.0.1:1");

        // A share of 1 turns the proxy on for every device, and its URL comes from
        // default_host_proxy.
        apply("{\"use_persistent_connection_percentage\": 1, \"use_websocket_keepalive\": true,"
                + " \"idle_period\": 5000, \"default_host_proxy\": \"ws://127.0.0.1:2\"}");
        assertTrue(ServerConfig.isProxyEnabled());
        assertEquals("ws://127.0.0.1:2", ServerConfig.getProxyUrl());
        assertTrue(ServerConfig.websocketKeepAlive);
        assertEquals(5000, ServerConfig.idleCheckPeriod);
        assertEquals("persistent connections have no read timeout", 0, ServerConfig.readTimeout);

        // A share of 0 keeps every device off the proxy; missing keys keep the values they had.
        ServerConfig.readTimeout = 30000;
        apply("{\"use_persistent_connection_percentage\": 0.0}");
        assertFalse(ServerConfig.isProxyEnabled());
        // With the proxy off, getProxyUrl falls back to the speech.ws.url property, while
        // defaultProxyUrl keeps the value from the earlier config.
        assertEquals("ws://127.0.0.1:1", ServerConfig.getProxyUrl());
        assertEquals("ws://127.0.0.1:2", ServerConfig.defaultProxyUrl);
        assertEquals(5000, ServerConfig.idleCheckPeriod);
        assertEquals(30000, ServerConfig.readTimeout);

        // A share out of 0..1 counts as 0.
        apply("{\"use_persistent_connection_percentage\": 1.5}");
        assertFalse(ServerConfig.isProxyEnabled());

        // A config without a share counts as a share of 1.
        apply("{\"use_websocket_keepalive\": false}");
        assertTrue(ServerConfig.isProxyEnabled());
        assertFalse(ServerConfig.websocketKeepAlive);

        // No config for this app key turns the proxy off.
        ServerConfig.useProxy = true;
        apply(null);
        assertFalse(ServerConfig.isProxyEnabled());
    }

    @Test
    public void anErrorAnswerIsAFailedFetch() throws Exception {
        // A server without the config answers 404 with an HTML body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on the fetch thread would not fail the test by itself, so the default
        // handler records it for the check below.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crash.set(e);
            }
        });
        try {
            // Points the config fetch at the local server instead of the real one.
            System.setProperty("speech.proxy_config.url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/external/api/config/speech_reverse_proxy");
            new PersistentConnectionExperiment(RuntimeEnvironment.getApplication()).start();
            // Waits up to 100 × 100 ms for either a crash or the "Get url fail" log under the
            // class's tag; if neither appears, the test still passes as long as nothing crashed.
            for (int i = 0; i < 100 && crash.get() == null
                    && !ShadowLog.getLogsForTag("PersistentConnectionExperiment").toString().contains("Get url fail"); i++) {
                Thread.sleep(100);
            }
            assertNull(crash.get());
        } finally {
            // The previous handler and the server are restored in finally, even when the assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            server.stop(0);
        }
    }
}
