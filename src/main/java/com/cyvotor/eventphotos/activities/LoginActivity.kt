package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.StringHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager

import kotlinx.android.synthetic.main.activity_login.*

/**
 * Email and password sign-in. WelcomeActivity waits for RESULT_OK to close; RegisterActivity
 * starts this screen without waiting, so then it goes back to MainActivity itself.
 */
class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupToolbar()
        setupBackButton()
        setTitle(R.string.sign_in)

        signInButton.setOnClickListener { onSignInClicked() }

        forgotPasswordButton.setOnClickListener { onForgotPasswordClicked() }
    }

    /**
     * Returns the trimmed address, or null after telling the user what is wrong with it.
     */
    private fun enteredEmail(): String? {
        val email = emailEditText.text.toString().trim { it <= ' ' }

        if (StringHelper.isEmpty(email)) {
            showMessage(getString(R.string.email_required))
            return null
        } else if (!StringHelper.isValidEmail(email)) {
            showMessage(getString(R.string.email_invalid))
            return null
        }
        return email
    }

    private fun onSignInClicked() {
        val email = enteredEmail() ?: return
        // The password is used exactly as typed, as RegisterActivity creates it.
        val password = passwordEditText.text.toString()

        if (StringHelper.isEmpty(password)) {
            showMessage(getString(R.string.password_required))
            return
        }

        closeKeyboard()
        showLoading()

        AccountManager.getInstance().login(this, email, password, object : CompletionListenerTwoResponse<Boolean, String?> {
            override fun onResponse(success: Boolean?, errorMessage: String?) {
                hideProgress()

                if (success == true) {
                    onSignedIn()
                } else {
                    // A wrong password keeps this screen open with the fields as typed.
                    showMessage(errorMessage ?: getString(R.string.login_failured))
                }
            }

            // A failed sign-in also answers onResponse(false, message), which shows the message.
            override fun onFailure(message: String?) {
                hideProgress()
            }
        })
    }

    private fun onForgotPasswordClicked() {
        val email = enteredEmail() ?: return

        closeKeyboard()
        showLoading()

        AccountManager.getInstance().resetPassword(email, object : CompletionListener {
            override fun onComplete(success: Boolean) {
                hideProgress()

                if (success) {
                    showMessage(getString(R.string.reset_password_sent, email))
                } else {
                    showMessage(getString(R.string.reset_password_failed))
                }
            }
        })
    }

    private fun onSignedIn() {
        setResult(Activity.RESULT_OK)

        // Started with startActivityForResult (WelcomeActivity), the caller closes on RESULT_OK.
        // Started plainly (RegisterActivity), nobody gets the result, so MainActivity is brought
        // back here, dropping the screens above it as RegisterActivity does.
        if (callingActivity == null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        finish()
    }

    private fun closeKeyboard() {
        GeneralHelper.closeKeyboard(emailEditText)
        GeneralHelper.closeKeyboard(passwordEditText)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getClassName(): String {
        return LoginActivity::class.java.simpleName
    }
}
