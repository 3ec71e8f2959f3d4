/*
 * Starts the delete flow on a click: PermissionManager checks whether the current user may delete
 * the fragment's event, and CanDeletePermissionListener gets the answer.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.PermissionManager

internal class CanDeleteClickListener(val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Nothing happens without a signed-in user or loaded settings.
        AccountManager.instance.currentUser?.let { me ->
            fragment.settings?.let { settings ->
                PermissionManager.instance.canDeleteStream(fragment.event, me, settings, AccountManager.instance.isAnonymousAccount, CanDeletePermissionListener(me, this))
            }
        }
    }
}
