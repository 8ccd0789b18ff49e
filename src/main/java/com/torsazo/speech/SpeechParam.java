/*
 * Serializable settings for a speech request. Defaults are 3 frames of 70, a 16000 Hz sample rate,
 * no encoding, band mode "wb" and quality 8. It also carries QA control, start and trigger mode,
 * user and watch identifiers, a version code and the device model.
 */
package com.torsazo.speech;

import android.os.Build;

import java.io.Serializable;

/**
 * SpeechParam for request
 */
public class SpeechParam implements Serializable {

    public int frameNumber = 3;
    public int frameSize = 70;
    public int sampleRate = 16000;
    public boolean encoded = false;

    public QaControlParam qaControlParam;

    public String triggerType;
    /**
     * Read from Build.MODEL when each instance is created, so a serialized copy keeps the model of
     * the device that built it.
     */
    public String model = Build.MODEL;
    public String userId;
    public String watchBuild;
    public String watchDeviceId;

    /**
     * 语音打开方式
     */
    public String startMode;

    /***
     * 默认为wb
     */
    public String bandMode = "wb";

    /***
     * 默认8
     */
    public int quality = 8;

    /**
     * Version Info
     */
    public int versionCode;
}
