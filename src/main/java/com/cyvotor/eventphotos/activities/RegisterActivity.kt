/*
 * Serves as a sign-up form for new or anonymous users and, when a non-anonymous user is already
 * logged in, as a profile editor. onCreate picks the mode, bindButtons wires the controls, and
 * onCreateAccountClicked validates input before it saves the profile, converts an anonymous user,
 * or creates a new email/password user. Both creation paths end in processAccountCreation. An
 * avatar picked before signup is held in avatarFile and uploaded only after the account record is
 * created. Logout and account deletion both finish with a LOGOUT extra on the result intent, and
 * the user listener set in profile mode is removed in onDestroy.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.helpers.StringHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.managers.CameraManagerResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.managers.BillingManager
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.android.synthetic.main.activity_register.*
import java.io.File

class RegisterActivity : BaseActivity() {
    /**
     * Image picked while not logged in, which cannot be uploaded yet. processAccountCreation
     * starts its upload once checkAndCreateAccount succeeds. While logged in it stays unset,
     * because that path uploads the image at once.
     */
    internal var avatarFile: File? = null

    /**
     * Assigned only in profile mode by bindViewAsAccountDetail. onDestroy removes it so that
     * Firestore updates no longer reach this activity's views.
     */
    private var currentUserListener: ListenerRegistration? = null


    /**
     * Called once from onCreate, before the mode is chosen. Handlers are attached in both modes,
     * and those on views set to GONE simply can't be reached.
     */
    private fun bindButtons() {

        // Tapping anywhere in a row's container focuses that row's EditText and raises the
        // keyboard, so the whole row is the touch target. This container focuses fullNameEditText.
        eventNameContainer.setOnClickListener {
            fullNameEditText.requestFocus()
            forceShowKeyboard()
        }

        emailContainer.setOnClickListener {
            emailEditText.requestFocus()

            forceShowKeyboard()
        }

        displayNameContainer.setOnClickListener {
            displayNameEditText.requestFocus()

            forceShowKeyboard()
        }

        passwordContainer.setOnClickListener {
            passwordeditText1.requestFocus()
            forceShowKeyboard()
        }

        createAccountButton.setOnClickListener {
            onCreateAccountClicked()
        }

        signInButton.setOnClickListener {
            // finish runs before LoginActivity starts, so this screen leaves the back stack
            // instead of staying under login.
            finish()
            startActivity(Intent(this, LoginActivity::class.java))
        }

        termsButton.setOnClickListener {
            startActivity(WebActivity.getIntent(this, "https://developer.example/terms-conditions.html", getString(R.string.title_terms)))
        }

        privacyButton.setOnClickListener {
            startActivity(WebActivity.getIntent(this, "https://developer.example/privacy-policy.html", getString(R.string.title_privacy_policy)))
        }

        logoutButton.setOnClickListener {
            showLoading()

            // The cached device token is read and deleted while still signed in. clearAndExit,
            // which logs out and clears preferences, runs only after that request returns, also
            // when it fails.
            val latestDeviceToken = SettingsHelper.getString(this@RegisterActivity, "kNotificationTokenCacheKey", null)

            // Billing is flushed before the token check, so it runs whether or not a token is
            // cached.
            BillingManager.getInstance(this).flushBillingManager()

            if (latestDeviceToken != null) {
                AccountManager.getInstance().deleteUserDeviceToken(latestDeviceToken, object : CompletionListenerTwoResponse<Any?, Any?> {
                    override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                        clearAndExit()
                    }

                    override fun onFailure(errorMessage: String) {
                        clearAndExit()
                    }
                })
            } else {
                clearAndExit()
            }
        }

        changePasswordContainer.setOnClickListener {
            // Builds the three-field password dialog in code. The OK handler captures the fields
            // and reads them after the dialog has been dismissed.
            val linearLayout = LinearLayout(this)
            linearLayout.orientation = LinearLayout.VERTICAL

            val oldPasswordEditText = EditText(this)
            oldPasswordEditText.hint = getString(R.string.password)
            oldPasswordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            linearLayout.addView(oldPasswordEditText)

            val newPasswordEditText = EditText(this)
            newPasswordEditText.hint = getString(R.string.new_password)
            newPasswordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            linearLayout.addView(newPasswordEditText)

            val confirmPasswordEditText = EditText(this)
            confirmPasswordEditText.hint = getString(R.string.confirm_new_password)
            confirmPasswordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            linearLayout.addView(confirmPasswordEditText)

            val frameLayout = FrameLayout(this)
            // Side margins keep the fields off the dialog edges. The LinearLayout is wrapped in a
            // FrameLayout so that these FrameLayout params take effect.
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.leftMargin = resources.getDimensionPixelSize(R.dimen.fab_margin)
            params.rightMargin = resources.getDimensionPixelSize(R.dimen.fab_margin)
            linearLayout.layoutParams = params
            frameLayout.addView(linearLayout)

            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle(R.string.change_password)
            alertDialog.setView(frameLayout)
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()

                // Checks run in order and stop at the first failure: an empty current password, an
                // empty new password, then a mismatch. For example, new "abc" with confirm "abd"
                // passes the first two checks and shows confirm_password_required.
                if (oldPasswordEditText.text.toString().length < 1) {
                    showMessage(getString(R.string.password_required))
                } else if (newPasswordEditText.text.toString().length < 1) {
                    showMessage(getString(R.string.password_required))
                } else if (newPasswordEditText.text.toString() != confirmPasswordEditText.text.toString()) {
                    showMessage(getString(R.string.confirm_password_required))
                } else {
                    showLoading()

                    // Firebase can refuse updatePassword without a recent sign-in, so the user is
                    // first reauthenticated with their account email and the entered current
                    // password. If that password is wrong, the failure listener runs and the new
                    // password is never sent.
                    val credential = EmailAuthProvider.getCredential(FirebaseAuth.getInstance().currentUser!!.email!!, oldPasswordEditText.text.toString())

                    FirebaseAuth.getInstance().currentUser!!.reauthenticateAndRetrieveData(credential).addOnFailureListener {
                        hideProgress()
                        showMessage(it.localizedMessage)
                    }.addOnSuccessListener {
                        // Runs only after reauthentication succeeds. Progress is hidden on both
                        // outcomes, and only success shows the toast.
                        FirebaseAuth.getInstance().currentUser!!.updatePassword(newPasswordEditText.text.toString())
                                .addOnSuccessListener {
                                    hideProgress()
                                    Toast.makeText(this@RegisterActivity, R.string.password_changed, Toast.LENGTH_SHORT).show()
                                }.addOnFailureListener {
                                    hideProgress()

                                    showMessage(it.localizedMessage)
                                }
                    }
                }
            }

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }

            alertDialog.show()
        }

        deleteAccountButton.setOnClickListener {
            // Deletion needs confirmation. Only the positive button calls deleteAccount, and the
            // neutral button just dismisses the dialog.
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setMessage(resources.getString(R.string.confirm_delete_account))
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, resources.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.delete)) { dialog, _ ->
                dialog.dismiss()

                deleteAccount()
            }

            alertDialog.show()
        }

        avatarImageView.setOnClickListener {
            // The picker reports back through onResponse, which ignores a null file. A logged-in
            // user's image is uploaded at once, while a guest's file is only stored and previewed
            // locally.
            CameraManager.showImageSelection(this@RegisterActivity, false, 1, object : CameraManagerResponse {
                override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                    file?.let {
                        if (AccountManager.getInstance().isLoggedIn) {
                            showProgress(getString(R.string.uploading_image))
                            AccountManager.getInstance().uploadAvatarPhoto(Uri.fromFile(it), object : CompletionListener {
                                override fun onComplete(success: Boolean) {
                                    // On failure the previous image stays and only the progress
                                    // indicator is hidden. On success the view reloads from the
                                    // updated avatarURL.
                                    if (success) {
                                        Glide.with(this@RegisterActivity).load(AccountManager.getInstance().currentUser?.avatarURL).into(avatarImageView)
                                    }

                                    hideProgress()
                                }
                            })
                        } else {
                            avatarFile = it
                            Glide.with(this@RegisterActivity).load(avatarFile).into(avatarImageView)
                        }
                    }
                }

                // The picker-type callbacks need no action here, since only onResponse carries the
                // file.
                override fun onCameraImagePickerSelected() {

                }

                override fun onGalleryImagePickerSelected() {
                }

                override fun onGalleryVideoPickerSelected() {
                }
            })
        }
    }

    /**
     * Shared end of logout. After the logout callback fires, preferences are cleared, and the
     * activity returns RESULT_OK with LOGOUT=true on its own launch intent so the caller can
     * react.
     */
    internal fun clearAndExit() {
        AccountManager.getInstance().logout {
            AccountManager.getInstance().clearPreferences(this@RegisterActivity)

            hideProgress()

            intent.putExtra("LOGOUT", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Deletion runs as a chain in which each step waits for the previous one: create a
     * DeleteAccount job for the current user, delete the cached device token if there is one, then
     * delete the account. Any failure hides progress, shows general_error and keeps the screen
     * open. Success clears preferences and finishes with the same LOGOUT result as clearAndExit.
     */
    internal fun deleteAccount() {
        if (AccountManager.getInstance().isLoggedIn) {
            showLoading()

            AccountManager.getInstance().createJobforAccount(AccountManager.getInstance().currentUser, Enums.JobType.DeleteAccount, object : CompletionListenerTwoResponse<Any?, Any?> {
                override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                    val latestDeviceToken = SettingsHelper.getString(this@RegisterActivity, "kNotificationTokenCacheKey", null)

                    if (latestDeviceToken != null) {
                        // Unlike logout, a failed token deletion here stops the chain in onFailure
                        // below, so the account is then not deleted.
                        AccountManager.getInstance().deleteUserDeviceToken(latestDeviceToken, object : CompletionListenerTwoResponse<Any?, Any?> {
                            override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                                // A false result leaves the lambda early through
                                // return@deleteAccount, so preferences and the screen stay as they
                                // were.
                                AccountManager.getInstance().deleteAccount { deleted ->
                                    if (!deleted) {
                                        hideProgress()
                                        showMessage(getString(R.string.general_error))
                                        return@deleteAccount
                                    }
                                    AccountManager.getInstance().clearPreferences(this@RegisterActivity)

                                    hideProgress()

                                    intent.putExtra("LOGOUT", true)
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                }
                            }

                            override fun onFailure(errorMessage: String) {
                                hideProgress()
                                showMessage(getString(R.string.general_error))
                            }
                        })
                    } else {
                        // With no cached token, the account is deleted directly, and the
                        // caller gets the same LOGOUT result.
                        AccountManager.getInstance().deleteAccount { deleted ->
                            if (!deleted) {
                                hideProgress()
                                showMessage(getString(R.string.general_error))
                                return@deleteAccount
                            }
                            AccountManager.getInstance().clearPreferences(this@RegisterActivity)

                            hideProgress()

                            intent.putExtra("LOGOUT", true)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                }

                override fun onFailure(errorMessage: String) {
                    hideProgress()
                    showMessage(getString(R.string.general_error))
                }
            })
        } else {
            showMessage(getString(R.string.error_must_be_logged_in))
        }
    }

    /**
     * Two modes share this button. In profile mode it saves the two name fields without checking
     * them and closes on success. Otherwise it validates the four fields in order and then creates
     * an account or converts an anonymous one.
     */
    private fun onCreateAccountClicked() {
        val currentUser = FirebaseAuth.getInstance().currentUser

        if (AccountManager.getInstance().isLoggedIn && !currentUser!!.isAnonymous) {
            showProgress(getString(R.string.saving))

            // The current user object is changed in place before it goes to updateCurrentUser. If
            // it is null, the safe calls skip the assignments and null is passed on.
            val currentEventUser = AccountManager.getInstance().currentUser

            currentEventUser?.username = displayNameEditText.text.toString()
            currentEventUser?.fullName = fullNameEditText.text.toString()

            closeKeyboard()

            AccountManager.getInstance().updateCurrentUser(currentEventUser, object : CompletionListener {
                override fun onComplete(success: Boolean) {
                    hideProgress()

                    // On failure the progress is hidden, but no message is shown and the form
                    // stays open.
                    if (success) {
                        finish()
                    }
                }
            })
            return
        }

        // Validation stops at the first problem, so the user sees one message at a time.
        if (StringHelper.isEmpty(fullNameEditText.text.toString())) {
            showMessage(getString(R.string.full_name_required))
            return
        }

        if (StringHelper.isEmpty(emailEditText.text.toString())) {
            showMessage(getString(R.string.email_required))
            return
        } else if (!StringHelper.isValidEmail(emailEditText.text.toString().trim({ it <= ' ' }))) {
            showMessage(getString(R.string.email_invalid))
            return
        }

        if (StringHelper.isEmpty(displayNameEditText.text.toString())) {
            showMessage(getString(R.string.display_name_required))
            return
        }

        // The password is only checked for emptiness here. Any rejection from
        // createUserWithEmailAndPassword ends in the else branch below.
        if (StringHelper.isEmpty(passwordeditText1.text.toString())) {
            showMessage(getString(R.string.password_required))
            return
        }

        closeKeyboard()

        showLoading()

        val email = emailEditText.text.toString().trim { it <= ' ' }
        val password = passwordeditText1.text.toString()

        // An anonymous user goes through AccountManager's conversion and then EventManager's
        // before processAccountCreation. Any other case, including no user at all, creates a new
        // email/password account.
        if (currentUser != null && currentUser.isAnonymous) {
            val mAuth = FirebaseAuth.getInstance()
            AccountManager.getInstance().convertAnonymousToPermanentAccount(email, password, fullNameEditText.text.toString(), displayNameEditText.text.toString(), object : CompletionListenerTwoResponse<Boolean, FirebaseUser?> {
                override fun onResponse(responseOne: Boolean?, responseTwo: FirebaseUser?) {
                    // The conversion needs both a true flag and a non-null user.
                    // processAccountCreation then runs whatever EventManager reports, and gets the
                    // user that mAuth holds at that moment.
                    if (responseOne!! && responseTwo != null) {
                        EventManager.getInstance().convertAnonymousToPermanentAccount(mAuth.currentUser, object : CompletionListener {
                            override fun onComplete(success: Boolean) {
                                processAccountCreation(mAuth.currentUser)
                            }
                        })
                    } else {
                        hideProgress()

                        showMessage(getString(R.string.general_error))
                    }
                }

                override fun onFailure(errorMessage: String) {
                    hideProgress()

                    showMessage(errorMessage)
                }
            })
        } else {
            val mAuth = FirebaseAuth.getInstance()
            // The completion listener is tied to this activity, so Firebase drops it if the
            // activity stops before the task ends.
            mAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "createUserWithEmail:success")
                            processAccountCreation(mAuth.currentUser)

                        } else {
                            // If sign in fails, display a message to the user.
                            hideProgress()
                            showMessage("Error in creating account")
                        }
                    }
        }
    }

    /**
     * Asks GeneralHelper to hide the keyboard for each of the three text fields.
     */
    private fun closeKeyboard() {
        GeneralHelper.closeKeyboard(fullNameEditText)
        GeneralHelper.closeKeyboard(emailEditText)
        GeneralHelper.closeKeyboard(displayNameEditText)
    }

    /**
     * The mode is chosen after bindButtons and configureInputRestrictions, so both modes share the
     * handlers and the display-name limit. Registration mode hides the delete/logout and
     * change-password rows and shows the create and sign-in controls.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setupToolbar()
        setTitle(null)

        bindButtons()
        configureInputRestrictions()

        val currentUser = FirebaseAuth.getInstance().currentUser
        if (AccountManager.getInstance().isLoggedIn && !currentUser!!.isAnonymous) {
            bindViewAsAccountDetail()
        } else {
            deleteLogoutContainer.visibility = View.GONE
            changePasswordContainer.visibility = View.GONE
            createAccountButton.visibility = View.VISIBLE
            signInContainer.visibility = View.VISIBLE
            confirmPasswordContainer.visibility = View.GONE
        }

        // Gives the link-style buttons underlined text.
        signInButton.paintFlags = signInButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        termsButton.paintFlags = signInButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        privacyButton.paintFlags = signInButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home just finishes. The close action closes the keyboard first, and then a logged-in
     * non-anonymous user goes through closeAndBackToMain while anyone else finishes. Both cases
     * still return the superclass result.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        } else if (id == R.id.action_close) {
            closeKeyboard()

            val currentUser = FirebaseAuth.getInstance().currentUser
            if (AccountManager.getInstance().isLoggedIn && !currentUser!!.isAnonymous) {
                closeAndBackToMain()
            } else {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result this screen receives is also handed to CameraManager.
        CameraManager.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // super is not called, so each permission reply goes only to CameraManager.
        CameraManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun getClassName(): String {
        return RegisterActivity::class.java.simpleName
    }

    override fun onDestroy() {
        // The listener is removed before super.onDestroy, so it can't update views of the
        // destroyed activity.
        currentUserListener?.remove()

        super.onDestroy()
    }

    private fun configureInputRestrictions() {
        // The filter lets one character past the limit through, so onTextChanged can see the
        // overflow. With a limit of 20, typing a 21st character calls promptMessage, and the text
        // is cut back to 20 by dropping its last character.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(Constants.DEFAULT_MAXIMUM_DISPLAY_NAME_LENGTH + 1)

        displayNameEditText.filters = filters
        displayNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > Constants.DEFAULT_MAXIMUM_DISPLAY_NAME_LENGTH) {
                    promptMessage()

                    val editable = displayNameEditText.text
                    editable?.apply {
                        // setText calls onTextChanged again with the shortened text. That text is
                        // at the limit, so it doesn't trigger again.
                        val newString = editable.toString().substring(0, (editable.length - 1))
                        displayNameEditText.setText(newString)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun promptMessage() {
        // The notice appears once while the stored flag stays set. The flag is saved before the
        // message is shown, so later overflows are trimmed without a message.
        val hasShown = SettingsHelper.getBoolean(this@RegisterActivity, "kInfoMaxDisplayName", false)

        if (!hasShown) {
            SettingsHelper.setBoolean(this@RegisterActivity, "kInfoMaxDisplayName", true)
            showMessage(getString(R.string.maximum_display_name, Constants.DEFAULT_MAXIMUM_DISPLAY_NAME_LENGTH))

            GeneralHelper.closeKeyboard(window.decorView)
        }
    }

    /**
     * Common end of both signup paths. checkAndCreateAccount stores the user record with the
     * entered names, and on failure the user stays here with general_error. On success an
     * avatarFile upload is started but not awaited, and the result and navigation happen right
     * away.
     */
    internal fun processAccountCreation(user: FirebaseUser?) {
        AccountManager.getInstance().checkAndCreateAccount(this@RegisterActivity, user, displayNameEditText.text.toString(), fullNameEditText.text.toString(), object : CompletionListener {
            override fun onComplete(success: Boolean) {
                hideProgress()
                if (!success) {
                    showMessage(getString(R.string.general_error))
                    return
                }

                avatarFile?.let { file ->
                    AccountManager.getInstance().uploadAvatarPhoto(Uri.fromFile(file), object : CompletionListener {
                        override fun onComplete(success: Boolean) {
                            hideProgress()
                        }
                    })
                }

                setResult(Activity.RESULT_OK, intent)

                // Callers that used getNoNavigationIntent just get RESULT_OK back. Otherwise
                // MainActivity opens with CLEAR_TOP, which brings an existing MainActivity in the
                // task to the front and removes the activities above it.
                if (intent.getBooleanExtra("NO_NAVIGATION_TO_MAIN", false)) {
                    finish()
                } else {
                    // This local intent shadows the activity's own intent only inside this branch.
                    // setResult above already used the activity's intent.
                    val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)

                    finish()
                }
            }
        })
    }

    /**
     * Profile mode makes the email field non-editable and relabels the create button as save
     * changes. The fields are filled from a live listener rather than once, so each update to the
     * stored user rewrites them and can overwrite unsaved edits.
     */
    private fun bindViewAsAccountDetail() {
        setupBackButton()

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        managePasswordContainer.visibility = View.GONE
        changePasswordContainer.visibility = View.VISIBLE
        emailEditText.isEnabled = false
        emailEditText.isFocusable = false
        createAccountButton.setText(R.string.save_changes)

        currentUserListener = AccountManager.getInstance().getCurrentUserListener({ eventUser ->
            if (eventUser != null) {
                displayNameEditText.setText(eventUser.username)
                emailEditText.setText(eventUser.emailAddress)
                fullNameEditText.setText(eventUser.fullName)

                // Moves the cursor to the end of each refilled field. If text is null, position 0
                // is used.
                val finalLength = displayNameEditText.text?.length ?: 0
                displayNameEditText.setSelection(finalLength)

                val finalLengthEmail = emailEditText.text?.length ?: 0
                emailEditText.setSelection(finalLengthEmail)

                val finalLengthFull = fullNameEditText.text?.length ?: 0
                fullNameEditText.setSelection(finalLengthFull)

                if (eventUser.avatarURL != null) {
                    Glide.with(this@RegisterActivity).load(eventUser.avatarURL).into(avatarImageView)
                }

                titleImage.visibility = View.GONE
                titleTextView.visibility = View.VISIBLE
                titleTextView.text = eventUser.username
            } else {
                // With no user, the title image gets the profile drawable at a width of 70dp,
                // converted to pixels for the screen density.
                titleImage.setImageResource(R.drawable.title_profile)
                val params = titleImage.layoutParams
                params.width = GeneralHelper.dpToPixels(this@RegisterActivity, 70f).toInt()

                titleImage.layoutParams = params
            }
        })

        signInContainer.visibility = View.GONE
    }

    companion object {
        private val TAG = RegisterActivity::class.java.simpleName

        /**
         * Returns null for a null context. Otherwise the intent carries NO_NAVIGATION_TO_MAIN, so
         * processAccountCreation finishes without opening MainActivity.
         */
        fun getNoNavigationIntent(context: Context?): Intent? {
            return if (context != null) {
                val intent = Intent(context, RegisterActivity::class.java)
                intent.putExtra("NO_NAVIGATION_TO_MAIN", true)

                intent

            } else null
        }
    }
}
