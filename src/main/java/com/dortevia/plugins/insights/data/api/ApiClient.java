/*
 * Sends HTTP calls with JSON bodies to one base URL, with an optional bearer token, and maps the
 * response body with Gson into the requested type. Every failure surfaces as ApiException, whose
 * message starts with the method and full URL. Failures include a status outside 2xx and an I/O or
 * interrupt error.
 */
package com.dortevia.plugins.insights.data.api;

import com.dortevia.plugins.insights.data.exception.ApiException;
import com.evnt.util.Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

public class ApiClient {

    /**
     * All instances share this client, so creating a new ApiClient for each token or URL still
     * reuses it.
     */
    private final static HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private final static Gson GSON = new Gson();

    private final String baseUrl;
    private final String token;

    public ApiClient(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }

    /** A Path body is sent as the file's bytes, any other as JSON. */
    public <T> T send(String method, String path, Object body, Class<T> responseType) throws ApiException {
        // A malformed URL makes URI.create throw IllegalArgumentException. A null base URL makes
        // newBuilder throw it as well, because the address lacks a scheme. Neither is caught here,
        // and the upload step relies on that exception to detect a bad signed URL.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json");
        // Without a token, as for metadata or signed uploads, no Authorization header is sent.
        if (!Util.isEmpty(token)) {
            request.header("Authorization", "Bearer " + token);
        }
        String call = method + " " + baseUrl + path;
        try {
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : body instanceof Path file
                ? HttpRequest.BodyPublishers.ofFile(file) : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
            HttpResponse<String> response = HTTP_CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Integer division checks the status class: 204 gives 2 and passes, while 401 or 404
            // gives 4 and throws. A passing empty body makes Gson return null.
            if (response.statusCode() / 100 != 2) {
                throw new ApiException(call + " failed with status " + response.statusCode());
            }
            return GSON.fromJson(response.body(), responseType);
        } catch (IOException | InterruptedException e) {
            throw new ApiException(call + " failed: " + e);
        }
    }
}
