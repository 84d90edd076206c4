/*
 * Gson model of the "android" block in the config response, holding a version string and a
 * mandatory flag.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class AndroidInfo (
        @SerializedName("version")
        val version: String,
        @SerializedName("mandatory")
        val mandatory: Boolean
)
