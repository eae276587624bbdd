/*
 * Uploads local files to Alibaba Cloud OSS and builds public or signed download URLs, using
 * temporary STS credentials fetched from MiscApi. Credentials are kept as JSON in MMKV under one
 * key for the public scope and one for the private scope. initOss clears both keys and starts
 * background loops that refetch each scope every five minutes. The upload and URL methods read the
 * cached token first; when none is stored, they fetch one, use it and cache it. Uploads run as
 * parallel OSS tasks whose callbacks resume a single continuation with either every object key in
 * input order or the first error.
 */
package com.brasaza.gaia.core.net

import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.brasaza.gaia.core.model.AliOssAuthority
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import java.util.ArrayList
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import unnamed.MiscApi
import unnamed.DateUtils
import unnamed.AppHelper
import unnamed.StringUtils.valueOrFallback
import unnamed.GsonHelper.toJson
import unnamed.GsonHelper.fromJson
import unnamed.StringUtils.toGaiaException

object AliOssHelper : KoinComponent {
    private const val MMKV_KEY_OF_OSS_PUBLIC_TOKEN = "MMKV_KEY_OF_OSS_PUBLIC_TOKEN"
    private const val MMKV_KEY_OF_OSS_PRIVATE_TOKEN = "MMKV_KEY_OF_OSS_PRIVATE_TOKEN"

    private val koinScope = getKoin()

    private val coreService: MiscApi by lazy { koinScope.get<MiscApi>() }

    /**
     * Every OSSClient this object creates shares this configuration. Both timeouts are in
     * milliseconds, so each is 15 seconds. Building it the first time also turns on OSS SDK
     * logging.
     */
    private val conf: ClientConfiguration by lazy {
        ClientConfiguration().apply {
            this.connectionTimeout = 15 * 1000


            this.socketTimeout = 15 * 1000


            // Limits how many requests one client runs at once. uploadPics still starts one task
            // per picture.
            this.maxConcurrentRequest = 5


            // The SDK retries a failed request up to twice before the failure callback fires.
            this.maxErrorRetry = 2


        }.also {
            OSSLog.enableLog()
        }
    }

    /**
     * Evaluated once per process, so every object key uses the year and month of the first upload,
     * even if the app keeps running into a later month. The trailing slash makes it a folder
     * segment, and "099" is used when valueOrFallback replaces the formatted date.
     */
    private val currentDay: String by lazy {
        val instance = Calendar.getInstance()
        DateUtils.formatDate(
            instance.time,
            "yyyyMM"
        ).valueOrFallback("099") + "/"
    }

    /**
     * Five minutes in milliseconds (1000 × 60 × 5 = 300000). It is the pause between token
     * refreshes and also the pause after a failed fetch.
     */
    private const val DELAY_TIME = 1000L * 60 * 5

    private val TAG = AliOssHelper::class.java.simpleName

    /**
     * Both cached tokens are removed first so stale credentials are not read while the new fetches
     * run. Until then, uploads and URL builders fetch on demand. Each call starts its own pair of
     * refresh loops, and those loops never stop.
     */
    fun initOss() {
        MMKV.defaultMMKV().removeValueForKey(MMKV_KEY_OF_OSS_PUBLIC_TOKEN)
        MMKV.defaultMMKV().removeValueForKey(MMKV_KEY_OF_OSS_PRIVATE_TOKEN)
        initOssPrivateKey()
        initOssPublicKey()
    }

    /**
     * Refresh loop for the public token. Each pass launches a new coroutine on the main
     * dispatcher, fetches, waits five minutes whether the fetch worked or not, then calls itself
     * again. Within one loop only one request is in flight at a time.
     */
    private fun initOssPublicKey() {
        GlobalScope.launch(Dispatchers.Main) {
            runCatching { coreService.getOssSts("PUBLIC") }.onFailure {
                delay(DELAY_TIME)
                initOssPublicKey()
            }.onSuccess {
                delayTime(MMKV_KEY_OF_OSS_PUBLIC_TOKEN, it, it.data)
                initOssPublicKey()
            }
        }.start()
    }

    /**
     * Same loop for the private token. It stores under the private key and shares no state with
     * the public loop.
     */
    private fun initOssPrivateKey() {
        GlobalScope.launch(Dispatchers.Main) {
            runCatching { coreService.getOssSts("PRIVATE") }.onFailure {
                delay(DELAY_TIME)
                initOssPrivateKey()
            }.onSuccess {
                delayTime(MMKV_KEY_OF_OSS_PRIVATE_TOKEN, it, it.data)
                initOssPrivateKey()
            }

        }.start()
    }

