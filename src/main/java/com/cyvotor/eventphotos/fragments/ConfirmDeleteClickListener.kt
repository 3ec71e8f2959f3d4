/*
 * OK handler of the delete dialog: it closes the dialog, shows loading and asks EventManager to
 * set the event's state to Deleted, with DeleteEventResultListener receiving the result.
 */
package com.cyvotor.eventphotos.fragments

import android.content.DialogInterface
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.managers.EventManager

internal class ConfirmDeleteClickListener(val permissionListener: CanDeletePermissionListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        permissionListener.clickListener.fragment.showLoading()
        EventManager.instance.updateEventState(permissionListener.clickListener.fragment.context, permissionListener.clickListener.fragment.event, Enums.EventState.Deleted, DeleteEventResultListener(this))
    }
}
