package io.veldanix.lighthouse.networking.async;

import io.veldanix.lighthouse.exceptions.GenericServerException;
import io.veldanix.lighthouse.exceptions.ServerErrorException;
import io.veldanix.lighthouse.exceptions.ServerWarningException;
import io.veldanix.lighthouse.networking.Networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP call: a POST sends its body as JSON, a GET sends the body's top-level keys as query
 * parameters.
 */
public class HttpRequest {

    public enum NetworkOperationType {
        GET,
        POST
    }

    /** The request header that carries the developer SDK token */
    public static final String TOKEN_HEADER = "X-Api-Token";

    private static final int TIMEOUT_MILLIS = 30000;
    private static final String CHARSET = "UTF-8";

    private final NetworkOperationType mType;
    private final String mUrl;
    private final String mToken;
    private final String mBody;

    /**
     * @param type  GET or POST
     * @param url   A full URL, or a path when the request goes through Networking
     * @param token The developer SDK token, or null to send none
     * @param body  A JSON object, as text
     */
    public HttpRequest(NetworkOperationType type, String url, String token, String body) {
        mType = type;
        mUrl = url;
        mToken = token;
        mBody = body;
    }

    /**
     * @return The Lighthouse API's base URL followed by the path
     */
    public static String getURLFromPath(String path) {
        return Networking.getNetworking().getBaseURL() + path;
    }

    public Runnable toRunnable(HttpRequestCallback callback) {
        return toRunnable("", callback);
    }

    /**
     * @param baseURL Put before the request's URL
     */
    public Runnable toRunnable(final String baseURL, final HttpRequestCallback callback) {
        return new Runnable() {
            @Override
            public void run() {
                send(baseURL + mUrl, callback);
            }
        };
    }

    /**
     * A 2xx answer goes to onSuccess, a 4xx and a 5xx to onFailure as ServerWarningException and
     * ServerErrorException, no connection or an unreadable answer as GenericServerException.
     */
    private void send(String address, HttpRequestCallback callback) {
        JSONObject json;
        HttpURLConnection connection = null;
        try {
            if (mType == NetworkOperationType.GET) {
                address = withQuery(address);
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(mType.name());
            if (mToken != null) {
                connection.setRequestProperty(TOKEN_HEADER, mToken);
            }
            if (mType == NetworkOperationType.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream output = connection.getOutputStream();
                output.write(mBody.getBytes(CHARSET));
                output.close();
            }

            int status = connection.getResponseCode();
            if (status >= 400 && status < 500) {
                callback.onFailure(new ServerWarningException(status, connection.getResponseMessage()));
                return;
            }
            if (status >= 500 && status < 600) {
                callback.onFailure(new ServerErrorException(status, connection.getResponseMessage()));
                return;
            }
            if (status < 200 || status >= 300) {
                callback.onFailure(new GenericServerException());
                return;
            }
            String answer = read(connection.getInputStream()).trim();
            json = answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
        } catch (IOException | JSONException | ClassCastException e) {
            callback.onFailure(new GenericServerException());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onSuccess(json);
    }

    private String withQuery(String address) throws JSONException, IOException {
        JSONObject parameters = new JSONObject(mBody);
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            query.append(query.length() > 0 ? "&" : "")
                    .append(URLEncoder.encode(key, CHARSET))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(parameters.get(key)), CHARSET));
        }
        if (query.length() == 0) {
            return address;
        }
        return address + (address.contains("?") ? "&" : "?") + query;
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        input.close();
        return bytes.toString(CHARSET);
    }
}
