/*
 * Gson body of the auth/app-login POST. The Kotlin names map to Portuguese JSON keys, and the
 * device data is nested as an object.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class LoginRequest (
        @SerializedName("id")
        val loginId: String,
        @SerializedName("senha")
        val pass: String,
        @SerializedName("servico")
        val service: Int,
        @SerializedName("device")
        val device: DeviceRequest
)
