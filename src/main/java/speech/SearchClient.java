/*
 * Sends question-answering and semantic search requests to the configured server as background
 * tasks that report to a SearchListener. Each public method builds the URL from
 * ServerConfig.getBaseUrl plus an endpoint path, creates a random request id where none is passed
 * in, and starts a task. QaSearchTask POSTs a JSON body built from QueryParam and SpeechConfig
 * values. SemanticSearchTask issues a GET with query and appkey encoded in the URL. SearchTask
 * handles the HTTP exchange and the listener callbacks.
 */
package speech;

import com.torsazo.speech.QaControlParam;
import com.torsazo.speech.SearchListener;
import com.torsazo.speech.onebox.QueryParam;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchClient {
  public void searchQa(QueryParam param, String userId, String currentAddress, SearchListener searchListener) {
    // Each call gets a fresh UUID string as its msg_id.
    searchQaWithAddress(param, userId, newRequestId(), currentAddress, searchListener);
  }
  
  public void searchQaWithAddress(QueryParam param, String userId, String requestId, String currentAddress, SearchListener searchListener) {
    String url = ServerConfig.getBaseUrl() + "/search/qa/";
    // The empty argument array is passed through to requestBytes, which ignores it.
    new QaSearchTask(param, url, userId, requestId, searchListener, currentAddress).execute(new String[0]);
  }
  
  public void searchQaWithControl(QueryParam param, String userId, String currentAddress,
			QaControlParam qaControlParam, SearchListener listener) {
	  String url = ServerConfig.getBaseUrl() + "/search/qa/";
	  // This constructor takes currentAddress before the listener, while the two-argument-shorter
	  // one used above takes them in the reverse order.
	  new QaSearchTask(param, url, userId, newRequestId(), currentAddress,  qaControlParam, listener).execute(new String[0]);
	}
  
  public void searchQaSimple(QueryParam param, SearchListener searchListener) {
    String url = ServerConfig.getBaseUrl() + "/search/qa/";
    // The user id and address come from SpeechConfig extra info and the default location instead
    // of from the caller.
    new QaSearchTask(param, url, newRequestId(), searchListener).execute(new String[0]);
  }
  
  public void searchSemantic(String query, SearchListener searchListener) {
    String url = ServerConfig.getBaseUrl() + "/search/semantic/";
    new SemanticSearchTask(url, query, searchListener).execute(new String[0]);
  }
  
  private String newRequestId() {
    return UUID.randomUUID().toString();
  }
  
  
  class QaSearchTask extends SearchTask {
  	  QueryParam queryParam = null;
      String url = null;
      String address = "";
      String userId = "";
      String msgId;
      /**
       * Only the control-param constructor sets this. Otherwise it stays null and no
       * "qa_control_param" key is sent.
       */
      JSONObject qaControlParam;
      
      @Override
  	  protected byte[] doInBackground(String... params) {
          return requestBytes(params);
      }
      
      /**
       * A null userId becomes an empty user_id; address is stored as given, even null.
       */
      public QaSearchTask(QueryParam queryParam, String url, String userId, String requestId , SearchListener searchListener, String address) {
          super(searchListener);
          this.queryParam = queryParam;
          this.url = url;
          this.userId = userId == null ? "" : userId;
          this.address = address;
          this.msgId = requestId;
      }
      
      /**
       * user_id is taken from SpeechConfig.getExtraInfo() as returned, with no null replacement.
       */
      public QaSearchTask(QueryParam queryParam, String url, String requestId, SearchListener searchListener) {
          super(searchListener);
          this.queryParam = queryParam;
          this.url = url;
          this.userId = SpeechConfig.getExtraInfo();
          this.address = SpeechConfig.getDefaultLocation();
          this.msgId = requestId;
      }
      
      public QaSearchTask(QueryParam queryParam, String url, String userId, String requestId , String currentAddress , QaControlParam qaControlParam, SearchListener searchListener) {
          super(searchListener);
          this.queryParam = queryParam;
          this.url = url;
          this.userId = userId == null ? "" : userId;
          this.address = currentAddress;
          this.msgId = requestId;
          // The argument must be non-null, because its data and type fields are read directly. A
          // failure while putting them is logged, which leaves a partly filled object.
          this.qaControlParam = new JSONObject();
          try {
			this.qaControlParam.put("data", qaControlParam.data);
			this.qaControlParam.put("type", qaControlParam.type);
		} catch (JSONException e) {
			Logger.error("[SpeechSDK]OneboxSearchClient", "JSON Exception ", e);
		}
		}
      
      /**
       * Returns null when building the body fails. With errorCode still 0, deliverResult then
       * reports error 2.
       */
      protected byte[] requestBytes(String... args) {
        JSONObject postDataJson = new JSONObject();
        try {
        	// "task" is always sent as an empty string.
        	postDataJson.put("task", "");
        	postDataJson.put("user_id", userId);
        	postDataJson.put("device_id", SpeechConfig.getDeviceId());
        	postDataJson.put("output", SpeechConfig.getProductType());
        	postDataJson.put("appkey", SpeechConfig.getAppKey());
        	postDataJson.put("msg_id", msgId);
        	postDataJson.put("address", address);
        	postDataJson.put("need_recommend", true);
        	// queryParam must be non-null. Its keyword and queryType are read here on the
        	// background thread.
        	postDataJson.put("query", queryParam.keyword);
        	postDataJson.put("version", SpeechConfig.getVersionCode());
        	postDataJson.put("query_type", queryParam.queryType);
        	if(qaControlParam != null)
        		postDataJson.put("qa_control_param", this.qaControlParam);
        	// Sends the device's default zone ID, such as "UTC".
        	postDataJson.put("timezone", TimeZone.getDefault().getID());
        	
        	// Passing dataType 1 sends the body uncompressed with Content-type application/json.
        	return doHttpRequest(url, postDataJson.toString(), 1);
        	
        } catch (JSONException e) {
          Logger.error("[SpeechSDK]OneboxSearchClient", "JSON Exception ", e);
          
          return null;
        }
      }
    }
    
    class SemanticSearchTask extends SearchTask {
      String url;
      String query;
      
      @Override
  	  protected byte[] doInBackground(String... params) {
          return requestBytes(params);
      }
      
      public SemanticSearchTask(String url, String query, SearchListener searchListener) {
    	  
    	  super(searchListener);
    	  
          this.url = url;
          
          this.query = query;
      }
      
      protected byte[] requestBytes(String... args) {
        // A null body makes doHttpRequest use GET.
        return doHttpRequest(buildUrl(this.url), null, 1);
      }
      
      private String buildUrl(String url) {
        if (!url.endsWith("?")) {
          url = url + "?";
        }
        
        // LinkedHashMap keeps query before appkey. For query "hi there" and appkey "k", the result
        // is ".../search/semantic/?query=hi+there&appkey=k", since URLEncoder turns a space into
        // '+'.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("query", this.query);
        params.put("appkey", SpeechConfig.getAppKey());
        try {
          StringBuilder builder = new StringBuilder();
          for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() != 0) {
              builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append('=');
            // A null query is sent as the text "null".
            builder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
          }
          url += builder.toString();
        } catch (Exception e) {}
        return url;
      }
    }
  }
