/*
 * Callbacks for a text search: when it starts, its JSON result, or an int error code.
 */
package com.torsazo.speech;

import com.torsazo.speech.annotation.OnlineRecognizerApi;

@OnlineRecognizerApi
public interface SearchListener {

    @OnlineRecognizerApi
    public void onBeginSearch();

    @OnlineRecognizerApi
    public void onResult(String resultJson);

    @OnlineRecognizerApi
    public void onError(int pErrorCode);

}
