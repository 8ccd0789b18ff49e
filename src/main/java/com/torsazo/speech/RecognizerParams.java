/*
 * A mutable bag of settings for one recognition run. It holds callbacks, the app key and URL,
 * location and QA control, the audio input source, recognizer and task type, audio format, user
 * and device identifiers, and free-form extra parameters. SpeechClient keeps one shared instance
 * as a template and takes a copy for each session before setting the input fields. The copy is
 * shallow for every field except extraParams, which gets its own map.
 */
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

public class RecognizerParams {

    public SpeechClientListener listener;

    public RecognitionCallback callback;

    public String appKey;

    public String baseUrl;

    public SpeechLocation location;

    public QaControlParam qaParam;

    public boolean partialResult;

    public boolean remoteSilence;

    public boolean needRecommend;

    public String recognizerName;

    public boolean silenceDetection;

    public boolean endlessStreaming;

    public String keyword;

    /**
     * Short samples; each SpeechClient starter sets this to null, so audio from those starters
     * arrives through inputStream or by recording.
     */
    public BlockingQueue<short[]> audioQueue;

    /**
     * SpeechClient sets Record for microphone starts and Data when it fills inputStream from a
     * byte queue.
     */
    public InputType inputType;

    public InputStream inputStream;

    public AudioSource audioSource;

    public RecognitionTaskType taskType;

    public OnlineRecognizerFactory.RecognizerType recognizerType;

    public String serverAddress;

    public boolean encoded;

    public int quality;

    public String bandMode;

    public int maxDuration;

    public String userId;

    public String language;

    public int networkType;

    public String channel;

    public String triggerType;

    public String watchBuild;

    public String watchDeviceId;

    /**
     * Final and never shared: each constructor creates a new HashMap, so extras added to a copy do
     * not reach the template.
     */
    public final Map<String, String> extraParams;

    /**
     * Remote silence detection is on, and recommendations and encoded input are off, unless
     * changed.
     */
    public RecognizerParams() {
        remoteSilence = true;
        needRecommend = false;
        encoded = false;
        // Read from SpeechConfig when the object is built, so a later change to the default
        // affects only new instances and not existing ones or copies.
        language = SpeechConfig.defaultLanguage;
        // Init extraParams map
        extraParams = new HashMap<String, String>();
    }

    /**
     * Copies references, so the listener, callback, streams, audio source and queue are shared
     * with the source object; a null source throws NullPointerException.
     */
    public RecognizerParams(RecognizerParams other) {
        listener = other.listener;
        callback = other.callback;
        appKey = other.appKey;
        baseUrl = other.baseUrl;
        qaParam = other.qaParam;
        location = other.location;
        partialResult = other.partialResult;
        remoteSilence = other.remoteSilence;
        recognizerName = other.recognizerName;
        endlessStreaming = other.endlessStreaming;
        silenceDetection = other.silenceDetection;
        needRecommend = other.needRecommend;
        keyword = other.keyword;
        inputType = other.inputType;
        inputStream = other.inputStream;
        audioSource = other.audioSource;
        audioQueue = other.audioQueue;
        taskType = other.taskType;
        recognizerType = other.recognizerType;
        serverAddress = other.serverAddress;
        encoded = other.encoded;
        quality = other.quality;
        bandMode = other.bandMode;
        maxDuration = other.maxDuration;
        userId = other.userId;
        language = other.language;
        networkType = other.networkType;
        channel = other.channel;
        triggerType = other.triggerType;
        watchBuild = other.watchBuild;
        watchDeviceId = other.watchDeviceId;
        // Init extraParams map
        extraParams = new HashMap<String, String>();
        // Copies the entries into this object's own map; values are strings, so changes to either
        // map stay separate.
        extraParams.putAll(other.extraParams);
    }

    public static enum InputType {
        Record, Data, Hotword
    }
}
