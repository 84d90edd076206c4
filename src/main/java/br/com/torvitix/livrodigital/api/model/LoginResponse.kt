/*
 * Gson model emitted by the loginUser Observable, holding a numeric status, a message text and the
 * nested user info.
 */
package br.com.torvitix.livrodigital.api.model

import com.google.gson.annotations.SerializedName

class LoginResponse (
        @SerializedName("status")
        val loginStatus: Int,
        @SerializedName("mensagem")
        val loginMessage: String,
        @SerializedName("info")
        val loginInfo: LoginInfo
)
