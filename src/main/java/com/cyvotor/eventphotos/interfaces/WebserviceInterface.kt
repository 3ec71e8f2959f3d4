/*
 * Declares Retrofit calls that return raw Gson JsonElement bodies, which leaves parsing to
 * callers.
 */
package com.cyvotor.eventphotos.interfaces

import com.google.gson.JsonElement

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface WebserviceInterface {

    /**
     * The leading slash resolves against the base URL's host and drops any base path.
     */
    @POST("/httpValidateShareCode")
    fun validateShareCode(@Body params: HashMap<String, Any>) : Call<JsonElement>

    @GET("/httpGetProducts")
    fun getProducts() : Call<JsonElement>
}
