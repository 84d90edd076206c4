/*
 * Declares the Retrofit endpoints for the backend. The config and index requests return Calls that
 * the caller must execute or enqueue. The login POST returns an RxJava Observable, so nothing is
 * sent until it is subscribed.
 */
package br.com.torvitix.livrodigital.api

import br.com.torvitix.livrodigital.api.model.ChecksumResponse
import br.com.torvitix.livrodigital.api.model.LoginRequest
import br.com.torvitix.livrodigital.api.model.LoginResponse
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface RestInterface {

    @GET("baseVersion")
    fun getConfig(): Call<ChecksumResponse>

    /**
     * The body is returned raw as a ResponseBody, so the caller parses the index content for the
     * given segment itself.
     */
    @GET("fillIndice/{segmento}")
    fun callIndex(@Path("segmento") segmento: String): Call<ResponseBody>

    @POST("auth/app-login")
    fun loginUser(@Body loginRequest: LoginRequest):Observable<LoginResponse>

}
