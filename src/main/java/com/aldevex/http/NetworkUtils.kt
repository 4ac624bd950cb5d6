package com.aldevex.http

import com.babylon.certificatetransparency.certificateTransparencyHostnameVerifier
import com.aldevex.BaseApplication
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

@Throws(MalformedURLException::class)
fun URL.replaceBaseUrl(): URL {
    var url = this
    val app = BaseApplication
    if (app.isBaseUrlOverrideEnabled() && HttpUtil.shouldReplaceBaseUrl(toString())) {
        val baseUrl = URL(app.baseUrlOverride())
        // Only protocol, host and port come from the override. `file` keeps the original path and
        // query. Port -1 from an override without a port means the protocol's default port.
        url = URL(baseUrl.protocol, baseUrl.host, baseUrl.port, file)
    }
    return url
}

fun replaceBaseUrlString(urlString: String): String {
    return URL(urlString).replaceBaseUrl().toString()
}

/** A URL a web view can load: with a scheme (https when it has none), on the app's server as overridden. */
fun normalizeUrl(url: String): String {
    val full = if (url.contains("://")) url else "https://$url"
    return try {
        replaceBaseUrlString(full)
    } catch (e: MalformedURLException) {
        full
    }
}

/**
 * Non-HTTPS connections are left unchanged. The existing verifier is wrapped, so its check still
 * runs alongside the transparency check.
 */
fun configureConnection(connection: URLConnection) {
    if (connection is HttpsURLConnection) {
        val existingVerifier = connection.hostnameVerifier
        connection.hostnameVerifier = certificateTransparencyHostnameVerifier(existingVerifier) {
            // Enforce certificate transparency for all hosts and subdomains.
            +"*.*"
        }
    }
}
