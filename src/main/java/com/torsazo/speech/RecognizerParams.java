package com.torsazo.speech;

import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import speech.AudioSource;
import speech.RecognitionCallback;
import speech.SpeechConfig;

/**
 * Mutable bag of recognition settings; SpeechClient copies it for each session so that later
 * setter calls do not change a running one.
 */
public class RecognizerParams {

    public SpeechClientListener listener;

    public RecognitionCallback callback;

    public String sessionId;

    public String requestId;

    public SpeechLocation location;

    public QaControlParam qaParam;

    public boolean offlineEnabled;

    public boolean remoteSilence;

    public boolean localSilence;

    public String recognitionMode;

    public boolean autoDetect;

    public boolean localOnly;

    public String keyword;

    public BlockingQueue<short[]> audioQueue;

    public InputType inputType;

    public InputStream inputStream;

    public AudioSource audioSource;

    public RecognitionTaskType taskType;

    public OnlineRecognizerFactory.RecognizerType recognizerType;

    public String serverAddress;

    public boolean offlineOnly;

    public int silenceTimeout;

    public String sceneId;

    public int maxDuration;

    public String domain;

    public String language;

    public int retryCount;

    public String modelPath;

    public String scene;

    public String session;

    public String encoding;

    public final Map<String, String> extraParams;

    /**
     * Remote silence detection is on and local detection is off unless changed.
     */
    public RecognizerParams() {
        remoteSilence = true;
        localSilence = false;
        offlineOnly = false;
        language = SpeechConfig.defaultLanguage;
        // Init extraParams map
        extraParams = new HashMap<String, String>();
    }

    /**
     * Shallow copy: listener, streams and queue are shared with other, and only extraParams gets
     * its own map.
     */
    public RecognizerParams(RecognizerParams other) {
        listener = other.listener;
        callback = other.callback;
        sessionId = other.sessionId;
        requestId = other.requestId;
        qaParam = other.qaParam;
        location = other.location;
        offlineEnabled = other.offlineEnabled;
        remoteSilence = other.remoteSilence;
        recognitionMode = other.recognitionMode;
        localOnly = other.localOnly;
        autoDetect = other.autoDetect;
        localSilence = other.localSilence;
        keyword = other.keyword;
        inputType = other.inputType;
        inputStream = other.inputStream;
        audioSource = other.audioSource;
        audioQueue = other.audioQueue;
        taskType = other.taskType;
        recognizerType = other.recognizerType;
        serverAddress = other.serverAddress;
        offlineOnly = other.offlineOnly;
        silenceTimeout = other.silenceTimeout;
        sceneId = other.sceneId;
        maxDuration = other.maxDuration;
        domain = other.domain;
        language = other.language;
        retryCount = other.retryCount;
        modelPath = other.modelPath;
        scene = other.scene;
        session = other.session;
        encoding = other.encoding;
        // Init extraParams map
        extraParams = new HashMap<String, String>();
        // A fresh map, so edits to the copy's extras leave the source's extras unchanged.
        extraParams.putAll(other.extraParams);
    }

    public static enum InputType {
        Record, Data, Hotword
    }
}
