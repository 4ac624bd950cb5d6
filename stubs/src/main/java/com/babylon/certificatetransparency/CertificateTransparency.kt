// Stand-in for the certificate-transparency library (not served): it keeps the host patterns and lets the wrapped verifier decide.
package com.babylon.certificatetransparency

import javax.net.ssl.HostnameVerifier

class CTHostnameVerifierBuilder(val delegate: HostnameVerifier) {
    val includeHosts = mutableSetOf<String>()

    operator fun String.unaryPlus() {
        includeHosts.add(this)
    }

    fun build() = HostnameVerifier { host, session -> delegate.verify(host, session) }
}

fun certificateTransparencyHostnameVerifier(delegate: HostnameVerifier, init: CTHostnameVerifierBuilder.() -> Unit = {}): HostnameVerifier =
    CTHostnameVerifierBuilder(delegate).apply(init).build()
