/*
 * Callback for synthesis progress; onError receives one of the negative ERROR_ constants below.
 */
package com.torsazo.speech;

import com.torsazo.speech.annotation.BasicApi;

@BasicApi
public interface TTSListener {
    @BasicApi
    int ERROR_SERVICE = -4;
    @BasicApi
    int ERROR_SYNTHESIS = -3;
    @BasicApi
    int ERROR_NETWORK = -6;
    @BasicApi
    int ERROR_INVALID_REQUEST = -8;

    @BasicApi
    void onStart();

    @BasicApi
    void onDone();

    @BasicApi
    void onError(int errorId);
}
