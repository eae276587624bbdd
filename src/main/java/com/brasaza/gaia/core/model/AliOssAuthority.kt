package com.brasaza.gaia.core.model

import androidx.annotation.Keep

/**
 * STS token for OSS uploads.
 */
@Keep
data class AliOssAuthority(
    val accessKeyId: String? = null,
    val accessKeySecret: String? = null,
    val securityToken: String? = null,
    val bucket: String? = null,
    val endPoint: String? = null
)
