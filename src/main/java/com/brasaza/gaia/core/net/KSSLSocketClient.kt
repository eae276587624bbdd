/*
 * Builds both lazily: the trust manager comes from the default TrustManagerFactory initialised
 * with a null KeyStore, which uses the system's trusted CAs, and the TLS context is initialised
 * with that same manager, so the socket factory and x509TrustManager agree as OkHttp requires.
 */
package com.brasaza.gaia.core.net

import java.security.KeyStore
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS setup for OkHttp: the platform's default trust manager and hostname verifier.
 */
object KSSLSocketClient {

    val x509TrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    val sslSocketFactory: SSLSocketFactory by lazy {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(x509TrustManager), null)
        context.socketFactory
    }

    val hostnameVerifier: HostnameVerifier
        get() = HttpsURLConnection.getDefaultHostnameVerifier()
}
