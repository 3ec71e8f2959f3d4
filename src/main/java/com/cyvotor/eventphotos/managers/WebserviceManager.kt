/*
 * Singleton that calls cloud functions and reports each outcome as a boolean to an optional
 * callback, either through Retrofit against a base URL read from string resources or through the
 * Firebase Functions callable client. initialize must run with a non-null Context before
 * getProducts or validateShareCode, since both use the lateinit service interface it creates;
 * validateShareCodeFunctions does not depend on it. Each request runs asynchronously, so its
 * callback fires after the method has returned, except when a null share code is reported at once.
 */
package com.cyvotor.eventphotos.managers

import android.content.Context
import android.util.Log
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.WebserviceInterface
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.JsonElement
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object WebserviceManager {

    // === Variables === //

    private lateinit var mRetrofit: Retrofit
    private lateinit var mWebServiceInterface: WebserviceInterface


    // === Lifecycle === //

    fun initialize(context: Context?) {

        // Both timeouts are set to one minute, well above OkHttp's default of ten seconds.
        val builder = OkHttpClient().newBuilder()
        builder.readTimeout(1, TimeUnit.MINUTES)
        builder.connectTimeout(1, TimeUnit.MINUTES)

        // A null context leaves both lateinit properties unset, and any later Retrofit-based call
        // then throws UninitializedPropertyAccessException.
        context?.let {
            mRetrofit = Retrofit.Builder()
                .baseUrl(context.getString(R.string.cloudfunctions_base_url))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            mWebServiceInterface = mRetrofit.create(WebserviceInterface::class.java)
        }
    }


    // === Network Methods === //

    fun getProducts(onCompletion: ((success:Boolean) -> Unit)?) {
        // Reports true for any HTTP response, whatever its status code, and false only when the
        // request could not complete; the body is never read.
        mWebServiceInterface.getProducts().enqueue(object: Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                onCompletion?.invoke(false)
            }

            override fun onResponse(
                call: Call<JsonElement>,
                response: Response<JsonElement>
            ) {

                onCompletion?.invoke(true)
            }
        })
    }

    fun validateShareCode(shareCode: String?, onCompletion: ((success:Boolean) -> Unit)?) {

        shareCode?.let { code ->
            val params = hashMapOf("code" to code)
            // Wraps the arguments as {"data": {"code": code}}, the request body shape used by
            // Firebase callable functions.
            val data = hashMapOf<String, Any>("data" to params)
            mWebServiceInterface.validateShareCode(data).enqueue(object: Callback<JsonElement>{
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    onCompletion?.invoke(false)
                }

                override fun onResponse(
                    call: Call<JsonElement>,
                    response: Response<JsonElement>
                ) {
                    // True only for a 2xx status, so a rejected code arriving as an error status
                    // reports false.
                    onCompletion?.invoke(response.isSuccessful)
                }
            })
        } ?: let {
            // A null share code reports false at once without sending any request.
            onCompletion?.invoke(false)
        }
    }

    fun validateShareCodeFunctions(shareCode: String?, onCompletion: ((success:Boolean) -> Unit)?) {
        val fnName = "httpValidateShareCode"
        shareCode?.let { code ->
            val params = hashMapOf("code" to code)


            // The callable client wraps params in the data envelope itself; the listener reports
            // whether the call and its logging continuation both succeeded.
            FirebaseFunctions.getInstance()
                .getHttpsCallable(fnName)
                .call(params)
                .continueWith<Int> { task ->
                    val data = task.result?.data as String
                    Log.i("Robin", "result = $data")
                }?.let { promise ->
                    promise.addOnCompleteListener { onCompletion?.invoke(it.isSuccessful) }
                }
        } ?: let {
            onCompletion?.invoke(false)
        }
    }
}
