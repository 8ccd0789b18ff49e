/*
 * Base class for background HTTP search tasks on Android's AsyncTask. onPreExecute requires a
 * listener and tells it the search began. Subclasses run the request in doInBackground through
 * doHttpRequest, and onPostExecute passes the bytes to deliverResult, which calls onResult or
 * onError. errorCode is set during the request and read when the result is delivered: 1 for a
 * non-200 status, 2 for a bad URL or null data, 3 for an I/O failure.
 */
package speech;

import android.os.AsyncTask;

import com.google.common.base.Preconditions;
import com.torsazo.speech.SearchListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class SearchTask extends AsyncTask<String, Integer, byte[]> {

    private SearchListener listener = null;// 搜索结果后回调函数
    /**
     * 0 means no error. Only doHttpRequest changes it.
     */
    private int errorCode = 0;

    @Override
	protected void onPostExecute(byte[] result) {
		this.deliverResult(result);
	}

	public SearchTask(SearchListener listener) {
		this.listener = listener;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

		// A null listener throws IllegalStateException here, before the request starts.
		Preconditions.checkState(listener != null, "Callback is null!");
		listener.onBeginSearch();
	}

	protected void deliverResult(byte[] data) {
        // A recorded error code takes priority over any data.
        if (errorCode != 0) {
            listener.onError(errorCode);
            Logger.info("[SpeechSDK]SearchTask", "error: " + errorCode);
        } else if (data != null) {
            // Bytes are decoded with the platform default charset.
            String retString = new String(data);
            Logger.info("[SpeechSDK]SearchTask", "result:" + retString);
            listener.onResult(retString);
        } else {
            // A null result with no recorded code, such as from a subclass JSON failure, is
            // reported as 2, the same code as a bad URL.
            listener.onError(2);
            Logger.info("[SpeechSDK]SearchTask", "error: " + 2);
        }

        super.onPostExecute(data);
    }

	/**
	 * 向服务器端发送搜索请求
	 *
	 * @param urlString
	 *            搜索URL
	 * @param data
	 *            POST数据
	 * @param dataType
	 *            POST数据类型
	 * @return 响应数据，失败时为 null
	 */
	protected byte[] doHttpRequest(String urlString, String data, int dataType) {
		HttpURLConnection urlConnection = null;
		InputStream input = null;
		OutputStreamWriter output = null;
		byte[] result = null;

		Logger.info("[SpeechSDK]SearchTask", "url: " + urlString);
		if (data != null) {
			Logger.info("[SpeechSDK]SearchTask", "post: " + data);
		}

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Logger.error("[SpeechSDK]SearchTask", "MalformedURLException");
		}

		if (url != null) {
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				// The method follows the data argument: null sends GET, and anything else sends
				// POST.
				String method = (data == null) ? "GET" : "POST";
				urlConnection.setRequestMethod(method);
				urlConnection.setConnectTimeout(30 * 1000);
				urlConnection.setReadTimeout(30 * 1000);
				urlConnection.setUseCaches(false);
				urlConnection.setInstanceFollowRedirects(true);
				if (data != null) {
					byte[] body;
					// dataType 0 gzips the body and marks it with Content-Encoding. Any other
					// value sends raw bytes as JSON.
					if (dataType == 0) {
						body = ZipUtils.gzipCompress(data.getBytes());
						urlConnection.setRequestProperty("Content-Encoding",
								"gzip");
					} else {
						body = data.getBytes();
						urlConnection.setRequestProperty("Content-type",
								"application/json");
					}
					urlConnection.setDoOutput(true);
					urlConnection.getOutputStream().write(body);
					urlConnection.getOutputStream().flush();
				}
				// Only status 200 is read. For other statuses, such as 404 or 500, the body is
				// skipped and errorCode becomes 1.
				if (urlConnection.getResponseCode() == 200) {
					ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
					// The response is copied in 1024-byte chunks until read returns -1.
					byte buffer[] = new byte[1024];
					input = urlConnection.getInputStream();
					int sz_read;
					while ((sz_read = input.read(buffer, 0, buffer.length)) != -1) {
						output_stream.write(buffer, 0, sz_read);
					}
					output_stream.flush();
					result = output_stream.toByteArray();
				} else {
					errorCode = 1;
					result = null;
				}
			} catch (IOException e) {
				Logger.error("[SpeechSDK]SearchTask", "IOException ", e);
				errorCode = 3;
				result = null;
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException ex) {
					}
				}
				if (input != null) {

					try {
						input.close();
					} catch (IOException ex) {
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		} else {
			Logger.error("[SpeechSDK]SearchTask", "Url is null");
			// A malformed URL leaves url null, so no connection is attempted and code 2 is
			// recorded.
			errorCode = 2;
			result = null;
		}
		return result;
	}
}
