// Stand-in for the speech server's text search endpoints /search/qa/ (POST JSON) and /search/semantic/ (GET).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

public class SearchHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            JSONObject request = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))
                    : queryParameters(exchange.getRequestURI().getRawQuery());
            String query = request.optString("query");
            if (query.length() == 0) {
                status = 400;
                reply = "missing query".getBytes("UTF-8");
            } else {
                reply = answer(exchange.getRequestURI().getPath(), request, query).toString().getBytes("UTF-8");
            }
        } catch (JSONException e) {
            status = 400;
            reply = e.toString().getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }

    /** The answer names the query, its words and its length; a qa_control_param comes back as clientData. */
    private JSONObject answer(String path, JSONObject request, String query) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("query", query);
        JSONArray words = new JSONArray();
        for (String word : query.trim().split("\\s+")) {
            words.put(word);
        }
        if (path.startsWith("/search/semantic")) {
            JSONObject semantic = new JSONObject();
            semantic.put("words", words);
            semantic.put("appkey", request.optString("appkey"));
            result.put("semantic", semantic);
        } else {
            result.put("msg_id", request.optString("msg_id"));
            result.put("user_id", request.optString("user_id"));
            result.put("address", request.optString("address"));
            JSONObject languageOutput = new JSONObject();
            languageOutput.put("displayText", "\"" + query + "\": " + words.length() + " words, "
                    + query.length() + " characters");
            result.put("languageOutput", languageOutput);
            JSONObject control = request.optJSONObject("qa_control_param");
            if (control != null) {
                result.put("clientData", control);
            }
        }
        return result;
    }

    private static JSONObject queryParameters(String rawQuery) throws IOException, JSONException {
        JSONObject parameters = new JSONObject();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }
}
