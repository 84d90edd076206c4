/*
 * Gson model sent as the "device" object inside LoginRequest, carrying token and info strings.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class DeviceRequest (
        @SerializedName("token")
        val token: String,
        @SerializedName("info")
        val info: String
)
