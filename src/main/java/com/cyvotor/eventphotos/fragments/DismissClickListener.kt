/*
 * A single shared dialog button listener; each click only dismisses the dialog that was clicked.
 */
package com.cyvotor.eventphotos.fragments

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
