/*
 * Gson model of the user block in the login response, including children and access years. Gson
 * builds it without calling the Kotlin constructor, so a key missing from the JSON leaves its
 * non-null property null.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class LoginInfo (
        @SerializedName("id")
        val loginId: String,
        @SerializedName("nome")
        val loginName: String,
        @SerializedName("escola")
        val loginSchool: String,
        @SerializedName("filhos")
        val loginChildren: List<Child>,
        @SerializedName("ano-acesso")
        val accessYear: AccessYear,
        @SerializedName("expira")
        val expiration: String,
        @SerializedName("disciplinas")
        val disciplines: List<*>,
        @SerializedName("perfil")
        val profile: String
)
