// Stand-in for the vendor's offline recognizer: counts the syllables (voiced bursts) of the PCM it gets and decodes to the first graph sentence with that many.
package com.torsazo.be.speech.recognizer.jni;

import com.alibaba.fastjson.JSONObject;

public class OnlineRecognizer {
    private final RecognizerModel model;
    private final int frameMs;
    private final double energyThreshold;
    private final int minBurstFrames;
    private final int shortPauseFrames;
    private final int silenceFrames;
    private final short[] frame;

    private RecognizerEventInterface handler = new RecognizerEventInterface();
    private boolean silenceDetection = true;
    private boolean confidenceEnabled = false;
    private boolean endlessStreaming = false;
    private volatile boolean cancelRequested = false;

    private int filled;
    private int frames;
    private int voicedRun;
    private int unvoicedRun;
    private int syllables;
    private boolean silenceSent;
    private float confidence = 1.0f;

    OnlineRecognizer(RecognizerModel model) {
        this.model = model;
        frameMs = model.setting("frame_ms", 20);
        energyThreshold = model.setting("energy_threshold", 150);
        minBurstFrames = model.setting("min_burst_ms", 60) / frameMs;
        shortPauseFrames = model.setting("short_pause_ms", 200) / frameMs;
        silenceFrames = model.setting("silence_ms", 500) / frameMs;
        frame = new short[16 * frameMs];
    }

    public void SetRecognizerEventHandler(RecognizerEventInterface handler) {
        this.handler = handler;
    }

    public void DisableSilenceDetection() {
        silenceDetection = false;
    }

    public void EnableConfidence() {
        confidenceEnabled = true;
    }

    public void EnableEndlessStreaming() {
        endlessStreaming = true;
    }

    public void StartDecoding() {
        CancelDecoding();
    }

    public void CancelDecoding() {
        cancelRequested = false;
        filled = frames = voicedRun = unvoicedRun = syllables = 0;
        silenceSent = false;
        confidence = 1.0f;
    }

    /**
     * May come from another thread: the audio that follows is ignored and the result is empty.
     */
    public void NeedCancelDecoding() {
        cancelRequested = true;
    }

    public void ReceiveFrames(byte[] pcm, int length) {
        for (int i = 0; i + 1 < length; i += 2) {
            receive((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
        }
    }

    public void ReceiveFramesAsShort(short[] pcm, int length) {
        for (int i = 0; i < length; i++) {
            receive(pcm[i]);
        }
    }

    private void receive(short sample) {
        if (cancelRequested) {
            return;
        }
        frame[filled++] = sample;
        if (filled < frame.length) {
            return;
        }
        filled = 0;
        frames++;
        double energy = 0;
        for (short s : frame) {
            energy += (double) s * s;
        }
        if (Math.sqrt(energy / frame.length) >= energyThreshold) {
            unvoicedRun = 0;
            if (++voicedRun == minBurstFrames) {
                syllables++;
                String[] best = bestSentence();
                if (best != null) {
                    handler.OnPartialResult(best[2], "");
                }
            }
        } else {
            voicedRun = 0;
            unvoicedRun++;
            if (syllables == 0) {
                return;
            }
            if (unvoicedRun == shortPauseFrames) {
                handler.OnShortPauseDetected(frames * frameMs, "");
            }
            if (unvoicedRun >= silenceFrames && silenceDetection && !endlessStreaming && !silenceSent) {
                silenceSent = true;
                handler.OnSilenceDetected(frames * frameMs, "");
            }
        }
    }

    private String[] bestSentence() {
        for (String[] sentence : model.sentences) {
            if (Integer.parseInt(sentence[1]) == syllables) {
                return sentence;
            }
        }
        return null;
    }

    /**
     * No speech (or a cancel) gives "" with confidence -1; speech that no sentence fits gives the
     * garbage action with confidence 0.
     */
    public String FinishDecoding() {
        if (cancelRequested || syllables == 0) {
            confidence = -1.0f;
            return "";
        }
        String[] best = bestSentence();
        JSONObject result = new JSONObject();
        result.put("action", GrammarUtil.GetActionCodeString(best == null ? ActionCodeType.GARBAGE : ActionCodeType.valueOf(best[0])));
        result.put("query", best == null ? "" : best[2]);
        result.put("param", best == null ? "" : best[3]);
        confidence = best == null ? 0.0f : 1.0f;
        return result.toJSONString();
    }

    public float GetConfidenceScore() {
        return confidenceEnabled ? confidence : 1.0f;
    }
}