    // Caches the token on success, then waits before the next refresh.
    private suspend fun delayTime(
        key: String,
        response: GaiaResponse<AliOssAuthority>,
        token: AliOssAuthority?
    ) {
        // Callers pass response.data as token, so both checks refer to the same token. Only a
        // non-null token is cached.
        if (response.isSuccess() && response.data != null) {
            val json = token.toJson()
            MMKV.defaultMMKV().putString(key, json).commit()
            delay(DELAY_TIME)
        } else {
            // A failed or empty response leaves whatever is cached under the key untouched.
            delay(DELAY_TIME)
        }
    }

    /**
     * Suspends until all files upload or one fails. On success the result is LoadState.Loaded
     * holding object keys, not full URLs, at the same positions as pics; pass them to
     * generatePublicUrl or generateSignUrl to get links. isPublic selects which cached token and
     * which default folder are used, and a non-empty firstPath replaces that folder.
     */
    suspend fun uploadPics(pics: ArrayList<String>, isPublic: Boolean = false, firstPath: String = ""): LoadState =
        suspendCoroutine { cont ->
            val uploadCount = AtomicInteger(pics.size)
            // The counters are created here and passed into uploadWithToken so its callbacks,
            // which may run concurrently, can compare finished uploads against the total
            // atomically.
            val uploadSuccessCount = AtomicInteger(0)
            val stsToken =
                if (isPublic)
                    MMKV.defaultMMKV().getString(MMKV_KEY_OF_OSS_PUBLIC_TOKEN, "")
                        .fromJson<AliOssAuthority?>()
                else
                    MMKV.defaultMMKV().getString(MMKV_KEY_OF_OSS_PRIVATE_TOKEN, "")
                        .fromJson<AliOssAuthority?>()

            // With a cached token, the upload starts immediately on the calling thread; otherwise
            // a fresh token is fetched first. Any fetch exception, unsuccessful response or
            // missing data resumes with a LoadError.
            stsToken?.run { uploadWithToken(this, pics, isPublic, uploadCount, uploadSuccessCount, cont, firstPath) } ?: let {
                GlobalScope.launch(Dispatchers.Main) {
                    runCatching {
                        coreService.getOssSts(if (isPublic) "PUBLIC" else "PRIVATE")
                    }.onFailure {
                        cont.resume(LoadState.LoadError("上传失败".toGaiaException()))
                    }.onSuccess {
                        when (it.isSuccess()) {
                            true -> {
                                val data = it.data
                                if (data == null) {
                                    cont.resume(LoadState.LoadError("上传失败".toGaiaException()))
                                } else {
                                    uploadWithToken(
                                        data,
                                        pics,
                                        isPublic,
                                        uploadCount,
                                        uploadSuccessCount,
                                        cont,
                                        firstPath
                                    )
                                    // The token is cached only after the upload tasks have been
                                    // started, so later calls can skip the fetch.
                                    val json = data.toJson()
                                    MMKV.defaultMMKV()
                                        .putString(
                                            if (isPublic) MMKV_KEY_OF_OSS_PUBLIC_TOKEN else MMKV_KEY_OF_OSS_PRIVATE_TOKEN,
                                            json
                                        )
                                        .commit()
                                }
                            }
                            false -> {
                                cont.resume(LoadState.LoadError("上传失败".toGaiaException()))
                            }
                        }
                    }
                }.start()
            }
        }

