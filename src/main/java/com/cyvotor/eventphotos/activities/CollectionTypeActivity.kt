/*
 * Lets the user start a new collection of one of three kinds, or join an existing one by invite
 * code. Each container tap opens CreateEventActivity with a different Enums.EventType. The join
 * button builds a dialog at run time with an uppercase code field. On OK, a non-empty code goes to
 * EventManager.joinEventByCode with the current user. Its callback either opens the joined event's
 * detail screen and closes this activity, or shows the error message.
 */
package com.cyvotor.eventphotos.activities

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.LatoButton
import com.cyvotor.eventphotos.extensions.LatoRegularTextView
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event

class CollectionTypeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection_type)
        setupToolbar()
        title = ""

        // Closes the picker without creating anything.
        findViewById<LatoRegularTextView>(R.id.cancel_button).setOnClickListener {
            finish()
        }

        // The three containers differ only in the EventType passed to CreateEventActivity, which
        // owns the actual creation.
        findViewById<FrameLayout>(R.id.groupContainer).setOnClickListener {
            startActivity(CreateEventActivity.getIntent(this, Enums.EventType.Group))
        }

        findViewById<FrameLayout>(R.id.eventContainer).setOnClickListener {
            startActivity(CreateEventActivity.getIntent(this, Enums.EventType.Event))
        }

        findViewById<FrameLayout>(R.id.locationContainer).setOnClickListener {
            startActivity(CreateEventActivity.getIntent(this, Enums.EventType.Location))
        }

        findViewById<LatoButton>(R.id.joinByCodeButton).setOnClickListener {
            Toast.makeText(this, "Coming soon...", Toast.LENGTH_SHORT)

            val layout = LinearLayout(this@CollectionTypeActivity)
            layout.orientation = LinearLayout.VERTICAL

            val codeEditText = EditText(this@CollectionTypeActivity)
            // AllCaps turns typed letters to upper case as they are entered, so "ab12" arrives as
            // "AB12".
            codeEditText.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
            codeEditText.hint = getString(R.string.invite_code)
            codeEditText.inputType = InputType.TYPE_CLASS_TEXT
            layout.addView(codeEditText)

            // The LinearLayout gets FrameLayout.LayoutParams because its parent is this
            // FrameLayout, which is the view handed to the dialog; this is how the side margins
            // take effect.
            val frameLayout = FrameLayout(this@CollectionTypeActivity)
            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.fab_margin)
            layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.fab_margin)
            layout.layoutParams = layoutParams

            frameLayout.addView(layout)
            val alert = AlertDialog.Builder(this@CollectionTypeActivity).create()
            alert.setTitle(R.string.enter_code)
            alert.setView(frameLayout)
            // The dialog is dismissed before validation, so an empty code closes it and only a
            // message is shown; the user must tap join again.
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, which ->
                dialog.dismiss()
                // Only emptiness is checked, so a single character such as "A" is sent to the
                // server as-is.
                if (codeEditText.text.toString().length < 1) {
                    showMessage(getString(R.string.join_code_required))
                } else {
                    showLoading()

                    val code = codeEditText.text.toString()
                    // A null currentUser is passed through unchanged; any check on it is left to
                    // joinEventByCode.
                    EventManager.getInstance().joinEventByCode(this@CollectionTypeActivity,
                            AccountManager.getInstance().currentUser,
                            code,
                            object : CompletionListenerTwoResponse<Boolean, Event?> {
                                // When success is false, no message is shown and the user stays on
                                // this screen; only the progress indicator is hidden.
                                override fun onResponse(success: Boolean, event: Event?) {
                                    hideProgress()
                                    if (success) {
                                        Log.i("MARLO","here")
                                        // The event from the callback is passed on even if it is
                                        // null; finish() then removes this picker from the back
                                        // stack.
                                        startActivity(EventDetailViewActivity.getIntent(this@CollectionTypeActivity, event))
                                        finish()
                                    }
                                }

                                // The server's error text is shown to the user verbatim.
                                override fun onFailure(errorMessage: String) {
                                    hideProgress()
                                    showMessage(errorMessage)
                                }
                            })
                }
            }
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            alert.show()
        }
    }

    override fun getClassName(): String = CollectionTypeActivity::class.java.simpleName
}
