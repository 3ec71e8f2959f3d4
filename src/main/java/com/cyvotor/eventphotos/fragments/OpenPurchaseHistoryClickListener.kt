/*
 * Opens PurchaseHistoryActivity for the fragment's event when clicked; nothing starts if the
 * fragment is not attached to an activity.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View
import com.cyvotor.eventphotos.activities.PurchaseHistoryActivity
import com.cyvotor.eventphotos.models.Event

internal class OpenPurchaseHistoryClickListener(val event: Event, val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.startActivity(PurchaseHistoryActivity.getIntent(fragment.context, fragment.event))
    }
}
