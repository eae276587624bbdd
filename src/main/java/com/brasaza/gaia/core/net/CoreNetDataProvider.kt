/*
 * Koin module that builds the app's networking singletons: a Gson instance, four OkHttp
 * interceptors, an OkHttp client that chains them, and a Retrofit instance on top. Each binding
 * pulls its dependencies through get(), so Retrofit receives the same client and Gson held in this
 * container, and the client receives the same interceptor instances.
 */
package com.brasaza.gaia.core.net

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CoreNetDataProvider {
    val netModule: Module = module {
        single {
            GsonBuilder().create()
        }
        single {
            HttpLoggingInterceptor().apply {
                // The logging interceptor stays in the chain, but at level NONE it records
                // nothing.
                level = HttpLoggingInterceptor.Level.NONE
            }
        }
        single {
            HttpHeadersInterceptor()
        }
        single {
            Exception401Interceptor()
        }
        single {
            Exception10005Interceptor()
        }
        single {
            OkHttpClient.Builder().apply {
                // Application interceptors run in the order they are added on the way out and in
                // reverse on the way back. So Exception10005Interceptor sees each response first
                // and rewrites its body before the 401 handler and the logger see it.
                addInterceptor(get<HttpHeadersInterceptor>())
                addInterceptor(get<HttpLoggingInterceptor>())
                addInterceptor(get<Exception401Interceptor>())
                addInterceptor(get<Exception10005Interceptor>())
                connectTimeout(30L, TimeUnit.SECONDS)
                readTimeout(30L, TimeUnit.SECONDS)
                writeTimeout(30L, TimeUnit.SECONDS)
                callTimeout(30L, TimeUnit.SECONDS)
                retryOnConnectionFailure(true)
                sslSocketFactory(KSSLSocketClient.sslSocketFactory, KSSLSocketClient.x509TrustManager)
                hostnameVerifier(KSSLSocketClient.hostnameVerifier)
            }.build()
        }
        single {
            // Retrofit requires the base URL to end with a slash; the system property overrides
            // the default.
            Retrofit.Builder()
                .client(get())
                .baseUrl(System.getProperty("gaia.baseUrl", "https://gateway.example/"))
                .addConverterFactory(GsonConverterFactory.create(get()))
                .build()
        }

    }
}
