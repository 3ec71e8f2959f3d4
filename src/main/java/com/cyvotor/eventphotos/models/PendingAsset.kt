/*
 * Mutable holder for an asset's event, URI string, ID and share, video and admin flags.
 */
package com.cyvotor.eventphotos.models

class PendingAsset {
    var event: Event? = null
    var uriString: String? = null
    var assetID: String? = null
    var allowShare = false
    var isVideo = false
    var isAdmin = false
}
