package com.zenrivo.sayanswer;

import android.app.Application;

import com.torsazo.speech.SpeechClient;

/**
 * The application: keeps itself and the screen height for the helpers and the float service, and
 * starts the speech SDK.
 */
public class App extends Application {

    public static App instance;

    public int height;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Read once at start, so a later rotation or resize does not update it.
        height = getResources().getDisplayMetrics().heightPixels;
        SpeechClient.getInstance().init(this, getString(R.string.speech_app_key));
    }
}
