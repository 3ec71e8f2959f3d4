/*
 * Base fragment that registers itself with the default EventBus while attached, holds the current
 * event and user settings for subclasses, and offers progress and alert dialogs. Registration in
 * onAttach and unregistration in onDetach pair up, so each attach must be matched by a detach.
 */
package com.cyvotor.eventphotos.fragments

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserSettings
import org.greenrobot.eventbus.EventBus

open class BaseFragment : Fragment() {
    private var progressDialog: ProgressDialog? = null
    var event: Event? = null
    var settings: EventUserSettings? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // EventBus rejects a subscriber with no @Subscribe methods, so subclasses need at least
        // one.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    fun showProgress(message: String?) {
        // The dialog is indeterminate and non-cancelable with an empty title, and the reference is
        // kept so hideProgress can dismiss it.
        progressDialog = ProgressDialog.show(context, "", message, true, false)
    }

    fun hideProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    fun showLoading() {
        // This is the same dialog as showProgress, using the loading string.
        progressDialog = ProgressDialog.show(context, "", getString(R.string.loading), true, false)
    }

    fun showMessage(message: String?) {
        // A null message, or a fragment with no context, shows nothing.
        if (message != null) {
            val context = context
            if (context != null) {
                val alert = AlertDialog.Builder(context).create()
                alert.setMessage(message)
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok)
                ) { dialog, _ -> dialog.dismiss() }
                alert.show()
            }
        }
    }
}
