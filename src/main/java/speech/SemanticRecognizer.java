package speech;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Recognizer for the semantic endpoint. It rejects a null or empty app key and keeps the base
 * listener.
 */
public class SemanticRecognizer extends AbstractRecognizer {
	public SemanticRecognizer(RecognizerParams params) {
		super(params);
		if (TextUtils.isEmpty(this.params.appKey)) {
			throw new RuntimeException("[SpeechSDK]TorsazoSemanticRecognizer" +
				"You cannot call this recognizer without authentic key");
		}
	}

	@Override
	protected URI getUri() {
		URI uri = null;
		try {
			String url = getBaseUrl() + "/websocket/semantic?is_oversea=" + SpeechConfig.isGlobalRom();
			Logger.info("[SpeechSDK]TorsazoSemanticRecognizer", "CALL " + url);
			uri = new URI(url);
		} catch (URISyntaxException e) {
			Logger.error("[SpeechSDK]TorsazoSemanticRecognizer", e.getMessage(), e);
		}
		return uri;
	}
}
