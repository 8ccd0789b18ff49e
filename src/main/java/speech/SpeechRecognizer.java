/*
 * Wraps one native OnlineRecognizer obtained from a SpeechRecognizerModel and relays its events to
 * a RecognizerListener. The control methods map one-to-one onto native calls: start decoding, push
 * audio frames, then finish, cancel or interrupt. Native callbacks arrive on the overridden On*
 * methods and are forwarded. After release the recognizer reference is null, and every control
 * method then only logs instead of reaching native code.
 */
package speech;

import com.torsazo.be.speech.recognizer.jni.OnlineRecognizer;
import com.torsazo.be.speech.recognizer.jni.RecognizerEventInterface;

public class SpeechRecognizer extends RecognizerEventInterface
{
    private static final String LOG_TAG = SpeechRecognizer.class.getSimpleName();
    private OnlineRecognizer recognizer = null;
    private SpeechRecognizerModel model = null;
    private RecognizerListener listener;

    /**
     * Registers this object as the native event handler right after creation, so callbacks reach
     * the listener from the start. Throws RuntimeException if the listener is null or the model
     * yields no recognizer.
     */
    public SpeechRecognizer(RecognizerListener listener, SpeechRecognizerModel model){
        this.listener = listener;
        this.recognizer = model.createRecognizer();
        this.recognizer.SetRecognizerEventHandler(this);
        this.model = model;

        if(this.listener == null || this.recognizer == null || this.model == null)
            throw new RuntimeException(LOG_TAG + " is not correctly instantiate.");
    }

    public void startDecoding() {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: start decoder");
        } else {
            recognizer.StartDecoding();
        }
    }

    /**
     * Empty arrays are skipped so no zero-length call reaches native code. The length passed is
     * the element count, not a byte size.
     */
    public void sendShortFrames(short[] frames) {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: send speech frame");
        }else if(frames.length != 0) {
            recognizer.ReceiveFramesAsShort(frames, frames.length);
        }
    }

    public void sendByteFrames(byte[] frames) {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: send speech frame");
        }else if(frames.length != 0){
            recognizer.ReceiveFrames(frames, frames.length);
        }
    }

    /**
     * Returns the recognizer's final text, or null once released.
     */
    public String finishDecoding() {
        String result = null;
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: end decoder");
        }
        else
            result = recognizer.FinishDecoding();
        return result;
    }

    public void cancelDecoding() {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: cancelDecoding");
        } else {
            recognizer.CancelDecoding();
        }
    }

    public void disableSilenceDetection() {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: disable silence detection");
        } else {
            recognizer.DisableSilenceDetection();
        }
    }

    public void enableConfidence() {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: enable confidence");
        } else {
            recognizer.EnableConfidence();
        }
    }

    public float getConfidence() {
        // Defaults to 1.0, so a caller after release sees full confidence rather than an error.
        float result = (float) 1.0;
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: get confidence");            
        }
        else{
            result = recognizer.GetConfidenceScore();
        }
        return result;
    }

    public void interruptDecoding() {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: interrupt decoder");
        } else {
            recognizer.NeedCancelDecoding();
        }
    }

    public void enableEndlessStreaming() {
        if(recognizer == null){
            Logger.info(LOG_TAG, "onlineRecognizer is not available, invalid operation: enableEndlessStreaming");
        }else{
            recognizer.EnableEndlessStreaming();
        }
    }

    @Override
    public void OnSilenceDetected(int start, String tail) {
        listener.onSilenceDetected(start);
    }

    @Override
    public void OnShortPauseDetected(int start, String tail) {
        listener.onShortPauseDetected(start);
    }

    @Override
    public void OnPartialResult(String result,String tail) {
        // Partial results keep both the text and its tail.
        listener.onPartialResult(result,tail);
    }

    /**
     * Hands the recognizer back to the model that created it and clears the field. A second call
     * then does nothing, and later control calls take the log-only branches.
     */
    public void release(){
        if (recognizer != null){
            model.deleteRecognizer(recognizer);
            recognizer = null;
        }
    }

    public interface RecognizerListener{
        public void onSilenceDetected(int start);
        public void onPartialResult(String result, String tail);
        public void onShortPauseDetected(int start);
    }
}
