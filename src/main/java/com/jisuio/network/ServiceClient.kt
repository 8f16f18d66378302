package com.jisuio.network

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * The one HTTP client of the app: a GET of a full URL, answered as text. Callbacks run on the
 * main thread.
 */
object ServiceClient {
    interface Service {
        @GET
        fun test(@Url url: String): Call<String>
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val client: Service by lazy {
        Retrofit.Builder()
            .baseUrl("http://api.alpha.example/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .build()
            .create(Service::class.java)
    }

    fun getService(): Service = client
}
