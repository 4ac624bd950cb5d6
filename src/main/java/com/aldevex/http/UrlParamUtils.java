package com.aldevex.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds URL query strings. */
public class UrlParamUtils {

    /** Appends key=value, both URL-encoded, after an "&" when the builder holds parameters. */
    public static void append(StringBuilder builder, String key, String value) {
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }
}
