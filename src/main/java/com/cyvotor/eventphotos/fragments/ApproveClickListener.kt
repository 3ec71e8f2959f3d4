/*
 * Click handler for approving an asset: shows a confirm prompt whose confirm and cancel callbacks
 * hold this listener to reach the fragment and the asset.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.models.EventAsset

class ApproveClickListener(val fragment: ImagePageFragment, val eventPhoto: EventAsset): View.OnClickListener {
    override fun onClick(view: View) {
        GeneralHelper.showAlert(fragment.context, fragment.getString(R.string.confirm_approve_asset), ApproveAssetConfirmed(this), ApproveAssetCancelled(this))
    }
}
