package speech;

import okio.Buffer;

/**
 * onText: the text content message
 * onBinary: the binary message
 * onError: an error code
 */
public interface WebSocketCallback {
    public void onText(String text);

    public void onBinary(Buffer buffer);

    public void onError(int error);
}
