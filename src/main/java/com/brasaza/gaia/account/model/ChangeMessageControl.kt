/*
 * Wraps a required, non-null map of string keys to boolean flags.
 */
package com.brasaza.gaia.account.model

import androidx.annotation.Keep

import java.util.HashMap

@Keep
data class ChangeMessageControl(
    var messageControl: HashMap<String, Boolean>
)
