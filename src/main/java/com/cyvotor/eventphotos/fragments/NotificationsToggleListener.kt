package com.cyvotor.eventphotos.fragments

import android.widget.CompoundButton
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event

internal class NotificationsToggleListener(val event: Event, val fragment: SettingsFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        fragment.showProgress("Updating")
        // The request uses fragment.event, but the result updates the event passed in.
        EventManager.instance.configureNotifications(fragment.event, AccountManager.instance.currentUser, isChecked, object: CompletionListenerTwoResponse<Any?, Any?> {
            override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                // The user's own setting changes only after configureNotifications reports success.
                fragment.settings?.isEnableNotifications = isChecked
                fragment.hideProgress()
            }

            override fun onFailure(errorMessage: String?) {
                // On failure, the setting is left unchanged and only the progress is hidden.
                fragment.hideProgress()
            }

        })
    }
}
