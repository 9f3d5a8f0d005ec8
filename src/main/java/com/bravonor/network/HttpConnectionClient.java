package com.bravonor.network;

import android.text.TextUtils;
import android.util.Log;

import com.bravonor.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP calls; run them off the main thread. Params are appended to the URL as a query
 * string, headers are sent as request properties and a body is sent as UTF-8 JSON. Each call
 * returns the connected HttpURLConnection for the caller to read the status and body, or null when
 * the connection could not be made.
 */
public class HttpConnectionClient {

    private static final String TAG = "HttpConnectionClient";

    public static HttpURLConnection get(String url, Map<String, String> headers) {
        return get(url, new HashMap<String, String>(), headers);
    }

    public static HttpURLConnection get(String url, Map<String, String> params, Map<String, String> headers) {
        return request("GET", url, params, null, headers);
    }

    public static HttpURLConnection post(String url, Map<String, String> params, String body, Map<String, String> headers) {
        return request("POST", url, params, body, headers);
    }

    /**
     * An empty body sends no body at all.
     */
    public static HttpURLConnection delete(String url, Map<String, String> params, String body, Map<String, String> headers) {
        return request("DELETE", url, params, body, headers);
    }

    /**
     * Reads the whole response body as UTF-8 text.
     */
    public static String getResponse(HttpURLConnection connection) throws IOException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    /**
     * Reads the body of the answer to a post, the same way as getResponse.
     */
    public static String getResponsePost(HttpURLConnection connection) throws IOException {
        return getResponse(connection);
    }

    private static HttpURLConnection request(String method, String url, Map<String, String> params, String body, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + buildQuery(url, params)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(AppConfig.CONNECTION_TIMEOUT);
            connection.setReadTimeout(AppConfig.CONNECTION_TIMEOUT);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (!TextUtils.isEmpty(body)) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();
            } else {
                connection.connect();
            }
            return connection;
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", method + " " + url, e.getMessage()));
            return null;
        }
    }

    /**
     * "?a=1&b=2" for the params, URL-encoded, or "&a=1&b=2" when the URL already has a query. Empty
     * when there are no params.
     */
    private static String buildQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 && !url.contains("?") ? "?" : "&");
            query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            query.append("=");
            query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
