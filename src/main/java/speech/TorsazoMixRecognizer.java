/*
 * Runs an online and an offline recognizer side by side on the same audio and merges their
 * callbacks into the single callback given by the caller. Each side reports through its own
 * MixListener tagged 0 for online or 1 for offline. Partials and silence reach the caller only
 * from the online side. Finals and results are chosen by rules that match ProtocolUtils action
 * strings, and an error is passed on only once both sides have ended with no result. finishWith
 * cancels both sides and both timers, then delivers the final and the result at most once each.
 * The timers give the slower side a grace period before the faster side's result is used.
 */
package speech;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.offline.contact.ContactBean;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TorsazoMixRecognizer implements RecognitionControl {
    /**
     * This wait is 500 ms with debug enabled and 1000 ms otherwise, and it is used only when the
     * online result arrives first and the offline side is still running.
     */
    private static final int resultWaitMs = SpeechConfig.debugEnabled ? 500 : 1000;

    private RecognitionCallback callback = null;
    private String offlineResult = null;
    private String onlineResult = null;

    /**
     * Both flags start true and are cleared when their side delivers a result, reports an error or
     * is cancelled. They decide whether one side still waits for the other.
     */
    private boolean onlineActive = true;
    private boolean offlineActive = true;
    /**
     * -1 means no error has been recorded. Only codes 2, 7 and 1 from the online side are stored
     * here. Later, an empty final or result is turned into onError with this code.
     */
    private int errorCode = -1;

    /**
     * Each Timer holds its own thread. Once cancel or onError has cancelled it, a later schedule
     * on it throws, which the callers catch and log.
     */
    private Timer onlineTimer = new Timer();
    private Timer offlineTimer = new Timer();

    private AbstractRecognizer onlineRecognizer;
    private OfflineRecognizer offlineRecognizer;

    /**
     * Holds the latest online partial, or the online final once it arrives. shouldWaitForOnline
     * reads it.
     */
    private String partialText = null;

    private String onlineFinal = null;
    private String offlineFinal = null;

    /**
     * These three flags are read and set only under this object's monitor, through the
     * synchronized deliver methods and the synchronized block in onError. Each caller callback
     * kind is therefore sent at most once.
     */
    private boolean finalDelivered = false;
    private boolean resultDelivered = false;
    private boolean errorDelivered = false;

    /**
     * caller is 0 for the online recognizer and 1 for the offline one, as set in the constructor.
     * Every callback throws for any other value.
     */
    class MixListener implements RecognitionCallback {
        private int caller;

        public MixListener(int caller) {
            this.caller = caller;
        }

        @Override
        public void onPartialTranscription(String transcript) {
            if (caller == 1) {
                Logger.info("[SpeechSDK]TorsazoMixRecognizer", "Skip offline partial transcript partial: " + transcript);
            } else if (caller == 0) {
                callback.onPartialTranscription(transcript);
                partialText = transcript;
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onSilence() {
            if (caller == 1) {
                //we are not reporting silence event of offline recognizer since it's not accurate
                Logger.info("[SpeechSDK]TorsazoMixRecognizer", "Ignore offline recognizer's silence since it's not accurate");
            } else if (caller == 0) {
                callback.onSilence();
                // An online silence also stops the offline recognizer, so that it produces its own
                // result for the comparison in onResult.
                if (offlineActive) {
                    offlineRecognizer.stop();
                }
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onFinalTranscription(String transcript) {
            Logger.info("[SpeechSDK]TorsazoMixRecognizer", "onFinalTranscription: " + transcript);
            if (caller == 1) {
                // The offline final is stored even when it is skipped, so that a later online
                // final or finishWith can still use it.
                offlineFinal = transcript;
                if (onlineActive) {
                    Logger.info("[SpeechSDK]TorsazoMixRecognizer",
                            "Skip offline final transcript " + transcript);
                } else {
                    // The online side has already ended here. If onlineFinal is null, pickResult
                    // returns offlineFinal unchanged.
                    deliverFinal(pickResult(onlineFinal, offlineFinal));
                }
            } else if (caller == 0) {
                partialText = transcript;
                onlineFinal = transcript;
                // The online final goes out at once. Because deliverFinal checks finalDelivered,
                // any later final from either side is dropped.
                deliverFinal(pickResult(onlineFinal, offlineFinal));
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onResult(String result) {
            if (caller == 1) {
                offlineResult = result;
                offlineActive = false;
                // If the offline result names a call, name or control action, it wins outright and
                // the online side is not waited for.
                if (hasOfflineKeyword()) {
                    Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use offline result");
                    finishWith(offlineResult);
                } else if (onlineResult != null || !onlineActive) {
                    finishWith(chooseResult(onlineResult, offlineResult));
                } else {
                    // Give time for online recognizer to return result.
                    try {
                        // This uses a fixed 1000 ms, not resultWaitMs. If the task runs and
                        // shouldWaitForOnline is true, nothing finishes the session from this path,
                        // and it keeps waiting for the online result.
                        onlineTimer.schedule(offlineTimeoutTask, 1000);
                    } catch (Exception e) {
                        Logger.info("[SpeechSDK]TorsazoMixRecognizer", e.toString());
                    }
                }
            } else if (caller == 0) {
                onlineResult = result;
                onlineActive = false;
                // shouldUseOnline returns false when onlineResult is null, so a null online result
                // always falls through to the branches below.
                if (shouldUseOnline()) {
                    Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use online result");
                    finishWith(onlineResult);
                } else if (offlineResult != null || !offlineActive) {
                    finishWith(chooseResult(onlineResult, offlineResult));
                } else {
                    // Stop the offline recognizer and give it time to return its result.
                    offlineRecognizer.stop();
                    try {
                        offlineTimer.schedule(onlineTimeoutTask, resultWaitMs);
                    } catch (Exception e) {
                        Logger.info("[SpeechSDK]TorsazoMixRecognizer", e.toString());
                    }
                }
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onError(int error) {
            Logger.info("[SpeechSDK]TorsazoMixRecognizer", "onError " + error);
            // Cancel other recognizer.
            if (caller == 1) {
                offlineRecognizer.cancel();
                offlineTimer.cancel();
                offlineActive = false;
                // If the online side is still running with no result, nothing finishes here, and
                // the session waits for the online outcome.
                if (onlineResult != null) {
                    Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use online result");
                    finishWith(onlineResult);
                }
            } else if (caller == 0) {
                // Only these online codes are kept. Other codes are still reported through the
                // block below, but they are not used to turn empty text into an error later.
                if (2 == error || 7 == error || 1 == error) {
                    errorCode = error;
                }
                onlineRecognizer.cancel();
                onlineTimer.cancel();
                onlineActive = false;
                if (offlineResult != null) {
                    Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use offline result");
                    finishWith(offlineResult);
                }
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }

            // This block locks the same monitor as deliverFinal and deliverResult, so error and
            // result delivery can't interleave. The null checks on results keep an error from
            // being reported after either side has produced text.
            synchronized (this) {
                // Report error only if both recognizers are inactive.
                if (!onlineActive && !offlineActive && !errorDelivered
                        && onlineResult == null && offlineResult == null) {
                    // When the offline side fails last and the online side had recorded a code
                    // earlier, the caller gets the online code rather than the offline one.
                    if(caller == 1 && errorCode != -1){
                        callback.onError(errorCode);
                    }else {
                        callback.onError(error);
                    }
                    errorDelivered = true;
                } else {
                    Logger.info("[SpeechSDK]TorsazoMixRecognizer",
                            "not call on error, because: mOnlineRecognizerActive = " + onlineActive
                                    + " mOfflineRecognizerActive = " + offlineActive + " mErrorSent = "
                                    + errorDelivered + " mOnlineResult = " + onlineResult + " mOnlineResult = " + offlineResult);
                }
            }
        }

        @Override
        public void onCancel() {
            // The cancel is passed on only if both flags are already false when this callback
            // runs. A cancel from just one side is swallowed.
            if (!onlineActive && !offlineActive) {
                callback.onCancel();
            }
        }
    }

    /**
     * Two copies of the parameters are made so that each inner recognizer reports to its own
     * tagged MixListener, while the caller's callback is kept here. Only the ONEBOX online type is
     * accepted, and construction fails if either recognizer or the callback is null.
     */
    public TorsazoMixRecognizer(RecognizerParams params) {
        if (params.recognizerType != OnlineRecognizerFactory.RecognizerType.ONEBOX) {
            throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Only ONEBOX online recognizer is supported!");
        }
        this.callback = params.callback;
        RecognizerParams onlineParams = new RecognizerParams(params);
        RecognizerParams offlineParams = new RecognizerParams(params);

        onlineParams.callback = new MixListener(0);
        offlineParams.callback = new MixListener(1);

        onlineRecognizer = OnlineRecognizerFactory.create(params.recognizerType, onlineParams);
        offlineRecognizer = new OfflineRecognizer(new DefaultRecognizerFactory(), offlineParams);

        if (onlineRecognizer == null || offlineRecognizer == null
                || callback == null) {
            throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Failed to construct TorsazoOnlineOfflineMixRecognizer");
        }
    }

    @Override
    public void start() {
        onlineRecognizer.start();
        offlineRecognizer.start();
    }

    @Override
    public void writeAudio(byte[] audio) {
        onlineRecognizer.writeAudio(audio);
        offlineRecognizer.writeAudio(audio);
    }

    @Override
    public void stop() {
        onlineRecognizer.stop();
        offlineRecognizer.stop();
    }

    @Override
    public void cancel() {
        Logger.info("[SpeechSDK]TorsazoMixRecognizer", "cancel()");
        // Clearing the flags here also makes later onCancel or onError checks see both sides as
        // ended.
        if (onlineActive) {
            onlineRecognizer.cancel();
            onlineActive = false;
        }
        // Each timer is cancelled even when its side has already ended, so its thread ends too.
        onlineTimer.cancel();
        if (offlineActive) {
            offlineRecognizer.cancel();
            offlineActive = false;
        }
        offlineTimer.cancel();
    }

    /**
     * Example: if the final text is empty and errorCode is 7, the caller gets onError(7) in place
     * of a final, and finalDelivered is still set, so no final follows.
     */
    private synchronized void deliverFinal(String result) {
        if (finalDelivered) {
            return;
        }

        if (TextUtils.isEmpty(result) && errorCode != -1) {
            callback.onError(errorCode);
        } else {
            callback.onFinalTranscription(result);
        }
        finalDelivered = true;
    }

    private synchronized void deliverResult(String result) {
        if (resultDelivered) {
            return;
        }

        if (TextUtils.isEmpty(result) && errorCode != -1) {
            callback.onError(errorCode);
        } else {
            callback.onResult(result);
        }
        resultDelivered = true;
    }

    /**
     * cancel runs first so that both timers are discarded and both sides are marked inactive
     * before anything is delivered. When the online side never gave a final, onSilence is sent
     * here in its place. The final sent is the raw online final, or the offline final if that is
     * missing, so it doesn't pass through the pickResult rule.
     */
    private void finishWith(String result) {
        cancel();
        if (onlineFinal == null) {
            callback.onSilence();
        }
        deliverFinal(onlineFinal == null ? offlineFinal : onlineFinal);
        deliverResult(result);
    }

    /**
     * Takes the SMS contact name from the secondary (offline) text and writes it into the primary
     * (online) text. If no name is found, or setContactName returns null, the primary text is
     * returned unchanged.
     */
    private String mergeResults(String primaryResult, String secondaryResult) {
        String contactName = ProtocolUtils.extractSmsContactName(secondaryResult);
        if (!TextUtils.isEmpty(contactName)) {
            String mergedResult = ProtocolUtils.setContactName(primaryResult, contactName);
            if (mergedResult != null) {
                primaryResult = mergedResult;
                Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use mixed result");
                return primaryResult;
            }
        }

        Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use online result");
        return primaryResult;
    }

    /**
     * offlineResult must be non-null here; the only caller sets it just before this check.
     */
    private boolean hasOfflineKeyword() {
        String call = ProtocolUtils.getCallAction();
        String name = ProtocolUtils.getNameTask();
        String control = ProtocolUtils.getControlAction();
        return (call != null && offlineResult.contains(call))
                || (name != null && offlineResult.contains(name))
                || (control != null && offlineResult.contains(control));
    }

    /**
     * Returns result unless result contains the literal and a reference exists. Examples: (null,
     * "b") gives "b"; ("a", null) gives "a"; a result containing the literal with reference "b"
     * gives "b".
     */
    private String pickResult(String result, String reference) {
        if (result != null) {
            if (reference == null) {
                reference = result;
            } else if (!result.contains("打电话")) {
                // phone call queries keep the result from the offline recognizer
                reference = result;
            }
        }
        return reference;
    }

    // This defines how to choose the right result between onlinerecognizer and offlinerecognizer
    private String chooseResult(String result, String reference) {
        String sms = ProtocolUtils.getSmsAction();
        if (result == null) {
            result = reference;
        } else {
            if (reference != null) {
                if (reference.contains(sms)) {
                    result = mergeResults(result, reference);
                } else {
                    Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use online result");
                }
            }
        }
        return result;
    }

    // This defines rules where onlinerecognizer results are used without waiting
    // for the offlinerecogizer results.
    private boolean shouldUseOnline() {
        boolean ret = true;
        String name = ProtocolUtils.getNameTask();
        String sms = ProtocolUtils.getSmsAction();
        String call = ProtocolUtils.getCallAction();
        String control = ProtocolUtils.getControlAction();
        // Without an online result there is nothing to use yet, so the caller waits for or falls
        // back to the offline side.
        if (onlineResult == null) {
            ret = false;
        } else {
            Logger.info("[SpeechSDK]TorsazoMixRecognizer", "query " + onlineFinal);
            if ((onlineResult.contains(call)) || onlineResult.contains(sms)
                    || onlineResult.contains(control)
                    || ((onlineFinal != null) && ((onlineFinal.contains("打开"))
                    || (onlineFinal.contains("关闭"))))
                    || (name != null) && onlineResult.contains(name)) {
                ret = false;
                // For call and SMS actions, the online result is used right away only if the
                // extracted contact matches a stored contact or the online final contains a digit.
                // Otherwise the offline result is awaited, since it may carry a better contact
                // name.
                if (onlineResult.contains(call) || onlineResult.contains(sms)) {
                    String contactQuery = ProtocolUtils.extractSmsContactName(onlineResult);
                    List<ContactBean> matchedContacts =
                            ContactManager.getInstance().searchContacts(contactQuery);
                    if (matchedContacts.size() > 0 || StringUtils.containsDigit(onlineFinal)) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            } else {
                // Queries with no action and neither literal are answered from the online side
                // without waiting.
                ret = true;
            }
        }
        return ret;
    }

    // If only offlinerecognizer timeout, we use the onlinerecognizer result
    private TimerTask onlineTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use online result");
            finishWith(onlineResult);
        }
    };

    // If only onlinerecognizer timeout, we use the offlinerecognizer result
    private TimerTask offlineTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            if (!shouldWaitForOnline()){
                Logger.info("[SpeechSDK]TorsazoMixRecognizer", "[MIX RESULT] use offline result");
                finishWith(offlineResult);
            } else {
                Logger.info("[SpeechSDK]TorsazoMixRecognizer",
                        "Online result contains number, wait for online result although it is slow");
            }
        }

        // Waits for the online result in these cases: a long partial (more than 6 chars) that is
        // neither a call nor an SMS, an open/close command, a partial containing a digit, or an
        // empty offline final. offlineFinal must be non-null here, because the contains calls run
        // before the isEmpty check.
        private boolean shouldWaitForOnline(){
            return (partialText != null && partialText.length() > 6 && !partialText.contains("电话")
                    && !partialText.contains("短信"))
                    || offlineFinal.contains("打开") || offlineFinal.contains("关闭")
                    || StringUtils.containsDigit(partialText) || TextUtils.isEmpty(offlineFinal);
        }
    };
}
