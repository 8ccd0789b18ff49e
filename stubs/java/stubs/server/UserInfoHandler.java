// Stand-in for the speech server's user-info upload endpoint: takes the gzipped JSON that UserInfoUploader posts.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class UserInfoHandler implements HttpHandler {

    /**
     * Answers a POST that names a user id with that id and how many contacts and apps it got;
     * anything else gets 400.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String reply = "expected a POST with a user_id";
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JSONObject request = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            if ("POST".equals(exchange.getRequestMethod()) && request.optString("user_id").length() > 0) {
                JSONObject answer = new JSONObject();
                answer.put("user_id", request.getString("user_id"));
                answer.put("contacts", request.has("contacts") ? request.getJSONArray("contacts").length() : 0);
                answer.put("watch_apps", request.has("watch_apps") ? request.getJSONArray("watch_apps").length() : 0);
                status = 200;
                reply = answer.toString();
            }
        } catch (JSONException e) {
            reply = e.toString();
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
