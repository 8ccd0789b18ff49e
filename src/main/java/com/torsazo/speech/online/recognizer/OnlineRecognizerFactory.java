/*
 * Builds an online recognizer of the requested kind, passing the same params to the chosen class's
 * constructor.
 */
package com.torsazo.speech.online.recognizer;

import android.util.Log;

import com.torsazo.speech.RecognizerParams;

import speech.AbstractRecognizer;
import speech.AsrRecognizer;
import speech.DictationRecognizer;
import speech.OneboxRecognizer;
import speech.SemanticRecognizer;

public class OnlineRecognizerFactory {
  public enum RecognizerType {
    ASR,
    VOICE_INPUT,
    SEMANTIC,
    ONEBOX,
    RECORDING_ONLY,
  }

  private static final String TAG = "[SpeechSDK]" + OnlineRecognizerFactory.class.getSimpleName();

  public static AbstractRecognizer create(RecognizerType type, RecognizerParams params) {
    AbstractRecognizer recognizer;
    switch (type) {
      case ASR:
        recognizer = new AsrRecognizer(params);
        break;
      case VOICE_INPUT:
        recognizer = new DictationRecognizer(params);
        break;
      case SEMANTIC:
        recognizer = new SemanticRecognizer(params);
        break;
      case ONEBOX:
        recognizer = new OneboxRecognizer(params);
        break;
      // RECORDING_ONLY, the one enum value without a case, lands here, so null is returned and an
      // error is logged; callers must check for null. A null type throws NullPointerException at
      // the switch instead.
      default:
        recognizer = null;
        Log.e(TAG, "Unsupported recognizer type " + type + "is requested");
        break;
    }
    return recognizer;
  }
}
