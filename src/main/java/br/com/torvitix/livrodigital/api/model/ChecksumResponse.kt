/*
 * Gson model of the baseVersion response. The Kotlin names differ from the JSON keys: "checksum"
 * is read into timestamp and "ld" into survey.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class ChecksumResponse (
        @SerializedName("success")
        val success: Boolean,
        @SerializedName("checksum")
        val timestamp: String,
        @SerializedName("base_url")
        val url: String,
        @SerializedName("android")
        val info: AndroidInfo,
        @SerializedName("ld")
        val survey: SatismeterInfo
)
