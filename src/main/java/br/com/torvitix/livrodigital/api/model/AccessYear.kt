/*
 * Gson model that wraps the JSON "ano" array of access years as strings.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class AccessYear (
        @SerializedName("ano")
        val accessYear: List<String>
)
