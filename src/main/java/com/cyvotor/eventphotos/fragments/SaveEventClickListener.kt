/*
 * Save button handler: it copies the name field and the switches into the fragment's event and
 * applies any pending address. It then sends the event to EventManager.updateEvent, and
 * SaveEventResultListener gets the result.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.RobotoBoldSwitchCompat
import com.cyvotor.eventphotos.extensions.RobotoEditText
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.managers.EventManager
import com.google.firebase.firestore.GeoPoint

internal class SaveEventClickListener(val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val eventName = fragment.requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).text?.toString() ?: ""
        // A name of only spaces, such as "   ", is blank and shows the empty-name message instead
        // of saving.
        if (eventName.isNotEmpty() && !eventName.isBlank()) {
            fragment.showProgress(fragment.getString(R.string.updating))
            // The title is trimmed here, so "  Party " is saved as "Party".
            fragment.event?.title = fragment.requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).text.toString().trim()
            fragment.event?.isLocked = fragment.requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch).isChecked
            fragment.event?.isAllowInvites = fragment.requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch).isChecked
            // The switch is inverted: with auto-approve on, moderation is not required.
            fragment.event?.isRequireModeration = !fragment.requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch).isChecked
            // Address and geoPoint change only when a pending address exists; otherwise the event
            // keeps its stored location.
            fragment.pendingAddress?.let { address ->
                fragment.event?.address = GeneralHelper.getFormattedAddress(address)
                fragment.event?.geoPoint = GeoPoint(address.latitude, address.longitude)
            }
            EventManager.instance.updateEvent(fragment.event, SaveEventResultListener(this))
        } else {
            fragment.showMessage(fragment.getString(R.string.stream_name_cannot_be_empty))
        }
    }
}
