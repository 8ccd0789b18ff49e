/*
 * Builds the native recognizer model from a protobuf-nano configuration and serves as factory and
 * owner of the OnlineRecognizer instances that SpeechRecognizer borrows and returns.
 */
package speech;

import com.google.protobuf.nano.MessageNano;
import com.torsazo.be.speech.recognizer.jni.OnlineRecognizer;
import com.torsazo.be.speech.recognizer.jni.RecognizerModel;

public class SpeechRecognizerModel
{
    private RecognizerModel recognizerModel = null;
    /**
     * Fails if any of the four required paths is null. Otherwise it serialises the config and
     * passes the bytes together with their serialized size.
     */
    SpeechRecognizerModel(RecognizerConfig recConfig){
        if(recConfig.modelPath == null || recConfig.decoderResource.modelPath == null || recConfig.wordsSymbPath == null || recConfig.cmvnPath == null) {
            throw new RuntimeException("Init RecognizerModel Fail!");
        }
        else{
            byte[] configBytes = MessageNano.toByteArray(recConfig);
            int configLength = recConfig.getSerializedSize();
            recognizerModel = new RecognizerModel(configBytes, configLength);
        }
    }

    public OnlineRecognizer createRecognizer() {
        return recognizerModel.createRecognizer();
    }

    public void deleteRecognizer(OnlineRecognizer recognizer) {
        recognizerModel.deleteRecognizer(recognizer);
    }

    @Override
    protected void finalize(){
        recognizerModel = null;
        Logger.info("[SpeechSDK]SpeechRecognizerModel", "Finalize everything in speech recognizer model!");
    }
}
