/*
 * Acts on the delete-permission answer. When deletion is allowed, it shows a confirm dialog whose
 * OK button leads to ConfirmDeleteClickListener; otherwise it shows the reason text if one came
 * back.
 */
package com.cyvotor.eventphotos.fragments

import android.app.AlertDialog
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventUser

internal class CanDeletePermissionListener(val user: EventUser, val clickListener: CanDeleteClickListener) : CompletionListenerTwoResponse<Enums.PermissionResult, String?> {
    override fun onResponse(responseOne: Enums.PermissionResult?, responseTwo: String?) {
        // Only the Allowed result opens the dialog; any other result, including null, goes to the
        // else branch.
        if (responseOne == Enums.PermissionResult.Allowed) {
            val builder = AlertDialog.Builder(clickListener.fragment.activity)
            val alertDialog = builder.create()
            alertDialog.setMessage(clickListener.fragment.getString(R.string.confirm_delete_event))
            // Passing this listener on lets the later steps reach the fragment through
            // clickListener.fragment.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, clickListener.fragment.getString(R.string.ok), ConfirmDeleteClickListener(this))
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, clickListener.fragment.getString(R.string.cancel), DismissClickListener)
            alertDialog.show()
        } else {
            // A refusal without a reason text shows nothing.
            responseTwo?.let {
                clickListener.fragment.showMessage(it)
            }

        }
    }

    override fun onFailure(errorMessage: String?) {

    }

}
