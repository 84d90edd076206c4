/*
 * Gson model of the config "ld" block, holding a write key and a flag for showing the survey.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class SatismeterInfo (
        @SerializedName("writeKey")
        val key: String,
        @SerializedName("showSurvey")
        val show: Boolean
)
