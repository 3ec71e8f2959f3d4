/*
 * Click handler for denying an asset: with no role or owner check it shows a confirm prompt backed
 * by the deny confirm and cancel callbacks.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.models.EventAsset

class DenyClickListener(val fragment: ImagePageFragment, val eventPhoto: EventAsset): View.OnClickListener {
    override fun onClick(v: View?) {
        GeneralHelper.showAlert(fragment.context, fragment.getString(R.string.confirm_deny_asset), DenyAssetConfirmed(this), DenyAssetCancelled(this))
    }
}