    /**
     * Builds a new client from the token's keys and endpoint, falling back to a fixed default
     * endpoint when none is given. It then starts one asynchronous put per file.
     */
    private fun uploadWithToken(
        stsToken: AliOssAuthority,
        pics: ArrayList<String>,
        isPublic: Boolean,
        uploadCount: AtomicInteger,
        uploadSuccessCount: AtomicInteger,
        cont: Continuation<LoadState>,
        firstPath: String = ""
    ) {
        val taskList = arrayListOf<OSSAsyncTask<PutObjectResult>>()
        // Ensures that only the first failure cancels the batch and resumes the continuation.
        // Later failure callbacks return early.
        val failureReported = AtomicBoolean(false)
        val endPoint = stsToken.endPoint.valueOrFallback("http://oss-cn-hangzhou.aliyuncs.com")
        val credentialProvider = OSSStsTokenCredentialProvider(
            stsToken.accessKeyId,
            stsToken.accessKeySecret,
            stsToken.securityToken
        )

        val oss = OSSClient(
            AppHelper.context,
            endPoint,
            credentialProvider,
            conf
        )
        // Pre-filled with empty strings so each callback can write its key by index in whatever
        // order the uploads finish.
        val cacheUrls = arrayListOf<String>()

        repeat(pics.size) {
            cacheUrls.add("")
        }

        pics.forEach {
            // Example: firstPath empty, isPublic true, path "/d/p.jpg" gives "avatar/<yyyyMM>/<32
            // hex chars>.jpg". The suffix starts at the first dot of the file name, so "a.b.png"
            // keeps ".b.png". A file name without a dot gets no suffix.
            val objectKey = "${if (firstPath.isNotEmpty()) firstPath else (if (isPublic) "avatar" else "maintain")}/$currentDay${
                UUID.randomUUID().toString().replace("-", "")
            }${it.substringAfterLast('/').let { n -> if ('.' in n) "." + n.substringAfter('.') else "" }}"
            // Tasks are kept so that a failure can cancel the rest. Each request uploads the local
            // file at that path to the token's bucket under the computed key.
            taskList += oss.asyncPutObject(PutObjectRequest(stsToken.bucket, objectKey, it),
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                    override fun onSuccess(
                        request: PutObjectRequest?,
                        result: PutObjectResult?
                    ) {
                        if (request?.objectKey.isNullOrBlank())
                            cont.resume(LoadState.LoadError("上传失败".toGaiaException()))
                        else {
                            // The request's local path is looked up in pics to find its slot. This
                            // keeps the result order equal to the input order rather than the
                            // completion order.
                            cacheUrls[pics.indexOf(request?.uploadFilePath)] =
                                request?.objectKey.toString()
                            // Resumes once the success count reaches the total. With three files,
                            // the third completion makes the count 3, which equals 3, and the list
                            // is returned.
                            if (uploadCount.get() == uploadSuccessCount.incrementAndGet())
                                cont.resume(LoadState.Loaded(cacheUrls))
                        }
                    }

                    override fun onFailure(
                        request: PutObjectRequest?,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        Log.d(TAG, "fail")
                        if (!failureReported.compareAndSet(false, true)) return
                        taskList.forEach {
                            it.cancel()
                        }
                        when {
                            // Client errors take priority over service errors. The exception
                            // message, which may be null, becomes the error.
                            clientException != null -> cont.resume(
                                LoadState.LoadError(
                                    clientException.message?.toGaiaException()
                                )
                            )
                            serviceException != null -> cont.resume(
                                LoadState.LoadError(
                                    serviceException.message?.toGaiaException()
                                )
                            )
                            else -> cont.resume(LoadState.LoadError("上传失败".toGaiaException()))
                        }
                    }
                })
        }
    }

    /**
     * Returns null when objectKey is null. Otherwise it builds a public URL from the cached public
     * token, or fetches a token when none is cached. A fetch exception or unsuccessful response
     * also yields null, and only a non-null token is cached.
     */
    suspend fun generatePublicUrl(objectKey: String?) =
        objectKey?.run {
            val stsToken =
                MMKV.defaultMMKV().getString(MMKV_KEY_OF_OSS_PUBLIC_TOKEN, "")
                    .fromJson<AliOssAuthority?>()
            stsToken?.run {
                jointPublicUrl(
                    this,
                    objectKey
                )
            } ?: let {
                // t stays null unless the fetch succeeds, because runCatching discards the
                // exception.
                var t: String? = null
                runCatching {
                    coreService.getOssSts("PUBLIC").let {
                        when (it.isSuccess()) {
                            true -> {
                                t = jointPublicUrl(it.data, objectKey)
                                if (it.data != null) {
                                    val json = it.data?.toJson()
                                    MMKV.defaultMMKV()
                                        .putString(MMKV_KEY_OF_OSS_PUBLIC_TOKEN, json).commit()
                                }
                            }
                            false -> {
                            }
                        }
                    }
                }
                t
            }
        }

    /**
     * Creates a client only to form the address. presignPublicObjectURL returns an unsigned URL
     * built from the bucket and key.
     */
    private fun jointPublicUrl(
        stsToken: AliOssAuthority?,
        objectKey: String?
    ): String {
        val endPoint = stsToken?.endPoint.valueOrFallback("http://oss-cn-hangzhou.aliyuncs.com")
        val credentialProvider = OSSStsTokenCredentialProvider(
            stsToken?.accessKeyId,
            stsToken?.accessKeySecret,
            stsToken?.securityToken
        )

        val oss = OSSClient(
            AppHelper.context,
            endPoint,
            credentialProvider,
            conf
        )
        return oss.presignPublicObjectURL(
            stsToken?.bucket,
            objectKey
        )
    }

    /**
     * Like generatePublicUrl, but it uses the private token and returns a signed URL. A fetched
     * token is used only when its data is non-null.
     */
    suspend fun generateSignUrl(objectKey: String?) =
        objectKey?.run {
            val stsToken =
                MMKV.defaultMMKV().getString(MMKV_KEY_OF_OSS_PRIVATE_TOKEN, "")
                    .fromJson<AliOssAuthority?>()
            stsToken?.run {
                jointPrivateUrl(
                    this,
                    objectKey
                )
            } ?: let {
                var t: String? = null
                runCatching {
                    coreService.getOssSts("PRIVATE").let {
                        when (it.isSuccess()) {
                            true -> {
                                if (it.data != null) {
                                    t = jointPrivateUrl(it.data!!, objectKey)
                                    val json = it.data?.toJson()
                                    MMKV.defaultMMKV()
                                        .putString(MMKV_KEY_OF_OSS_PRIVATE_TOKEN, json).commit()
                                }
                            }
                            false -> {
                            }
                        }
                    }
                }
                t
            }
        }

    /**
     * Signs a URL for the object that expires 1800 seconds (30 minutes) after it is built.
     */
    private fun jointPrivateUrl(
        stsToken: AliOssAuthority,
        objectKey: String?
    ): String {
        val endPoint = stsToken.endPoint.valueOrFallback("http://oss-cn-hangzhou.aliyuncs.com")
        val credentialProvider = OSSStsTokenCredentialProvider(
            stsToken.accessKeyId,
            stsToken.accessKeySecret,
            stsToken.securityToken
        )

        val oss = OSSClient(
            AppHelper.context,
            endPoint,
            credentialProvider,
            conf
        )
        return oss.presignConstrainedObjectURL(
            stsToken.bucket,
            objectKey,
            1800
        )
    }

    /**
     * Uses the same lookup, fetch and caching as generateSignUrl and produces the same kind of
     * 1800-second signed URL through jointVideoUrl. The annotation declares ClientException for
     * Java callers. Only the cached-token path can throw it, because the fetch path runs inside
     * runCatching.
     */
    @Throws(ClientException::class)
    suspend fun generateVideoUrl(objectKey: String?) =
        objectKey?.run {
            val stsToken =
                MMKV.defaultMMKV().getString(MMKV_KEY_OF_OSS_PRIVATE_TOKEN, "")
                    .fromJson<AliOssAuthority?>()
            stsToken?.run {
                jointVideoUrl(
                    this,
                    objectKey
                )
            } ?: let {
                var t: String? = null
                runCatching {
                    coreService.getOssSts("PRIVATE").let {
                        when (it.isSuccess()) {
                            true -> {
                                if (it.data != null) {
                                    t = jointVideoUrl(it.data!!, objectKey)
                                    val json = it.data?.toJson()
                                    MMKV.defaultMMKV()
                                        .putString(MMKV_KEY_OF_OSS_PRIVATE_TOKEN, json).commit()
                                }
                            }
                            false -> {
                            }
                        }
                    }
                }
                t
            }
        }

    /**
     * Same steps as jointPrivateUrl; url here is an object key.
     */
    @Throws(ClientException::class)
    private fun jointVideoUrl(
        stsToken: AliOssAuthority,
        url: String?
    ): String {
        val endPoint = stsToken.endPoint.valueOrFallback("http://oss-cn-hangzhou.aliyuncs.com")
        val credentialProvider = OSSStsTokenCredentialProvider(
            stsToken.accessKeyId,
            stsToken.accessKeySecret,
            stsToken.securityToken
        )

        val oss = OSSClient(
            AppHelper.context,
            endPoint,
            credentialProvider,
            conf
        )
        return oss.presignConstrainedObjectURL(
            stsToken.bucket,
            url,
            1800
        )
    }
}
