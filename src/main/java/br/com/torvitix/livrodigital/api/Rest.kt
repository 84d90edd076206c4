package br.com.torvitix.livrodigital.api

import android.os.Handler
import android.os.Looper
import br.com.torvitix.livrodigital.api.model.LoginRequest
import br.com.torvitix.livrodigital.api.model.LoginResponse
import br.com.torvitix.livrodigital.global.Global
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Every callback runs on the main thread and receives either the response body or the Throwable
 * of the failure. A non-2xx answer arrives as an HttpException (its text holds the status, e.g.
 * "HTTP 401").
 */
object Rest {

    private val loginApi: RestInterface by lazy { create(Global.apiLogin) }
    private val livroApi: RestInterface by lazy { create(Global.apiLivro) }

    private fun create(baseUrl: String): RestInterface {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(RestInterface::class.java)
    }

    /**
     * Gives a LoginResponse or a Throwable.
     */
    fun login(loginRequest: LoginRequest, callback: (Any?) -> Unit) {
        // A plain observer: an exception thrown by the callback is not turned into a second call
        // with that exception, it surfaces on the main thread.
        loginApi.loginUser(loginRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableObserver<LoginResponse>() {
                override fun onNext(response: LoginResponse) {
                    callback(response)
                }

                override fun onError(e: Throwable) {
                    callback(e)
                }

                override fun onComplete() {}
            })
    }

    /**
     * Gives a ChecksumResponse or a Throwable.
     */
    fun getConfig(callback: (Any?) -> Unit) {
        enqueue(livroApi.getConfig(), callback)
    }

    /**
     * Gives the raw ResponseBody of fillIndice/{segmento} (the caller reads and closes it) or a
     * Throwable.
     */
    fun callIndex(segmento: String, callback: (Any?) -> Unit) {
        enqueue(livroApi.callIndex(segmento), callback)
    }

    private fun <T> enqueue(call: Call<T>, callback: (Any?) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val result: Any? = if (response.isSuccessful) response.body() else HttpException(response)
                mainHandler.post { callback(result) }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                mainHandler.post { callback(t) }
            }
        })
    }
}
