/*
 * Gson type token carrying the full generic type ArrayList of PendingAsset.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.PendingAsset
import com.google.gson.reflect.TypeToken

class EventManagerLoadPendingUploadTypeToken : TypeToken<ArrayList<PendingAsset>>() {
}
