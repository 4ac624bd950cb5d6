/*
 * Two helpers for raw connections: one tells whether a URL points at the configured server, the
 * other reads a finished connection's body and turns error statuses into the app's exceptions.
 * readResponse disconnects on every path, so it must be the last use of the connection.
 */
package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /** True for a URL on the server the app's config names (scheme, host and port), which an override replaces. */
    public static boolean shouldReplaceBaseUrl(String url) {
        try {
            URL base = new URL(AppConfig.getInstance().getString("mraBaseUrl"));
            URL target = new URL(url);
            return base.getProtocol().equals(target.getProtocol()) && base.getAuthority().equalsIgnoreCase(target.getAuthority());
        } catch (MalformedURLException e) {
            // A malformed config or target URL counts as a different server.
            return false;
        }
    }

    /**
     * The body of the connection's answer. A 401 throws UnauthorizedException, any other error
     * status a ServerException with the answer's "errorTitle" and "error" (or "message").
     */
    public static String readResponse(HttpURLConnection connection) throws AldeVexException, IOException {
        try {
            int code = connection.getResponseCode();
            // Error statuses have their body on the error stream, which can be null; the body is
            // then read as empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            String body = out.toString(StandardCharsets.UTF_8.name());
            if (code >= 400) {
                JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
                // For a 404 with body {"message":"Gone"} this yields "Gone", and the
                // ServerException below gets title "Error" and code 404.
                String message = json.optString("error", json.optString("message", connection.getResponseMessage()));
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new UnauthorizedException(message);
                }
                throw new ServerException(json.optString("errorTitle", "Error"), message, code);
            }
            return body;
        } catch (org.json.JSONException e) {
            // A body starting with "{" that is not valid JSON ends here, as a ServerException with
            // code 0.
            throw new ServerException("Error", e.getMessage(), 0);
        } finally {
            connection.disconnect();
        }
    }
}
