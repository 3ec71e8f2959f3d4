/*
 * Serializable purchase record for Gson mapping: annotated fields carry their JSON key names, and
 * getMap copies fields into a HashMap under private key constants. The constants repeat the
 * SerializedName strings, so renaming a key means changing both places to keep the map and the
 * Gson form matched.
 */
package com.cyvotor.eventphotos.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * This key takes purchaseId, the one property without a SerializedName annotation.
 */
private const val kID = "id"

private const val kReedemed = "redeemed"

private const val kVerified = "verified"

private const val kReceipt = "receipt"

private const val kProductId = "productId"

private const val kPurchasePrice = "purchasePrice"

private const val kPlatform = "platform"

private const val kCreatedAt = "createdAt"

private const val kUpdatedAt = "updatedAt"

private const val kRedeemedEventId = "redeemedEventId"

private const val kVerifiedAt = "verifiedAt"

class EventUserPurchase: Serializable {
    var purchaseId: String? = null
    // field reedemed
    @SerializedName("redeemed")
    var redeemed = false

    // field verified
    @SerializedName("verified")
    var verified = false

    // field receipt
    @SerializedName("receipt")
    var receipt: String? = null

    // field product id
    @SerializedName("productId")
    var productId: String? = null

    // field purchase price
    @SerializedName("purchasePrice")
    var purchasePrice: String? = null

    // field platform
    @SerializedName("platform")
    var platform: String? = null

    // field created date
    @SerializedName("createdAt")
    var createdAt: Long = 0

    // field updated date
    @SerializedName("updatedAt")
    var updatedAt: Long = 0

    // field redeemed event id
    @SerializedName("redeemedEventId")
    var redeemedEventId: String? = null

    // field verified at
    @SerializedName("verifiedAt")
    var verifiedDateTime: Long = 0
    /**
     * Returns a new map on each call; booleans and Long timestamps are boxed as Any values, and
     * null strings are stored as null entries rather than skipped.
     */
    fun getMap(): Map<String?, Any?> {
        val map: MutableMap<String?, Any?> = HashMap()
        map[kID] = purchaseId
        map[kReedemed] = redeemed
        map[kVerified] = verified
        map[kReceipt] = receipt
        map[kProductId] = productId
        map[kPurchasePrice] = purchasePrice
        map[kPlatform] = platform
        map[kCreatedAt] = createdAt
        map[kUpdatedAt] = updatedAt
        map[kRedeemedEventId] = redeemedEventId
        return map
    }
}
