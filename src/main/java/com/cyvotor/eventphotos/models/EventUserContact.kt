/*
 * Serializable contact record whose timestamps and email map to JSON keys through Gson, while
 * getMap copies those three fields into a string-keyed HashMap.
 */
package com.cyvotor.eventphotos.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

private const val kID = "id"

private const val kCreatedAt = "createdAt"

private const val kUpdatedAt = "updatedAt"

private const val kEmail = "email"

class EventUserContact: Serializable {
    /**
     * Not included in the map built by getMap.
     */
    var contactId: String? = null
    // field created date
    @SerializedName("createdAt")
    var createdAt: Long = 0

    // field updated date
    @SerializedName("updatedAt")
    var updatedAt: Long = 0

    // field email
    @SerializedName("email")
    var email: String? = null
    fun getMap(): Map<String?, Any?> {
        val map: MutableMap<String?, Any?> = HashMap()
        map[kCreatedAt] = createdAt
        map[kUpdatedAt] = updatedAt
        map[kEmail] = email
        return map
    }
}
