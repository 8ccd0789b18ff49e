/*
 * Receives a connection's state transitions, with old and new state.
 */
package speech;

interface ConnectionStateListener {
    void onStateChanged(WebSocketConnection connection, WebSocketConnection.ConnectionState fromState, WebSocketConnection.ConnectionState toState);
}
