/*
 * Callbacks for a recognition session: errors as int codes, input volume, recording start, partial
 * and final transcripts, a JSON result, and speech, no-speech and silence events from local or
 * remote detection. SpeechClient requires one to be set before any recognition start.
 */
package com.torsazo.speech;

import com.torsazo.speech.annotation.BasicApi;

@BasicApi
public interface SpeechClientListener {

    // common

    @BasicApi
    public void onError(int pErrorCode);

    @BasicApi
    public void onVolume(double pVolume);

    @BasicApi
    public void onStartRecord();

    @BasicApi
    public void onPartialTranscription(String pTranscript);

    @BasicApi
    public void onFinalTranscription(String pTranscript);

    @BasicApi
    public void onResult(String resultJson);

    // vad
    @BasicApi
    public void onSpeechDetected();

    @BasicApi
    public void onNoSpeechDetected();

    @BasicApi
    public void onRemoteSilenceDetected();

    @BasicApi
    public void onLocalSilenceDetected();

}
