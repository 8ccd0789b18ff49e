/*
 * Holds the text and settings of one speech synthesis request: locale parts, an optional parameter
 * Bundle, a synthesis type, audio stream and volume, a caller uid and a converted text. The text
 * is fixed at construction. Everything else is set through setters and read back by getters.
 * Defaults are the ONLINE type, the music stream and full volume 1.0.
 */
package com.torsazo.speech.tts;

import android.media.AudioManager;
import android.os.Bundle;

import com.torsazo.speech.annotation.BasicApi;
import com.torsazo.speech.annotation.OfflineTtsApi;

@BasicApi
public class TTSRequest {
    @BasicApi
    public TTSRequest(final CharSequence text, final Bundle bundle) {
        this.text = text;
        // Copies the passed Bundle, so later changes to the caller's bundle do not reach this
        // request.
        this.params = new Bundle(bundle);
    }

    @BasicApi
    public TTSRequest(String text) {
        // params stays null with this constructor, so getParams returns null until setParams is
        // called.
        this.text = text;
    }


    @BasicApi
    public TTSRequest(String text, final Bundle bundle) {
        this.text = text;
        this.params = new Bundle(bundle);
    }

    @BasicApi
    public CharSequence getCharSequenceText() {
        return this.text;
    }

    private final CharSequence text;
    private String language;
    private String country;
    private String variant;
    private Bundle params;
    private String speaker;
    private String voiceName;
    private int callerUid;
    @OfflineTtsApi
    public enum TYPE {
        OFFLINE,ONLINE, ONLINE_ROLLBACK, MIX
    }
    /**
     * Defaults to ONLINE.
     */
    private TYPE type = TYPE.ONLINE;
    private int streamType = AudioManager.STREAM_MUSIC;
    private float volume =  1.0f;
    private String convertText;

    @BasicApi
    public String getLanguage() {
        return language;
    }

    @BasicApi
    public void setLanguage(String language) {
        this.language = language;
    }

    @BasicApi
    public String getCountry() {
        return country;
    }

    @BasicApi
    public Bundle getParams() {
        return this.params;
    }

    @BasicApi
    public void setParams(Bundle bundle) {
        // Stores the given Bundle itself without copying, unlike the constructors, so later edits
        // by the caller show through.
        this.params = bundle;
    }

    @BasicApi
    public int getCallerUid() {
        return callerUid;
    }

    @BasicApi
    public void setCallerUid(int callerUid) {
        this.callerUid = callerUid;
    }

    @BasicApi
    public void setLanguage(String language, String country, String variant) {
        this.language = language;
        this.country = country;
        this.variant = variant;
    }



    @OfflineTtsApi
    public TYPE getType() {
        return type;
    }

    @OfflineTtsApi
    public void setType(TYPE type) {
        this.type = type;
    }

    @BasicApi
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    @BasicApi
    public int getStreamType() {
        return streamType;
    }

    @BasicApi
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @BasicApi
    public float getVolume() {
        return volume;
    }

    public String getSpeaker(){
        return speaker;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public String getConvertText(){
        return convertText;
    }

    @BasicApi
    public void setConvert(String convertText){
        // Stored apart from text: getConvertText returns this value while getCharSequenceText
        // still returns the original text.
        this.convertText = convertText;
    }

}
