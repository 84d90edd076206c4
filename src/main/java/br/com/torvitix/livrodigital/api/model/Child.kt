/*
 * Gson model of one entry in the login "filhos" list. The "ano-acesso" key needs SerializedName
 * because the hyphen makes it an invalid Kotlin identifier.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class Child (
        @SerializedName("id")
        val childId: String,
        @SerializedName("nome")
        val childName: String,
        @SerializedName("escola")
        val school: String,
        @SerializedName("ano-acesso")
        val accessYear: AccessYear
)
