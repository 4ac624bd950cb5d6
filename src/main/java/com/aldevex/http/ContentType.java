/*
 * Names the two encodings a request body can take and the MIME type string each carries, UTF-8
 * charset included.
 */
package com.aldevex.http;

/** How BaseHttpService writes a request's parameters. */
public enum ContentType {
    FORM_URL_ENCODED("application/x-www-form-urlencoded; charset=utf-8"),
    JSON("application/json; charset=utf-8");

    private final String mimeType;

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
