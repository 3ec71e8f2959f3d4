/*
 * Start screen for either creating a new group event or joining an existing one by code. The
 * create button asks PermissionManager whether the current account may create a stream, then opens
 * CreateEventActivity for a result, prompts for an account or shows purchase options, depending on
 * the answer. The join button sends the entered code to EventManager and, on success, opens the
 * joined event's detail screen and closes this one. onActivityResult closes this screen after a
 * successful create and repeats the create check after returning from registration.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.BillingManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.managers.PermissionManager
import com.cyvotor.eventphotos.models.Event
import kotlinx.android.synthetic.main.activity_create_landing.*

class CreateLandingActivity : BaseActivity() {
    override fun getClassName(): String {
        return "javaClass"
    }

    // Request code used both when launching CreateEventActivity and when matching its result in
    // onActivityResult.
    val CREATE_EVENT_REQUEST = 7654


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_landing)

        // Keeps the keyboard from opening by itself even though the screen contains the join code
        // field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        cancel_button.setOnClickListener {
            finish()
        }

        createNewButton.setOnClickListener {


            // Whether the account is anonymous is passed in, so the permission answer can differ
            // for anonymous users.
            PermissionManager.getInstance().canCreateStream(AccountManager.getInstance().isAnonymousAccount,
                object: CompletionListenerTwoResponse<Enums.PermissionResult, String?> {
                    override fun onResponse(
                        responseOne: Enums.PermissionResult?,
                        responseTwo: String?
                    ) {
                        // A null result is ignored, and any PermissionResult other than the three
                        // handled values also does nothing.
                        responseOne?.let {

                            when (it) {
                                Enums.PermissionResult.Allowed -> startActivityForResult(
                                    CreateEventActivity.getIntent(
                                        this@CreateLandingActivity,
                                        Enums.EventType.Group
                                    ), CREATE_EVENT_REQUEST
                                )
                                Enums.PermissionResult.AccountRequired -> GeneralHelper.showAccountRequiredPrompt(
                                    this@CreateLandingActivity
                                )
                                Enums.PermissionResult.PaymentRequired -> BillingManager.getInstance(
                                    this@CreateLandingActivity
                                ).presentPurchaseOptions()
                                else -> {
                                }
                            }

                        }
                    }

                    // A failed permission check leaves the screen unchanged with no message.
                    override fun onFailure(errorMessage: String?) {

                    }

                })

        }

        joinButton.setOnClickListener {
            val joinCode = joinCodeEditText.text.toString()
            // Only an empty code is rejected; the text is not trimmed, so anything else goes to
            // joinEventByCode exactly as typed.
            if (joinCode.length > 0) {
                showLoading()
                EventManager.getInstance().joinEventByCode(
                    this,
                    AccountManager.getInstance().currentUser,
                    joinCode,
                    object : CompletionListenerTwoResponse<Boolean, Event?> {
                        override fun onResponse(responseOne: Boolean, event: Event?) {
                            hideProgress()
                            // A false first response only hides the loader and leaves the user
                            // here without a message; the event opens only when it is true.
                            if (responseOne) {
                                startActivity(
                                    EventDetailViewActivity.getIntent(
                                        this@CreateLandingActivity,
                                        event
                                    )
                                )
                                // Finishing removes this landing screen from the back stack, so
                                // going back from the event detail does not return here.
                                finish()
                            }
                        }

                        override fun onFailure(errorMessage: String) {
                            hideProgress()
                            showMessage(errorMessage)
                        }
                    })
            } else Toast.makeText(this, R.string.code_required, Toast.LENGTH_SHORT).show()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both when blocks handle only RESULT_OK; any other result code for either request is
        // ignored.
        if (requestCode == CREATE_EVENT_REQUEST)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    data?.let {
                        // The create screen must set isCreateSuccess=true in its result data; a
                        // missing extra defaults to false and this screen stays open.
                        val isCreateSuccess = it.getBooleanExtra("isCreateSuccess", false)
                        if (isCreateSuccess) finish()
                    }
                }
            }
        else if (requestCode == GeneralHelper.FROM_REGISTER)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Simulating the click reruns the permission check, so after registering the
                    // user goes straight on to creating an event if now allowed.
                    createNewButton.performClick()
                }
            }
    }



}
